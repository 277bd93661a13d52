/*
 * Binds the login_carousel_item layout, whose root is itself the only view: a single ImageView.
 * inflate creates it from R.layout.login_carousel_item and bind wraps it without any ID lookup.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

public final class LoginCarouselItemBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView image;

  /**
   * rootView and image receive the same object from bind, so getRoot() and image always refer to
   * one view.
   */
  private LoginCarouselItemBinding(@NonNull ImageView rootView, @NonNull ImageView image) {
    this.rootView = rootView;
    this.image = image;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginCarouselItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginCarouselItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.login_carousel_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginCarouselItemBinding bind(@NonNull View rootView) {
    // No findViewById runs, so this explicit check is the only thing that rejects a null root, and
    // its message names the parameter rather than a resource ID.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not an ImageView throws ClassCastException here, since no ID search could
    // fail first.
    ImageView image = (ImageView) rootView;

    return new LoginCarouselItemBinding((ImageView) rootView, image);
  }
}
