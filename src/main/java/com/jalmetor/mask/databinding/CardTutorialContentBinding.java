/*
 * Binds a tutorial card: a LinearLayout root with a description and a title, both
 * TypefacedTextViews, and an image. The inflate overloads lead to bind, which looks up the three
 * children in the order description, image, title and throws naming the first missing one.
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
 * A tutorial card with a title, an image and a description
 */
public final class CardTutorialContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The description text of the card
   */
  @NonNull
  public final TypefacedTextView description;

  /**
   * The image shown on the card
   */
  @NonNull
  public final ImageView image;

  /**
   * The title of the card
   */
  @NonNull
  public final TypefacedTextView title;

  private CardTutorialContentBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView description, @NonNull ImageView image,
      @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.description = description;
    this.image = image;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardTutorialContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardTutorialContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation does not attach; when attachToParent is true the view is added afterwards, so
    // parent must be non-null then.
    View root = inflater.inflate(R.layout.card_tutorial_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardTutorialContentBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    // Each failed lookup breaks out of this block with id already set, so the return is reached
    // only when all three children exist.
    missingId: {
      id = R.id.description;
      TypefacedTextView description = (TypefacedTextView) rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.image;
      // A view under this ID that is not an ImageView throws ClassCastException instead of being
      // reported as missing.
      ImageView image = (ImageView) rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = (TypefacedTextView) rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      return new CardTutorialContentBinding((LinearLayout) rootView, description, image, title);
    }
    // For example, with description and image present but title absent, id equals R.id.title and
    // the thrown message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
