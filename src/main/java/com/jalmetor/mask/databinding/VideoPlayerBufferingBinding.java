/*
 * Binds the video_player_buffering layout, a LinearLayout holding a text view and a progress bar.
 * The inflate overloads build the tree and pass it to bind. bind finds buffering first and then
 * progress, throwing NullPointerException with the resource name of the first one it cannot find.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

public final class VideoPlayerBufferingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView buffering;

  /**
   * Declared as the platform ProgressBar; any ProgressBar subclass under this id passes the lookup
   * cast.
   */
  @NonNull
  public final ProgressBar progress;

  private VideoPlayerBufferingBinding(@NonNull LinearLayout rootView, @NonNull TextView buffering,
      @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.buffering = buffering;
    this.progress = progress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoPlayerBufferingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoPlayerBufferingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attaching is done by addView below, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.video_player_buffering, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoPlayerBufferingBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.buffering;
      // A missing buffering view is reported even if progress is also missing, since the block is
      // left at the first miss.
      TextView buffering = rootView.findViewById(id);
      if (buffering == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      // The root cast happens last, so a root of the wrong class surfaces as ClassCastException
      // only after both children were found.
      return new VideoPlayerBufferingBinding((LinearLayout) rootView, buffering, progress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
