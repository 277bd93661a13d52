/*
 * Gives typed access to the views of the connection_monitor layout: inflate creates the view tree
 * and hands it to bind. bind looks up connected, connecting, indicator and not_connected in that
 * order under a FrameLayout root. It stops at the first id findViewById cannot resolve and throws
 * NullPointerException with that id's resource name, so callers get either a complete binding or
 * none.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.core.views.UpdatableTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.CircleIndicator;

public final class ConnectionMonitorBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout connected;

  @NonNull
  public final UpdatableTextView connecting;

  @NonNull
  public final CircleIndicator indicator;

  @NonNull
  public final TypefacedTextView notConnected;

  private ConnectionMonitorBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout connected, @NonNull UpdatableTextView connecting,
      @NonNull CircleIndicator indicator, @NonNull TypefacedTextView notConnected) {
    this.rootView = rootView;
    this.connected = connected;
    this.connecting = connecting;
    this.indicator = indicator;
    this.notConnected = notConnected;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConnectionMonitorBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so nothing is attached and no parent layout params apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConnectionMonitorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here leaves attaching to the addView call below, which keeps one attach path
    // while still letting a non-null parent supply layout params.
    View root = inflater.inflate(R.layout.connection_monitor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConnectionMonitorBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: if connected and connecting resolve but indicator does not, id still holds
    // R.id.indicator at the break, not_connected is never looked up, and the message names the
    // indicator id.
    missingId: {
      id = R.id.connected;
      LinearLayout connected = rootView.findViewById(id);
      if (connected == null) {
        break missingId;
      }

      id = R.id.connecting;
      UpdatableTextView connecting = rootView.findViewById(id);
      if (connecting == null) {
        break missingId;
      }

      id = R.id.indicator;
      CircleIndicator indicator = rootView.findViewById(id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.not_connected;
      TypefacedTextView notConnected = rootView.findViewById(id);
      if (notConnected == null) {
        break missingId;
      }

      return new ConnectionMonitorBinding((FrameLayout) rootView, connected, connecting, indicator,
          notConnected);
    }
    // Runs only after a break, so id is always the id that failed, and getResourceName turns it
    // into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
