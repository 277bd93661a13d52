/*
 * Binds the location_card_tutorial layout, a LinearLayout holding a page carousel, its page
 * indicator and two dismiss controls, to typed fields. inflate creates the tree and passes its
 * root to bind, which resolves every child by ID or throws naming the first one missing.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.jalmetor.library.core.views.PageIndicator;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class LocationCardTutorialBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TypefacedTextView bttnGotIt;

  /**
   * Declared as ImageView, not Button. The generic findViewById casts to this type, so the layout
   * must keep the same view class or bind throws ClassCastException.
   */
  @NonNull
  public final ImageView bttnX;

  @NonNull
  public final ViewPager carousel;

  @NonNull
  public final PageIndicator indicator;

  private LocationCardTutorialBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView bttnGotIt, @NonNull ImageView bttnX, @NonNull ViewPager carousel,
      @NonNull PageIndicator indicator) {
    this.rootView = rootView;
    this.bttnGotIt = bttnGotIt;
    this.bttnX = bttnX;
    this.carousel = carousel;
    this.indicator = indicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LocationCardTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LocationCardTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false here, and the manual addView below does the attaching, so
    // parent is used only for layout params. A null parent with attachToParent true throws at
    // addView.
    View root = inflater.inflate(R.layout.location_card_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocationCardTutorialBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in order: got-it, X, carousel, indicator. id is updated before each one, so
    // after a break it still holds the ID that failed.
    missingId: {
      id = R.id.bttn_got_it;
      TypefacedTextView bttnGotIt = rootView.findViewById(id);
      if (bttnGotIt == null) {
        break missingId;
      }

      id = R.id.bttn_x;
      ImageView bttnX = rootView.findViewById(id);
      if (bttnX == null) {
        break missingId;
      }

      id = R.id.carousel;
      ViewPager carousel = rootView.findViewById(id);
      if (carousel == null) {
        break missingId;
      }

      id = R.id.indicator;
      PageIndicator indicator = rootView.findViewById(id);
      if (indicator == null) {
        break missingId;
      }

      // The root cast happens only once all four children are found, so a wrong root type surfaces
      // as ClassCastException rather than the missing-ID message.
      return new LocationCardTutorialBinding((LinearLayout) rootView, bttnGotIt, bttnX, carousel,
          indicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
