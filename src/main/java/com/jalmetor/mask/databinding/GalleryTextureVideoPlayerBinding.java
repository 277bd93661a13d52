/*
 * Wraps the gallery_texture_video_player layout, whose root is an ExoPlayer PlayerView. bind
 * stores that single view as both root and videoView, so no id lookups take place.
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

public final class GalleryTextureVideoPlayerBinding implements ViewBinding {
  @NonNull
  private final PlayerView rootView;

  @NonNull
  public final PlayerView videoView;

  private GalleryTextureVideoPlayerBinding(@NonNull PlayerView rootView,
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
  public static GalleryTextureVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryTextureVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the layout params from parent without adding the root. The manual
    // addView below then needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.gallery_texture_video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryTextureVideoPlayerBinding bind(@NonNull View rootView) {
    // A null root fails at once with a NullPointerException whose message is just "rootView",
    // before the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // This is the same object as the root; a root that is not a PlayerView throws
    // ClassCastException here.
    PlayerView videoView = (PlayerView) rootView;

    return new GalleryTextureVideoPlayerBinding((PlayerView) rootView, videoView);
  }
}
