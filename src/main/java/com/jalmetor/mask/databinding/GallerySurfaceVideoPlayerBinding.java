/*
 * Wraps the gallery_surface_video_player layout, whose root is itself an ExoPlayer PlayerView.
 * inflate builds it, and bind stores that one object as both root and videoView without any child
 * lookups.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.exoplayer2.ui.PlayerView;
import com.jalmetor.mask.R;

public final class GallerySurfaceVideoPlayerBinding implements ViewBinding {
  @NonNull
  private final PlayerView rootView;

  @NonNull
  public final PlayerView videoView;

  private GallerySurfaceVideoPlayerBinding(@NonNull PlayerView rootView,
      @NonNull PlayerView videoView) {
    this.rootView = rootView;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public PlayerView getRoot() {
    return rootView;
  }

  @NonNull
  public static GallerySurfaceVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GallerySurfaceVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. addView below attaches the root on request, and
    // then parent must be non-null.
    View root = inflater.inflate(R.layout.gallery_surface_video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GallerySurfaceVideoPlayerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // videoView and rootView are one object, so a root of any other type fails this cast with
    // ClassCastException.
    PlayerView videoView = (PlayerView) rootView;

    return new GallerySurfaceVideoPlayerBinding((PlayerView) rootView, videoView);
  }
}
