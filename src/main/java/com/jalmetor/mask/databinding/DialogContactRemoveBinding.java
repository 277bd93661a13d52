/*
 * Holds typed references to the eight looked-up child views of the dialog_contact_remove layout
 * and to its framework LinearLayout root. inflate creates the view tree and calls bind, and bind
 * also accepts an already inflated view. bind resolves each ID in a fixed order and either builds
 * the binding with all eight views found or throws, naming the first missing ID.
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

public final class DialogContactRemoveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Assigned once in the constructor and never null on a built binding, since bind checks every
   * lookup before constructing.
   */
  @NonNull
  public final TypefacedTextView block;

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

  /**
   * Private, so bind is the only way to get an instance, and it calls this only after all eight
   * lookups succeed.
   */
  private DialogContactRemoveBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView block, @NonNull TypefacedTextView bttnNegative,
      @NonNull UpdatableButton bttnPositive, @NonNull ImageView ex,
      @NonNull RoundedImageView image, @NonNull RelativeLayout imageContainer,
      @NonNull TypefacedTextView status, @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.block = block;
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
  public static DialogContactRemoveBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root stays detached and has no LayoutParams
    // generated for it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactRemoveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root; when attachToParent is
    // true, parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.dialog_contact_remove, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactRemoveBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // Any failed lookup leaves this labeled block for the throw after it, with id still holding
    // the ID that failed.
    missingId: {
      // Checked in alphabetical ID order: if block and title are both missing, only block is
      // reported, because the block is left before title is looked up.
      id = R.id.block;
      // The generic findViewById result is cast to the declared type, so a wrong view class under
      // this ID throws ClassCastException instead.
      TypefacedTextView block = rootView.findViewById(id);
      if (block == null) {
        break missingId;
      }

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

      // Reached only with every view found; the cast throws ClassCastException if the layout root
      // is not a LinearLayout.
      return new DialogContactRemoveBinding((LinearLayout) rootView, block, bttnNegative,
          bttnPositive, ex, image, imageContainer, status, title);
    }
    // Converts the failed ID to its package:type/entry resource name so the exception identifies
    // the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
