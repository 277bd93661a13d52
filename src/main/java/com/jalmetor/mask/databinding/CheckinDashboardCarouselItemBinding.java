/*
 * Exposes the eight views of the checkin_dashboard_carousel_item layout, rooted in a
 * RelativeLayout: an address text and its container, a custom view container, an image with its
 * overlay, a Google Maps MapView, a plain overlay View and tap instructions. bind is the only
 * place where instances are made; both inflate overloads inflate the layout and then call it, and
 * it throws unless all eight views are found. Every reference is final and set once, so a binding
 * stays tied to the one view tree it was bound to.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.gms.maps.MapView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class CheckinDashboardCarouselItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TypefacedTextView address;

  @NonNull
  public final RelativeLayout addressContainer;

  @NonNull
  public final FrameLayout customViewContainer;

  @NonNull
  public final ImageView image;

  @NonNull
  public final LinearLayout imageOverlay;

  /**
   * A MapView draws only once the owning code forwards its lifecycle methods to it, starting with
   * onCreate; holding the reference here does not do that.
   */
  @NonNull
  public final MapView mapview;

  /**
   * Declared as a plain View, so any view type under the overlay ID satisfies the lookup.
   */
  @NonNull
  public final View overlay;

  @NonNull
  public final TypefacedTextView tapInstructions;

  private CheckinDashboardCarouselItemBinding(@NonNull RelativeLayout rootView,
      @NonNull TypefacedTextView address, @NonNull RelativeLayout addressContainer,
      @NonNull FrameLayout customViewContainer, @NonNull ImageView image,
      @NonNull LinearLayout imageOverlay, @NonNull MapView mapview, @NonNull View overlay,
      @NonNull TypefacedTextView tapInstructions) {
    this.rootView = rootView;
    this.address = address;
    this.addressContainer = addressContainer;
    this.customViewContainer = customViewContainer;
    this.image = image;
    this.imageOverlay = imageOverlay;
    this.mapview = mapview;
    this.overlay = overlay;
    this.tapInstructions = tapInstructions;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckinDashboardCarouselItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CheckinDashboardCarouselItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent works here only when attachToParent is false, because attaching goes through
    // parent.addView.
    View root = inflater.inflate(R.layout.checkin_dashboard_carousel_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckinDashboardCarouselItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // The first failing lookup ends the block. For example, if address, address_container and
    // custom_view_container are found but image is not, id is left at R.id.image and the map view
    // is never searched for.
    missingId: {
      id = R.id.address;
      TypefacedTextView address = rootView.findViewById(id);
      if (address == null) {
        break missingId;
      }

      id = R.id.address_container;
      RelativeLayout addressContainer = rootView.findViewById(id);
      if (addressContainer == null) {
        break missingId;
      }

      id = R.id.custom_view_container;
      FrameLayout customViewContainer = rootView.findViewById(id);
      if (customViewContainer == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_overlay;
      LinearLayout imageOverlay = rootView.findViewById(id);
      if (imageOverlay == null) {
        break missingId;
      }

      id = R.id.mapview;
      MapView mapview = rootView.findViewById(id);
      if (mapview == null) {
        break missingId;
      }

      id = R.id.overlay;
      View overlay = rootView.findViewById(id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.tap_instructions;
      TypefacedTextView tapInstructions = rootView.findViewById(id);
      if (tapInstructions == null) {
        break missingId;
      }

      return new CheckinDashboardCarouselItemBinding((RelativeLayout) rootView, address,
          addressContainer, customViewContainer, image, imageOverlay, mapview, overlay,
          tapInstructions);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
