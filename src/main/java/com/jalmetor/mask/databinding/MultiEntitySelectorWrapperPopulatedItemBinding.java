/*
 * Inflates or wraps the multi_entity_selector_wrapper_populated_item layout and gives typed access
 * to its remove button, image and name views. Both inflate overloads end in bind. bind looks up
 * each child once, then either builds an instance holding all three views or throws. The fields
 * are final and set only by the private constructor, so a binding that exists never holds a null
 * view.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class MultiEntitySelectorWrapperPopulatedItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView bttnRemove;

  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final TypefacedTextView name;

  private MultiEntitySelectorWrapperPopulatedItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView bttnRemove, @NonNull RoundedImageView image,
      @NonNull TypefacedTextView name) {
    this.rootView = rootView;
    this.bttnRemove = bttnRemove;
    this.image = image;
    this.name = name;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MultiEntitySelectorWrapperPopulatedItemBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Uses no parent, so the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MultiEntitySelectorWrapperPopulatedItemBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attaching is done separately below. A
    // non-null parent still lets the root take layout params suited to that parent. With
    // attachToParent true the parent must be non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.multi_entity_selector_wrapper_populated_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MultiEntitySelectorWrapperPopulatedItemBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // Each id is stored before its lookup, so a break leaves id naming the first view not found.
    // For example, if bttn_remove is found but image is not, the exception names image and the
    // found button is discarded.
    missingId: {
      id = R.id.bttn_remove;
      ImageView bttnRemove = rootView.findViewById(id);
      if (bttnRemove == null) {
        break missingId;
      }

      id = R.id.image;
      RoundedImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedTextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a RelativeLayout, even when
      // all three children were found.
      return new MultiEntitySelectorWrapperPopulatedItemBinding((RelativeLayout) rootView,
          bttnRemove, image, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
