/*
 * Binds the phone-contact tile layout into typed view references. inflate builds the view tree and
 * hands its root to bind. bind looks up twelve child views by ID and passes them, with the root,
 * to the private constructor. The fields are final, so a binding reflects the tree as it was at
 * bind time and never looks views up again.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class ContactsTileItemPhoneContactBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; it is the same view passed to bind, cast to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView bttnEmail;

  @NonNull
  public final ImageView bttnPhone;

  @NonNull
  public final ImageView bttnX;

  @NonNull
  public final ImageView foreground;

  @NonNull
  public final RelativeLayout front;

  @NonNull
  public final TypefacedTextView letter;

  @NonNull
  public final ImageView maskThumbnail;

  @NonNull
  public final TypefacedTextView name;

  @NonNull
  public final View nameBackdrop;

  @NonNull
  public final View overlay;

  @NonNull
  public final View searchOverlay;

  @NonNull
  public final View separator;

  /**
   * Private, so instances come only from bind after every lookup has succeeded; it stores its
   * arguments without further checks.
   */
  private ContactsTileItemPhoneContactBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView bttnEmail, @NonNull ImageView bttnPhone, @NonNull ImageView bttnX,
      @NonNull ImageView foreground, @NonNull RelativeLayout front,
      @NonNull TypefacedTextView letter, @NonNull ImageView maskThumbnail,
      @NonNull TypefacedTextView name, @NonNull View nameBackdrop, @NonNull View overlay,
      @NonNull View searchOverlay, @NonNull View separator) {
    this.rootView = rootView;
    this.bttnEmail = bttnEmail;
    this.bttnPhone = bttnPhone;
    this.bttnX = bttnX;
    this.foreground = foreground;
    this.front = front;
    this.letter = letter;
    this.maskThumbnail = maskThumbnail;
    this.name = name;
    this.nameBackdrop = nameBackdrop;
    this.overlay = overlay;
    this.searchOverlay = searchOverlay;
    this.separator = separator;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactsTileItemPhoneContactBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactsTileItemPhoneContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent stays false here even when attaching, because inflate with attach true
    // returns the parent rather than the new root. Passing parent still gives the root layout
    // params from it. When attachToParent is true, parent must be non-null, since addView is
    // called on it.
    View root = inflater.inflate(R.layout.contacts_tile_item_phone_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactsTileItemPhoneContactBinding bind(@NonNull View rootView) {
    // Breaks out to the error below at the first missing view.
    int id;
    // id always holds the last ID looked up, so after a break it names the missing view. Lookups
    // run in this fixed order, so with both bttn_email and name absent, the error reports
    // bttn_email.
    missingId: {
      id = R.id.bttn_email;
      // findViewById also matches rootView itself. The inferred type must match the layout's
      // class, otherwise the assignment throws ClassCastException instead of reaching the break.
      ImageView bttnEmail = rootView.findViewById(id);
      if (bttnEmail == null) {
        break missingId;
      }

      id = R.id.bttn_phone;
      ImageView bttnPhone = rootView.findViewById(id);
      if (bttnPhone == null) {
        break missingId;
      }

      id = R.id.bttn_x;
      ImageView bttnX = rootView.findViewById(id);
      if (bttnX == null) {
        break missingId;
      }

      id = R.id.foreground;
      ImageView foreground = rootView.findViewById(id);
      if (foreground == null) {
        break missingId;
      }

      id = R.id.front;
      RelativeLayout front = rootView.findViewById(id);
      if (front == null) {
        break missingId;
      }

      id = R.id.letter;
      TypefacedTextView letter = rootView.findViewById(id);
      if (letter == null) {
        break missingId;
      }

      id = R.id.mask_thumbnail;
      ImageView maskThumbnail = rootView.findViewById(id);
      if (maskThumbnail == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedTextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.name_backdrop;
      View nameBackdrop = rootView.findViewById(id);
      if (nameBackdrop == null) {
        break missingId;
      }

      id = R.id.overlay;
      View overlay = rootView.findViewById(id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.search_overlay;
      View searchOverlay = rootView.findViewById(id);
      if (searchOverlay == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a RelativeLayout; any other root throws
      // ClassCastException here, after all lookups pass.
      return new ContactsTileItemPhoneContactBinding((RelativeLayout) rootView, bttnEmail,
          bttnPhone, bttnX, foreground, front, letter, maskThumbnail, name, nameBackdrop, overlay,
          searchOverlay, separator);
    }
    // getResourceName turns the int ID into its full package:type/entry name for the message; an
    // ID unknown to the resources would make this throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
