/*
 * Gives typed, non-null access to the child views of the guidelines list item layout: a check mark
 * image and two styled text views under a RelativeLayout root. Callers either inflate the layout
 * through an inflate overload or pass an already inflated view to bind. Both routes end in bind,
 * which looks up each child by id and fails at the first one it cannot find.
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

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class ViewGuidelinesListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView checkmark;

  @NonNull
  public final TypefacedTextView content;

  @NonNull
  public final TypefacedTextView title;

  private ViewGuidelinesListItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView checkmark, @NonNull TypefacedTextView content,
      @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.checkmark = checkmark;
    this.content = content;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewGuidelinesListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewGuidelinesListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for it, but attachToRoot stays
    // false because inflate would then return the parent rather than the new view that bind needs.
    View root = inflater.inflate(R.layout.view_guidelines_list_item, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and that case needs a non-null parent, since
      // addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewGuidelinesListItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.checkmark;
      ImageView checkmark = rootView.findViewById(id);
      if (checkmark == null) {
        break missingId;
      }

      id = R.id.content;
      TypefacedTextView content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given view is not a RelativeLayout.
      return new ViewGuidelinesListItemBinding((RelativeLayout) rootView, checkmark, content,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
