/*
 * Binds the list_hidden_item layout, which exposes only its root View. bind does no id lookups and
 * wraps whatever non-null view it is given.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

public final class ListHiddenItemBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private ListHiddenItemBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ListHiddenItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListHiddenItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root takes layout params from parent without being attached. addView below runs only
    // when attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.list_hidden_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListHiddenItemBinding bind(@NonNull View rootView) {
    // This is the only check: any non-null View is accepted, since no cast or child lookup
    // follows.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ListHiddenItemBinding(rootView);
  }
}
