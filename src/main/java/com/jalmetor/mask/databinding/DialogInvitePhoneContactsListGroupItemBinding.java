/*
 * Binds one group row of the invite-contacts expandable list, exposing an arrow, email and phone
 * images and a name text as typed fields. Rows come from an inflate overload or from bind on an
 * existing view. bind checks all four children in a fixed order before the private constructor
 * stores them, so each field of a built instance is non-null.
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

public final class DialogInvitePhoneContactsListGroupItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final ImageView email;

  @NonNull
  public final TypefacedTextView name;

  @NonNull
  public final ImageView phone;

  private DialogInvitePhoneContactsListGroupItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView arrow, @NonNull ImageView email, @NonNull TypefacedTextView name,
      @NonNull ImageView phone) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.email = email;
    this.name = name;
    this.phone = phone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInvitePhoneContactsListGroupItemBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInvitePhoneContactsListGroupItemBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent gives the row its layout params; attaching is a separate step so bind
    // always gets the row root. A true attachToParent with a null parent fails when addView is
    // called.
    View root = inflater.inflate(R.layout.dialog_invite_phone_contacts_list_group_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInvitePhoneContactsListGroupItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run arrow, email, name, phone; the first one returning null jumps to the throw, and
    // id then names that view.
    missingId: {
      id = R.id.arrow;
      ImageView arrow = rootView.findViewById(id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.email;
      ImageView email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedTextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.phone;
      ImageView phone = rootView.findViewById(id);
      if (phone == null) {
        break missingId;
      }

      // The row root must be an android.widget.LinearLayout; any other root type makes this cast
      // throw ClassCastException.
      return new DialogInvitePhoneContactsListGroupItemBinding((LinearLayout) rootView, arrow, email,
          name, phone);
    }
    // The thrown message holds the resource name of the view that failed, for example the phone
    // entry when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
