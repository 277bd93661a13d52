/*
 * Binds a channel header layout that has no child views to look up, so the binding only exposes
 * its RelativeLayout root. The inflate overloads work as in the other bindings and end in bind.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

import java.util.Objects;

public final class BlankChannelHeaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private BlankChannelHeaderBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlankChannelHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BlankChannelHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached, then added with addView only when attachToParent is true.
    View root = inflater.inflate(R.layout.blank_channel_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BlankChannelHeaderBinding bind(@NonNull View rootView) {
    // This is the only check in bind. A cast of null succeeds in Java, so without it a null root
    // would produce a binding whose getRoot() returns null.
    Objects.requireNonNull(rootView, "rootView");

    // A non-null root that is not a RelativeLayout throws ClassCastException here.
    return new BlankChannelHeaderBinding((RelativeLayout) rootView);
  }
}
