/*
 * Binds the invite-phone-contacts dialog layout to typed fields, so callers reach its buttons,
 * images, expandable list and text views without repeated lookups. Callers either use an inflate
 * overload or pass an already inflated root to bind. Both paths end in bind, which looks up each
 * required child by ID and stops at the first one that is absent. The private constructor is
 * reached only after all eight lookups succeed, so an instance never holds a null view.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.LinearLayout;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.mask.R;

public final class DialogInvitePhoneContactsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TypefacedTextView bttnNegative;

  @NonNull
  public final UpdatableButton bttnPositive;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final ImageView ex;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ExpandableListView list;

  @NonNull
  public final TypefacedTextView status;

  @NonNull
  public final TypefacedTextView title;

  private DialogInvitePhoneContactsBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView bttnNegative, @NonNull UpdatableButton bttnPositive,
      @NonNull RelativeLayout container, @NonNull ImageView ex, @NonNull ImageView image,
      @NonNull ExpandableListView list, @NonNull TypefacedTextView status,
      @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.bttnNegative = bttnNegative;
    this.bttnPositive = bttnPositive;
    this.container = container;
    this.ex = ex;
    this.image = image;
    this.list = list;
    this.status = status;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInvitePhoneContactsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is not attached and gets no parent-derived layout params, so the
    // caller must place it in a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInvitePhoneContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so layout params can be resolved against it; attaching is done
    // separately so that bind receives the inflated root rather than the parent. If attachToParent
    // is true, parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_invite_phone_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInvitePhoneContactsBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks past the return to the throw below, with id still holding the ID
    // just tried, so the error names the first missing view in this order.
    missingId: {
      id = R.id.bttn_negative;
      TypefacedTextView bttnNegative = rootView.findViewById(id);
      if (bttnNegative == null) {
        break missingId;
      }

      id = R.id.bttn_positive;
      UpdatableButton bttnPositive = rootView.findViewById(id);
      if (bttnPositive == null) {
        break missingId;
      }

      id = R.id.container;
      RelativeLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.ex;
      ImageView ex = rootView.findViewById(id);
      if (ex == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      // The list is found by the framework ID android.R.id.list rather than an app ID, so the
      // layout must declare it under that ID.
      id = android.R.id.list;
      ExpandableListView list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      id = R.id.status;
      TypefacedTextView status = rootView.findViewById(id);
      if (status == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The root must be the library LinearLayout type, otherwise this cast throws
      // ClassCastException even when every child was found.
      return new DialogInvitePhoneContactsBinding((LinearLayout) rootView, bttnNegative,
          bttnPositive, container, ex, image, list, status, title);
    }
    // Converts the numeric ID to its resource name for the message; for example, if only status is
    // absent, id holds R.id.status here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
