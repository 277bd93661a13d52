/*
 * Gives typed access to the gallery_video_control layout: play and pause buttons, position and
 * duration texts, a progress placeholder and a timeline container, all under a RelativeLayout
 * root. inflate creates the tree and passes its root to bind. bind searches for each view in turn
 * and either returns a binding holding all six or throws, naming the first id it could not find.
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

public final class GalleryVideoControlBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView exoDuration;

  @NonNull
  public final ImageButton exoPause;

  @NonNull
  public final ImageButton exoPlay;

  @NonNull
  public final TextView exoPosition;

  /**
   * Kept as a plain View, so a view of any type carrying exo_progress_placeholder satisfies the
   * lookup.
   */
  @NonNull
  public final View exoProgressPlaceholder;

  @NonNull
  public final LinearLayout timelineContainer;

  private GalleryVideoControlBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView exoDuration, @NonNull ImageButton exoPause, @NonNull ImageButton exoPlay,
      @NonNull TextView exoPosition, @NonNull View exoProgressPlaceholder,
      @NonNull LinearLayout timelineContainer) {
    this.rootView = rootView;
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
  public static GalleryVideoControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryVideoControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If parent is given, it is used only for the root's layout params. attachToParent true with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.gallery_video_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryVideoControlBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The ids are checked in this fixed order, so if both exo_play and exo_position are absent,
    // the error names exo_play, the first one reached.
    missingId: {
      id = R.id.exo_duration;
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

      // Typed as View, so no cast limits what the placeholder may be.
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

      // All six lookups have passed, but the root itself must still be a RelativeLayout or this
      // cast throws ClassCastException.
      return new GalleryVideoControlBinding((RelativeLayout) rootView, exoDuration, exoPause,
          exoPlay, exoPosition, exoProgressPlaceholder, timelineContainer);
    }
    // Turns the numeric id of the failed lookup into its resource name, in package:id/name form,
    // so the message points at the missing view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
