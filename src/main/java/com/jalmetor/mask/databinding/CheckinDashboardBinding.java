/*
 * Collects the ten views of the checkin_dashboard layout under a FrameLayout root into one object.
 * These are the bttn_city_request and bttn_site_request layouts, a ViewPager carousel, several
 * text views, an empty container, a Slider and its outline. Calls go from inflate to bind, or
 * straight into bind for a view tree that already exists. bind resolves each view by ID and hands
 * them to the private constructor in the same order. Because every lookup must succeed before
 * construction, a caller holding a binding can use any field without a null check.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.jalmetor.library.core.views.Slider;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class CheckinDashboardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bttnCityRequest;

  @NonNull
  public final LinearLayout bttnSiteRequest;

  @NonNull
  public final ViewPager carousel;

  @NonNull
  public final TypefacedTextView checkAppSettings;

  @NonNull
  public final TypefacedTextView checkedInto;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final TypefacedTextView placeName;

  @NonNull
  public final TypefacedTextView requestName;

  @NonNull
  public final Slider slider;

  @NonNull
  public final RelativeLayout sliderOutline;

  private CheckinDashboardBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bttnCityRequest, @NonNull LinearLayout bttnSiteRequest,
      @NonNull ViewPager carousel, @NonNull TypefacedTextView checkAppSettings,
      @NonNull TypefacedTextView checkedInto, @NonNull LinearLayout empty,
      @NonNull TypefacedTextView placeName, @NonNull TypefacedTextView requestName,
      @NonNull Slider slider, @NonNull RelativeLayout sliderOutline) {
    this.rootView = rootView;
    this.bttnCityRequest = bttnCityRequest;
    this.bttnSiteRequest = bttnSiteRequest;
    this.carousel = carousel;
    this.checkAppSettings = checkAppSettings;
    this.checkedInto = checkedInto;
    this.empty = empty;
    this.placeName = placeName;
    this.requestName = requestName;
    this.slider = slider;
    this.sliderOutline = sliderOutline;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckinDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment, so the returned root has no parent
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CheckinDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never given to the inflater itself. Inflating with true would return the
    // parent instead of the inflated root, so passing false here and calling addView later makes
    // sure bind sees the dashboard root.
    View root = inflater.inflate(R.layout.checkin_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckinDashboardBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // The ten lookups run in declaration order. A layout missing both carousel and slider reports
    // carousel, the earlier of the two, and stops before slider is ever checked.
    missingId: {
      id = R.id.bttn_city_request;
      LinearLayout bttnCityRequest = rootView.findViewById(id);
      if (bttnCityRequest == null) {
        break missingId;
      }

      id = R.id.bttn_site_request;
      LinearLayout bttnSiteRequest = rootView.findViewById(id);
      if (bttnSiteRequest == null) {
        break missingId;
      }

      id = R.id.carousel;
      ViewPager carousel = rootView.findViewById(id);
      if (carousel == null) {
        break missingId;
      }

      id = R.id.check_app_settings;
      TypefacedTextView checkAppSettings = rootView.findViewById(id);
      if (checkAppSettings == null) {
        break missingId;
      }

      id = R.id.checked_into;
      TypefacedTextView checkedInto = rootView.findViewById(id);
      if (checkedInto == null) {
        break missingId;
      }

      id = R.id.empty;
      LinearLayout empty = rootView.findViewById(id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.place_name;
      TypefacedTextView placeName = rootView.findViewById(id);
      if (placeName == null) {
        break missingId;
      }

      id = R.id.request_name;
      TypefacedTextView requestName = rootView.findViewById(id);
      if (requestName == null) {
        break missingId;
      }

      id = R.id.slider;
      Slider slider = rootView.findViewById(id);
      if (slider == null) {
        break missingId;
      }

      id = R.id.slider_outline;
      RelativeLayout sliderOutline = rootView.findViewById(id);
      if (sliderOutline == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast. The ten found views are passed by position,
      // so the argument order has to match the constructor's parameter order.
      return new CheckinDashboardBinding((FrameLayout) rootView, bttnCityRequest, bttnSiteRequest,
          carousel, checkAppSettings, checkedInto, empty, placeName, requestName, slider,
          sliderOutline);
    }
    // Reached only after a break, at which point id holds the first ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
