/*
 * Binds the video_trimmer layout. It holds time labels, an ExoPlayer PlayerView, a SlidingTrimView
 * and a nested ToolbarBinding for the included toolbar. inflate builds the tree and calls bind,
 * which finds each view by id in alphabetical order. The toolbar step hands its view to
 * ToolbarBinding.bind, so a failure there surfaces from that class rather than from this one's
 * missing-view message.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.exoplayer2.ui.PlayerView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.SlidingTrimView;

public final class VideoTrimmerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TypefacedTextView elapsedTime;

  @NonNull
  public final TypefacedTextView endTime;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TypefacedTextView startTime;

  /**
   * A nested binding rather than a view; the Toolbar itself is reached through toolbar.toolbar or
   * toolbar.getRoot(), which are the same object.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final SlidingTrimView trimmer;

  private VideoTrimmerBinding(@NonNull RelativeLayout rootView,
      @NonNull TypefacedTextView elapsedTime, @NonNull TypefacedTextView endTime,
      @NonNull PlayerView playerView, @NonNull TypefacedTextView startTime,
      @NonNull ToolbarBinding toolbar, @NonNull SlidingTrimView trimmer) {
    this.rootView = rootView;
    this.elapsedTime = elapsedTime;
    this.endTime = endTime;
    this.playerView = playerView;
    this.startTime = startTime;
    this.toolbar = toolbar;
    this.trimmer = trimmer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoTrimmerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoTrimmerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done separately after inflation, so passing true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.video_trimmer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoTrimmerBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.elapsed_time;
      TypefacedTextView elapsedTime = rootView.findViewById(id);
      if (elapsedTime == null) {
        break missingId;
      }

      id = R.id.end_time;
      TypefacedTextView endTime = rootView.findViewById(id);
      if (endTime == null) {
        break missingId;
      }

      id = R.id.player_view;
      // The ExoPlayer UI PlayerView; the layout must use that class under player_view, or the
      // assignment throws ClassCastException.
      PlayerView playerView = rootView.findViewById(id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.start_time;
      TypefacedTextView startTime = rootView.findViewById(id);
      if (startTime == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Fetched as a plain View, because the type check is left to ToolbarBinding.bind, which
      // casts it to Toolbar.
      View toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      // If the view under R.id.toolbar is not a Toolbar, this throws ClassCastException from
      // ToolbarBinding.bind, not the missing-view NullPointerException.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.trimmer;
      SlidingTrimView trimmer = rootView.findViewById(id);
      if (trimmer == null) {
        break missingId;
      }

      return new VideoTrimmerBinding((RelativeLayout) rootView, elapsedTime, endTime, playerView,
          startTime, binding_toolbar, trimmer);
    }
    // Only missing views get here; for instance, if every view up to toolbar exists but trimmer
    // does not, id holds R.id.trimmer and its resource name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
