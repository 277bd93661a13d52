/*
 * Binds the expertise_list_child_item layout, a RelativeLayout root holding a name text view and a
 * row background view. inflate always routes through bind, which checks name and then
 * row_background and throws with the resource name of the first missing id.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class ExpertiseListChildItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TypefacedTextView name;

  @NonNull
  public final View rowBackground;

  private ExpertiseListChildItemBinding(@NonNull RelativeLayout rootView,
      @NonNull TypefacedTextView name, @NonNull View rowBackground) {
    this.rootView = rootView;
    this.name = name;
    this.rowBackground = rowBackground;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExpertiseListChildItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExpertiseListChildItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only for layout params. Attaching is done by addView below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.expertise_list_child_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExpertiseListChildItemBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.name;
      TypefacedTextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.row_background;
      View rowBackground = rootView.findViewById(id);
      if (rowBackground == null) {
        break missingId;
      }

      // The root cast runs after both lookups, so a missing child is reported before a wrong root
      // type could raise ClassCastException.
      return new ExpertiseListChildItemBinding((RelativeLayout) rootView, name, rowBackground);
    }
    // With name missing, the message names name even when row_background is missing too, because
    // checking stops at the first gap.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
