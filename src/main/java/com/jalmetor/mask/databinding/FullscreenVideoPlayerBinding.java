/*
 * Binds the fullscreen_video_player layout, a FrameLayout root with a PlayerView and a buffering
 * container that is itself bound by VideoPlayerBufferingBinding. bind checks buffering_container,
 * binds it, then checks video_view, and builds the binding only when both are present.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.exoplayer2.ui.PlayerView;
import com.jalmetor.mask.R;

public final class FullscreenVideoPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Holds the nested binding for the buffering container, not the container view itself.
   */
  @NonNull
  public final VideoPlayerBufferingBinding bufferingContainer;

  @NonNull
  public final PlayerView videoView;

  private FullscreenVideoPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull VideoPlayerBufferingBinding bufferingContainer, @NonNull PlayerView videoView) {
    this.rootView = rootView;
    this.bufferingContainer = bufferingContainer;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullscreenVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullscreenVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout params only. A true attachToParent with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.fullscreen_video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullscreenVideoPlayerBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.buffering_container;
      View bufferingContainer = rootView.findViewById(id);
      if (bufferingContainer == null) {
        break missingId;
      }
      // The nested bind runs before video_view is looked up. Anything it throws propagates out of
      // this method first, and the video_view check is never reached.
      VideoPlayerBufferingBinding binding_bufferingContainer = VideoPlayerBufferingBinding.bind(bufferingContainer);

      id = R.id.video_view;
      PlayerView videoView = rootView.findViewById(id);
      if (videoView == null) {
        break missingId;
      }

      // The FrameLayout cast comes last, and a root of another type throws ClassCastException.
      return new FullscreenVideoPlayerBinding((FrameLayout) rootView, binding_bufferingContainer,
          videoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
