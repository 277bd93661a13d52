/*
 * Wraps the entity_type_list_item layout, whose root view is itself the text view, so the binding
 * holds one view under two names.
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

import java.util.Objects;

public final class EntityTypeListItemBinding implements ViewBinding {
  @NonNull
  private final TypefacedTextView rootView;

  @NonNull
  public final TypefacedTextView text;

  private EntityTypeListItemBinding(@NonNull TypefacedTextView rootView,
      @NonNull TypefacedTextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public TypefacedTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static EntityTypeListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EntityTypeListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.entity_type_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EntityTypeListItemBinding bind(@NonNull View rootView) {
    // A null rootView fails here with a NullPointerException whose message is rootView, before any
    // cast.
    Objects.requireNonNull(rootView, "rootView");
    // No id lookup is made: the root is cast directly, and a root of another type throws
    // ClassCastException.
    TypefacedTextView text = (TypefacedTextView) rootView;

    // rootView and text end up as the same object.
    return new EntityTypeListItemBinding((TypefacedTextView) rootView, text);
  }
}
