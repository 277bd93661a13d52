/*
 * Wraps the dialog_tooltip_walkthrough layout, whose RelativeLayout root holds a single
 * WalkthroughTooltip. inflate builds the tree and calls bind, which finds the tooltip by id or
 * throws a NullPointerException naming it. Otherwise it returns a binding whose getRoot gives the
 * RelativeLayout.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;
import com.jalmetor.mask.views.WalkthroughTooltip;

public final class DialogTooltipWalkthroughBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final WalkthroughTooltip walkthroughTooltip;

  private DialogTooltipWalkthroughBinding(@NonNull RelativeLayout rootView,
      @NonNull WalkthroughTooltip walkthroughTooltip) {
    this.rootView = rootView;
    this.walkthroughTooltip = walkthroughTooltip;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTooltipWalkthroughBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTooltipWalkthroughBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the return value as the layout root that bind casts, while parent
    // still shapes its LayoutParams.
    View root = inflater.inflate(R.layout.dialog_tooltip_walkthrough, parent, false);
    // With attachToParent true, parent must not be null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTooltipWalkthroughBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.walkthrough_tooltip;
      WalkthroughTooltip walkthroughTooltip = rootView.findViewById(id);
      if (walkthroughTooltip == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; any other root class throws ClassCastException here,
      // even though the tooltip was found.
      return new DialogTooltipWalkthroughBinding((RelativeLayout) rootView, walkthroughTooltip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
