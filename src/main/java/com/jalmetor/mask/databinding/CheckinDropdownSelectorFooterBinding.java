/*
 * Holds the checkmark image, rounded image and title text of the checkin_dropdown_selector_footer
 * layout, whose root is a RelativeLayout. inflate creates the views and forwards to bind. bind
 * checks that all three exist before building the object, so the fields are usable right away.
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

public final class CheckinDropdownSelectorFooterBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView checkmark;

  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final TypefacedTextView title;

  private CheckinDropdownSelectorFooterBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView checkmark, @NonNull RoundedImageView image,
      @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.checkmark = checkmark;
    this.image = image;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckinDropdownSelectorFooterBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate with a null parent and attachToParent false; the caller must attach the
    // returned root itself for it to be shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CheckinDropdownSelectorFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.checkin_dropdown_selector_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckinDropdownSelectorFooterBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    missingId: {
      id = R.id.checkmark;
      ImageView checkmark = rootView.findViewById(id);
      if (checkmark == null) {
        break missingId;
      }

      id = R.id.image;
      // Typed as RoundedImageView rather than ImageView. A plain ImageView under the image ID
      // would be found by findViewById but fail the assignment with ClassCastException.
      RoundedImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The three views go to the constructor in the order they were looked up, and the root cast
      // requires a RelativeLayout.
      return new CheckinDropdownSelectorFooterBinding((RelativeLayout) rootView, checkmark, image,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
