/*
 * Binds the add-phone-contact dialog layout. inflate builds the tree and passes its root to bind,
 * which looks up seven child views in a fixed order, including library classes such as
 * RoundedImageView and UpdatableButton, and hands them to the private constructor. The first
 * absent ID ends binding with a NullPointerException that names it. The views are therefore
 * available as final fields only after all seven lookups pass.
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

import com.jalmetor.library.core.views.LinearLayout;
import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.mask.R;

/**
 * The root is com.jalmetor.library.core.views.LinearLayout, not android.widget.LinearLayout. getRoot
 * returns that library type, and the layout's top element must match it.
 */
public final class DialogAddPhoneContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as TypefacedTextView, while bttnPositive is an UpdatableButton; the layout must use
   * those classes or their subclasses, or bind throws ClassCastException.
   */
  @NonNull
  public final TypefacedTextView bttnNegative;

  @NonNull
  public final UpdatableButton bttnPositive;

  @NonNull
  public final ImageView ex;

  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final RelativeLayout imageContainer;

  @NonNull
  public final TypefacedTextView status;

  @NonNull
  public final TypefacedTextView title;

  private DialogAddPhoneContactBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView bttnNegative, @NonNull UpdatableButton bttnPositive,
      @NonNull ImageView ex, @NonNull RoundedImageView image,
      @NonNull RelativeLayout imageContainer, @NonNull TypefacedTextView status,
      @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.bttnNegative = bttnNegative;
    this.bttnPositive = bttnPositive;
    this.ex = ex;
    this.image = image;
    this.imageContainer = imageContainer;
    this.status = status;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddPhoneContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddPhoneContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToParent stays false lets the root take layout params from the
    // parent; the manual addView then attaches it so that bind receives the root itself.
    View root = inflater.inflate(R.layout.dialog_add_phone_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddPhoneContactBinding bind(@NonNull View rootView) {
    // Breaks out to the error below at the first missing view.
    int id;
    // The fixed order decides which ID the error names: with both image and title absent, it
    // reports image, since image is looked up first.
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

      id = R.id.ex;
      ImageView ex = rootView.findViewById(id);
      if (ex == null) {
        break missingId;
      }

      id = R.id.image;
      // Here the view at this ID must be a RoundedImageView; a plain ImageView at this ID fails
      // the assignment with ClassCastException.
      RoundedImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_container;
      RelativeLayout imageContainer = rootView.findViewById(id);
      if (imageContainer == null) {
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

      // Runs only after all seven views are found, so a layout with both a wrong root type and a
      // missing child reports the missing child first.
      return new DialogAddPhoneContactBinding((LinearLayout) rootView, bttnNegative, bttnPositive,
          ex, image, imageContainer, status, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
