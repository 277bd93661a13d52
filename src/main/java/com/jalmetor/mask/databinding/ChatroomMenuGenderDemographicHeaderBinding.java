/*
 * Holds direct references to the eight text views of the chatroom_menu_gender_demographic_header
 * layout, whose root is a LinearLayout. Callers can inflate the layout through either inflate
 * method, both of which end in bind, or they can pass an already inflated view straight to bind.
 * bind looks up every child by ID in a fixed order and builds the object only when all of them are
 * found, so each public field is set once and is never null afterwards. getRoot returns the same
 * root view that bind received.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.AutoResizeTextView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class ChatroomMenuGenderDemographicHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TypefacedTextView menCount;

  @NonNull
  public final AutoResizeTextView menLabel;

  @NonNull
  public final TypefacedTextView neutroisCount;

  @NonNull
  public final AutoResizeTextView neutroisLabel;

  @NonNull
  public final AutoResizeTextView notAvailableLabel;

  @NonNull
  public final TypefacedTextView unknownCount;

  @NonNull
  public final TypefacedTextView womenCount;

  @NonNull
  public final AutoResizeTextView womenLabel;

  /**
   * Private so that instances come only from bind, which has already checked every view before
   * passing it in.
   */
  private ChatroomMenuGenderDemographicHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView menCount, @NonNull AutoResizeTextView menLabel,
      @NonNull TypefacedTextView neutroisCount, @NonNull AutoResizeTextView neutroisLabel,
      @NonNull AutoResizeTextView notAvailableLabel, @NonNull TypefacedTextView unknownCount,
      @NonNull TypefacedTextView womenCount, @NonNull AutoResizeTextView womenLabel) {
    this.rootView = rootView;
    this.menCount = menCount;
    this.menLabel = menLabel;
    this.neutroisCount = neutroisCount;
    this.neutroisLabel = neutroisLabel;
    this.notAvailableLabel = notAvailableLabel;
    this.unknownCount = unknownCount;
    this.womenCount = womenCount;
    this.womenLabel = womenLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatroomMenuGenderDemographicHeaderBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attachToParent false, so a non-null parent only supplies
   * layout parameters. When attaching is asked for, it is done afterwards with addView, so
   * attachToParent true needs a non-null parent or the addView call throws NullPointerException.
   */
  @NonNull
  public static ChatroomMenuGenderDemographicHeaderBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chatroom_menu_gender_demographic_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatroomMenuGenderDemographicHeaderBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // id is reassigned before each lookup, so after a break it still names the view that was not
    // found. For example, if men_count and men_label resolve but neutrois_count does not, the
    // block exits with id equal to R.id.neutrois_count, and the remaining five views are never
    // looked up.
    missingId: {
      id = R.id.men_count;
      TypefacedTextView menCount = rootView.findViewById(id);
      if (menCount == null) {
        break missingId;
      }

      id = R.id.men_label;
      AutoResizeTextView menLabel = rootView.findViewById(id);
      if (menLabel == null) {
        break missingId;
      }

      id = R.id.neutrois_count;
      TypefacedTextView neutroisCount = rootView.findViewById(id);
      if (neutroisCount == null) {
        break missingId;
      }

      id = R.id.neutrois_label;
      AutoResizeTextView neutroisLabel = rootView.findViewById(id);
      if (neutroisLabel == null) {
        break missingId;
      }

      id = R.id.not_available_label;
      AutoResizeTextView notAvailableLabel = rootView.findViewById(id);
      if (notAvailableLabel == null) {
        break missingId;
      }

      id = R.id.unknown_count;
      TypefacedTextView unknownCount = rootView.findViewById(id);
      if (unknownCount == null) {
        break missingId;
      }

      id = R.id.women_count;
      TypefacedTextView womenCount = rootView.findViewById(id);
      if (womenCount == null) {
        break missingId;
      }

      id = R.id.women_label;
      AutoResizeTextView womenLabel = rootView.findViewById(id);
      if (womenLabel == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; any other root type fails here with
      // ClassCastException rather than with the missing-view message.
      return new ChatroomMenuGenderDemographicHeaderBinding((LinearLayout) rootView, menCount,
          menLabel, neutroisCount, neutroisLabel, notAvailableLabel, unknownCount, womenCount,
          womenLabel);
    }
    // getResourceName turns the numeric ID into its readable resource name, so the message shows
    // which layout entry is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
