/*
 * Binds one settings_grid_item cell: a RelativeLayout root with an icon, a text, a progress bar,
 * horizontal and vertical containers and three separator views. Inflation goes through the two
 * inflate overloads and ends in bind, which resolves the eight children in a fixed order and stops
 * at the first one not found. The binding holds the views as public final fields, so callers reach
 * each child directly without repeated lookups.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class SettingsGridItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Fields typed as plain View, such as this one and the left and right separators, let bind
   * accept any view class under those IDs.
   */
  @NonNull
  public final View bottomSeparator;

  @NonNull
  public final LinearLayout containerHorizontal;

  @NonNull
  public final LinearLayout containerVertical;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final View leftSeparator;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final View rightSeparator;

  @NonNull
  public final TypefacedTextView text;

  private SettingsGridItemBinding(@NonNull RelativeLayout rootView, @NonNull View bottomSeparator,
      @NonNull LinearLayout containerHorizontal, @NonNull LinearLayout containerVertical,
      @NonNull ImageView icon, @NonNull View leftSeparator, @NonNull ProgressBar progress,
      @NonNull View rightSeparator, @NonNull TypefacedTextView text) {
    this.rootView = rootView;
    this.bottomSeparator = bottomSeparator;
    this.containerHorizontal = containerHorizontal;
    this.containerVertical = containerVertical;
    this.icon = icon;
    this.leftSeparator = leftSeparator;
    this.progress = progress;
    this.rightSeparator = rightSeparator;
    this.text = text;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsGridItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsGridItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the cell root; a given parent only shapes
    // its layout params until addView below.
    View root = inflater.inflate(R.layout.settings_grid_item, parent, false);
    // A true flag with a null parent fails at addView, so pass a parent whenever attaching.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsGridItemBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // Checks run in the listed order with id updated before each lookup; if both icon and text
    // were missing, the thrown message would name icon.
    missingId: {
      id = R.id.bottom_separator;
      View bottomSeparator = rootView.findViewById(id);
      if (bottomSeparator == null) {
        break missingId;
      }

      id = R.id.container_horizontal;
      LinearLayout containerHorizontal = rootView.findViewById(id);
      if (containerHorizontal == null) {
        break missingId;
      }

      id = R.id.container_vertical;
      LinearLayout containerVertical = rootView.findViewById(id);
      if (containerVertical == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.left_separator;
      View leftSeparator = rootView.findViewById(id);
      if (leftSeparator == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.right_separator;
      View rightSeparator = rootView.findViewById(id);
      if (rightSeparator == null) {
        break missingId;
      }

      id = R.id.text;
      TypefacedTextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      // The root cast runs only after all eight children are found; a root that is not a platform
      // RelativeLayout fails here with ClassCastException.
      return new SettingsGridItemBinding((RelativeLayout) rootView, bottomSeparator,
          containerHorizontal, containerVertical, icon, leftSeparator, progress, rightSeparator,
          text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
