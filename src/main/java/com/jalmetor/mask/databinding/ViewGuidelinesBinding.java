/*
 * Binds the view_guidelines layout under a RelativeLayout root. Its five children are two text
 * views, a background image, a plain view and a ListView. inflate builds the tree and calls bind,
 * which finds each child by id and throws naming the first one that is absent. The list is found
 * through the platform id android.R.id.list, not an app id, so its lookup and any error message
 * refer to the framework resource.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class ViewGuidelinesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TypefacedTextView auxInstructions;

  @NonNull
  public final ImageView background;

  /**
   * Typed as plain View, so the layout may use any view class under the dismisser id.
   */
  @NonNull
  public final View dismisser;

  /**
   * A platform ListView found under android.R.id.list; the layout must assign that framework id,
   * not an app id named list.
   */
  @NonNull
  public final ListView list;

  @NonNull
  public final TypefacedTextView title;

  private ViewGuidelinesBinding(@NonNull RelativeLayout rootView,
      @NonNull TypefacedTextView auxInstructions, @NonNull ImageView background,
      @NonNull View dismisser, @NonNull ListView list, @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.auxInstructions = auxInstructions;
    this.background = background;
    this.dismisser = dismisser;
    this.list = list;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewGuidelinesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewGuidelinesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to addView, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_guidelines, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewGuidelinesBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.aux_instructions;
      TypefacedTextView auxInstructions = rootView.findViewById(id);
      if (auxInstructions == null) {
        break missingId;
      }

      id = R.id.background;
      ImageView background = rootView.findViewById(id);
      if (background == null) {
        break missingId;
      }

      id = R.id.dismisser;
      View dismisser = rootView.findViewById(id);
      if (dismisser == null) {
        break missingId;
      }

      // Switches to the framework id; if it is missing, the reported name comes from the android
      // package, of the form android:id/list.
      id = android.R.id.list;
      ListView list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      return new ViewGuidelinesBinding((RelativeLayout) rootView, auxInstructions, background,
          dismisser, list, title);
    }
    // The failing id may belong to the app or to the framework, and getResourceName handles both;
    // for example, a missing title reports the app's id/title name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
