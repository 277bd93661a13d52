/*
 * Inflates or wraps the my_chatrooms_list_item_main layout and exposes a content LinearLayout, an
 * image and two text views, location and suggestible, under a RelativeLayout root. inflate
 * delegates to bind. bind looks the four children up in order and builds the binding only when all
 * are present. Otherwise it throws with the name of the first id not found, so the fields are
 * never null.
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

public final class MyChatroomsListItemMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TypefacedTextView location;

  @NonNull
  public final TypefacedTextView suggestible;

  private MyChatroomsListItemMainBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout content, @NonNull ImageView image,
      @NonNull TypefacedTextView location, @NonNull TypefacedTextView suggestible) {
    this.rootView = rootView;
    this.content = content;
    this.image = image;
    this.location = location;
    this.suggestible = suggestible;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyChatroomsListItemMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyChatroomsListItemMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView, not the inflater; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.my_chatrooms_list_item_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyChatroomsListItemMainBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // The order is content, image, location, suggestible. If only suggestible is absent, three
    // successful lookups are discarded and the message names suggestible.
    missingId: {
      id = R.id.content;
      LinearLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.location;
      TypefacedTextView location = rootView.findViewById(id);
      if (location == null) {
        break missingId;
      }

      id = R.id.suggestible;
      TypefacedTextView suggestible = rootView.findViewById(id);
      if (suggestible == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails this cast after every child was found.
      return new MyChatroomsListItemMainBinding((RelativeLayout) rootView, content, image,
          location, suggestible);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
