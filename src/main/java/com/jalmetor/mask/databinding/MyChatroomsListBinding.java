/*
 * Inflates or wraps the my_chatrooms_list layout, whose FrameLayout root holds a pull-to-refresh
 * list, an empty-state LinearLayout, an icon and a subtitle text. inflate delegates to bind. bind
 * confirms all four children exist, or throws naming the first absent id. Only a fully populated
 * binding is returned.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class MyChatroomsListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final ImageView icon;

  /**
   * listview is a PullToRefreshListView from the com.handmark pull-to-refresh library rather than
   * a framework ListView, so list calls go through that class.
   */
  @NonNull
  public final PullToRefreshListView listview;

  /**
   * The field subtitle1 maps to the resource id subtitle_1.
   */
  @NonNull
  public final TypefacedTextView subtitle1;

  private MyChatroomsListBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout empty,
      @NonNull ImageView icon, @NonNull PullToRefreshListView listview,
      @NonNull TypefacedTextView subtitle1) {
    this.rootView = rootView;
    this.empty = empty;
    this.icon = icon;
    this.listview = listview;
    this.subtitle1 = subtitle1;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyChatroomsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyChatroomsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // addView does the attaching so the inflater only derives layout params from parent;
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.my_chatrooms_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyChatroomsListBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // Four lookups in order: empty, icon, listview, subtitle_1. If listview is missing, the
    // message names listview and empty and icon are dropped.
    missingId: {
      id = R.id.empty;
      LinearLayout empty = rootView.findViewById(id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.listview;
      PullToRefreshListView listview = rootView.findViewById(id);
      if (listview == null) {
        break missingId;
      }

      id = R.id.subtitle_1;
      TypefacedTextView subtitle1 = rootView.findViewById(id);
      if (subtitle1 == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type throws ClassCastException here.
      return new MyChatroomsListBinding((FrameLayout) rootView, empty, icon, listview, subtitle1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
