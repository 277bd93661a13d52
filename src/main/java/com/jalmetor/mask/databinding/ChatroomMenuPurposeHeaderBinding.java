/*
 * Binds the chatroom_menu_purpose_header layout, whose root is a RelativeLayout, to a single text
 * view named purpose. The inflate methods and bind share one path: inflate creates the view tree,
 * then bind checks that the purpose view is present and stores it along with the root.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class ChatroomMenuPurposeHeaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TypefacedTextView purpose;

  private ChatroomMenuPurposeHeaderBinding(@NonNull RelativeLayout rootView,
      @NonNull TypefacedTextView purpose) {
    this.rootView = rootView;
    this.purpose = purpose;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatroomMenuPurposeHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the result is not attached anywhere and takes no layout
    // parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatroomMenuPurposeHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chatroom_menu_purpose_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatroomMenuPurposeHeaderBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    missingId: {
      id = R.id.purpose;
      TypefacedTextView purpose = rootView.findViewById(id);
      if (purpose == null) {
        break missingId;
      }

      // Reached only when purpose was found; the cast requires the root to be a RelativeLayout.
      return new ChatroomMenuPurposeHeaderBinding((RelativeLayout) rootView, purpose);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
