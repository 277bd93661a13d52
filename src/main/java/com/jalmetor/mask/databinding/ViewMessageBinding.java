/*
 * Binds the message screen layout, a RelativeLayout root holding a LinearLayout and a ListView, to
 * typed fields. Both inflate overloads end in bind, which resolves the two children in turn and
 * throws, naming the first one it cannot find.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

public final class ViewMessageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout invisibleHeader;

  @NonNull
  public final ListView list;

  private ViewMessageBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout invisibleHeader, @NonNull ListView list) {
    this.rootView = rootView;
    this.invisibleHeader = invisibleHeader;
    this.list = list;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false keeps the returned view as the new root while still
    // giving it layout params suited to parent.
    View root = inflater.inflate(R.layout.view_message, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, because addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMessageBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.invisible_header;
      LinearLayout invisibleHeader = rootView.findViewById(id);
      if (invisibleHeader == null) {
        break missingId;
      }

      // This id comes from the platform's resources, not the app's, so if the list is missing the
      // error message ends in android:id/list.
      id = android.R.id.list;
      ListView list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; the cast also requires the root itself to be a
      // RelativeLayout.
      return new ViewMessageBinding((RelativeLayout) rootView, invisibleHeader, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
