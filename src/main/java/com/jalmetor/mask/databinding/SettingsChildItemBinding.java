/*
 * Binds one settings_child_item row: a LinearLayout root holding an icon, a shadow image, a
 * Switcher and a title text. The inflate overloads build the row and pass its root to bind, which
 * resolves the four children in a fixed order and builds the binding only when all are found.
 * Because bind also accepts an existing root, an already inflated row can be bound without
 * inflating again.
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

import com.jalmetor.library.core.views.Switcher;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class SettingsChildItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView shadow;

  @NonNull
  public final Switcher switcher;

  @NonNull
  public final TypefacedTextView title;

  private SettingsChildItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull ImageView shadow, @NonNull Switcher switcher, @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.icon = icon;
    this.shadow = shadow;
    this.switcher = switcher;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsChildItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached row with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsChildItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; attaching is done below only on request, so the method
    // always returns a binding for the row itself.
    View root = inflater.inflate(R.layout.settings_child_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsChildItemBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // Lookups run icon, shadow, switcher, title; id always holds the ID of the lookup in progress,
    // so a break reports the first missing one.
    missingId: {
      id = R.id.icon;
      ImageView icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.shadow;
      ImageView shadow = rootView.findViewById(id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.switcher;
      Switcher switcher = rootView.findViewById(id);
      if (switcher == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      return new SettingsChildItemBinding((LinearLayout) rootView, icon, shadow, switcher, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
