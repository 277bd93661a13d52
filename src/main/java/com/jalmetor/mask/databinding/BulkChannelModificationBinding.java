/*
 * Binds a FrameLayout holding a ListView and a separate empty-state view. bind finds the
 * app-defined empty view first and then the list under the framework ID android.R.id.list, failing
 * on the first that is absent. Callers get both views and the root after inflation.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

/**
 * A list layout for modifying channels in bulk
 */
public final class BulkChannelModificationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A utility widget to illustrate that a list of items is empty
   */
  @NonNull
  public final View empty;

  /**
   * The list containing the items
   */
  @NonNull
  public final ListView list;

  private BulkChannelModificationBinding(@NonNull FrameLayout rootView, @NonNull View empty,
      @NonNull ListView list) {
    this.rootView = rootView;
    this.empty = empty;
    this.list = list;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BulkChannelModificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BulkChannelModificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false, then added by hand; a true flag with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.bulk_channel_modification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BulkChannelModificationBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.empty;
      // empty is not cast, so any View type under this ID is accepted.
      View empty = rootView.findViewById(id);
      if (empty == null) {
        break missingId;
      }

      // The list uses the platform's own ID rather than an app ID, so the layout must declare it
      // as android:id/list for this lookup to succeed.
      id = android.R.id.list;
      ListView list = (ListView) rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      return new BulkChannelModificationBinding((FrameLayout) rootView, empty, list);
    }
    // getResourceName includes the package, so a missing list is reported under the android
    // package, not the app's.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
