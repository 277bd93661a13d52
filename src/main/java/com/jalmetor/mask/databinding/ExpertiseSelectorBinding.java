/*
 * Binds the expertise_selector layout: an arrow, a header icon and text, an invisible header
 * container and an expandable list, all found under one root. inflate always hands the new view to
 * bind. bind checks five ids in order and builds the binding only if each is present; otherwise it
 * throws with the name of the first missing id.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RelativeLayout;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

/**
 * The root type here is RelativeLayout from com.jalmetor.library.core.views, not
 * android.widget.RelativeLayout. Mixing the two imports breaks the cast in bind.
 */
public final class ExpertiseSelectorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final ImageView headerIcon;

  @NonNull
  public final TypefacedTextView headerText;

  @NonNull
  public final LinearLayout invisibleHeader;

  @NonNull
  public final ExpandableListView list;

  private ExpertiseSelectorBinding(@NonNull RelativeLayout rootView, @NonNull ImageView arrow,
      @NonNull ImageView headerIcon, @NonNull TypefacedTextView headerText,
      @NonNull LinearLayout invisibleHeader, @NonNull ExpandableListView list) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.headerIcon = headerIcon;
    this.headerText = headerText;
    this.invisibleHeader = invisibleHeader;
    this.list = list;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExpertiseSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExpertiseSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only. Attachment happens by addView below, which requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.expertise_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExpertiseSelectorBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.arrow;
      ImageView arrow = rootView.findViewById(id);
      if (arrow == null) {
        break missingId;
      }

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

      id = R.id.invisible_header;
      LinearLayout invisibleHeader = rootView.findViewById(id);
      if (invisibleHeader == null) {
        break missingId;
      }

      // The list uses the platform id android.R.id.list, not an app id, so the layout must declare
      // it in the android namespace. If it is missing, getResourceName below reports it under the
      // android package.
      id = android.R.id.list;
      ExpandableListView list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      // The cast targets the library RelativeLayout imported above. A root of any other class
      // throws ClassCastException here, after all five lookups.
      return new ExpertiseSelectorBinding((RelativeLayout) rootView, arrow, headerIcon, headerText,
          invisibleHeader, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
