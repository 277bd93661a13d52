/*
 * Binds the white action-bar progress layout: a RelativeLayout root with one ProgressBar under the
 * ID progress. Inflation and binding work the same way as for the themed variant, and only the
 * layout resource differs.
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

public final class ActionBarWhiteProgressBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progress;

  private ActionBarWhiteProgressBarBinding(@NonNull RelativeLayout rootView,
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
  public static ActionBarWhiteProgressBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionBarWhiteProgressBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent argument only shapes layout parameters during inflation; attachment is done by
    // the addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.action_bar_white_progress_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionBarWhiteProgressBarBinding bind(@NonNull View rootView) {
    // A missing child throws NullPointerException with the resource name in its message, so
    // binding fails at once rather than leaving a null field.
    ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
    if (progress == null) {
      String missingId = rootView.getResources().getResourceName(R.id.progress);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // A root that is not a RelativeLayout fails here with ClassCastException.
    return new ActionBarWhiteProgressBarBinding((RelativeLayout) rootView, progress);
  }
}
