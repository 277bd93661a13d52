/*
 * Binds the media_selector layout. inflate builds the tree under an optional parent, and bind
 * fetches an ImageView and a GridView by id, then wraps them with the root in an immutable holder.
 * Lookups run in a fixed order, so when both views are missing the exception names R.id.ex, the
 * first id checked.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RelativeLayout;
import com.jalmetor.mask.R;

/**
 * rootView uses the library RelativeLayout from com.jalmetor.library.core.views, not
 * android.widget.RelativeLayout, so the layout root must be that class.
 */
public final class MediaSelectorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ex;

  @NonNull
  public final GridView grid;

  private MediaSelectorBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ex,
      @NonNull GridView grid) {
    this.rootView = rootView;
    this.ex = ex;
    this.grid = grid;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediaSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediaSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater. The root is added with addView afterwards,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.media_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediaSelectorBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.ex;
      ImageView ex = (ImageView) rootView.findViewById(id);
      if (ex == null) {
        break missingId;
      }

      id = R.id.grid;
      // findViewById searches the whole subtree of rootView, so the grid need not be a direct
      // child of the root.
      GridView grid = (GridView) rootView.findViewById(id);
      if (grid == null) {
        break missingId;
      }

      // The cast to the library RelativeLayout happens only after both lookups succeed. A wrong
      // root type therefore surfaces as ClassCastException, not as a missing-view error.
      return new MediaSelectorBinding((RelativeLayout) rootView, ex, grid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
