/*
 * Binds the mapview layout, whose FrameLayout root holds a TouchableMapView. inflate creates the
 * tree, and bind looks up the map view by id, throwing a NullPointerException that names the id
 * when it is absent.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;
import com.jalmetor.mask.location.TouchableMapView;

public final class MapviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TouchableMapView mapview;

  /**
   * Same object as rootView. It is taken from the root itself, not looked up by id, so it can
   * never be missing.
   */
  @NonNull
  public final FrameLayout root;

  private MapviewBinding(@NonNull FrameLayout rootView, @NonNull TouchableMapView mapview,
      @NonNull FrameLayout root) {
    this.rootView = rootView;
    this.mapview = mapview;
    this.root = root;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating without attaching and then calling addView still lets the inflater apply layout
    // params from the parent.
    View root = inflater.inflate(R.layout.mapview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapviewBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.mapview;
      TouchableMapView mapview = (TouchableMapView) rootView.findViewById(id);
      if (mapview == null) {
        break missingId;
      }

      // No lookup is made for root, so the only failure path in this block is a missing map view.
      FrameLayout root = (FrameLayout) rootView;

      return new MapviewBinding((FrameLayout) rootView, mapview, root);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
