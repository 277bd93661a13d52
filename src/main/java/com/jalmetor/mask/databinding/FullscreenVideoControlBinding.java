/*
 * Binds the fullscreen_video_control layout: play and pause buttons, position and duration text, a
 * progress placeholder, a timeline container and a picture-in-picture control under a
 * RelativeLayout root. Instances come from bind, reached either directly or through the inflate
 * overloads. bind checks seven ids in order and stops at the first missing one, throwing with its
 * resource name. Otherwise it builds the binding with every field set.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

public final class FullscreenVideoControlBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Held as a plain View, so any view class works for this id, but callers get no typed methods
   * beyond those of View.
   */
  @NonNull
  public final View bttnPictureInPicture;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final ImageButton exoPause;

  @NonNull
  public final ImageButton exoPlay;

  @NonNull
  public final TextView exoPosition;

  @NonNull
  public final View exoProgressPlaceholder;

  @NonNull
  public final LinearLayout timelineContainer;

  private FullscreenVideoControlBinding(@NonNull RelativeLayout rootView,
      @NonNull View bttnPictureInPicture, @NonNull TextView exoDuration,
      @NonNull ImageButton exoPause, @NonNull ImageButton exoPlay, @NonNull TextView exoPosition,
      @NonNull View exoProgressPlaceholder, @NonNull LinearLayout timelineContainer) {
    this.rootView = rootView;
    this.bttnPictureInPicture = bttnPictureInPicture;
    this.exoDuration = exoDuration;
    this.exoPause = exoPause;
    this.exoPlay = exoPlay;
    this.exoPosition = exoPosition;
    this.exoProgressPlaceholder = exoProgressPlaceholder;
    this.timelineContainer = timelineContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullscreenVideoControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullscreenVideoControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params. The view is attached by addView below, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fullscreen_video_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullscreenVideoControlBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.bttn_picture_in_picture;
      // Lookups run in the order of the fields, so when several ids are missing the first in that
      // order is reported. For example, without exo_pause and exo_play the message names
      // exo_pause.
      View bttnPictureInPicture = rootView.findViewById(id);
      if (bttnPictureInPicture == null) {
        break missingId;
      }

      id = R.id.exo_duration;
      // findViewById's result is cast to the declared type at this assignment, so a view of
      // another class under this id fails with ClassCastException here.
      TextView exoDuration = rootView.findViewById(id);
      if (exoDuration == null) {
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

      id = R.id.exo_position;
      TextView exoPosition = rootView.findViewById(id);
      if (exoPosition == null) {
        break missingId;
      }

      id = R.id.exo_progress_placeholder;
      View exoProgressPlaceholder = rootView.findViewById(id);
      if (exoProgressPlaceholder == null) {
        break missingId;
      }

      id = R.id.timeline_container;
      LinearLayout timelineContainer = rootView.findViewById(id);
      if (timelineContainer == null) {
        break missingId;
      }

      // The root cast runs only after all seven lookups succeed.
      return new FullscreenVideoControlBinding((RelativeLayout) rootView, bttnPictureInPicture,
          exoDuration, exoPause, exoPlay, exoPosition, exoProgressPlaceholder, timelineContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
