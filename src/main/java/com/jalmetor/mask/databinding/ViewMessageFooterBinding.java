/*
 * Wraps the message footer layout, a RelativeLayout root with two styled text views and a rounded
 * image, as final public fields. Inflating goes through the three-argument inflate, which hands
 * the new view to bind. bind can also be called directly on a view inflated elsewhere. In both
 * cases a binding is created only after every child has been found.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class ViewMessageFooterBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TypefacedTextView ampersand;

  @NonNull
  public final TypefacedTextView anonymousLikers;

  /**
   * Declared as the library's RoundedImageView, so the view under this id in the layout must be
   * that class or a subclass.
   */
  @NonNull
  public final RoundedImageView image;

  private ViewMessageFooterBinding(@NonNull RelativeLayout rootView,
      @NonNull TypefacedTextView ampersand, @NonNull TypefacedTextView anonymousLikers,
      @NonNull RoundedImageView image) {
    this.rootView = rootView;
    this.ampersand = ampersand;
    this.anonymousLikers = anonymousLikers;
    this.image = image;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMessageFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMessageFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attachToRoot stays false so that root is the footer
    // view itself, which bind must receive.
    View root = inflater.inflate(R.layout.view_message_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMessageFooterBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.ampersand;
      // findViewById infers its return type from the variable, so a view of another class under
      // this id fails here with ClassCastException rather than returning null.
      TypefacedTextView ampersand = rootView.findViewById(id);
      if (ampersand == null) {
        break missingId;
      }

      id = R.id.anonymous_likers;
      TypefacedTextView anonymousLikers = rootView.findViewById(id);
      if (anonymousLikers == null) {
        break missingId;
      }

      id = R.id.image;
      RoundedImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      return new ViewMessageFooterBinding((RelativeLayout) rootView, ampersand, anonymousLikers,
          image);
    }
    // id still holds the lookup that failed. For example, when the first two views are found it is
    // R.id.image, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
