/*
 * Binds the announcement overlay layout, exposing its text view, its dismiss image and its
 * RelativeLayout root. The inflate overloads funnel into bind, which looks up the two children in
 * a fixed order and throws on the first missing one. hintTickerRoot is taken from the root rather
 * than searched for.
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

import com.jalmetor.library.core.views.AutoResizeTextView;
import com.jalmetor.mask.R;

/**
 * An overlay that shows an announcement to the user, with a button to dismiss it.
 */
public final class AnnouncementOverlayBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The announcement text displayed by the overlay
   */
  @NonNull
  public final AutoResizeTextView announcement;

  /**
   * Button for dismissing the announcement
   */
  @NonNull
  public final ImageView bttnDismiss;

  /**
   * The root layout of the overlay
   */
  @NonNull
  public final RelativeLayout hintTickerRoot;

  private AnnouncementOverlayBinding(@NonNull RelativeLayout rootView,
      @NonNull AutoResizeTextView announcement, @NonNull ImageView bttnDismiss,
      @NonNull RelativeLayout hintTickerRoot) {
    this.rootView = rootView;
    this.announcement = announcement;
    this.bttnDismiss = bttnDismiss;
    this.hintTickerRoot = hintTickerRoot;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AnnouncementOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnnouncementOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and then added with addView when attachToParent is true,
    // which throws if parent is null.
    View root = inflater.inflate(R.layout.announcement_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnnouncementOverlayBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    // A break leaves the labelled block, skips the return and falls through to the throw below,
    // with id still set to the lookup that failed.
    missingId: {
      id = R.id.announcement;
      AutoResizeTextView announcement = (AutoResizeTextView) rootView.findViewById(id);
      if (announcement == null) {
        break missingId;
      }

      id = R.id.bttn_dismiss;
      ImageView bttnDismiss = (ImageView) rootView.findViewById(id);
      if (bttnDismiss == null) {
        break missingId;
      }

      // No lookup happens here: hintTickerRoot is the root view itself, so it and getRoot() return
      // the same object.
      RelativeLayout hintTickerRoot = (RelativeLayout) rootView;

      return new AnnouncementOverlayBinding((RelativeLayout) rootView, announcement, bttnDismiss,
          hintTickerRoot);
    }
    // For example, if announcement is found but bttn_dismiss is not, id equals R.id.bttn_dismiss
    // and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
