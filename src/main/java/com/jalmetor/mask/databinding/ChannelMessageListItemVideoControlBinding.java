/*
 * Binds the channel_message_list_item_video_control layout: inflate creates the tree detached and
 * adds it to the parent only on request, then bind looks up six child views and wraps them in an
 * immutable holder. bind throws on the first id it cannot find, so every field is non-null once an
 * instance exists.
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

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class ChannelMessageListItemVideoControlBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton bttnFullscreen;

  /**
   * Typed as a plain View, unlike the ImageButton fields, so callers get only View methods on it.
   */
  @NonNull
  public final View bttnPictureInPicture;

  @NonNull
  public final ImageButton bttnXVideoPlayer;

  @NonNull
  public final ImageButton exoPause;

  @NonNull
  public final ImageButton exoPlay;

  /**
   * Only the type is fixed here; the text it shows is set by callers.
   */
  @NonNull
  public final TypefacedTextView remainingDuration;

  private ChannelMessageListItemVideoControlBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton bttnFullscreen, @NonNull View bttnPictureInPicture,
      @NonNull ImageButton bttnXVideoPlayer, @NonNull ImageButton exoPause,
      @NonNull ImageButton exoPlay, @NonNull TypefacedTextView remainingDuration) {
    this.rootView = rootView;
    this.bttnFullscreen = bttnFullscreen;
    this.bttnPictureInPicture = bttnPictureInPicture;
    this.bttnXVideoPlayer = bttnXVideoPlayer;
    this.exoPause = exoPause;
    this.exoPlay = exoPlay;
    this.remainingDuration = remainingDuration;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelMessageListItemVideoControlBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelMessageListItemVideoControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the layout's root, which bind casts to
    // RelativeLayout; a true attachToParent needs a non-null parent or the next line throws.
    View root = inflater.inflate(R.layout.channel_message_list_item_video_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelMessageListItemVideoControlBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds that view's id for the error.
    int id;
    // Example: if exo_play is missing, the first four lookups succeed, id is set to R.id.exo_play,
    // the break skips the constructor, and the message names exo_play.
    missingId: {
      id = R.id.bttn_fullscreen;
      ImageButton bttnFullscreen = rootView.findViewById(id);
      if (bttnFullscreen == null) {
        break missingId;
      }

      id = R.id.bttn_picture_in_picture;
      View bttnPictureInPicture = rootView.findViewById(id);
      if (bttnPictureInPicture == null) {
        break missingId;
      }

      id = R.id.bttn_x_video_player;
      ImageButton bttnXVideoPlayer = rootView.findViewById(id);
      if (bttnXVideoPlayer == null) {
        break missingId;
      }

      id = R.id.exo_pause;
      ImageButton exoPause = rootView.findViewById(id);
      if (exoPause == null) {
        break missingId;
      }

      id = R.id.exo_play;
      ImageButton exoPlay = rootView.findViewById(id);
      if (exoPlay == null) {
        break missingId;
      }

      id = R.id.remaining_duration;
      TypefacedTextView remainingDuration = rootView.findViewById(id);
      if (remainingDuration == null) {
        break missingId;
      }

      // The cast waits until all six lookups succeed; a root that is not a RelativeLayout throws
      // ClassCastException here.
      return new ChannelMessageListItemVideoControlBinding((RelativeLayout) rootView,
          bttnFullscreen, bttnPictureInPicture, bttnXVideoPlayer, exoPause, exoPlay,
          remainingDuration);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
