/*
 * Binds the registration layout, whose root is a RelativeLayout, to a holder of 18 typed view
 * references: text inputs, text views, images, a view animator, a container and a button. Both
 * inflate overloads end in bind, which resolves each id under the root in a fixed order and builds
 * the object only once all are found. Otherwise bind throws a NullPointerException naming the
 * first missing id. Nothing is cached or shared between instances, and getRoot returns the view
 * bind was given.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedButton;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.TypefacedEditText;

/**
 * The private constructor means only bind creates instances, so none of the public fields is null.
 */
public final class RegistrationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TypefacedTextView addPhoto;

  @NonNull
  public final TypefacedTextView address;

  @NonNull
  public final TypefacedButton bttnRegister;

  @NonNull
  public final ImageView down;

  @NonNull
  public final TypefacedEditText email;

  @NonNull
  public final TypefacedTextView entityType;

  @NonNull
  public final ViewAnimator entityTypeAnimator;

  @NonNull
  public final LinearLayout fields;

  @NonNull
  public final TypefacedTextView finePrint;

  @NonNull
  public final TypefacedEditText firstName;

  /**
   * Typed as the library's RoundedImageView, so the view under this id must be that class or a
   * subclass, or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final TypefacedEditText lastName;

  @NonNull
  public final TypefacedEditText password;

  @NonNull
  public final TypefacedEditText passwordConfirm;

  @NonNull
  public final TypefacedEditText phone;

  @NonNull
  public final TypefacedTextView revealPasswords;

  @NonNull
  public final ImageView up;

  @NonNull
  public final TypefacedTextView whyPhoneNumber;

  /**
   * Several parameters share the TypefacedEditText type, so swapping two of them here or in bind
   * would compile and silently bind the wrong field. Keep the order identical in both places.
   */
  private RegistrationBinding(@NonNull RelativeLayout rootView, @NonNull TypefacedTextView addPhoto,
      @NonNull TypefacedTextView address, @NonNull TypefacedButton bttnRegister,
      @NonNull ImageView down, @NonNull TypefacedEditText email,
      @NonNull TypefacedTextView entityType, @NonNull ViewAnimator entityTypeAnimator,
      @NonNull LinearLayout fields, @NonNull TypefacedTextView finePrint,
      @NonNull TypefacedEditText firstName, @NonNull RoundedImageView image,
      @NonNull TypefacedEditText lastName, @NonNull TypefacedEditText password,
      @NonNull TypefacedEditText passwordConfirm, @NonNull TypefacedEditText phone,
      @NonNull TypefacedTextView revealPasswords, @NonNull ImageView up,
      @NonNull TypefacedTextView whyPhoneNumber) {
    this.rootView = rootView;
    this.addPhoto = addPhoto;
    this.address = address;
    this.bttnRegister = bttnRegister;
    this.down = down;
    this.email = email;
    this.entityType = entityType;
    this.entityTypeAnimator = entityTypeAnimator;
    this.fields = fields;
    this.finePrint = finePrint;
    this.firstName = firstName;
    this.image = image;
    this.lastName = lastName;
    this.password = password;
    this.passwordConfirm = passwordConfirm;
    this.phone = phone;
    this.revealPasswords = revealPasswords;
    this.up = up;
    this.whyPhoneNumber = whyPhoneNumber;
  }

  /**
   * Returns the RelativeLayout bind received, typed narrowly so callers can use RelativeLayout
   * methods without casting.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegistrationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegistrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the layout root, which bind needs.
    // parent still supplies LayoutParams. When attachToParent is true the root is added by hand,
    // which requires parent to be non-null.
    View root = inflater.inflate(R.layout.registration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegistrationBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception below.
    int id;
    missingId: {
      id = R.id.add_photo;
      TypefacedTextView addPhoto = rootView.findViewById(id);
      if (addPhoto == null) {
        break missingId;
      }

      id = R.id.address;
      TypefacedTextView address = rootView.findViewById(id);
      if (address == null) {
        break missingId;
      }

      id = R.id.bttn_register;
      TypefacedButton bttnRegister = rootView.findViewById(id);
      if (bttnRegister == null) {
        break missingId;
      }

      id = R.id.down;
      ImageView down = rootView.findViewById(id);
      if (down == null) {
        break missingId;
      }

      // R.id.email is the same constant the profile editor binding uses. The search is limited to
      // rootView's subtree, so it finds only this layout's field.
      id = R.id.email;
      TypefacedEditText email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.entity_type;
      TypefacedTextView entityType = rootView.findViewById(id);
      if (entityType == null) {
        break missingId;
      }

      id = R.id.entity_type_animator;
      ViewAnimator entityTypeAnimator = rootView.findViewById(id);
      if (entityTypeAnimator == null) {
        break missingId;
      }

      id = R.id.fields;
      LinearLayout fields = rootView.findViewById(id);
      if (fields == null) {
        break missingId;
      }

      id = R.id.fine_print;
      TypefacedTextView finePrint = rootView.findViewById(id);
      if (finePrint == null) {
        break missingId;
      }

      id = R.id.first_name;
      TypefacedEditText firstName = rootView.findViewById(id);
      if (firstName == null) {
        break missingId;
      }

      id = R.id.image;
      RoundedImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.last_name;
      TypefacedEditText lastName = rootView.findViewById(id);
      if (lastName == null) {
        break missingId;
      }

      id = R.id.password;
      TypefacedEditText password = rootView.findViewById(id);
      if (password == null) {
        break missingId;
      }

      id = R.id.password_confirm;
      TypefacedEditText passwordConfirm = rootView.findViewById(id);
      if (passwordConfirm == null) {
        break missingId;
      }

      id = R.id.phone;
      TypefacedEditText phone = rootView.findViewById(id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.reveal_passwords;
      TypefacedTextView revealPasswords = rootView.findViewById(id);
      if (revealPasswords == null) {
        break missingId;
      }

      id = R.id.up;
      ImageView up = rootView.findViewById(id);
      if (up == null) {
        break missingId;
      }

      id = R.id.why_phone_number;
      TypefacedTextView whyPhoneNumber = rootView.findViewById(id);
      if (whyPhoneNumber == null) {
        break missingId;
      }

      return new RegistrationBinding((RelativeLayout) rootView, addPhoto, address, bttnRegister,
          down, email, entityType, entityTypeAnimator, fields, finePrint, firstName, image,
          lastName, password, passwordConfirm, phone, revealPasswords, up, whyPhoneNumber);
    }
    // Only a break lands here, with id left from the failing step. For example, a layout lacking
    // both password and phone reports password, which is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
