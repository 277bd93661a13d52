/*
 * Binds the sixteen child views of the place_requester layout under a RelativeLayout root: text
 * views, TypefacedEditText entries for address, city and a state value, and two LinearLayout
 * containers. Both inflate overloads inflate without attaching, optionally add the root to parent,
 * and hand it to bind. bind resolves every child in a fixed order and fails on the first absent
 * one. The binding keeps no state beyond these final references, set once in the private
 * constructor.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.TypefacedEditText;

public final class PlaceRequesterBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TypefacedEditText address;

  @NonNull
  public final LinearLayout addressContainer;

  @NonNull
  public final TypefacedTextView addressLabel;

  @NonNull
  public final TypefacedEditText city;

  @NonNull
  public final TypefacedTextView cityLabel;

  @NonNull
  public final TypefacedTextView country;

  @NonNull
  public final TypefacedTextView countryLabel;

  @NonNull
  public final TypefacedTextView lineFive;

  @NonNull
  public final TypefacedTextView lineFour;

  @NonNull
  public final TypefacedTextView lineOne;

  @NonNull
  public final TypefacedTextView lineThree;

  @NonNull
  public final TypefacedTextView lineTwo;

  @NonNull
  public final LinearLayout stateContainer;

  @NonNull
  public final TypefacedTextView stateLabel;

  /**
   * bind requires both state views, this one and stateRequired below, so any layout bound here
   * must declare both ids or binding fails.
   */
  @NonNull
  public final TypefacedEditText stateNonRequired;

  @NonNull
  public final TypefacedTextView stateRequired;

  /**
   * Private, so instances come only from bind, after every reference has been checked to be
   * non-null.
   */
  private PlaceRequesterBinding(@NonNull RelativeLayout rootView,
      @NonNull TypefacedEditText address, @NonNull LinearLayout addressContainer,
      @NonNull TypefacedTextView addressLabel, @NonNull TypefacedEditText city,
      @NonNull TypefacedTextView cityLabel, @NonNull TypefacedTextView country,
      @NonNull TypefacedTextView countryLabel, @NonNull TypefacedTextView lineFive,
      @NonNull TypefacedTextView lineFour, @NonNull TypefacedTextView lineOne,
      @NonNull TypefacedTextView lineThree, @NonNull TypefacedTextView lineTwo,
      @NonNull LinearLayout stateContainer, @NonNull TypefacedTextView stateLabel,
      @NonNull TypefacedEditText stateNonRequired, @NonNull TypefacedTextView stateRequired) {
    this.rootView = rootView;
    this.address = address;
    this.addressContainer = addressContainer;
    this.addressLabel = addressLabel;
    this.city = city;
    this.cityLabel = cityLabel;
    this.country = country;
    this.countryLabel = countryLabel;
    this.lineFive = lineFive;
    this.lineFour = lineFour;
    this.lineOne = lineOne;
    this.lineThree = lineThree;
    this.lineTwo = lineTwo;
    this.stateContainer = stateContainer;
    this.stateLabel = stateLabel;
    this.stateNonRequired = stateNonRequired;
    this.stateRequired = stateRequired;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaceRequesterBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent: the root gets no parent-derived layout params and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaceRequesterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so the inflater returns the layout's root, not parent; attaching is done by
    // addView when requested.
    View root = inflater.inflate(R.layout.place_requester, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here, before any
      // binding is made.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaceRequesterBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.address;
      // The result is cast to the local's declared type, so a view of another class under this id
      // throws ClassCastException instead of yielding null.
      TypefacedEditText address = rootView.findViewById(R.id.address);
      if (address == null) {
        break missingId;
      }

      id = R.id.address_container;
      LinearLayout addressContainer = rootView.findViewById(R.id.address_container);
      if (addressContainer == null) {
        break missingId;
      }

      id = R.id.address_label;
      TypefacedTextView addressLabel = rootView.findViewById(R.id.address_label);
      if (addressLabel == null) {
        break missingId;
      }

      id = R.id.city;
      TypefacedEditText city = rootView.findViewById(R.id.city);
      if (city == null) {
        break missingId;
      }

      id = R.id.city_label;
      TypefacedTextView cityLabel = rootView.findViewById(R.id.city_label);
      if (cityLabel == null) {
        break missingId;
      }

      id = R.id.country;
      TypefacedTextView country = rootView.findViewById(R.id.country);
      if (country == null) {
        break missingId;
      }

      id = R.id.country_label;
      TypefacedTextView countryLabel = rootView.findViewById(R.id.country_label);
      if (countryLabel == null) {
        break missingId;
      }

      // The line views are looked up five, four, one, three, two, the alphabetical order of their
      // fields; the order only decides which id is reported when several are missing.
      id = R.id.line_five;
      TypefacedTextView lineFive = rootView.findViewById(R.id.line_five);
      if (lineFive == null) {
        break missingId;
      }

      id = R.id.line_four;
      TypefacedTextView lineFour = rootView.findViewById(R.id.line_four);
      if (lineFour == null) {
        break missingId;
      }

      id = R.id.line_one;
      TypefacedTextView lineOne = rootView.findViewById(R.id.line_one);
      if (lineOne == null) {
        break missingId;
      }

      id = R.id.line_three;
      TypefacedTextView lineThree = rootView.findViewById(R.id.line_three);
      if (lineThree == null) {
        break missingId;
      }

      id = R.id.line_two;
      TypefacedTextView lineTwo = rootView.findViewById(R.id.line_two);
      if (lineTwo == null) {
        break missingId;
      }

      id = R.id.state_container;
      LinearLayout stateContainer = rootView.findViewById(R.id.state_container);
      if (stateContainer == null) {
        break missingId;
      }

      id = R.id.state_label;
      TypefacedTextView stateLabel = rootView.findViewById(R.id.state_label);
      if (stateLabel == null) {
        break missingId;
      }

      id = R.id.state_non_required;
      TypefacedEditText stateNonRequired = rootView.findViewById(R.id.state_non_required);
      if (stateNonRequired == null) {
        break missingId;
      }

      id = R.id.state_required;
      TypefacedTextView stateRequired = rootView.findViewById(R.id.state_required);
      if (stateRequired == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root; a layout whose root has another type throws
      // ClassCastException even with every child present.
      return new PlaceRequesterBinding((RelativeLayout) rootView, address, addressContainer,
          addressLabel, city, cityLabel, country, countryLabel, lineFive, lineFour, lineOne,
          lineThree, lineTwo, stateContainer, stateLabel, stateNonRequired, stateRequired);
    }
    // Reached only by break, so id holds the last constant assigned. With city and country both
    // missing it is R.id.city, since country is never looked up, and getResourceName renders it in
    // package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
