/*
 * Binds the five children of the popup_edit_chatroom_geofence layout beneath a LinearLayout root.
 * Inflation always ends in bind, which looks up each id in turn and throws on the first absent
 * one, so a returned binding has every field set.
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

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class PopupEditChatroomGeofenceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This id and those of drag, encircle, radius and title are the constants also bound in
   * PopupCreateChatroomBinding, with the same view classes, so a change to one affects both
   * bindings.
   */
  @NonNull
  public final ImageView bttnX;

  @NonNull
  public final TypefacedTextView drag;

  @NonNull
  public final TypefacedTextView encircle;

  @NonNull
  public final TypefacedTextView radius;

  @NonNull
  public final TypefacedTextView title;

  private PopupEditChatroomGeofenceBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView bttnX, @NonNull TypefacedTextView drag,
      @NonNull TypefacedTextView encircle, @NonNull TypefacedTextView radius,
      @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.bttnX = bttnX;
    this.drag = drag;
    this.encircle = encircle;
    this.radius = radius;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupEditChatroomGeofenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupEditChatroomGeofenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies only layout params; attach stays false so the inflater returns the layout's
    // root rather than parent, and addView attaches it when requested.
    View root = inflater.inflate(R.layout.popup_edit_chatroom_geofence, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupEditChatroomGeofenceBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.bttn_x;
      ImageView bttnX = rootView.findViewById(R.id.bttn_x);
      if (bttnX == null) {
        break missingId;
      }

      id = R.id.drag;
      TypefacedTextView drag = rootView.findViewById(R.id.drag);
      if (drag == null) {
        break missingId;
      }

      id = R.id.encircle;
      TypefacedTextView encircle = rootView.findViewById(R.id.encircle);
      if (encircle == null) {
        break missingId;
      }

      id = R.id.radius;
      TypefacedTextView radius = rootView.findViewById(R.id.radius);
      if (radius == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(R.id.title);
      if (title == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root type throws ClassCastException even
      // when all five children exist.
      return new PopupEditChatroomGeofenceBinding((LinearLayout) rootView, bttnX, drag, encircle,
          radius, title);
    }
    // If only radius is missing, bttnX, drag and encircle are found first, then id becomes
    // R.id.radius, the lookup returns null, and the message names radius; title is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
