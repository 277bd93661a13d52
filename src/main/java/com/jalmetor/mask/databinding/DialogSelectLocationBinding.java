/*
 * Binds the dialog_select_location layout, a FrameLayout root with an address container, a search
 * field, a clear button, a pointer hand, two separators and two buttons. inflate builds the tree
 * and passes it to bind, or bind is called on an existing tree. bind checks the nine child ids in
 * order and throws on the first one that is absent, so every public field is non-null once an
 * instance exists.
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

import com.jalmetor.library.core.views.PointerHand;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.SuggestibleEditText;

public final class DialogSelectLocationBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout addressContainer;

  @NonNull
  public final ImageView bttnClearSearch;

  @NonNull
  public final LinearLayout bttnContainer;

  @NonNull
  public final TypefacedTextView bttnNegative;

  /**
   * A TypefacedTextView here, not the UpdatableButton that the reveal-card binding uses under the
   * same id name.
   */
  @NonNull
  public final TypefacedTextView bttnPositive;

  @NonNull
  public final PointerHand hand;

  @NonNull
  public final SuggestibleEditText locationAddress;

  /**
   * Typed as plain View, so any view class under the separator id is accepted; the same holds for
   * separatorBottom.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final View separatorBottom;

  /**
   * Private; only bind calls it, with nine views it has already checked for null.
   */
  private DialogSelectLocationBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout addressContainer, @NonNull ImageView bttnClearSearch,
      @NonNull LinearLayout bttnContainer, @NonNull TypefacedTextView bttnNegative,
      @NonNull TypefacedTextView bttnPositive, @NonNull PointerHand hand,
      @NonNull SuggestibleEditText locationAddress, @NonNull View separator,
      @NonNull View separatorBottom) {
    this.rootView = rootView;
    this.addressContainer = addressContainer;
    this.bttnClearSearch = bttnClearSearch;
    this.bttnContainer = bttnContainer;
    this.bttnNegative = bttnNegative;
    this.bttnPositive = bttnPositive;
    this.hand = hand;
    this.locationAddress = locationAddress;
    this.separator = separator;
    this.separatorBottom = separatorBottom;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectLocationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no LayoutParams from its layout_ attributes until the caller
    // attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelectLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the layout root that bind casts; attaching, if
    // asked, happens on the next lines and needs parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_select_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectLocationBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.address_container;
      RelativeLayout addressContainer = rootView.findViewById(id);
      if (addressContainer == null) {
        break missingId;
      }

      id = R.id.bttn_clear_search;
      ImageView bttnClearSearch = rootView.findViewById(id);
      if (bttnClearSearch == null) {
        break missingId;
      }

      id = R.id.bttn_container;
      LinearLayout bttnContainer = rootView.findViewById(id);
      if (bttnContainer == null) {
        break missingId;
      }

      id = R.id.bttn_negative;
      TypefacedTextView bttnNegative = rootView.findViewById(id);
      if (bttnNegative == null) {
        break missingId;
      }

      id = R.id.bttn_positive;
      TypefacedTextView bttnPositive = rootView.findViewById(id);
      if (bttnPositive == null) {
        break missingId;
      }

      id = R.id.hand;
      PointerHand hand = rootView.findViewById(id);
      if (hand == null) {
        break missingId;
      }

      id = R.id.location_address;
      // SuggestibleEditText comes from the app's own views package; the view under this id must be
      // that class or a subclass, or this assignment throws ClassCastException.
      SuggestibleEditText locationAddress = rootView.findViewById(id);
      if (locationAddress == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.separator_bottom;
      View separatorBottom = rootView.findViewById(id);
      if (separatorBottom == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout, even after all nine lookups
      // succeed.
      return new DialogSelectLocationBinding((FrameLayout) rootView, addressContainer,
          bttnClearSearch, bttnContainer, bttnNegative, bttnPositive, hand, locationAddress,
          separator, separatorBottom);
    }
    // Names the first absent id; for example, if only separator_bottom is missing, eight lookups
    // succeed before the block is left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
