/*
 * Binds a media grid cell layout. inflate builds the tree and hands its RelativeLayout root to
 * bind, which resolves eight child views by ID in a fixed order and gives them to the private
 * constructor. A single absent view stops binding with a NullPointerException naming that ID. The
 * layout must therefore keep all eight IDs, with views of the declared classes, for either entry
 * point to succeed.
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

public final class ContentMediaGridItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as plain View, so any view class in the layout satisfies it; only the ID has to match.
   */
  @NonNull
  public final View bttnOverlay;

  @NonNull
  public final ImageView choosePhoto;

  @NonNull
  public final TypefacedTextView count;

  @NonNull
  public final TypefacedTextView duration;

  @NonNull
  public final ImageView icnVideo;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ImageView newPhoto;

  @NonNull
  public final View overlay;

  private ContentMediaGridItemBinding(@NonNull RelativeLayout rootView, @NonNull View bttnOverlay,
      @NonNull ImageView choosePhoto, @NonNull TypefacedTextView count,
      @NonNull TypefacedTextView duration, @NonNull ImageView icnVideo, @NonNull ImageView image,
      @NonNull ImageView newPhoto, @NonNull View overlay) {
    this.rootView = rootView;
    this.bttnOverlay = bttnOverlay;
    this.choosePhoto = choosePhoto;
    this.count = count;
    this.duration = duration;
    this.icnVideo = icnVideo;
    this.image = image;
    this.newPhoto = newPhoto;
    this.overlay = overlay;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMediaGridItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so layout params declared on the root element are not applied and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMediaGridItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.content_media_grid_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMediaGridItemBinding bind(@NonNull View rootView) {
    // Breaks out to the error below at the first missing view.
    int id;
    // id is reassigned before each lookup, so the value left after a break identifies the failing
    // view. For example, if bttn_overlay is found but choose_photo is missing, id holds the
    // choose_photo ID and the exception names it.
    missingId: {
      id = R.id.bttn_overlay;
      View bttnOverlay = rootView.findViewById(id);
      if (bttnOverlay == null) {
        break missingId;
      }

      id = R.id.choose_photo;
      ImageView choosePhoto = rootView.findViewById(id);
      if (choosePhoto == null) {
        break missingId;
      }

      id = R.id.count;
      TypefacedTextView count = rootView.findViewById(id);
      if (count == null) {
        break missingId;
      }

      id = R.id.duration;
      TypefacedTextView duration = rootView.findViewById(id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.icn_video;
      ImageView icnVideo = rootView.findViewById(id);
      if (icnVideo == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.new_photo;
      ImageView newPhoto = rootView.findViewById(id);
      if (newPhoto == null) {
        break missingId;
      }

      id = R.id.overlay;
      View overlay = rootView.findViewById(id);
      if (overlay == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned views; the root cast fails with
      // ClassCastException if the layout's top element is not a RelativeLayout.
      return new ContentMediaGridItemBinding((RelativeLayout) rootView, bttnOverlay, choosePhoto,
          count, duration, icnVideo, image, newPhoto, overlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
