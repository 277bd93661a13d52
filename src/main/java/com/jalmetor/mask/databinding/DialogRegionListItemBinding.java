/*
 * Binds a region list row whose whole layout is one text view, so the root itself is the only view
 * exposed. Rows come from an inflate overload or from bind on an existing view.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class DialogRegionListItemBinding implements ViewBinding {
  @NonNull
  private final TypefacedTextView rootView;

  @NonNull
  public final TypefacedTextView name;

  private DialogRegionListItemBinding(@NonNull TypefacedTextView rootView,
      @NonNull TypefacedTextView name) {
    this.rootView = rootView;
    this.name = name;
  }

  @Override
  @NonNull
  public TypefacedTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRegionListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRegionListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching is done separately, and attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_region_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRegionListItemBinding bind(@NonNull View rootView) {
    // A null root is rejected here, naming the parameter, because no child lookup follows that
    // would otherwise fail.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No lookup is needed: name and the root are the same object. The root must be a
    // TypefacedTextView, or this cast throws ClassCastException.
    TypefacedTextView name = (TypefacedTextView) rootView;

    return new DialogRegionListItemBinding((TypefacedTextView) rootView, name);
  }
}
