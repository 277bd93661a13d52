/*
 * Gives typed access to the channels_list layout. The views are a list with its empty view, a
 * floating action button, an action sheet with two start rows and their icons and labels, and
 * several overlay and container views. Both inflate overloads inflate R.layout.channels_list and
 * pass the root to bind, which looks up all 15 child ids and builds the object only if each one is
 * present. The root is the library's RelativeLayout, so framework RelativeLayout fields are
 * written with their full package name.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalmetor.library.core.views.RelativeLayout;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class ChannelsListBinding implements ViewBinding {
  /**
   * getRoot returns this library RelativeLayout type and bind casts the root to it, so the
   * layout's root element has to be that class.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton actionButton;

  @NonNull
  public final FrameLayout announcementsContainer;

  @NonNull
  public final ImageView bttnDismissActionSheet;

  /**
   * The start rows and the action sheet are framework RelativeLayouts, a different class from the
   * root's library type of the same simple name.
   */
  @NonNull
  public final android.widget.RelativeLayout bttnStartChannel;

  @NonNull
  public final android.widget.RelativeLayout bttnStartDirectMessage;

  @NonNull
  public final ImageView channelIcon;

  @NonNull
  public final android.widget.RelativeLayout createChannelActionSheet;

  @NonNull
  public final View createChannelDismisser;

  @NonNull
  public final ImageView directMessageIcon;

  /**
   * Typed as FrameLayout here, so the layout's empty view must be a FrameLayout or its lookup
   * throws ClassCastException. In the selector layout, by contrast, the empty view may be any
   * View.
   */
  @NonNull
  public final FrameLayout empty;

  /**
   * Bound from the framework id android.R.id.list, the only child in this class not taken from the
   * app's R.
   */
  @NonNull
  public final ListView list;

  @NonNull
  public final View listDisabler;

  @NonNull
  public final FrameLayout searchResultsContainer;

  @NonNull
  public final TypefacedTextView startChannel;

  @NonNull
  public final TypefacedTextView startDirectMessage;

  /**
   * Only bind calls this, after every lookup has succeeded, so no argument is ever null.
   */
  private ChannelsListBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton actionButton, @NonNull FrameLayout announcementsContainer,
      @NonNull ImageView bttnDismissActionSheet,
      @NonNull android.widget.RelativeLayout bttnStartChannel,
      @NonNull android.widget.RelativeLayout bttnStartDirectMessage,
      @NonNull ImageView channelIcon, @NonNull android.widget.RelativeLayout createChannelActionSheet,
      @NonNull View createChannelDismisser, @NonNull ImageView directMessageIcon,
      @NonNull FrameLayout empty, @NonNull ListView list, @NonNull View listDisabler,
      @NonNull FrameLayout searchResultsContainer, @NonNull TypefacedTextView startChannel,
      @NonNull TypefacedTextView startDirectMessage) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.announcementsContainer = announcementsContainer;
    this.bttnDismissActionSheet = bttnDismissActionSheet;
    this.bttnStartChannel = bttnStartChannel;
    this.bttnStartDirectMessage = bttnStartDirectMessage;
    this.channelIcon = channelIcon;
    this.createChannelActionSheet = createChannelActionSheet;
    this.createChannelDismisser = createChannelDismisser;
    this.directMessageIcon = directMessageIcon;
    this.empty = empty;
    this.list = list;
    this.listDisabler = listDisabler;
    this.searchResultsContainer = searchResultsContainer;
    this.startChannel = startChannel;
    this.startDirectMessage = startDirectMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the returned view is the layout root. When attaching is
    // requested, it happens through addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.channels_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelsListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Checks the 15 ids in alphabetical order of field name. If the action button and the list
    // were both missing, only action_button would be reported, because it is tested first and the
    // block exits at once.
    missingId: {
      id = R.id.action_button;
      FloatingActionButton actionButton = rootView.findViewById(id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.announcements_container;
      FrameLayout announcementsContainer = rootView.findViewById(id);
      if (announcementsContainer == null) {
        break missingId;
      }

      id = R.id.bttn_dismiss_action_sheet;
      ImageView bttnDismissActionSheet = rootView.findViewById(id);
      if (bttnDismissActionSheet == null) {
        break missingId;
      }

      id = R.id.bttn_start_channel;
      android.widget.RelativeLayout bttnStartChannel = rootView.findViewById(id);
      if (bttnStartChannel == null) {
        break missingId;
      }

      id = R.id.bttn_start_direct_message;
      android.widget.RelativeLayout bttnStartDirectMessage = rootView.findViewById(id);
      if (bttnStartDirectMessage == null) {
        break missingId;
      }

      id = R.id.channel_icon;
      ImageView channelIcon = rootView.findViewById(id);
      if (channelIcon == null) {
        break missingId;
      }

      id = R.id.create_channel_action_sheet;
      android.widget.RelativeLayout createChannelActionSheet = rootView.findViewById(id);
      if (createChannelActionSheet == null) {
        break missingId;
      }

      id = R.id.create_channel_dismisser;
      View createChannelDismisser = rootView.findViewById(id);
      if (createChannelDismisser == null) {
        break missingId;
      }

      id = R.id.direct_message_icon;
      ImageView directMessageIcon = rootView.findViewById(id);
      if (directMessageIcon == null) {
        break missingId;
      }

      id = R.id.empty;
      FrameLayout empty = rootView.findViewById(id);
      if (empty == null) {
        break missingId;
      }

      id = android.R.id.list;
      ListView list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      id = R.id.list_disabler;
      View listDisabler = rootView.findViewById(id);
      if (listDisabler == null) {
        break missingId;
      }

      id = R.id.search_results_container;
      FrameLayout searchResultsContainer = rootView.findViewById(id);
      if (searchResultsContainer == null) {
        break missingId;
      }

      id = R.id.start_channel;
      TypefacedTextView startChannel = rootView.findViewById(id);
      if (startChannel == null) {
        break missingId;
      }

      id = R.id.start_direct_message;
      TypefacedTextView startDirectMessage = rootView.findViewById(id);
      if (startDirectMessage == null) {
        break missingId;
      }

      // Reached only when all 15 views are non-null. The argument order here must line up with the
      // constructor's parameter order, since several neighbouring parameters share a type.
      return new ChannelsListBinding((RelativeLayout) rootView, actionButton,
          announcementsContainer, bttnDismissActionSheet, bttnStartChannel, bttnStartDirectMessage,
          channelIcon, createChannelActionSheet, createChannelDismisser, directMessageIcon, empty,
          list, listDisabler, searchResultsContainer, startChannel, startDirectMessage);
    }
    // For android.R.id.list the name resolves to android:id/list; any other id resolves to a name
    // in the app's package.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
