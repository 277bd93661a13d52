/*
 * Gives typed, non-null references to the views of the reveal_panel layout. A caller either
 * inflates the layout through one of the inflate overloads or hands an already inflated root to
 * bind, and both paths end in bind. bind looks up each required child by ID and builds one holder
 * whose fields are final and set once in the private constructor. If any child cannot be found,
 * bind throws instead of returning a partial binding.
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

import com.jalmetor.library.core.views.RelativeLayout;
import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedButton;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

/**
 * Implements ViewBinding, so code that accepts any binding can reach this panel's root through
 * getRoot.
 */
public final class RevealPanelBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; its type is the library RelativeLayout, so bind
   * requires the layout's root to be that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TypefacedButton bttnConfirm;

  @NonNull
  public final ImageView bttnExpand;

  @NonNull
  public final LinearLayout contactInfoContainer;

  /**
   * Written fully qualified because the short name RelativeLayout in this class refers to the
   * library view type used for the root and panel, while this child is the platform class.
   */
  @NonNull
  public final android.widget.RelativeLayout container;

  @NonNull
  public final TypefacedTextView email;

  @NonNull
  public final LinearLayout emailContainer;

  @NonNull
  public final TypefacedTextView first;

  @NonNull
  public final TypefacedTextView firstName;

  @NonNull
  public final View gap;

  @NonNull
  public final ImageView icnEmail;

  @NonNull
  public final ImageView icnPhone;

  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final TypefacedTextView label;

  @NonNull
  public final TypefacedTextView last;

  @NonNull
  public final TypefacedTextView lastName;

  @NonNull
  public final LinearLayout nameContainer;

  /**
   * Not looked up by ID: bind sets it to the root view, so panel and getRoot() return the same
   * instance.
   */
  @NonNull
  public final RelativeLayout panel;

  @NonNull
  public final TypefacedTextView phone;

  @NonNull
  public final LinearLayout phoneContainer;

  @NonNull
  public final View separator;

  private RevealPanelBinding(@NonNull RelativeLayout rootView, @NonNull TypefacedButton bttnConfirm,
      @NonNull ImageView bttnExpand, @NonNull LinearLayout contactInfoContainer,
      @NonNull android.widget.RelativeLayout container, @NonNull TypefacedTextView email,
      @NonNull LinearLayout emailContainer, @NonNull TypefacedTextView first,
      @NonNull TypefacedTextView firstName, @NonNull View gap, @NonNull ImageView icnEmail,
      @NonNull ImageView icnPhone, @NonNull RoundedImageView image, @NonNull TypefacedTextView label,
      @NonNull TypefacedTextView last, @NonNull TypefacedTextView lastName,
      @NonNull LinearLayout nameContainer, @NonNull RelativeLayout panel,
      @NonNull TypefacedTextView phone, @NonNull LinearLayout phoneContainer,
      @NonNull View separator) {
    this.rootView = rootView;
    this.bttnConfirm = bttnConfirm;
    this.bttnExpand = bttnExpand;
    this.contactInfoContainer = contactInfoContainer;
    this.container = container;
    this.email = email;
    this.emailContainer = emailContainer;
    this.first = first;
    this.firstName = firstName;
    this.gap = gap;
    this.icnEmail = icnEmail;
    this.icnPhone = icnPhone;
    this.image = image;
    this.label = label;
    this.last = last;
    this.lastName = lastName;
    this.nameContainer = nameContainer;
    this.panel = panel;
    this.phone = phone;
    this.phoneContainer = phoneContainer;
    this.separator = separator;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RevealPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RevealPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand below, so the returned root is
    // the inflated view itself rather than the parent; a given parent still supplies layout params
    // for the root.
    View root = inflater.inflate(R.layout.reveal_panel, parent, false);
    // Passing true requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can wrap a view inflated elsewhere as long as its subtree holds every required ID;
   * findViewById also matches the root itself.
   */
  @NonNull
  public static RevealPanelBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // Each lookup sets id first and breaks out of this block on null, so after the block id names
    // the first missing view in the order checked here; if both email and phone are absent, the
    // error reports email.
    missingId: {
      id = R.id.bttn_confirm;
      TypefacedButton bttnConfirm = rootView.findViewById(id);
      if (bttnConfirm == null) {
        break missingId;
      }

      id = R.id.bttn_expand;
      ImageView bttnExpand = rootView.findViewById(id);
      if (bttnExpand == null) {
        break missingId;
      }

      id = R.id.contact_info_container;
      LinearLayout contactInfoContainer = rootView.findViewById(id);
      if (contactInfoContainer == null) {
        break missingId;
      }

      id = R.id.container;
      android.widget.RelativeLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.email;
      TypefacedTextView email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.email_container;
      LinearLayout emailContainer = rootView.findViewById(id);
      if (emailContainer == null) {
        break missingId;
      }

      id = R.id.first;
      TypefacedTextView first = rootView.findViewById(id);
      if (first == null) {
        break missingId;
      }

      id = R.id.first_name;
      TypefacedTextView firstName = rootView.findViewById(id);
      if (firstName == null) {
        break missingId;
      }

      id = R.id.gap;
      View gap = rootView.findViewById(id);
      if (gap == null) {
        break missingId;
      }

      id = R.id.icn_email;
      ImageView icnEmail = rootView.findViewById(id);
      if (icnEmail == null) {
        break missingId;
      }

      id = R.id.icn_phone;
      ImageView icnPhone = rootView.findViewById(id);
      if (icnPhone == null) {
        break missingId;
      }

      id = R.id.image;
      RoundedImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.label;
      TypefacedTextView label = rootView.findViewById(id);
      if (label == null) {
        break missingId;
      }

      id = R.id.last;
      TypefacedTextView last = rootView.findViewById(id);
      if (last == null) {
        break missingId;
      }

      id = R.id.last_name;
      TypefacedTextView lastName = rootView.findViewById(id);
      if (lastName == null) {
        break missingId;
      }

      id = R.id.name_container;
      LinearLayout nameContainer = rootView.findViewById(id);
      if (nameContainer == null) {
        break missingId;
      }

      // The root is cast here, before phone, phone_container and separator are checked, so a root
      // of another type fails with ClassCastException even when one of those views is missing.
      RelativeLayout panel = (RelativeLayout) rootView;

      id = R.id.phone;
      TypefacedTextView phone = rootView.findViewById(id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.phone_container;
      LinearLayout phoneContainer = rootView.findViewById(id);
      if (phoneContainer == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so all fields of the result are non-null.
      return new RevealPanelBinding((RelativeLayout) rootView, bttnConfirm, bttnExpand,
          contactInfoContainer, container, email, emailContainer, first, firstName, gap, icnEmail,
          icnPhone, image, label, last, lastName, nameContainer, panel, phone, phoneContainer,
          separator);
    }
    // getResourceName turns the numeric ID into its package:type/entry name for the message; this
    // runs only after a failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks a required view fails at binding time with this exception rather than
    // later on first use of the field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
