/*
 * Binds the left_panel_menu layout under a RelativeLayout root. It exposes six LinearLayout rows
 * (chatroom, checkin_manager, friends, invite, notifications, settings), the notification icon and
 * count, and the panel image, name and name-button views. inflate creates the tree and hands it to
 * bind. bind looks up twelve children in a fixed order and throws a NullPointerException naming
 * the first id it cannot find. Every field is final and set once in the constructor, so a binding
 * always refers to the tree it was built from.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class LeftPanelMenuBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout chatroom;

  @NonNull
  public final LinearLayout checkinManager;

  @NonNull
  public final LinearLayout friends;

  @NonNull
  public final ImageView icnNotification;

  @NonNull
  public final LinearLayout invite;

  /**
   * name is a RelativeLayout child found by id and is separate from the root, unless the root
   * carries that id itself, because findViewById also matches the view it is called on.
   */
  @NonNull
  public final RelativeLayout name;

  @NonNull
  public final TypefacedTextView notificationCount;

  @NonNull
  public final LinearLayout notifications;

  @NonNull
  public final ImageView panelImage;

  @NonNull
  public final TypefacedTextView panelName;

  /**
   * Declared as a plain View, so the panel_name_button lookup accepts a view of any class.
   */
  @NonNull
  public final View panelNameButton;

  @NonNull
  public final LinearLayout settings;

  private LeftPanelMenuBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout chatroom,
      @NonNull LinearLayout checkinManager, @NonNull LinearLayout friends,
      @NonNull ImageView icnNotification, @NonNull LinearLayout invite, @NonNull RelativeLayout name,
      @NonNull TypefacedTextView notificationCount, @NonNull LinearLayout notifications,
      @NonNull ImageView panelImage, @NonNull TypefacedTextView panelName,
      @NonNull View panelNameButton, @NonNull LinearLayout settings) {
    this.rootView = rootView;
    this.chatroom = chatroom;
    this.checkinManager = checkinManager;
    this.friends = friends;
    this.icnNotification = icnNotification;
    this.invite = invite;
    this.name = name;
    this.notificationCount = notificationCount;
    this.notifications = notifications;
    this.panelImage = panelImage;
    this.panelName = panelName;
    this.panelNameButton = panelNameButton;
    this.settings = settings;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LeftPanelMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LeftPanelMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent adds layout params only. attachToParent true then adds the root by hand, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.left_panel_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LeftPanelMenuBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the listed order, and id is updated before each one, so a missing view is
    // reported by its own id. With invite and settings both absent, the message names invite.
    missingId: {
      id = R.id.chatroom;
      LinearLayout chatroom = rootView.findViewById(id);
      if (chatroom == null) {
        break missingId;
      }

      id = R.id.checkin_manager;
      LinearLayout checkinManager = rootView.findViewById(id);
      if (checkinManager == null) {
        break missingId;
      }

      id = R.id.friends;
      LinearLayout friends = rootView.findViewById(id);
      if (friends == null) {
        break missingId;
      }

      id = R.id.icn_notification;
      ImageView icnNotification = rootView.findViewById(id);
      if (icnNotification == null) {
        break missingId;
      }

      id = R.id.invite;
      LinearLayout invite = rootView.findViewById(id);
      if (invite == null) {
        break missingId;
      }

      id = R.id.name;
      RelativeLayout name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.notification_count;
      // Assigning to a TypefacedTextView implies a cast, so a notification_count view of another
      // class throws ClassCastException instead of breaking out.
      TypefacedTextView notificationCount = rootView.findViewById(id);
      if (notificationCount == null) {
        break missingId;
      }

      id = R.id.notifications;
      LinearLayout notifications = rootView.findViewById(id);
      if (notifications == null) {
        break missingId;
      }

      id = R.id.panel_image;
      ImageView panelImage = rootView.findViewById(id);
      if (panelImage == null) {
        break missingId;
      }

      id = R.id.panel_name;
      TypefacedTextView panelName = rootView.findViewById(id);
      if (panelName == null) {
        break missingId;
      }

      id = R.id.panel_name_button;
      View panelNameButton = rootView.findViewById(id);
      if (panelNameButton == null) {
        break missingId;
      }

      id = R.id.settings;
      LinearLayout settings = rootView.findViewById(id);
      if (settings == null) {
        break missingId;
      }

      // This is reached only after all twelve views were found, and the root itself must be a
      // RelativeLayout or this cast throws.
      return new LeftPanelMenuBinding((RelativeLayout) rootView, chatroom, checkinManager, friends,
          icnNotification, invite, name, notificationCount, notifications, panelImage, panelName,
          panelNameButton, settings);
    }
    // Converts the last id tried into its resource name for a readable error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
