/*
 * Binds the channel_message_list_item_video_player layout, whose root element is the PlayerView
 * itself, so bind needs no child lookups. inflate creates it detached and adds it to the parent
 * only on request.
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

public final class ChannelMessageListItemVideoPlayerBinding implements ViewBinding {
  @NonNull
  private final PlayerView rootView;

  @NonNull
  public final PlayerView videoView;

  private ChannelMessageListItemVideoPlayerBinding(@NonNull PlayerView rootView,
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
  public static ChannelMessageListItemVideoPlayerBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelMessageListItemVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.channel_message_list_item_video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelMessageListItemVideoPlayerBinding bind(@NonNull View rootView) {
    // This explicit null check is the only validation; a null root fails here with the parameter
    // name as its message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is the only view, so videoView and rootView refer to the same object; a root of
    // another type throws ClassCastException.
    PlayerView videoView = (PlayerView) rootView;

    return new ChannelMessageListItemVideoPlayerBinding((PlayerView) rootView, videoView);
  }
}
