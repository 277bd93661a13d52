/*
 * Wraps the gallery_item layout as typed fields. inflate builds the view tree and hands its root
 * to bind, which finds the play button and the PhotoView by id and stores them with the root. The
 * container field and getRoot refer to the same root RelativeLayout, because bind uses the passed
 * view for both.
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

import com.jalmetor.mask.R;
import com.jalmetor.mask.views.photoview.PhotoView;

public final class GalleryItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView bttnPlay;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final PhotoView image;

  private GalleryItemBinding(@NonNull RelativeLayout rootView, @NonNull ImageView bttnPlay,
      @NonNull RelativeLayout container, @NonNull PhotoView image) {
    this.rootView = rootView;
    this.bttnPlay = bttnPlay;
    this.container = container;
    this.image = image;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets the inflater use parent to build the root's layout params.
    // Attaching is done by hand below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.gallery_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id before it searches, so after a break id still names the view that was
    // not found, for example bttn_play if the button is absent.
    missingId: {
      id = R.id.bttn_play;
      ImageView bttnPlay = rootView.findViewById(id);
      if (bttnPlay == null) {
        break missingId;
      }

      // There is no lookup here: the root must itself be a RelativeLayout, or this cast throws
      // ClassCastException.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.image;
      PhotoView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      return new GalleryItemBinding((RelativeLayout) rootView, bttnPlay, container, image);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
