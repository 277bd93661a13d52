/*
 * Binds a layout whose root is itself the library RowStack: bind does no child lookup, it only
 * casts the given view, so the one exposed field and the root are the same object.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RowStack;
import com.jalmetor.mask.R;

public final class ChannelListRowStackItemBinding implements ViewBinding {
  @NonNull
  private final RowStack rootView;

  @NonNull
  public final RowStack row;

  private ChannelListRowStackItemBinding(@NonNull RowStack rootView, @NonNull RowStack row) {
    this.rootView = rootView;
    this.row = row;
  }

  @Override
  @NonNull
  public RowStack getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelListRowStackItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelListRowStackItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; when attachToParent is true, parent must be
    // non-null for addView.
    View root = inflater.inflate(R.layout.channel_list_row_stack_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelListRowStackItemBinding bind(@NonNull View rootView) {
    // Casting null would not throw, so without this check a binding holding null would be built.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a RowStack; row and the root refer to the same
    // view.
    RowStack row = (RowStack) rootView;

    return new ChannelListRowStackItemBinding((RowStack) rootView, row);
  }
}
