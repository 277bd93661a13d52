/*
 * Wraps the chatroom_menu_header_item layout, a LinearLayout root that holds one text view named
 * header. The header view is exposed only after bind has confirmed it exists, and both inflate
 * methods inflate the layout and then go through bind.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class ChatroomMenuHeaderItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TypefacedTextView header;

  private ChatroomMenuHeaderItemBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView header) {
    this.rootView = rootView;
    this.header = header;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatroomMenuHeaderItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatroomMenuHeaderItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because the layout is inflated without attaching and addView is called only when
    // attachToParent is true, a null parent is accepted unless attaching is requested.
    View root = inflater.inflate(R.layout.chatroom_menu_header_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatroomMenuHeaderItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    missingId: {
      id = R.id.header;
      // findViewById searches the root and its descendants. A view with this ID whose type is not
      // TypefacedTextView fails with ClassCastException on assignment, not at the null check
      // below.
      TypefacedTextView header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      return new ChatroomMenuHeaderItemBinding((LinearLayout) rootView, header);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
