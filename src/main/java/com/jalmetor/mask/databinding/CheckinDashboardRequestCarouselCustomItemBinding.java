/*
 * Binds the checkin_dashboard_request_carousel_custom_item layout: a RelativeLayout root with
 * three images and a tap_to_request text view. Instances are created only through bind, which both
 * inflate overloads call after inflating; bind requires all four views and otherwise throws,
 * naming the first one it could not find.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class CheckinDashboardRequestCarouselCustomItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView exclamationPoint;

  @NonNull
  public final ImageView maskImage;

  @NonNull
  public final ImageView skyline;

  @NonNull
  public final TypefacedTextView tapToRequest;

  private CheckinDashboardRequestCarouselCustomItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView exclamationPoint, @NonNull ImageView maskImage, @NonNull ImageView skyline,
      @NonNull TypefacedTextView tapToRequest) {
    this.rootView = rootView;
    this.exclamationPoint = exclamationPoint;
    this.maskImage = maskImage;
    this.skyline = skyline;
    this.tapToRequest = tapToRequest;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckinDashboardRequestCarouselCustomItemBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CheckinDashboardRequestCarouselCustomItemBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Each call creates a new view tree, so two bindings never share views. The parent only
    // supplies layout parameters, and addView attaches the tree only when attachToParent is true.
    View root = inflater.inflate(R.layout.checkin_dashboard_request_carousel_custom_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckinDashboardRequestCarouselCustomItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // The checks run in the order exclamation_point, mask_image, skyline, tap_to_request. If
    // skyline is missing and everything else is present, the exception carries the skyline
    // resource name, because tap_to_request comes after it and is never reached.
    missingId: {
      id = R.id.exclamation_point;
      ImageView exclamationPoint = rootView.findViewById(id);
      if (exclamationPoint == null) {
        break missingId;
      }

      id = R.id.mask_image;
      ImageView maskImage = rootView.findViewById(id);
      if (maskImage == null) {
        break missingId;
      }

      id = R.id.skyline;
      ImageView skyline = rootView.findViewById(id);
      if (skyline == null) {
        break missingId;
      }

      id = R.id.tap_to_request;
      TypefacedTextView tapToRequest = rootView.findViewById(id);
      if (tapToRequest == null) {
        break missingId;
      }

      return new CheckinDashboardRequestCarouselCustomItemBinding((RelativeLayout) rootView,
          exclamationPoint, maskImage, skyline, tapToRequest);
    }
    // getResourceName gives the full resource name, with package, type and entry, instead of the
    // bare integer, which would not be readable in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
