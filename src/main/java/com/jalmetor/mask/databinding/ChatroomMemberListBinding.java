/*
 * Binds the chatroom_member_list layout. bind finds the blur overlay, the empty view and the list,
 * and throws a NullPointerException naming the first one that is absent; otherwise it wraps all
 * three with the root. The inflate overloads inflate the layout and hand its root to bind.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RelativeLayout;
import com.jalmetor.mask.R;

/**
 * ViewBinding for layout "chatroom_member_list".
 */
public final class ChatroomMemberListBinding implements ViewBinding {
  /**
   * RelativeLayout here is the library class imported from com.jalmetor.library.core.views, not
   * android.widget, so the cast in bind requires the layout root to be that class.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View blurOverlay;

  @NonNull
  public final View empty;

  @NonNull
  public final ListView list;

  private ChatroomMemberListBinding(@NonNull RelativeLayout rootView, @NonNull View blurOverlay,
      @NonNull View empty, @NonNull ListView list) {
    this.rootView = rootView;
    this.blurOverlay = blurOverlay;
    this.empty = empty;
    this.list = list;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatroomMemberListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatroomMemberListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chatroom_member_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatroomMemberListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.blur_overlay;
      View blurOverlay = rootView.findViewById(id);
      if (blurOverlay == null) {
        break missingId;
      }

      id = R.id.empty;
      View empty = rootView.findViewById(id);
      if (empty == null) {
        break missingId;
      }

      // The list is looked up under the framework ID android.R.id.list, while empty uses the app's
      // own R.id.empty. The layout must declare each view in its matching ID namespace, or its
      // lookup returns null and bind throws.
      id = android.R.id.list;
      ListView list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      return new ChatroomMemberListBinding((RelativeLayout) rootView, blurOverlay, empty, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
