/*
 * Binds the main part of a row stack item: inflate builds the layout, bind finds the avatar,
 * content and title views under a platform RelativeLayout root, and a private constructor stores
 * them as final fields. The binding holds no other state, and a missing view makes bind throw
 * instead of returning a partial binding.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class ChannelListRowStackItemMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final TypefacedTextView content;

  @NonNull
  public final TypefacedTextView title;

  private ChannelListRowStackItemMainBinding(@NonNull RelativeLayout rootView,
      @NonNull RoundedImageView avatar, @NonNull TypefacedTextView content,
      @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.content = content;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelListRowStackItemMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelListRowStackItemMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.channel_list_row_stack_item_main, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelListRowStackItemMainBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id whose
    // lookup failed.
    int id;
    // Each lookup breaks out on null; the return inside runs only when all three views are found.
    missingId: {
      id = R.id.avatar;
      // findViewById searches the root and its descendants; the cast throws ClassCastException on
      // a view of another type.
      RoundedImageView avatar = (RoundedImageView) rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.content;
      TypefacedTextView content = (TypefacedTextView) rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = (TypefacedTextView) rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to the platform RelativeLayout, so a root of any other type fails here.
      return new ChannelListRowStackItemMainBinding((RelativeLayout) rootView, avatar, content,
          title);
    }
    // Example: if avatar is found but content is not, id stays R.id.content, the message names
    // that resource, and title is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
