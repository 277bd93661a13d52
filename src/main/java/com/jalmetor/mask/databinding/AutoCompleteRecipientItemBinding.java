/*
 * Binds one row of the recipient suggestion list: a LinearLayout root with a divider, an image and
 * a TypefacedTextView. It matches the location row binding but has no location text. bind checks
 * the three children in order and throws for the first one absent.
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

public final class AutoCompleteRecipientItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A utility divider view
   */
  @NonNull
  public final View contactDivider;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TypefacedTextView suggestible;

  private AutoCompleteRecipientItemBinding(@NonNull LinearLayout rootView,
      @NonNull View contactDivider, @NonNull ImageView image,
      @NonNull TypefacedTextView suggestible) {
    this.rootView = rootView;
    this.contactDivider = contactDivider;
    this.image = image;
    this.suggestible = suggestible;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AutoCompleteRecipientItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AutoCompleteRecipientItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view; the optional addView below does so, and throws when
    // parent is null.
    View root = inflater.inflate(R.layout.auto_complete_recipient_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AutoCompleteRecipientItemBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.contact_divider;
      // The divider keeps its plain View type, so no cast can fail for it.
      View contactDivider = rootView.findViewById(id);
      if (contactDivider == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = (ImageView) rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      // The last lookup; reaching the return means all three children were found.
      id = R.id.suggestible;
      TypefacedTextView suggestible = (TypefacedTextView) rootView.findViewById(id);
      if (suggestible == null) {
        break missingId;
      }

      return new AutoCompleteRecipientItemBinding((LinearLayout) rootView, contactDivider, image,
          suggestible);
    }
    // For example, if only image is missing, id was left at R.id.image by the break, and that
    // resource name ends up in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
