/*
 * Binds the modify_channel layout: two FrameLayout containers plus a toolbar bound through its own
 * ToolbarBinding. Callers therefore reach the toolbar through a nested binding, not a raw view.
 * inflate builds the tree, and bind checks both containers and the toolbar view by id before
 * building the nested binding.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

public final class ModifyChannelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout modifierContainer;

  @NonNull
  public final FrameLayout supplementalContainer;

  /**
   * Holds a nested binding built from the toolbar view, not the view itself.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  private ModifyChannelBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout modifierContainer, @NonNull FrameLayout supplementalContainer,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.modifierContainer = modifierContainer;
    this.supplementalContainer = supplementalContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ModifyChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ModifyChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.modify_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // With attachToParent true, the root is already in the parent when bind runs.
    return bind(root);
  }

  @NonNull
  public static ModifyChannelBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.modifier_container;
      FrameLayout modifierContainer = (FrameLayout) rootView.findViewById(id);
      if (modifierContainer == null) {
        break missingId;
      }

      id = R.id.supplemental_container;
      FrameLayout supplementalContainer = (FrameLayout) rootView.findViewById(id);
      if (supplementalContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Looked up as a plain View with no cast, because it is only passed on to
      // ToolbarBinding.bind.
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // Runs only after all three ids here are found. It receives the toolbar view, not the whole
      // layout, as its starting point.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      return new ModifyChannelBinding((RelativeLayout) rootView, modifierContainer,
          supplementalContainer, binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
