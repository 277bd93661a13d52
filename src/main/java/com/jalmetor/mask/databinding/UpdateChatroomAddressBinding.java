/*
 * Collects the nineteen child views of the update_chatroom_address layout under a FrameLayout
 * root. inflate builds the tree and passes it to bind, which looks up each id in turn and throws
 * on the first one it cannot find. Only when all are present does it call the constructor, which
 * stores each reference in a final field. Two different RelativeLayout classes appear: the
 * platform one from the imports and the library one written with its full name.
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

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.SuggestibleEditText;

public final class UpdateChatroomAddressBinding implements ViewBinding {
  /**
   * The FrameLayout that bind receives and casts; getRoot hands it back for setContentView or for
   * adding to a parent.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The platform RelativeLayout, which comes from the import; the library class of the same simple
   * name has to be written out in full wherever it is used.
   */
  @NonNull
  public final RelativeLayout addressContainer;

  @NonNull
  public final ImageView bttnClearSearch;

  @NonNull
  public final RelativeLayout bttnContainer;

  @NonNull
  public final TypefacedTextView bttnNegative;

  @NonNull
  public final TypefacedTextView bttnPositive;

  @NonNull
  public final FrameLayout helpContainer;

  @NonNull
  public final TypefacedTextView instructionsOverlay;

  @NonNull
  public final SuggestibleEditText locationAddress;

  /**
   * A library RelativeLayout, not the imported platform class; a view of the platform type under
   * map_container would fail the cast in bind.
   */
  @NonNull
  public final com.jalmetor.library.core.views.RelativeLayout mapContainer;

  @NonNull
  public final FrameLayout pinpointContainer;

  @NonNull
  public final LinearLayout pinpointTooltip;

  @NonNull
  public final TypefacedTextView pinpointTooltipContent;

  @NonNull
  public final LinearLayout searchbarTooltip;

  @NonNull
  public final TypefacedTextView searchbarTooltipContent;

  /**
   * Typed as plain View, so any view class under this id is accepted without a cast failure.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final View separatorBottom;

  @NonNull
  public final com.jalmetor.library.core.views.RelativeLayout startCreatePopupContainer;

  @NonNull
  public final FrameLayout tutorial;

  @NonNull
  public final com.jalmetor.library.core.views.RelativeLayout updateChatroomAddressContainer;

  /**
   * The parameters follow the same order as the lookups in bind and are stored one to one, so a
   * new view needs a field, a parameter, an assignment, a lookup and a matching argument in the
   * call below.
   */
  private UpdateChatroomAddressBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout addressContainer, @NonNull ImageView bttnClearSearch,
      @NonNull RelativeLayout bttnContainer, @NonNull TypefacedTextView bttnNegative,
      @NonNull TypefacedTextView bttnPositive, @NonNull FrameLayout helpContainer,
      @NonNull TypefacedTextView instructionsOverlay, @NonNull SuggestibleEditText locationAddress,
      @NonNull com.jalmetor.library.core.views.RelativeLayout mapContainer,
      @NonNull FrameLayout pinpointContainer,
      @NonNull LinearLayout pinpointTooltip, @NonNull TypefacedTextView pinpointTooltipContent,
      @NonNull LinearLayout searchbarTooltip, @NonNull TypefacedTextView searchbarTooltipContent,
      @NonNull View separator, @NonNull View separatorBottom,
      @NonNull com.jalmetor.library.core.views.RelativeLayout startCreatePopupContainer,
      @NonNull FrameLayout tutorial,
      @NonNull com.jalmetor.library.core.views.RelativeLayout updateChatroomAddressContainer) {
    this.rootView = rootView;
    this.addressContainer = addressContainer;
    this.bttnClearSearch = bttnClearSearch;
    this.bttnContainer = bttnContainer;
    this.bttnNegative = bttnNegative;
    this.bttnPositive = bttnPositive;
    this.helpContainer = helpContainer;
    this.instructionsOverlay = instructionsOverlay;
    this.locationAddress = locationAddress;
    this.mapContainer = mapContainer;
    this.pinpointContainer = pinpointContainer;
    this.pinpointTooltip = pinpointTooltip;
    this.pinpointTooltipContent = pinpointTooltipContent;
    this.searchbarTooltip = searchbarTooltip;
    this.searchbarTooltipContent = searchbarTooltipContent;
    this.separator = separator;
    this.separatorBottom = separatorBottom;
    this.startCreatePopupContainer = startCreatePopupContainer;
    this.tutorial = tutorial;
    this.updateChatroomAddressContainer = updateChatroomAddressContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpdateChatroomAddressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UpdateChatroomAddressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout parameters; attaching is done after inflation and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.update_chatroom_address, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpdateChatroomAddressBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      // The lookups run in alphabetical order of id, not in layout order, so the view named in the
      // error is the alphabetically first missing id, not necessarily the first one in the tree.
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
      RelativeLayout bttnContainer = rootView.findViewById(id);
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

      id = R.id.help_container;
      FrameLayout helpContainer = rootView.findViewById(id);
      if (helpContainer == null) {
        break missingId;
      }

      id = R.id.instructions_overlay;
      TypefacedTextView instructionsOverlay = rootView.findViewById(id);
      if (instructionsOverlay == null) {
        break missingId;
      }

      id = R.id.location_address;
      // A SuggestibleEditText from this app's views package; a plain EditText under this id would
      // throw ClassCastException here.
      SuggestibleEditText locationAddress = rootView.findViewById(id);
      if (locationAddress == null) {
        break missingId;
      }

      id = R.id.map_container;
      com.jalmetor.library.core.views.RelativeLayout mapContainer = rootView.findViewById(id);
      if (mapContainer == null) {
        break missingId;
      }

      id = R.id.pinpoint_container;
      FrameLayout pinpointContainer = rootView.findViewById(id);
      if (pinpointContainer == null) {
        break missingId;
      }

      id = R.id.pinpoint_tooltip;
      LinearLayout pinpointTooltip = rootView.findViewById(id);
      if (pinpointTooltip == null) {
        break missingId;
      }

      id = R.id.pinpoint_tooltip_content;
      TypefacedTextView pinpointTooltipContent = rootView.findViewById(id);
      if (pinpointTooltipContent == null) {
        break missingId;
      }

      id = R.id.searchbar_tooltip;
      LinearLayout searchbarTooltip = rootView.findViewById(id);
      if (searchbarTooltip == null) {
        break missingId;
      }

      id = R.id.searchbar_tooltip_content;
      TypefacedTextView searchbarTooltipContent = rootView.findViewById(id);
      if (searchbarTooltipContent == null) {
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

      id = R.id.start_create_popup_container;
      // Uses the library RelativeLayout class, like map_container and
      // update_chatroom_address_container, so their ids must point to that class in the layout.
      com.jalmetor.library.core.views.RelativeLayout startCreatePopupContainer =
          rootView.findViewById(id);
      if (startCreatePopupContainer == null) {
        break missingId;
      }

      id = R.id.tutorial;
      FrameLayout tutorial = rootView.findViewById(id);
      if (tutorial == null) {
        break missingId;
      }

      id = R.id.update_chatroom_address_container;
      com.jalmetor.library.core.views.RelativeLayout updateChatroomAddressContainer =
          rootView.findViewById(id);
      if (updateChatroomAddressContainer == null) {
        break missingId;
      }

      // Every local is known to be non-null here, because every lookup above either assigned a
      // view or broke out of the block.
      return new UpdateChatroomAddressBinding((FrameLayout) rootView, addressContainer,
          bttnClearSearch, bttnContainer, bttnNegative, bttnPositive, helpContainer,
          instructionsOverlay, locationAddress, mapContainer, pinpointContainer, pinpointTooltip,
          pinpointTooltipContent, searchbarTooltip, searchbarTooltipContent, separator,
          separatorBottom, startCreatePopupContainer, tutorial, updateChatroomAddressContainer);
    }
    // If, for example, address_container exists but bttn_clear_search does not, id still holds
    // R.id.bttn_clear_search, and that resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
