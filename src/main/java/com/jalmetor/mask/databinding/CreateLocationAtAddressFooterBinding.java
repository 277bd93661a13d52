/*
 * Binds a footer layout that exposes no child views: bind only checks the root for null and casts
 * it to LinearLayout, so getRoot is the only view this binding returns.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

import java.util.Objects;

public final class CreateLocationAtAddressFooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private CreateLocationAtAddressFooterBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CreateLocationAtAddressFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CreateLocationAtAddressFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.create_location_at_address_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CreateLocationAtAddressFooterBinding bind(@NonNull View rootView) {
    // No ID lookups happen here, so this check is the only guard against a null root; without it,
    // casting null would succeed and a null root would be stored.
    Objects.requireNonNull(rootView, "rootView");

    // Throws ClassCastException when the top element is not a LinearLayout.
    return new CreateLocationAtAddressFooterBinding((LinearLayout) rootView);
  }
}
