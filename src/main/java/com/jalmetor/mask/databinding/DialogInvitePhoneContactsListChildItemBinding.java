/*
 * Binds one child row of the invite-contacts expandable list, exposing its checkmark image and
 * contact text as typed fields. A row is either inflated through an inflate overload or bound from
 * an existing view through bind. Either way, bind checks that both children exist before the
 * private constructor stores them.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class DialogInvitePhoneContactsListChildItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView checkmark;

  @NonNull
  public final TypefacedTextView contactInfo;

  private DialogInvitePhoneContactsListChildItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView checkmark, @NonNull TypefacedTextView contactInfo) {
    this.rootView = rootView;
    this.checkmark = checkmark;
    this.contactInfo = contactInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInvitePhoneContactsListChildItemBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInvitePhoneContactsListChildItemBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens on the next lines, and a true
    // attachToParent with a null parent fails there.
    View root = inflater.inflate(R.layout.dialog_invite_phone_contacts_list_child_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInvitePhoneContactsListChildItemBinding bind(@NonNull View rootView) {
    int id;
    // checkmark is tried before contact_info, so if both are missing the error reports checkmark,
    // because id keeps the last ID attempted.
    missingId: {
      id = R.id.checkmark;
      ImageView checkmark = rootView.findViewById(id);
      if (checkmark == null) {
        break missingId;
      }

      id = R.id.contact_info;
      TypefacedTextView contactInfo = rootView.findViewById(id);
      if (contactInfo == null) {
        break missingId;
      }

      // The root must be an android.widget.LinearLayout, or this cast throws ClassCastException.
      return new DialogInvitePhoneContactsListChildItemBinding((LinearLayout) rootView, checkmark,
          contactInfo);
    }
    // Builds the error from the resource name of the failed ID rather than from its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
