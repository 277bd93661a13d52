/*
 * Binds the chatroom layout: a library RelativeLayout root holding a plain overlay view and three
 * FrameLayout containers. bind resolves blur_overlay, channel_fragment_container,
 * channels_list_fragment_container and chatroom_map_container in that order and throws on the
 * first one that is absent, so a returned binding always has all four. Both inflate overloads
 * inflate R.layout.chatroom and delegate to bind.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RelativeLayout;
import com.jalmetor.mask.R;

public final class ChatroomBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed only as View, so a view of any class under this id passes the lookup.
   */
  @NonNull
  public final View blurOverlay;

  @NonNull
  public final FrameLayout channelFragmentContainer;

  @NonNull
  public final FrameLayout channelsListFragmentContainer;

  @NonNull
  public final FrameLayout chatroomMapContainer;

  private ChatroomBinding(@NonNull RelativeLayout rootView, @NonNull View blurOverlay,
      @NonNull FrameLayout channelFragmentContainer,
      @NonNull FrameLayout channelsListFragmentContainer,
      @NonNull FrameLayout chatroomMapContainer) {
    this.rootView = rootView;
    this.blurOverlay = blurOverlay;
    this.channelFragmentContainer = channelFragmentContainer;
    this.channelsListFragmentContainer = channelsListFragmentContainer;
    this.chatroomMapContainer = chatroomMapContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatroomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatroomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params here, but the view is added to it only by the addView call
    // below, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.chatroom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatroomBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // If the map container alone were missing, the first three lookups would pass and id would be
    // left at R.id.chatroom_map_container when the block exits.
    missingId: {
      id = R.id.blur_overlay;
      View blurOverlay = rootView.findViewById(id);
      if (blurOverlay == null) {
        break missingId;
      }

      id = R.id.channel_fragment_container;
      FrameLayout channelFragmentContainer = rootView.findViewById(id);
      if (channelFragmentContainer == null) {
        break missingId;
      }

      id = R.id.channels_list_fragment_container;
      FrameLayout channelsListFragmentContainer = rootView.findViewById(id);
      if (channelsListFragmentContainer == null) {
        break missingId;
      }

      id = R.id.chatroom_map_container;
      FrameLayout chatroomMapContainer = rootView.findViewById(id);
      if (chatroomMapContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is the library RelativeLayout that
      // getRoot returns.
      return new ChatroomBinding((RelativeLayout) rootView, blurOverlay, channelFragmentContainer,
          channelsListFragmentContainer, chatroomMapContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
