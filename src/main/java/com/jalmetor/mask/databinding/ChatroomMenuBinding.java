/*
 * Binds the chatroom_menu layout by finding its ten child views, from the subtitles and chatroom
 * image to the list and map container, and storing them with the root in public final fields. The
 * inflate overloads build the layout and pass its root to bind. bind throws a NullPointerException
 * naming the first view it cannot find, so a returned binding has every field set.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.CircleIndicator;

/**
 * ViewBinding for layout "chatroom_menu".
 */
public final class ChatroomMenuBinding implements ViewBinding {
  /**
   * RelativeLayout here is android.widget.RelativeLayout. The root, header and subtitleContainer
   * must be that class or a subclass, or the cast and typed lookups in bind throw
   * ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TypefacedTextView auxSubtitle;

  @NonNull
  public final View avatarButton;

  @NonNull
  public final ImageView chatroomImage;

  @NonNull
  public final TypefacedTextView chatroomName;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final CircleIndicator indicator;

  @NonNull
  public final ListView list;

  @NonNull
  public final TypefacedTextView mainSubtitle;

  @NonNull
  public final FrameLayout menuMapContainer;

  @NonNull
  public final RelativeLayout subtitleContainer;

  private ChatroomMenuBinding(@NonNull RelativeLayout rootView,
      @NonNull TypefacedTextView auxSubtitle, @NonNull View avatarButton,
      @NonNull ImageView chatroomImage, @NonNull TypefacedTextView chatroomName,
      @NonNull RelativeLayout header, @NonNull CircleIndicator indicator, @NonNull ListView list,
      @NonNull TypefacedTextView mainSubtitle, @NonNull FrameLayout menuMapContainer,
      @NonNull RelativeLayout subtitleContainer) {
    this.rootView = rootView;
    this.auxSubtitle = auxSubtitle;
    this.avatarButton = avatarButton;
    this.chatroomImage = chatroomImage;
    this.chatroomName = chatroomName;
    this.header = header;
    this.indicator = indicator;
    this.list = list;
    this.mainSubtitle = mainSubtitle;
    this.menuMapContainer = menuMapContainer;
    this.subtitleContainer = subtitleContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatroomMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no layout parameters are built for the root and nothing is attached; the
    // caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatroomMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater returns the menu's own root for bind.
    // Attaching is done afterwards by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.chatroom_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatroomMenuBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it holds the ID that was not found.
    int id;
    missingId: {
      id = R.id.aux_subtitle;
      TypefacedTextView auxSubtitle = rootView.findViewById(id);
      if (auxSubtitle == null) {
        break missingId;
      }

      id = R.id.avatar_button;
      View avatarButton = rootView.findViewById(id);
      if (avatarButton == null) {
        break missingId;
      }

      id = R.id.chatroom_image;
      ImageView chatroomImage = rootView.findViewById(id);
      if (chatroomImage == null) {
        break missingId;
      }

      id = R.id.chatroom_name;
      TypefacedTextView chatroomName = rootView.findViewById(id);
      if (chatroomName == null) {
        break missingId;
      }

      id = R.id.header;
      RelativeLayout header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.indicator;
      CircleIndicator indicator = rootView.findViewById(id);
      if (indicator == null) {
        break missingId;
      }

      // Uses the framework ID android.R.id.list rather than an app ID, so the layout must give its
      // ListView that framework ID.
      id = android.R.id.list;
      ListView list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      id = R.id.main_subtitle;
      TypefacedTextView mainSubtitle = rootView.findViewById(id);
      if (mainSubtitle == null) {
        break missingId;
      }

      id = R.id.menu_map_container;
      FrameLayout menuMapContainer = rootView.findViewById(id);
      if (menuMapContainer == null) {
        break missingId;
      }

      id = R.id.subtitle_container;
      RelativeLayout subtitleContainer = rootView.findViewById(id);
      if (subtitleContainer == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeed; the root itself must be a RelativeLayout for
      // the cast.
      return new ChatroomMenuBinding((RelativeLayout) rootView, auxSubtitle, avatarButton,
          chatroomImage, chatroomName, header, indicator, list, mainSubtitle, menuMapContainer,
          subtitleContainer);
    }
    // Reports only the first absent view in lookup order. If chatroom_image and subtitle_container
    // are both absent, the message names chatroom_image.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
