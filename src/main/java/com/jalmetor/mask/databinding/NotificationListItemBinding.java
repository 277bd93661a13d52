/*
 * Inflates or wraps the notification_list_item layout and exposes sixteen typed child views under
 * a RelativeLayout root. These are a header, title, content and freshness text, an icon, a rounded
 * image with an overlay, a sub-content area with its own image, text and video icon, and top,
 * bottom and row background views. inflate delegates to bind. bind checks the children one by one
 * in a fixed order and hands all sixteen to the private constructor only if every lookup succeeds.
 * A missing child or a wrong root type fails inside bind, never later.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class NotificationListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * bottomBackground, rowBackground and topBackground are plain Views, so only View methods are
   * available without a cast.
   */
  @NonNull
  public final View bottomBackground;

  @NonNull
  public final TypefacedTextView content;

  @NonNull
  public final TypefacedTextView freshness;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final FrameLayout imageOverlay;

  @NonNull
  public final LinearLayout leftSeparator;

  /**
   * row is a RelativeLayout in this layout, while MyChatroomsListItemBinding binds an id of the
   * same name to a RowStack. The type comes from this layout's own file.
   */
  @NonNull
  public final RelativeLayout row;

  @NonNull
  public final View rowBackground;

  /**
   * subContentContainer groups the sub-content views listed after it. All four are required by
   * bind, so they must exist in the layout even when a caller hides them.
   */
  @NonNull
  public final RelativeLayout subContentContainer;

  @NonNull
  public final RoundedImageView subContentImage;

  @NonNull
  public final TypefacedTextView subContentText;

  @NonNull
  public final ImageView subContentVideoIcon;

  @NonNull
  public final TypefacedTextView title;

  @NonNull
  public final View topBackground;

  private NotificationListItemBinding(@NonNull RelativeLayout rootView,
      @NonNull View bottomBackground, @NonNull TypefacedTextView content,
      @NonNull TypefacedTextView freshness, @NonNull RelativeLayout header,
      @NonNull ImageView icon, @NonNull RoundedImageView image,
      @NonNull FrameLayout imageOverlay, @NonNull LinearLayout leftSeparator,
      @NonNull RelativeLayout row, @NonNull View rowBackground,
      @NonNull RelativeLayout subContentContainer, @NonNull RoundedImageView subContentImage,
      @NonNull TypefacedTextView subContentText, @NonNull ImageView subContentVideoIcon,
      @NonNull TypefacedTextView title, @NonNull View topBackground) {
    this.rootView = rootView;
    this.bottomBackground = bottomBackground;
    this.content = content;
    this.freshness = freshness;
    this.header = header;
    this.icon = icon;
    this.image = image;
    this.imageOverlay = imageOverlay;
    this.leftSeparator = leftSeparator;
    this.row = row;
    this.rowBackground = rowBackground;
    this.subContentContainer = subContentContainer;
    this.subContentImage = subContentImage;
    this.subContentText = subContentText;
    this.subContentVideoIcon = subContentVideoIcon;
    this.title = title;
    this.topBackground = topBackground;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater only uses parent for layout params; addView attaches, and with attachToParent
    // true a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.notification_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationListItemBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // Sixteen lookups run in the order of the fields. For example, if the first twelve succeed and
    // sub_content_text is absent, id holds R.id.sub_content_text at the break. The message then
    // names that id and the twelve views found are discarded. A view found under a matching id but
    // of another class fails the implicit cast with ClassCastException before any null check.
    missingId: {
      id = R.id.bottom_background;
      View bottomBackground = rootView.findViewById(id);
      if (bottomBackground == null) {
        break missingId;
      }

      id = R.id.content;
      TypefacedTextView content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.freshness;
      TypefacedTextView freshness = rootView.findViewById(id);
      if (freshness == null) {
        break missingId;
      }

      id = R.id.header;
      RelativeLayout header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.image;
      RoundedImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_overlay;
      FrameLayout imageOverlay = rootView.findViewById(id);
      if (imageOverlay == null) {
        break missingId;
      }

      id = R.id.left_separator;
      LinearLayout leftSeparator = rootView.findViewById(id);
      if (leftSeparator == null) {
        break missingId;
      }

      id = R.id.row;
      RelativeLayout row = rootView.findViewById(id);
      if (row == null) {
        break missingId;
      }

      id = R.id.row_background;
      View rowBackground = rootView.findViewById(id);
      if (rowBackground == null) {
        break missingId;
      }

      id = R.id.sub_content_container;
      RelativeLayout subContentContainer = rootView.findViewById(id);
      if (subContentContainer == null) {
        break missingId;
      }

      id = R.id.sub_content_image;
      RoundedImageView subContentImage = rootView.findViewById(id);
      if (subContentImage == null) {
        break missingId;
      }

      id = R.id.sub_content_text;
      TypefacedTextView subContentText = rootView.findViewById(id);
      if (subContentText == null) {
        break missingId;
      }

      id = R.id.sub_content_video_icon;
      ImageView subContentVideoIcon = rootView.findViewById(id);
      if (subContentVideoIcon == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.top_background;
      View topBackground = rootView.findViewById(id);
      if (topBackground == null) {
        break missingId;
      }

      // The cast requires the root to be a RelativeLayout; it runs only after all sixteen lookups
      // have passed.
      return new NotificationListItemBinding((RelativeLayout) rootView, bottomBackground, content,
          freshness, header, icon, image, imageOverlay, leftSeparator, row, rowBackground,
          subContentContainer, subContentImage, subContentText, subContentVideoIcon, title,
          topBackground);
    }
    // getResourceName turns the failing id into its full package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
