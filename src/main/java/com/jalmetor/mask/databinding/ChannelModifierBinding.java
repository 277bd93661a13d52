/*
 * Holds typed references to the 31 child views of the channel_modifier layout plus its root, so
 * callers reach them as fields instead of looking each one up. Instances come only from bind, and
 * both inflate overloads inflate R.layout.channel_modifier and then hand the root to bind. bind
 * looks up each id under the root in a fixed order and stops at the first one that is absent, so
 * any object it returns has every field set. The object keeps only these final references; it
 * neither listens to the views nor changes them.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.LinearLayout;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.TypefacedEditText;

/**
 * Implements ViewBinding so that generic code can ask for getRoot without knowing the layout. The
 * class is final and its constructor private, so the static inflate and bind methods below are the
 * only way to get an instance.
 */
public final class ChannelModifierBinding implements ViewBinding {
  /**
   * The root is the library's own LinearLayout type. Because the LinearLayout import names that
   * library class, each framework LinearLayout field below spells out android.widget in full to
   * keep the two apart.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final android.widget.LinearLayout accessContainer;

  @NonNull
  public final ViewFlipper accessFlipper;

  @NonNull
  public final TypefacedTextView accessTypeFinePrint;

  @NonNull
  public final ImageView bttnCamera;

  @NonNull
  public final View bttnPasscodeGuard;

  @NonNull
  public final TypefacedTextView guidelines;

  @NonNull
  public final android.widget.LinearLayout guidelinesContainer;

  @NonNull
  public final TypefacedTextView hashtag;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TypefacedTextView imageOverlay;

  @NonNull
  public final TypefacedTextView invite;

  @NonNull
  public final TypefacedTextView inviteFinePrint;

  @NonNull
  public final android.widget.LinearLayout inviteRowContainer;

  @NonNull
  public final ImageView left;

  @NonNull
  public final TypefacedEditText name;

  @NonNull
  public final android.widget.LinearLayout nameContainer;

  @NonNull
  public final TypefacedTextView nameCounter;

  @NonNull
  public final TypefacedTextView nameFinePrint;

  @NonNull
  public final TypefacedTextView nameLabel;

  @NonNull
  public final View nameVerticalSeparatorLeft;

  @NonNull
  public final View nameVerticalSeparatorRight;

  @NonNull
  public final TypefacedEditText passcode;

  @NonNull
  public final RelativeLayout passcodeContainer;

  @NonNull
  public final TypefacedTextView passcodeLabel;

  @NonNull
  public final android.widget.LinearLayout passcodeRow;

  @NonNull
  public final TypefacedEditText purpose;

  @NonNull
  public final TypefacedTextView purposeCounter;

  @NonNull
  public final TypefacedTextView purposeFinePrint;

  @NonNull
  public final TypefacedTextView purposeLabel;

  @NonNull
  public final ImageView right;

  @NonNull
  public final NestedScrollView scrollView;

  private ChannelModifierBinding(@NonNull LinearLayout rootView,
      @NonNull android.widget.LinearLayout accessContainer, @NonNull ViewFlipper accessFlipper,
      @NonNull TypefacedTextView accessTypeFinePrint, @NonNull ImageView bttnCamera,
      @NonNull View bttnPasscodeGuard, @NonNull TypefacedTextView guidelines,
      @NonNull android.widget.LinearLayout guidelinesContainer, @NonNull TypefacedTextView hashtag,
      @NonNull ImageView image, @NonNull TypefacedTextView imageOverlay,
      @NonNull TypefacedTextView invite, @NonNull TypefacedTextView inviteFinePrint,
      @NonNull android.widget.LinearLayout inviteRowContainer, @NonNull ImageView left,
      @NonNull TypefacedEditText name, @NonNull android.widget.LinearLayout nameContainer,
      @NonNull TypefacedTextView nameCounter, @NonNull TypefacedTextView nameFinePrint,
      @NonNull TypefacedTextView nameLabel, @NonNull View nameVerticalSeparatorLeft,
      @NonNull View nameVerticalSeparatorRight, @NonNull TypefacedEditText passcode,
      @NonNull RelativeLayout passcodeContainer, @NonNull TypefacedTextView passcodeLabel,
      @NonNull android.widget.LinearLayout passcodeRow, @NonNull TypefacedEditText purpose,
      @NonNull TypefacedTextView purposeCounter, @NonNull TypefacedTextView purposeFinePrint,
      @NonNull TypefacedTextView purposeLabel, @NonNull ImageView right,
      @NonNull NestedScrollView scrollView) {
    this.rootView = rootView;
    this.accessContainer = accessContainer;
    this.accessFlipper = accessFlipper;
    this.accessTypeFinePrint = accessTypeFinePrint;
    this.bttnCamera = bttnCamera;
    this.bttnPasscodeGuard = bttnPasscodeGuard;
    this.guidelines = guidelines;
    this.guidelinesContainer = guidelinesContainer;
    this.hashtag = hashtag;
    this.image = image;
    this.imageOverlay = imageOverlay;
    this.invite = invite;
    this.inviteFinePrint = inviteFinePrint;
    this.inviteRowContainer = inviteRowContainer;
    this.left = left;
    this.name = name;
    this.nameContainer = nameContainer;
    this.nameCounter = nameCounter;
    this.nameFinePrint = nameFinePrint;
    this.nameLabel = nameLabel;
    this.nameVerticalSeparatorLeft = nameVerticalSeparatorLeft;
    this.nameVerticalSeparatorRight = nameVerticalSeparatorRight;
    this.passcode = passcode;
    this.passcodeContainer = passcodeContainer;
    this.passcodeLabel = passcodeLabel;
    this.passcodeRow = passcodeRow;
    this.purpose = purpose;
    this.purposeCounter = purposeCounter;
    this.purposeFinePrint = purposeFinePrint;
    this.purposeLabel = purposeLabel;
    this.right = right;
    this.scrollView = scrollView;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to the concrete root class, so callers can
   * use LinearLayout methods on it without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Form with no parent. The root is created detached, and because no parent is present to
   * generate layout params, the layout_ attributes on the XML root are not applied here.
   */
  @NonNull
  public static ChannelModifierBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelModifierBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attaching, so the inflater returns the
    // layout's own root rather than the parent. Passing parent still lets the inflater build
    // layout params from the root's layout_ attributes, and addView then uses those params.
    View root = inflater.inflate(R.layout.channel_modifier, parent, false);
    // When attachToParent is true, parent must be non-null. When it is false, parent may be null
    // and only affects the layout params.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can also wrap a view that was inflated by other means, as long as that view is the layout
   * root, because the root is cast to the library LinearLayout at the end.
   */
  @NonNull
  public static ChannelModifierBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The labeled block takes the place of 31 nested ifs. Lookups run in alphabetical order of
    // field name, and a null result jumps past the return to the throw, with id still holding the
    // id just searched. Only the first missing view is reported: if both name and passcode were
    // absent, the error would name only name, since it is checked fifteenth and passcode
    // twenty-second.
    missingId: {
      id = R.id.access_container;
      // findViewById searches the root and all its descendants and is generic, so this assignment
      // inserts a cast. A view that exists under this id but has another class throws
      // ClassCastException here instead of reaching the missing-view error.
      android.widget.LinearLayout accessContainer = rootView.findViewById(id);
      if (accessContainer == null) {
        break missingId;
      }

      id = R.id.access_flipper;
      ViewFlipper accessFlipper = rootView.findViewById(id);
      if (accessFlipper == null) {
        break missingId;
      }

      id = R.id.access_type_fine_print;
      TypefacedTextView accessTypeFinePrint = rootView.findViewById(id);
      if (accessTypeFinePrint == null) {
        break missingId;
      }

      id = R.id.bttn_camera;
      ImageView bttnCamera = rootView.findViewById(id);
      if (bttnCamera == null) {
        break missingId;
      }

      id = R.id.bttn_passcode_guard;
      View bttnPasscodeGuard = rootView.findViewById(id);
      if (bttnPasscodeGuard == null) {
        break missingId;
      }

      id = R.id.guidelines;
      TypefacedTextView guidelines = rootView.findViewById(id);
      if (guidelines == null) {
        break missingId;
      }

      id = R.id.guidelines_container;
      android.widget.LinearLayout guidelinesContainer = rootView.findViewById(id);
      if (guidelinesContainer == null) {
        break missingId;
      }

      id = R.id.hashtag;
      TypefacedTextView hashtag = rootView.findViewById(id);
      if (hashtag == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_overlay;
      TypefacedTextView imageOverlay = rootView.findViewById(id);
      if (imageOverlay == null) {
        break missingId;
      }

      id = R.id.invite;
      TypefacedTextView invite = rootView.findViewById(id);
      if (invite == null) {
        break missingId;
      }

      id = R.id.invite_fine_print;
      TypefacedTextView inviteFinePrint = rootView.findViewById(id);
      if (inviteFinePrint == null) {
        break missingId;
      }

      id = R.id.invite_row_container;
      android.widget.LinearLayout inviteRowContainer = rootView.findViewById(id);
      if (inviteRowContainer == null) {
        break missingId;
      }

      id = R.id.left;
      ImageView left = rootView.findViewById(id);
      if (left == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedEditText name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.name_container;
      android.widget.LinearLayout nameContainer = rootView.findViewById(id);
      if (nameContainer == null) {
        break missingId;
      }

      id = R.id.name_counter;
      TypefacedTextView nameCounter = rootView.findViewById(id);
      if (nameCounter == null) {
        break missingId;
      }

      id = R.id.name_fine_print;
      TypefacedTextView nameFinePrint = rootView.findViewById(id);
      if (nameFinePrint == null) {
        break missingId;
      }

      id = R.id.name_label;
      TypefacedTextView nameLabel = rootView.findViewById(id);
      if (nameLabel == null) {
        break missingId;
      }

      id = R.id.name_vertical_separator_left;
      View nameVerticalSeparatorLeft = rootView.findViewById(id);
      if (nameVerticalSeparatorLeft == null) {
        break missingId;
      }

      id = R.id.name_vertical_separator_right;
      View nameVerticalSeparatorRight = rootView.findViewById(id);
      if (nameVerticalSeparatorRight == null) {
        break missingId;
      }

      id = R.id.passcode;
      TypefacedEditText passcode = rootView.findViewById(id);
      if (passcode == null) {
        break missingId;
      }

      id = R.id.passcode_container;
      RelativeLayout passcodeContainer = rootView.findViewById(id);
      if (passcodeContainer == null) {
        break missingId;
      }

      id = R.id.passcode_label;
      TypefacedTextView passcodeLabel = rootView.findViewById(id);
      if (passcodeLabel == null) {
        break missingId;
      }

      id = R.id.passcode_row;
      android.widget.LinearLayout passcodeRow = rootView.findViewById(id);
      if (passcodeRow == null) {
        break missingId;
      }

      id = R.id.purpose;
      TypefacedEditText purpose = rootView.findViewById(id);
      if (purpose == null) {
        break missingId;
      }

      id = R.id.purpose_counter;
      TypefacedTextView purposeCounter = rootView.findViewById(id);
      if (purposeCounter == null) {
        break missingId;
      }

      id = R.id.purpose_fine_print;
      TypefacedTextView purposeFinePrint = rootView.findViewById(id);
      if (purposeFinePrint == null) {
        break missingId;
      }

      id = R.id.purpose_label;
      TypefacedTextView purposeLabel = rootView.findViewById(id);
      if (purposeLabel == null) {
        break missingId;
      }

      id = R.id.right;
      ImageView right = rootView.findViewById(id);
      if (right == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      NestedScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      // Reached only when all 31 lookups succeeded. The root cast throws ClassCastException if
      // bind was given a view that is not the library LinearLayout.
      return new ChannelModifierBinding((LinearLayout) rootView, accessContainer, accessFlipper,
          accessTypeFinePrint, bttnCamera, bttnPasscodeGuard, guidelines, guidelinesContainer,
          hashtag, image, imageOverlay, invite, inviteFinePrint, inviteRowContainer, left, name,
          nameContainer, nameCounter, nameFinePrint, nameLabel, nameVerticalSeparatorLeft,
          nameVerticalSeparatorRight, passcode, passcodeContainer, passcodeLabel, passcodeRow,
          purpose, purposeCounter, purposeFinePrint, purposeLabel, right, scrollView);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so a missing name
    // view gives a message ending in :id/name. This call throws Resources.NotFoundException if
    // these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException that carries the readable resource name rather than the
    // raw integer id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
