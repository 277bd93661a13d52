/*
 * Looks up the views of the chatroom_finder layout once and keeps them as public final fields, so
 * callers reach the search field, tooltips, buttons and containers without repeated lookups.
 * Control enters through either inflate overload, which builds the layout and then calls bind, or
 * through bind directly when the hierarchy already exists. bind fetches each view by its resource
 * ID and throws a NullPointerException naming the first ID it cannot find. It calls the private
 * constructor only after all seventeen lookups succeed, so a returned binding has every field set.
 * The root view must be a FrameLayout.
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

/**
 * ViewBinding for layout "chatroom_finder".
 */
public final class ChatroomFinderBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, which returns it typed as FrameLayout to match the
   * cast in bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout addressContainer;

  @NonNull
  public final ImageView bttnClearSearch;

  @NonNull
  public final LinearLayout bttnContainer;

  @NonNull
  public final TypefacedTextView bttnPositive;

  /**
   * Written fully qualified because the bare name RelativeLayout in this file means
   * android.widget.RelativeLayout, as used for addressContainer. The layout must declare this
   * view, mapContainer and startCreatePopupContainer with the library class, or their lookups in
   * bind throw ClassCastException.
   */
  @NonNull
  public final com.jalmetor.library.core.views.RelativeLayout createPopupContainer;

  @NonNull
  public final FrameLayout helpContainer;

  @NonNull
  public final TypefacedTextView instructionsOverlay;

  @NonNull
  public final SuggestibleEditText locationAddress;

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

  @NonNull
  public final View separatorBottom;

  @NonNull
  public final com.jalmetor.library.core.views.RelativeLayout startCreatePopupContainer;

  @NonNull
  public final FrameLayout tutorial;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private ChatroomFinderBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout addressContainer, @NonNull ImageView bttnClearSearch,
      @NonNull LinearLayout bttnContainer, @NonNull TypefacedTextView bttnPositive,
      @NonNull com.jalmetor.library.core.views.RelativeLayout createPopupContainer,
      @NonNull FrameLayout helpContainer, @NonNull TypefacedTextView instructionsOverlay,
      @NonNull SuggestibleEditText locationAddress,
      @NonNull com.jalmetor.library.core.views.RelativeLayout mapContainer,
      @NonNull FrameLayout pinpointContainer, @NonNull LinearLayout pinpointTooltip,
      @NonNull TypefacedTextView pinpointTooltipContent, @NonNull LinearLayout searchbarTooltip,
      @NonNull TypefacedTextView searchbarTooltipContent, @NonNull View separatorBottom,
      @NonNull com.jalmetor.library.core.views.RelativeLayout startCreatePopupContainer,
      @NonNull FrameLayout tutorial) {
    this.rootView = rootView;
    this.addressContainer = addressContainer;
    this.bttnClearSearch = bttnClearSearch;
    this.bttnContainer = bttnContainer;
    this.bttnPositive = bttnPositive;
    this.createPopupContainer = createPopupContainer;
    this.helpContainer = helpContainer;
    this.instructionsOverlay = instructionsOverlay;
    this.locationAddress = locationAddress;
    this.mapContainer = mapContainer;
    this.pinpointContainer = pinpointContainer;
    this.pinpointTooltip = pinpointTooltip;
    this.pinpointTooltipContent = pinpointTooltipContent;
    this.searchbarTooltip = searchbarTooltip;
    this.searchbarTooltipContent = searchbarTooltipContent;
    this.separatorBottom = separatorBottom;
    this.startCreatePopupContainer = startCreatePopupContainer;
    this.tutorial = tutorial;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatroomFinderBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout parameters from, and
    // nothing is attached; the caller adds getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatroomFinderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the call returns the layout's own root rather
    // than parent, which is the view bind needs. The parent is still passed so the inflater can
    // build layout parameters suited to it.
    View root = inflater.inflate(R.layout.chatroom_finder, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatroomFinderBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup, so when a check breaks out of the labelled block it still
    // holds the ID that was not found, and the code after the block turns that ID into the error
    // message.
    int id;
    missingId: {
      id = R.id.address_container;
      // findViewById searches rootView and its descendants. Assigning the result to a typed local
      // casts it, so a view with this ID but an unrelated class throws ClassCastException before
      // the null check is reached.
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

      id = R.id.bttn_positive;
      TypefacedTextView bttnPositive = rootView.findViewById(id);
      if (bttnPositive == null) {
        break missingId;
      }

      id = R.id.create_popup_container;
      com.jalmetor.library.core.views.RelativeLayout createPopupContainer = rootView.findViewById(id);
      if (createPopupContainer == null) {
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

      id = R.id.separator_bottom;
      View separatorBottom = rootView.findViewById(id);
      if (separatorBottom == null) {
        break missingId;
      }

      id = R.id.start_create_popup_container;
      com.jalmetor.library.core.views.RelativeLayout startCreatePopupContainer = rootView.findViewById(id);
      if (startCreatePopupContainer == null) {
        break missingId;
      }

      id = R.id.tutorial;
      FrameLayout tutorial = rootView.findViewById(id);
      if (tutorial == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups found a view; the cast requires the root itself,
      // inflated or passed in, to be a FrameLayout.
      return new ChatroomFinderBinding((FrameLayout) rootView, addressContainer, bttnClearSearch,
          bttnContainer, bttnPositive, createPopupContainer, helpContainer, instructionsOverlay,
          locationAddress, mapContainer, pinpointContainer, pinpointTooltip, pinpointTooltipContent,
          searchbarTooltip, searchbarTooltipContent, separatorBottom, startCreatePopupContainer,
          tutorial);
    }
    // Runs only after a break. The lookups run in the order written, so if both address_container
    // and tutorial are absent, the message names only address_container. getResourceName returns
    // the full package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
