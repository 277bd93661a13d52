/*
 * Binds the edit_profile layout, a RelativeLayout root with two FrameLayout containers and a
 * toolbar. bind finds the two containers, then finds the toolbar view and binds it through
 * ToolbarBinding.bind, so the nested binding's own checks run before this one is built. An absent
 * container or toolbar id throws NullPointerException naming it.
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

public final class EditProfileBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout editorContainer;

  @NonNull
  public final FrameLayout expertiseContainer;

  /**
   * A nested binding rather than a view: the toolbar's children are reached through this object's
   * fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  private EditProfileBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout editorContainer, @NonNull FrameLayout expertiseContainer,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.editorContainer = editorContainer;
    this.expertiseContainer = expertiseContainer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the layout root for bind, and parent still sets its LayoutParams
    // type.
    View root = inflater.inflate(R.layout.edit_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditProfileBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.editor_container;
      FrameLayout editorContainer = rootView.findViewById(id);
      if (editorContainer == null) {
        break missingId;
      }

      id = R.id.expertise_container;
      FrameLayout expertiseContainer = rootView.findViewById(id);
      if (expertiseContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Fetched as plain View, because this method checks only that it is present and
      // ToolbarBinding.bind handles the rest.
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // Runs only after the outer null check, so an absent toolbar is reported under R.id.toolbar
      // from this method; any exception from ToolbarBinding.bind passes out of this method
      // uncaught.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The root must be a RelativeLayout, or the cast throws ClassCastException.
      return new EditProfileBinding((RelativeLayout) rootView, editorContainer, expertiseContainer,
          binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
