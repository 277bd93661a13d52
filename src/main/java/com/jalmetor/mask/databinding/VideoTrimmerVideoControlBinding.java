/*
 * Binds the video_trimmer_video_control layout, a RelativeLayout holding separate play and pause
 * image buttons. The inflate overloads build the tree and pass it to bind. bind finds exo_pause,
 * then exo_play, and throws on the first one missing; otherwise it casts the root and builds the
 * holder.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

public final class VideoTrimmerVideoControlBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Pause and play are two distinct ImageButtons, one for each id, not one toggling button.
   */
  @NonNull
  public final ImageButton exoPause;

  @NonNull
  public final ImageButton exoPlay;

  private VideoTrimmerVideoControlBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton exoPause, @NonNull ImageButton exoPlay) {
    this.rootView = rootView;
    this.exoPause = exoPause;
    this.exoPlay = exoPlay;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoTrimmerVideoControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoTrimmerVideoControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // No attaching happens inside the inflater; a true attachToParent is handled by addView below
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.video_trimmer_video_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoTrimmerVideoControlBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.exo_pause;
      // A view with this id that is not an ImageButton or a subclass of it fails here with
      // ClassCastException.
      ImageButton exoPause = rootView.findViewById(id);
      if (exoPause == null) {
        break missingId;
      }

      id = R.id.exo_play;
      ImageButton exoPlay = rootView.findViewById(id);
      if (exoPlay == null) {
        break missingId;
      }

      // Reached only after both buttons are found, so a root of the wrong type is detected last.
      return new VideoTrimmerVideoControlBinding((RelativeLayout) rootView, exoPause, exoPlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
