/*
 * Binds the contact-add dialog layout. inflate creates the tree, and bind resolves ten child views
 * by ID in a fixed order and passes them, with the LinearLayout root, to the private constructor.
 * The root is android.widget.LinearLayout here, so a layout whose top element is another class
 * fails the cast in bind after all lookups pass. The fields are final, so the binding describes
 * the tree as bound and does not follow later changes.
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
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.mask.R;

public final class DialogContactAddBinding implements ViewBinding {
  /**
   * Private and returned by getRoot typed as LinearLayout, so callers get the root without a cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final UpdatableButton bttnPositive;

  /**
   * container here is a RelativeLayout, while ContainerWithToolbarBinding binds the same ID as a
   * FrameLayout; each binding checks only its own layout.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final TypefacedTextView decline;

  @NonNull
  public final ImageView ex;

  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final ImageView invalid;

  @NonNull
  public final TypefacedTextView message;

  @NonNull
  public final TypefacedTextView name;

  @NonNull
  public final TypefacedTextView reason;

  @NonNull
  public final TypefacedTextView status;

  private DialogContactAddBinding(@NonNull LinearLayout rootView,
      @NonNull UpdatableButton bttnPositive, @NonNull RelativeLayout container,
      @NonNull TypefacedTextView decline, @NonNull ImageView ex, @NonNull RoundedImageView image,
      @NonNull ImageView invalid, @NonNull TypefacedTextView message, @NonNull TypefacedTextView name,
      @NonNull TypefacedTextView reason, @NonNull TypefacedTextView status) {
    this.rootView = rootView;
    this.bttnPositive = bttnPositive;
    this.container = container;
    this.decline = decline;
    this.ex = ex;
    this.image = image;
    this.invalid = invalid;
    this.message = message;
    this.name = name;
    this.reason = reason;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContactAddBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent fails at addView, so that combination needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.dialog_contact_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactAddBinding bind(@NonNull View rootView) {
    // Breaks out to the error below at the first missing view.
    int id;
    // Ten lookups run in order. For example, if only reason is missing, the first eight succeed,
    // id is left at the reason ID, and the thrown message names reason.
    missingId: {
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

      id = R.id.decline;
      TypefacedTextView decline = rootView.findViewById(id);
      if (decline == null) {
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

      id = R.id.invalid;
      ImageView invalid = rootView.findViewById(id);
      if (invalid == null) {
        break missingId;
      }

      id = R.id.message;
      TypefacedTextView message = rootView.findViewById(id);
      if (message == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedTextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.reason;
      TypefacedTextView reason = rootView.findViewById(id);
      if (reason == null) {
        break missingId;
      }

      id = R.id.status;
      TypefacedTextView status = rootView.findViewById(id);
      if (status == null) {
        break missingId;
      }

      // Only reached with all ten views non-null, which is what lets every field be NonNull.
      return new DialogContactAddBinding((LinearLayout) rootView, bttnPositive, container, decline,
          ex, image, invalid, message, name, reason, status);
    }
    // getResourceName gives the package-qualified resource name rather than the raw integer, which
    // makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
