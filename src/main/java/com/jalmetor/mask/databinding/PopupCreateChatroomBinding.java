/*
 * Holds typed references to the twenty-five child views of the popup_create_chatroom layout, whose
 * root is a LinearLayout. The children are image views, RelativeLayout containers,
 * TypefacedEditText entries, text views and one UpdatableButton. Every instance comes from bind,
 * called either directly on an existing view or through the inflate overloads, which use the
 * parent only for layout params and attach on request. bind looks up all twenty-five ids in order
 * and throws NullPointerException naming the first one absent, so a partly filled binding never
 * exists.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.TypefacedEditText;

public final class PopupCreateChatroomBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TypefacedTextView addMoreInfo;

  /**
   * Typed as a TypefacedTextView here, while PlaceRequesterBinding binds the same R.id.address as
   * a TypefacedEditText; the id is shared across layouts, so the type must match this layout's own
   * element.
   */
  @NonNull
  public final TypefacedTextView address;

  @NonNull
  public final ImageView back;

  @NonNull
  public final ImageView bttnCamera;

  @NonNull
  public final TypefacedTextView bttnDirections;

  @NonNull
  public final TypefacedTextView bttnNext;

  /**
   * The only UpdatableButton in the binding; an element of any other class under bttn_save fails
   * the cast in bind.
   */
  @NonNull
  public final UpdatableButton bttnSave;

  @NonNull
  public final ImageView bttnX;

  @NonNull
  public final ImageView bttnXOther;

  @NonNull
  public final TypefacedTextView drag;

  @NonNull
  public final TypefacedTextView encircle;

  @NonNull
  public final ImageView image;

  @NonNull
  public final RelativeLayout imageContainer;

  @NonNull
  public final RelativeLayout infoPage;

  @NonNull
  public final RelativeLayout instructionPage;

  @NonNull
  public final RelativeLayout lessInfoContainer;

  @NonNull
  public final RelativeLayout moreInfoContainer;

  @NonNull
  public final TypefacedEditText name;

  @NonNull
  public final TypefacedEditText phone;

  @NonNull
  public final TypefacedTextView radius;

  @NonNull
  public final TypefacedTextView showLessInfo;

  @NonNull
  public final RelativeLayout switcher;

  @NonNull
  public final TypefacedTextView tapToEdit;

  @NonNull
  public final TypefacedTextView title;

  @NonNull
  public final TypefacedEditText website;

  /**
   * Takes the root and then every child in field order. It checks nothing itself and relies on
   * bind having rejected nulls.
   */
  private PopupCreateChatroomBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView addMoreInfo, @NonNull TypefacedTextView address,
      @NonNull ImageView back, @NonNull ImageView bttnCamera,
      @NonNull TypefacedTextView bttnDirections, @NonNull TypefacedTextView bttnNext,
      @NonNull UpdatableButton bttnSave, @NonNull ImageView bttnX, @NonNull ImageView bttnXOther,
      @NonNull TypefacedTextView drag, @NonNull TypefacedTextView encircle, @NonNull ImageView image,
      @NonNull RelativeLayout imageContainer, @NonNull RelativeLayout infoPage,
      @NonNull RelativeLayout instructionPage, @NonNull RelativeLayout lessInfoContainer,
      @NonNull RelativeLayout moreInfoContainer, @NonNull TypefacedEditText name,
      @NonNull TypefacedEditText phone, @NonNull TypefacedTextView radius,
      @NonNull TypefacedTextView showLessInfo, @NonNull RelativeLayout switcher,
      @NonNull TypefacedTextView tapToEdit, @NonNull TypefacedTextView title,
      @NonNull TypefacedEditText website) {
    this.rootView = rootView;
    this.addMoreInfo = addMoreInfo;
    this.address = address;
    this.back = back;
    this.bttnCamera = bttnCamera;
    this.bttnDirections = bttnDirections;
    this.bttnNext = bttnNext;
    this.bttnSave = bttnSave;
    this.bttnX = bttnX;
    this.bttnXOther = bttnXOther;
    this.drag = drag;
    this.encircle = encircle;
    this.image = image;
    this.imageContainer = imageContainer;
    this.infoPage = infoPage;
    this.instructionPage = instructionPage;
    this.lessInfoContainer = lessInfoContainer;
    this.moreInfoContainer = moreInfoContainer;
    this.name = name;
    this.phone = phone;
    this.radius = radius;
    this.showLessInfo = showLessInfo;
    this.switcher = switcher;
    this.tapToEdit = tapToEdit;
    this.title = title;
    this.website = website;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupCreateChatroomBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent, so the root gets no parent-derived layout params and
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupCreateChatroomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so the returned view is the layout's root rather than parent; the parent
    // still supplies layout params.
    View root = inflater.inflate(R.layout.popup_create_chatroom, parent, false);
    if (attachToParent) {
      // If attachToParent is true while parent is null, this line throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupCreateChatroomBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path below, skipping the
    // constructor; the block never ends normally because its last statement returns.
    missingId: {
      id = R.id.add_more_info;
      TypefacedTextView addMoreInfo = rootView.findViewById(R.id.add_more_info);
      if (addMoreInfo == null) {
        break missingId;
      }

      id = R.id.address;
      TypefacedTextView address = rootView.findViewById(R.id.address);
      if (address == null) {
        break missingId;
      }

      id = R.id.back;
      ImageView back = rootView.findViewById(R.id.back);
      if (back == null) {
        break missingId;
      }

      id = R.id.bttn_camera;
      ImageView bttnCamera = rootView.findViewById(R.id.bttn_camera);
      if (bttnCamera == null) {
        break missingId;
      }

      id = R.id.bttn_directions;
      TypefacedTextView bttnDirections = rootView.findViewById(R.id.bttn_directions);
      if (bttnDirections == null) {
        break missingId;
      }

      id = R.id.bttn_next;
      TypefacedTextView bttnNext = rootView.findViewById(R.id.bttn_next);
      if (bttnNext == null) {
        break missingId;
      }

      id = R.id.bttn_save;
      UpdatableButton bttnSave = rootView.findViewById(R.id.bttn_save);
      if (bttnSave == null) {
        break missingId;
      }

      // bttn_x, drag, encircle, radius and title are the same id constants that
      // PopupEditChatroomGeofenceBinding looks up, with the same view classes, so a change to any
      // of them must hold for both layouts.
      id = R.id.bttn_x;
      ImageView bttnX = rootView.findViewById(R.id.bttn_x);
      if (bttnX == null) {
        break missingId;
      }

      id = R.id.bttn_x_other;
      ImageView bttnXOther = rootView.findViewById(R.id.bttn_x_other);
      if (bttnXOther == null) {
        break missingId;
      }

      id = R.id.drag;
      TypefacedTextView drag = rootView.findViewById(R.id.drag);
      if (drag == null) {
        break missingId;
      }

      id = R.id.encircle;
      TypefacedTextView encircle = rootView.findViewById(R.id.encircle);
      if (encircle == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(R.id.image);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_container;
      RelativeLayout imageContainer = rootView.findViewById(R.id.image_container);
      if (imageContainer == null) {
        break missingId;
      }

      id = R.id.info_page;
      RelativeLayout infoPage = rootView.findViewById(R.id.info_page);
      if (infoPage == null) {
        break missingId;
      }

      id = R.id.instruction_page;
      RelativeLayout instructionPage = rootView.findViewById(R.id.instruction_page);
      if (instructionPage == null) {
        break missingId;
      }

      id = R.id.less_info_container;
      RelativeLayout lessInfoContainer = rootView.findViewById(R.id.less_info_container);
      if (lessInfoContainer == null) {
        break missingId;
      }

      id = R.id.more_info_container;
      RelativeLayout moreInfoContainer = rootView.findViewById(R.id.more_info_container);
      if (moreInfoContainer == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedEditText name = rootView.findViewById(R.id.name);
      if (name == null) {
        break missingId;
      }

      id = R.id.phone;
      TypefacedEditText phone = rootView.findViewById(R.id.phone);
      if (phone == null) {
        break missingId;
      }

      id = R.id.radius;
      TypefacedTextView radius = rootView.findViewById(R.id.radius);
      if (radius == null) {
        break missingId;
      }

      id = R.id.show_less_info;
      TypefacedTextView showLessInfo = rootView.findViewById(R.id.show_less_info);
      if (showLessInfo == null) {
        break missingId;
      }

      id = R.id.switcher;
      RelativeLayout switcher = rootView.findViewById(R.id.switcher);
      if (switcher == null) {
        break missingId;
      }

      id = R.id.tap_to_edit;
      TypefacedTextView tapToEdit = rootView.findViewById(R.id.tap_to_edit);
      if (tapToEdit == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(R.id.title);
      if (title == null) {
        break missingId;
      }

      id = R.id.website;
      TypefacedEditText website = rootView.findViewById(R.id.website);
      if (website == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; a different root type throws ClassCastException
      // even when all twenty-five children were found.
      return new PopupCreateChatroomBinding((LinearLayout) rootView, addMoreInfo, address, back,
          bttnCamera, bttnDirections, bttnNext, bttnSave, bttnX, bttnXOther, drag, encircle, image,
          imageContainer, infoPage, instructionPage, lessInfoContainer, moreInfoContainer, name,
          phone, radius, showLessInfo, switcher, tapToEdit, title, website);
    }
    // If name (the 18th lookup) and website (the 25th) are both absent, id is R.id.name when the
    // block exits, so only name is reported; website would surface only on a later bind after name
    // is restored.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
