/*
 * Wraps the views of the notifications_viewer layout in one object, so callers reach the list,
 * empty state, placeholder, subtitle, icon and swipe-refresh view without their own findViewById
 * calls. Both inflate overloads end in bind, which also accepts a view inflated elsewhere. bind
 * does every lookup and either builds the binding or throws naming the first missing id. Because
 * the constructor is private, every instance has all six children set.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class NotificationsViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ListView list;

  @NonNull
  public final View placeholder;

  @NonNull
  public final TypefacedTextView subtitle1;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private NotificationsViewerBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout empty,
      @NonNull ImageView icon, @NonNull ListView list, @NonNull View placeholder,
      @NonNull TypefacedTextView subtitle1, @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.empty = empty;
    this.icon = icon;
    this.list = list;
    this.placeholder = placeholder;
    this.subtitle1 = subtitle1;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationsViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationsViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater build the root's layout params from
    // parent without adding it, and makes inflate return the layout's own root rather than parent;
    // attaching is left to addView below.
    View root = inflater.inflate(R.layout.notifications_viewer, parent, false);
    if (attachToParent) {
      // With attachToParent true and a null parent this throws NullPointerException before any
      // lookup runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationsViewerBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.empty;
      LinearLayout empty = rootView.findViewById(R.id.empty);
      if (empty == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = rootView.findViewById(R.id.icon);
      if (icon == null) {
        break missingId;
      }

      id = android.R.id.list;
      ListView list = rootView.findViewById(android.R.id.list);
      if (list == null) {
        break missingId;
      }

      id = R.id.placeholder;
      View placeholder = rootView.findViewById(R.id.placeholder);
      if (placeholder == null) {
        break missingId;
      }

      id = R.id.subtitle_1;
      TypefacedTextView subtitle1 = rootView.findViewById(R.id.subtitle_1);
      if (subtitle1 == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
      if (swipeRefresh == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type throws
      // ClassCastException here even when all six children were found.
      return new NotificationsViewerBinding((FrameLayout) rootView, empty, icon, list, placeholder,
          subtitle1, swipeRefresh);
    }
    // id holds the constant of the lookup that broke out, so with icon and list both absent the
    // block stops at icon and only icon is named; list is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
