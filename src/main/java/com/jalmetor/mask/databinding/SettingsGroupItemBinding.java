/*
 * Binds one settings_group_item row: a LinearLayout root with an arrow image, a header with its
 * text, an icon, a Switcher, a title, and divider and shadow views. Callers get a binding from
 * either inflate overload or from bind on an existing row. Every route resolves the nine children
 * in bind, which fails as a whole if any child is missing. Field values are fixed at construction,
 * so a binding stays tied to the views it was built from.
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

public final class SettingsGroupItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView arrow;

  /**
   * Held as a plain View, so any view type carrying this ID satisfies bind.
   */
  @NonNull
  public final View contactDivider;

  @NonNull
  public final ImageView contactTopShadow;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TypefacedTextView headerText;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView shadow;

  @NonNull
  public final Switcher switcher;

  @NonNull
  public final TypefacedTextView title;

  private SettingsGroupItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView arrow,
      @NonNull View contactDivider, @NonNull ImageView contactTopShadow,
      @NonNull LinearLayout header, @NonNull TypefacedTextView headerText, @NonNull ImageView icon,
      @NonNull ImageView shadow, @NonNull Switcher switcher, @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.contactDivider = contactDivider;
    this.contactTopShadow = contactTopShadow;
    this.header = header;
    this.headerText = headerText;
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
  public static SettingsGroupItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsGroupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching means the returned binding always wraps the row root, never the
    // parent it may be added to.
    View root = inflater.inflate(R.layout.settings_group_item, parent, false);
    // parent must be non-null here, since addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsGroupItemBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // Nine lookups run in order from arrow through title; the first null breaks out with id still
    // set to that view's ID, which the code after the block turns into its resource name.
    missingId: {
      id = R.id.arrow;
      ImageView arrow = rootView.findViewById(id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.contact_divider;
      View contactDivider = rootView.findViewById(id);
      if (contactDivider == null) {
        break missingId;
      }

      id = R.id.contact_top_shadow;
      ImageView contactTopShadow = rootView.findViewById(id);
      if (contactTopShadow == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.header_text;
      TypefacedTextView headerText = rootView.findViewById(id);
      if (headerText == null) {
        break missingId;
      }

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

      // Casting the root last means missing children are reported before a wrong root type; a root
      // that is not a LinearLayout throws ClassCastException here.
      return new SettingsGroupItemBinding((LinearLayout) rootView, arrow, contactDivider,
          contactTopShadow, header, headerText, icon, shadow, switcher, title);
    }
    // getResourceName gives the full package:type/entry form of the ID, which the message below
    // uses.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
