/*
 * Wraps the channel_search_list_item layout, a RelativeLayout root holding a RoundedImageView and
 * two TypefacedTextView children, as three typed fields. Both inflate overloads inflate the layout
 * and pass the root to bind. bind resolves avatar, content and title in that order and builds the
 * object only when all three exist.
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

public final class ChannelSearchListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final TypefacedTextView content;

  @NonNull
  public final TypefacedTextView title;

  private ChannelSearchListItemBinding(@NonNull RelativeLayout rootView,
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
  public static ChannelSearchListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelSearchListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false gives the root layout params suited to the parent's
    // type without adding it. Attachment is left to the addView call below or to the caller.
    View root = inflater.inflate(R.layout.channel_search_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelSearchListItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.avatar;
      RoundedImageView avatar = rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.content;
      TypefacedTextView content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // All three lookups succeeded here. The root must be an android.widget.RelativeLayout, or
      // this cast throws ClassCastException.
      return new ChannelSearchListItemBinding((RelativeLayout) rootView, avatar, content, title);
    }
    // If only title were missing, avatar and content would pass, id would end as R.id.title, and
    // the message would name that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
