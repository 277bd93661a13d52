/*
 * Binds the registration-review dialog layout, exposing address, email, name and phone texts, the
 * two buttons, an image, a photo container and the view named ex as typed fields. Callers use an
 * inflate overload or pass an existing root to bind. bind checks all nine children in a fixed
 * order and throws at the first absent one, so a built instance has every field set. The positive
 * button is a TypefacedButton, while the negative one is a TypefacedTextView, and image is a
 * RoundedImageView. Their layout tags must match these types.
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

import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedButton;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class DialogRegistrationReviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TypefacedTextView address;

  @NonNull
  public final TypefacedTextView bttnNegative;

  @NonNull
  public final TypefacedButton bttnPositive;

  @NonNull
  public final TypefacedTextView email;

  @NonNull
  public final ImageView ex;

  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final TypefacedTextView name;

  @NonNull
  public final TypefacedTextView phone;

  @NonNull
  public final RelativeLayout photoContainer;

  private DialogRegistrationReviewBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView address, @NonNull TypefacedTextView bttnNegative,
      @NonNull TypefacedButton bttnPositive, @NonNull TypefacedTextView email,
      @NonNull ImageView ex, @NonNull RoundedImageView image, @NonNull TypefacedTextView name,
      @NonNull TypefacedTextView phone, @NonNull RelativeLayout photoContainer) {
    this.rootView = rootView;
    this.address = address;
    this.bttnNegative = bttnNegative;
    this.bttnPositive = bttnPositive;
    this.email = email;
    this.ex = ex;
    this.image = image;
    this.name = name;
    this.phone = phone;
    this.photoContainer = photoContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRegistrationReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRegistrationReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching is separate so bind receives the dialog
    // root. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_registration_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRegistrationReviewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run address, bttn_negative, bttn_positive, email, ex, image, name, phone,
    // photo_container. The first null jumps to the throw, and id is left on that view's ID.
    missingId: {
      id = R.id.address;
      TypefacedTextView address = rootView.findViewById(id);
      if (address == null) {
        break missingId;
      }

      id = R.id.bttn_negative;
      TypefacedTextView bttnNegative = rootView.findViewById(id);
      if (bttnNegative == null) {
        break missingId;
      }

      id = R.id.bttn_positive;
      // Found by ID, then typed by assignment; a view under this ID of an incompatible class fails
      // with ClassCastException rather than the missing-view error.
      TypefacedButton bttnPositive = rootView.findViewById(id);
      if (bttnPositive == null) {
        break missingId;
      }

      id = R.id.email;
      TypefacedTextView email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.ex;
      ImageView ex = rootView.findViewById(id);
      if (ex == null) {
        break missingId;
      }

      id = R.id.image;
      RoundedImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedTextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.phone;
      TypefacedTextView phone = rootView.findViewById(id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.photo_container;
      RelativeLayout photoContainer = rootView.findViewById(id);
      if (photoContainer == null) {
        break missingId;
      }

      // The root must be an android.widget.LinearLayout, so this cast throws ClassCastException
      // for any other root type.
      return new DialogRegistrationReviewBinding((LinearLayout) rootView, address, bttnNegative,
          bttnPositive, email, ex, image, name, phone, photoContainer);
    }
    // For example, with only photo_container missing, all eight earlier lookups pass, and the
    // message names the photo_container resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
