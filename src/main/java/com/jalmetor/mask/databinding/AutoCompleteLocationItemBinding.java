/*
 * Binds one row of the location suggestion list: a LinearLayout root holding a divider view, an
 * image and two TypefacedTextViews. bind resolves the four children in a fixed order and builds
 * the binding only when all of them exist; otherwise it reports the first one missing.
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

/**
 * An item of the location auto-complete suggestions
 */
public final class AutoCompleteLocationItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A divider view of the item
   */
  @NonNull
  public final View contactDivider;

  /**
   * The image of the item
   */
  @NonNull
  public final ImageView image;

  /**
   * Bound from the ID location; no text is set here.
   */
  @NonNull
  public final TypefacedTextView location;

  /**
   * Bound from the ID suggestible.
   */
  @NonNull
  public final TypefacedTextView suggestible;

  private AutoCompleteLocationItemBinding(@NonNull LinearLayout rootView,
      @NonNull View contactDivider, @NonNull ImageView image, @NonNull TypefacedTextView location,
      @NonNull TypefacedTextView suggestible) {
    this.rootView = rootView;
    this.contactDivider = contactDivider;
    this.image = image;
    this.location = location;
    this.suggestible = suggestible;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AutoCompleteLocationItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AutoCompleteLocationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached; a true attachToParent then adds it through addView, so
    // parent must not be null in that case.
    View root = inflater.inflate(R.layout.auto_complete_location_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AutoCompleteLocationItemBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    // The lookup order is divider, image, location, suggestible. When several are absent, the
    // earliest in that order is the one reported; for example, with both image and suggestible
    // missing, the message names image.
    missingId: {
      id = R.id.contact_divider;
      // The divider is not cast, so any View type under this ID is accepted.
      View contactDivider = rootView.findViewById(id);
      if (contactDivider == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = (ImageView) rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.location;
      TypefacedTextView location = (TypefacedTextView) rootView.findViewById(id);
      if (location == null) {
        break missingId;
      }

      id = R.id.suggestible;
      TypefacedTextView suggestible = (TypefacedTextView) rootView.findViewById(id);
      if (suggestible == null) {
        break missingId;
      }

      return new AutoCompleteLocationItemBinding((LinearLayout) rootView, contactDivider, image,
          location, suggestible);
    }
    // id holds the ID of the failed lookup, and getResourceName turns it into a readable resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
