/*
 * Binds the empty-state view of the recipient suggestion list: a FrameLayout root with one
 * TypefacedTextView under the ID content. Both inflate overloads reach bind, which checks that
 * single child and then wraps the root.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

/**
 * The empty view of the recipient auto-complete
 */
public final class AutoCompleteRecipientEmptyViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TypefacedTextView content;

  private AutoCompleteRecipientEmptyViewBinding(@NonNull FrameLayout rootView,
      @NonNull TypefacedTextView content) {
    this.rootView = rootView;
    this.content = content;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AutoCompleteRecipientEmptyViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AutoCompleteRecipientEmptyViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to inflate itself; the root is added by addView afterwards,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.auto_complete_recipient_empty_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AutoCompleteRecipientEmptyViewBinding bind(@NonNull View rootView) {
    // The cast fails with ClassCastException if a view under this ID is not a TypefacedTextView.
    TypefacedTextView content = (TypefacedTextView) rootView.findViewById(R.id.content);
    if (content == null) {
      // The message carries the resource name of the missing ID rather than its raw integer.
      String missingId = rootView.getResources().getResourceName(R.id.content);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a FrameLayout, or this cast throws.
    return new AutoCompleteRecipientEmptyViewBinding((FrameLayout) rootView, content);
  }
}
