/*
 * Binds the multi_entity_selector_wrapper_empty_item layout, whose root is itself a
 * TypefacedEditText with no bound children. The binding only wraps and returns that root.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;
import com.jalmetor.mask.views.TypefacedEditText;

import java.util.Objects;

public final class MultiEntitySelectorWrapperEmptyItemBinding implements ViewBinding {
  @NonNull
  private final TypefacedEditText rootView;

  private MultiEntitySelectorWrapperEmptyItemBinding(@NonNull TypefacedEditText rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TypefacedEditText getRoot() {
    return rootView;
  }

  @NonNull
  public static MultiEntitySelectorWrapperEmptyItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MultiEntitySelectorWrapperEmptyItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the parent only supplies layout params. addView then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.multi_entity_selector_wrapper_empty_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MultiEntitySelectorWrapperEmptyItemBinding bind(@NonNull View rootView) {
    // With no child ids to look up, the only check is that rootView is non-null. A null throws
    // NullPointerException with the message rootView.
    Objects.requireNonNull(rootView, "rootView");

    // A root of any other class throws ClassCastException here.
    return new MultiEntitySelectorWrapperEmptyItemBinding((TypefacedEditText) rootView);
  }
}
