/*
 * Inflates or wraps the my_chatrooms_list_item_right layout and exposes two RelativeLayout
 * containers, bttnEdit and bttnTrash, and a dropshadowRight view. inflate delegates to bind, which
 * checks the three children in order. bind returns a binding only if every child exists and the
 * root is a RelativeLayout.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

public final class MyChatroomsListItemRightBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * bttnEdit is a RelativeLayout here, while MyChatroomsEditBinding binds the same id name to an
   * ImageView. Each binding searches only its own root.
   */
  @NonNull
  public final RelativeLayout bttnEdit;

  @NonNull
  public final RelativeLayout bttnTrash;

  /**
   * dropshadowRight is a plain View, so only View methods apply without a cast.
   */
  @NonNull
  public final View dropshadowRight;

  private MyChatroomsListItemRightBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout bttnEdit, @NonNull RelativeLayout bttnTrash,
      @NonNull View dropshadowRight) {
    this.rootView = rootView;
    this.bttnEdit = bttnEdit;
    this.bttnTrash = bttnTrash;
    this.dropshadowRight = dropshadowRight;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyChatroomsListItemRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyChatroomsListItemRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.my_chatrooms_list_item_right, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyChatroomsListItemRightBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // Lookups run bttn_edit, bttn_trash, dropshadow_right. If bttn_trash is missing, id is
    // R.id.bttn_trash at the break and the message names it.
    missingId: {
      id = R.id.bttn_edit;
      RelativeLayout bttnEdit = rootView.findViewById(id);
      if (bttnEdit == null) {
        break missingId;
      }

      id = R.id.bttn_trash;
      RelativeLayout bttnTrash = rootView.findViewById(id);
      if (bttnTrash == null) {
        break missingId;
      }

      id = R.id.dropshadow_right;
      View dropshadowRight = rootView.findViewById(id);
      if (dropshadowRight == null) {
        break missingId;
      }

      return new MyChatroomsListItemRightBinding((RelativeLayout) rootView, bttnEdit, bttnTrash,
          dropshadowRight);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
