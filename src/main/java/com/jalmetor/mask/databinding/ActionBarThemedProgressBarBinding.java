/*
 * Wraps the inflated action-bar progress layout, whose root must be a RelativeLayout holding a
 * ProgressBar under the ID progress. Both inflate overloads end in bind, and bind can also take a
 * view that was inflated elsewhere. The resulting object only keeps references and does no later
 * lookups.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

/**
 * Binding for the themed progress bar shown in the action bar.
 */
public final class ActionBarThemedProgressBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progress;

  private ActionBarThemedProgressBarBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.progress = progress;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionBarThemedProgressBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionBarThemedProgressBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated with attachToParent false, so the parent only supplies layout
    // parameters and the view is added by hand afterwards. Passing true with a null parent throws
    // at addView.
    View root = inflater.inflate(R.layout.action_bar_themed_progress_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionBarThemedProgressBarBinding bind(@NonNull View rootView) {
    // If a view under this ID is not a ProgressBar, the cast throws ClassCastException before the
    // null check is reached.
    ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
    if (progress == null) {
      String missingId = rootView.getResources().getResourceName(R.id.progress);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast requires the root to be a RelativeLayout.
    return new ActionBarThemedProgressBarBinding((RelativeLayout) rootView, progress);
  }
}
