/*
 * Binds the gallery layout: a carousel pager, a description text and two transition images under a
 * RelativeLayout root. inflate always passes the new view to bind. bind looks up four ids in order
 * and throws with the resource name of the first missing id; otherwise it casts the root and
 * returns a binding whose fields are all set.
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

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.photoview.PhotoViewCompatibleViewPager;

public final class GalleryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The carousel is the app's PhotoViewCompatibleViewPager, so the view under this id must be of
   * that class, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final PhotoViewCompatibleViewPager carousel;

  @NonNull
  public final TypefacedTextView description;

  @NonNull
  public final ImageView transitionBttnPlay;

  @NonNull
  public final ImageView transitionImage;

  private GalleryBinding(@NonNull RelativeLayout rootView,
      @NonNull PhotoViewCompatibleViewPager carousel, @NonNull TypefacedTextView description,
      @NonNull ImageView transitionBttnPlay, @NonNull ImageView transitionImage) {
    this.rootView = rootView;
    this.carousel = carousel;
    this.description = description;
    this.transitionBttnPlay = transitionBttnPlay;
    this.transitionImage = transitionImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent only supplies layout params here. The manual addView below needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.carousel;
      // With both description and transition_image missing, the order of these checks makes the
      // message name description.
      PhotoViewCompatibleViewPager carousel = rootView.findViewById(id);
      if (carousel == null) {
        break missingId;
      }

      id = R.id.description;
      TypefacedTextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.transition_bttn_play;
      ImageView transitionBttnPlay = rootView.findViewById(id);
      if (transitionBttnPlay == null) {
        break missingId;
      }

      id = R.id.transition_image;
      ImageView transitionImage = rootView.findViewById(id);
      if (transitionImage == null) {
        break missingId;
      }

      // Reached only when all four lookups returned views. A root that is not an
      // android.widget.RelativeLayout throws ClassCastException here.
      return new GalleryBinding((RelativeLayout) rootView, carousel, description,
          transitionBttnPlay, transitionImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
