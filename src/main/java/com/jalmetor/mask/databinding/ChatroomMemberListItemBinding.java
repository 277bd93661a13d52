/*
 * Holds typed references to the twenty-five child views of the chatroom_member_list_item layout
 * plus its root, so code that fills a row can reach each view directly. inflate creates the
 * hierarchy and then calls bind; bind can also be given a root that already exists. bind looks up
 * each ID in turn and throws a NullPointerException naming the first one it cannot find. It calls
 * the private constructor only when every view is present. The root view must be an
 * android.widget.RelativeLayout.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.CircleIndicator;

/**
 * ViewBinding for layout "chatroom_member_list_item".
 */
public final class ChatroomMemberListItemBinding implements ViewBinding {
  /**
   * RelativeLayout in this file is android.widget.RelativeLayout, unlike the library class used as
   * the member list root. The root cast and the lookups for header, row, bttnBlock, bttnChat and
   * bttnRemove all depend on that import.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View bottomBackground;

  @NonNull
  public final RelativeLayout bttnBlock;

  @NonNull
  public final RelativeLayout bttnChat;

  @NonNull
  public final LinearLayout bttnFriend;

  @NonNull
  public final LinearLayout bttnProfile;

  @NonNull
  public final RelativeLayout bttnRemove;

  @NonNull
  public final LinearLayout bttnReveal;

  @NonNull
  public final TypefacedTextView content;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final ImageView icnBlock;

  @NonNull
  public final ImageView icnChat;

  @NonNull
  public final ImageView icnRemove;

  /**
   * A RoundedImageView, like the CircleIndicator below, must be declared under this ID in the
   * layout. A view whose class is not assignable to that type makes the typed lookup in bind throw
   * ClassCastException.
   */
  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final FrameLayout imageOverlay;

  @NonNull
  public final CircleIndicator indicator;

  @NonNull
  public final LinearLayout leftSeparator;

  @NonNull
  public final TypefacedTextView letter;

  @NonNull
  public final LinearLayout messageOptions;

  @NonNull
  public final ProgressBar progressBlock;

  @NonNull
  public final ProgressBar progressChat;

  @NonNull
  public final ProgressBar progressRemove;

  @NonNull
  public final RelativeLayout row;

  @NonNull
  public final View rowBackground;

  @NonNull
  public final View rowDropshadow;

  @NonNull
  public final View topBackground;

  /**
   * The parameters follow the order of the lookups in bind and of the arguments passed at its
   * return. Adding or removing a view means changing the field, parameter, assignment, lookup and
   * argument together, or the values end up in the wrong fields.
   */
  private ChatroomMemberListItemBinding(@NonNull RelativeLayout rootView,
      @NonNull View bottomBackground, @NonNull RelativeLayout bttnBlock,
      @NonNull RelativeLayout bttnChat, @NonNull LinearLayout bttnFriend,
      @NonNull LinearLayout bttnProfile, @NonNull RelativeLayout bttnRemove,
      @NonNull LinearLayout bttnReveal, @NonNull TypefacedTextView content,
      @NonNull RelativeLayout header, @NonNull ImageView icnBlock, @NonNull ImageView icnChat,
      @NonNull ImageView icnRemove, @NonNull RoundedImageView image,
      @NonNull FrameLayout imageOverlay, @NonNull CircleIndicator indicator,
      @NonNull LinearLayout leftSeparator, @NonNull TypefacedTextView letter,
      @NonNull LinearLayout messageOptions, @NonNull ProgressBar progressBlock,
      @NonNull ProgressBar progressChat, @NonNull ProgressBar progressRemove,
      @NonNull RelativeLayout row, @NonNull View rowBackground, @NonNull View rowDropshadow,
      @NonNull View topBackground) {
    this.rootView = rootView;
    this.bottomBackground = bottomBackground;
    this.bttnBlock = bttnBlock;
    this.bttnChat = bttnChat;
    this.bttnFriend = bttnFriend;
    this.bttnProfile = bttnProfile;
    this.bttnRemove = bttnRemove;
    this.bttnReveal = bttnReveal;
    this.content = content;
    this.header = header;
    this.icnBlock = icnBlock;
    this.icnChat = icnChat;
    this.icnRemove = icnRemove;
    this.image = image;
    this.imageOverlay = imageOverlay;
    this.indicator = indicator;
    this.leftSeparator = leftSeparator;
    this.letter = letter;
    this.messageOptions = messageOptions;
    this.progressBlock = progressBlock;
    this.progressChat = progressChat;
    this.progressRemove = progressRemove;
    this.row = row;
    this.rowBackground = rowBackground;
    this.rowDropshadow = rowDropshadow;
    this.topBackground = topBackground;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatroomMemberListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the row root's layout attributes are not turned into layout parameters.
    // Callers placing the row in a container whose parameters matter should use the three-argument
    // overload with that container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatroomMemberListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is the row's own root, which bind
    // casts. The parent, if given, only supplies layout parameters.
    View root = inflater.inflate(R.layout.chatroom_member_list_item, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatroomMemberListItemBinding bind(@NonNull View rootView) {
    // id is updated before every lookup, so a break leaves it naming the view that was absent, and
    // the code after the block reports that ID.
    int id;
    missingId: {
      id = R.id.bottom_background;
      View bottomBackground = rootView.findViewById(id);
      if (bottomBackground == null) {
        break missingId;
      }

      id = R.id.bttn_block;
      RelativeLayout bttnBlock = rootView.findViewById(id);
      if (bttnBlock == null) {
        break missingId;
      }

      id = R.id.bttn_chat;
      RelativeLayout bttnChat = rootView.findViewById(id);
      if (bttnChat == null) {
        break missingId;
      }

      id = R.id.bttn_friend;
      LinearLayout bttnFriend = rootView.findViewById(id);
      if (bttnFriend == null) {
        break missingId;
      }

      id = R.id.bttn_profile;
      LinearLayout bttnProfile = rootView.findViewById(id);
      if (bttnProfile == null) {
        break missingId;
      }

      id = R.id.bttn_remove;
      RelativeLayout bttnRemove = rootView.findViewById(id);
      if (bttnRemove == null) {
        break missingId;
      }

      id = R.id.bttn_reveal;
      LinearLayout bttnReveal = rootView.findViewById(id);
      if (bttnReveal == null) {
        break missingId;
      }

      // R.id.content is the app's own ID, not android.R.id.content, so this finds a view the
      // layout declares with its own content ID.
      id = R.id.content;
      TypefacedTextView content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.header;
      RelativeLayout header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.icn_block;
      ImageView icnBlock = rootView.findViewById(id);
      if (icnBlock == null) {
        break missingId;
      }

      id = R.id.icn_chat;
      ImageView icnChat = rootView.findViewById(id);
      if (icnChat == null) {
        break missingId;
      }

      id = R.id.icn_remove;
      ImageView icnRemove = rootView.findViewById(id);
      if (icnRemove == null) {
        break missingId;
      }

      id = R.id.image;
      RoundedImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_overlay;
      FrameLayout imageOverlay = rootView.findViewById(id);
      if (imageOverlay == null) {
        break missingId;
      }

      id = R.id.indicator;
      CircleIndicator indicator = rootView.findViewById(id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.left_separator;
      LinearLayout leftSeparator = rootView.findViewById(id);
      if (leftSeparator == null) {
        break missingId;
      }

      id = R.id.letter;
      TypefacedTextView letter = rootView.findViewById(id);
      if (letter == null) {
        break missingId;
      }

      id = R.id.message_options;
      LinearLayout messageOptions = rootView.findViewById(id);
      if (messageOptions == null) {
        break missingId;
      }

      id = R.id.progress_block;
      ProgressBar progressBlock = rootView.findViewById(id);
      if (progressBlock == null) {
        break missingId;
      }

      id = R.id.progress_chat;
      ProgressBar progressChat = rootView.findViewById(id);
      if (progressChat == null) {
        break missingId;
      }

      id = R.id.progress_remove;
      ProgressBar progressRemove = rootView.findViewById(id);
      if (progressRemove == null) {
        break missingId;
      }

      id = R.id.row;
      RelativeLayout row = rootView.findViewById(id);
      if (row == null) {
        break missingId;
      }

      id = R.id.row_background;
      View rowBackground = rootView.findViewById(id);
      if (rowBackground == null) {
        break missingId;
      }

      id = R.id.row_dropshadow;
      View rowDropshadow = rootView.findViewById(id);
      if (rowDropshadow == null) {
        break missingId;
      }

      id = R.id.top_background;
      View topBackground = rootView.findViewById(id);
      if (topBackground == null) {
        break missingId;
      }

      // Reached only after all twenty-five lookups return non-null; the cast requires the root to
      // be an android.widget.RelativeLayout.
      return new ChatroomMemberListItemBinding((RelativeLayout) rootView, bottomBackground,
          bttnBlock, bttnChat, bttnFriend, bttnProfile, bttnRemove, bttnReveal, content, header,
          icnBlock, icnChat, icnRemove, image, imageOverlay, indicator, leftSeparator, letter,
          messageOptions, progressBlock, progressChat, progressRemove, row, rowBackground,
          rowDropshadow, topBackground);
    }
    // Only the first absent ID in lookup order is reported. If both progress_chat and row are
    // absent, the message names progress_chat, because it is checked earlier.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
