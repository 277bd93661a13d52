/*
 * Binds the message_liker_item layout, a RelativeLayout with a rounded image, an initial text and
 * a name text. inflate creates the tree, optionally under a parent, and bind resolves the three
 * children by id into final fields. Because the result holds direct view references, callers reach
 * each child without repeating the lookups.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class MessageLikerItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final TypefacedTextView initial;

  @NonNull
  public final TypefacedTextView name;

  private MessageLikerItemBinding(@NonNull RelativeLayout rootView,
      @NonNull RoundedImageView image, @NonNull TypefacedTextView initial,
      @NonNull TypefacedTextView name) {
    this.rootView = rootView;
    this.image = image;
    this.initial = initial;
    this.name = name;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageLikerItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflate with a null parent and attachToParent false, giving a detached root
    // with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageLikerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.message_liker_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageLikerItemBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.image;
      // The cast requires the view with R.id.image to be a RoundedImageView. A plain ImageView
      // with that id would throw ClassCastException instead of taking the missing-view path.
      RoundedImageView image = (RoundedImageView) rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.initial;
      TypefacedTextView initial = (TypefacedTextView) rootView.findViewById(id);
      if (initial == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedTextView name = (TypefacedTextView) rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      return new MessageLikerItemBinding((RelativeLayout) rootView, image, initial, name);
    }
    // Checks run in the order image, initial, name, so the first absent id in that order is the
    // one named. The message carries its full resource name, not the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
