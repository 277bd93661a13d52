/*
 * Binds the expertise_list_group_item layout, a LinearLayout root with an arrow, an icon and a
 * text view. The header field is not looked up by id; it is the root itself, so header and getRoot
 * return the same object.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class ExpertiseListGroupItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ImageView headerIcon;

  @NonNull
  public final TypefacedTextView headerText;

  private ExpertiseListGroupItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView arrow,
      @NonNull LinearLayout header, @NonNull ImageView headerIcon,
      @NonNull TypefacedTextView headerText) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.header = header;
    this.headerIcon = headerIcon;
    this.headerText = headerText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExpertiseListGroupItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExpertiseListGroupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only. A true attachToParent with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.expertise_list_group_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExpertiseListGroupItemBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.arrow;
      ImageView arrow = rootView.findViewById(id);
      if (arrow == null) {
        break missingId;
      }

      // This cast runs after the arrow check but before the other two. A root that is not a
      // LinearLayout therefore throws ClassCastException only once arrow was found, and before
      // header_icon or header_text are checked.
      LinearLayout header = (LinearLayout) rootView;

      id = R.id.header_icon;
      ImageView headerIcon = rootView.findViewById(id);
      if (headerIcon == null) {
        break missingId;
      }

      id = R.id.header_text;
      TypefacedTextView headerText = rootView.findViewById(id);
      if (headerText == null) {
        break missingId;
      }

      // The root is cast again here, and both casts yield the same reference.
      return new ExpertiseListGroupItemBinding((LinearLayout) rootView, arrow, header, headerIcon,
          headerText);
    }
    // getResourceName gives the full package:type/entry name of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
