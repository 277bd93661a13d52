/*
 * Gives typed access to the views of the entity_selector_item layout. Callers get an instance from
 * one of the inflate overloads, which always hand the new view to bind, or by calling bind on a
 * view inflated elsewhere. bind looks up ten child ids in a fixed order and builds the binding
 * only when every one is found. The result holds final references and does no further lookups, so
 * it stays tied to the view tree it was bound from.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class EntitySelectorItemBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; it is the view that bind received, cast to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View bottomBackground;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final ImageView imageOverlay;

  @NonNull
  public final LinearLayout leftSeparator;

  @NonNull
  public final TypefacedTextView letter;

  @NonNull
  public final TypefacedTextView name;

  @NonNull
  public final RelativeLayout row;

  @NonNull
  public final View rowBackground;

  @NonNull
  public final View topBackground;

  /**
   * Private, so instances come only from bind, after every lookup has returned a view.
   */
  private EntitySelectorItemBinding(@NonNull RelativeLayout rootView,
      @NonNull View bottomBackground, @NonNull RelativeLayout header, @NonNull RoundedImageView image,
      @NonNull ImageView imageOverlay, @NonNull LinearLayout leftSeparator,
      @NonNull TypefacedTextView letter, @NonNull TypefacedTextView name,
      @NonNull RelativeLayout row, @NonNull View rowBackground, @NonNull View topBackground) {
    this.rootView = rootView;
    this.bottomBackground = bottomBackground;
    this.header = header;
    this.image = image;
    this.imageOverlay = imageOverlay;
    this.leftSeparator = leftSeparator;
    this.letter = letter;
    this.name = name;
    this.row = row;
    this.rowBackground = rowBackground;
    this.topBackground = topBackground;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EntitySelectorItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EntitySelectorItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed with attachToRoot false so the root gets layout params from parent without
    // being attached. Attaching happens below, and a true attachToParent with a null parent fails
    // at addView.
    View root = inflater.inflate(R.layout.entity_selector_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EntitySelectorItemBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.bottom_background;
      // findViewById searches the whole subtree of rootView. The order of these checks decides
      // which id is reported, so with header and row both missing the message names header.
      View bottomBackground = rootView.findViewById(id);
      if (bottomBackground == null) {
        break missingId;
      }

      id = R.id.header;
      RelativeLayout header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.image;
      RoundedImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_overlay;
      ImageView imageOverlay = rootView.findViewById(id);
      if (imageOverlay == null) {
        break missingId;
      }

      id = R.id.left_separator;
      LinearLayout leftSeparator = rootView.findViewById(id);
      if (leftSeparator == null) {
        break missingId;
      }

      id = R.id.letter;
      TypefacedTextView letter = rootView.findViewById(id);
      if (letter == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedTextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.row;
      RelativeLayout row = rootView.findViewById(id);
      if (row == null) {
        break missingId;
      }

      id = R.id.row_background;
      View rowBackground = rootView.findViewById(id);
      if (rowBackground == null) {
        break missingId;
      }

      id = R.id.top_background;
      View topBackground = rootView.findViewById(id);
      if (topBackground == null) {
        break missingId;
      }

      // The RelativeLayout cast runs only after all ten lookups succeed, and it throws
      // ClassCastException for a root of another type.
      return new EntitySelectorItemBinding((RelativeLayout) rootView, bottomBackground, header,
          image, imageOverlay, leftSeparator, letter, name, row, rowBackground, topBackground);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
