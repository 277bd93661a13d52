/*
 * Binds the settings_list_header_footer_item layout: a LinearLayout root with a text view and two
 * separator views. The inflate overloads create the view tree and hand it to bind, which requires
 * all three children and builds a binding whose fields are set once. A missing child ends in a
 * NullPointerException naming its resource.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class SettingsListHeaderFooterItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both separators are held as plain View, so bind checks only that a view with each ID exists,
   * not its class.
   */
  @NonNull
  public final View headerBottomBottomSeparator;

  @NonNull
  public final View headerBottomTopSeparator;

  @NonNull
  public final TypefacedTextView text;

  private SettingsListHeaderFooterItemBinding(@NonNull LinearLayout rootView,
      @NonNull View headerBottomBottomSeparator, @NonNull View headerBottomTopSeparator,
      @NonNull TypefacedTextView text) {
    this.rootView = rootView;
    this.headerBottomBottomSeparator = headerBottomBottomSeparator;
    this.headerBottomTopSeparator = headerBottomTopSeparator;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsListHeaderFooterItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsListHeaderFooterItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the inflated item root rather than the parent, because attachment is done separately
    // below.
    View root = inflater.inflate(R.layout.settings_list_header_footer_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsListHeaderFooterItemBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the ID that was not found.
    int id;
    // Lookup order is bottom separator, top separator, text; id names whichever is missing first,
    // for example header_bottom_top_separator when only that one is absent.
    missingId: {
      id = R.id.header_bottom_bottom_separator;
      View headerBottomBottomSeparator = rootView.findViewById(id);
      if (headerBottomBottomSeparator == null) {
        break missingId;
      }

      id = R.id.header_bottom_top_separator;
      View headerBottomTopSeparator = rootView.findViewById(id);
      if (headerBottomTopSeparator == null) {
        break missingId;
      }

      id = R.id.text;
      TypefacedTextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      return new SettingsListHeaderFooterItemBinding((LinearLayout) rootView,
          headerBottomBottomSeparator, headerBottomTopSeparator, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
