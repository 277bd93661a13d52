/*
 * Binds the message header layout to one final field per child view; its root is a LinearLayout
 * rather than the RelativeLayout used by the other bindings. Both inflate overloads funnel into
 * bind, which looks up every child in a fixed order inside one labeled block and passes them all
 * to the private constructor. The first failed lookup leaves the block with id set to the missing
 * view, and bind throws, naming it, so a partly filled binding is never returned. Fields are
 * assigned once, and the class keeps no other state.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.AutoResizeTextView;
import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.message.EmbeddedMessageAttachmentPlayerView;

public final class ViewMessageHeaderBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the given view to LinearLayout, so binding any other root
   * class throws ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView attachment;

  @NonNull
  public final RelativeLayout attachmentContainer;

  /**
   * Typed as plain View, so this lookup accepts a view of any class under that id.
   */
  @NonNull
  public final View bottomBackground;

  @NonNull
  public final TypefacedTextView bttnGif;

  @NonNull
  public final ImageView bttnPlay;

  @NonNull
  public final TypefacedTextView content;

  @NonNull
  public final RelativeLayout contentArea;

  @NonNull
  public final RelativeLayout contentContainer;

  @NonNull
  public final TypefacedTextView date;

  @NonNull
  public final RelativeLayout dateHeader;

  @NonNull
  public final TypefacedTextView duration;

  /**
   * This view class comes from the app's message package, so a layout that declares any other
   * class under this id breaks bind.
   */
  @NonNull
  public final EmbeddedMessageAttachmentPlayerView embeddedPlayerView;

  @NonNull
  public final TypefacedTextView expandLikes;

  @NonNull
  public final ImageView favicon;

  /**
   * Both header-bottom separators are plain Views, so, as with bottomBackground, any view class
   * under their ids binds.
   */
  @NonNull
  public final View headerBottomBottomSeparator;

  @NonNull
  public final View headerBottomTopSeparator;

  @NonNull
  public final ImageView heart;

  /**
   * Unlike the neighbouring text fields, this one is an AutoResizeTextView, so the layout must
   * declare that class or a subclass here.
   */
  @NonNull
  public final AutoResizeTextView heartCount;

  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final FrameLayout imageOverlay;

  @NonNull
  public final TypefacedTextView initial;

  /**
   * A LinearLayout, not a plain View like the other separator fields, so the layout must declare a
   * LinearLayout or subclass under this id.
   */
  @NonNull
  public final LinearLayout leftSeparator;

  @NonNull
  public final TypefacedTextView name;

  @NonNull
  public final RoundedImageView refMessageAttachment;

  @NonNull
  public final RelativeLayout refMessageContainer;

  @NonNull
  public final TypefacedTextView refMessageContent;

  @NonNull
  public final LinearLayout refMessageContentContainer;

  @NonNull
  public final TypefacedTextView refMessageSenderName;

  @NonNull
  public final ProgressBar refMessageStatusProgress;

  @NonNull
  public final ImageView refMessageVideoIcon;

  /**
   * A RelativeLayout found by id inside the root. It is not the root itself; getRoot returns that.
   */
  @NonNull
  public final RelativeLayout row;

  @NonNull
  public final View topBackground;

  @NonNull
  public final RelativeLayout websiteContent;

  @NonNull
  public final RoundedImageView websiteContentImage;

  /**
   * Held as a plain TextView, the only field of that class here, so any TextView subclass placed
   * under this id binds.
   */
  @NonNull
  public final TextView websiteDescription;

  @NonNull
  public final TypefacedTextView websiteTitle;

  @NonNull
  public final TypefacedTextView websiteUrl;

  @NonNull
  public final LinearLayout websiteUrlContainer;

  @NonNull
  public final ImageView websiteVideoPlayBttn;

  private ViewMessageHeaderBinding(@NonNull LinearLayout rootView, @NonNull ImageView attachment,
      @NonNull RelativeLayout attachmentContainer, @NonNull View bottomBackground,
      @NonNull TypefacedTextView bttnGif, @NonNull ImageView bttnPlay,
      @NonNull TypefacedTextView content, @NonNull RelativeLayout contentArea,
      @NonNull RelativeLayout contentContainer, @NonNull TypefacedTextView date,
      @NonNull RelativeLayout dateHeader, @NonNull TypefacedTextView duration,
      @NonNull EmbeddedMessageAttachmentPlayerView embeddedPlayerView,
      @NonNull TypefacedTextView expandLikes, @NonNull ImageView favicon,
      @NonNull View headerBottomBottomSeparator, @NonNull View headerBottomTopSeparator,
      @NonNull ImageView heart, @NonNull AutoResizeTextView heartCount,
      @NonNull RoundedImageView image, @NonNull FrameLayout imageOverlay,
      @NonNull TypefacedTextView initial, @NonNull LinearLayout leftSeparator,
      @NonNull TypefacedTextView name, @NonNull RoundedImageView refMessageAttachment,
      @NonNull RelativeLayout refMessageContainer, @NonNull TypefacedTextView refMessageContent,
      @NonNull LinearLayout refMessageContentContainer,
      @NonNull TypefacedTextView refMessageSenderName,
      @NonNull ProgressBar refMessageStatusProgress, @NonNull ImageView refMessageVideoIcon,
      @NonNull RelativeLayout row, @NonNull View topBackground,
      @NonNull RelativeLayout websiteContent, @NonNull RoundedImageView websiteContentImage,
      @NonNull TextView websiteDescription, @NonNull TypefacedTextView websiteTitle,
      @NonNull TypefacedTextView websiteUrl, @NonNull LinearLayout websiteUrlContainer,
      @NonNull ImageView websiteVideoPlayBttn) {
    // Each parameter goes to the field of the same name. Many parameters share a type, so swapped
    // arguments in the call from bind would still compile and bind the wrong view.
    this.rootView = rootView;
    this.attachment = attachment;
    this.attachmentContainer = attachmentContainer;
    this.bottomBackground = bottomBackground;
    this.bttnGif = bttnGif;
    this.bttnPlay = bttnPlay;
    this.content = content;
    this.contentArea = contentArea;
    this.contentContainer = contentContainer;
    this.date = date;
    this.dateHeader = dateHeader;
    this.duration = duration;
    this.embeddedPlayerView = embeddedPlayerView;
    this.expandLikes = expandLikes;
    this.favicon = favicon;
    this.headerBottomBottomSeparator = headerBottomBottomSeparator;
    this.headerBottomTopSeparator = headerBottomTopSeparator;
    this.heart = heart;
    this.heartCount = heartCount;
    this.image = image;
    this.imageOverlay = imageOverlay;
    this.initial = initial;
    this.leftSeparator = leftSeparator;
    this.name = name;
    this.refMessageAttachment = refMessageAttachment;
    this.refMessageContainer = refMessageContainer;
    this.refMessageContent = refMessageContent;
    this.refMessageContentContainer = refMessageContentContainer;
    this.refMessageSenderName = refMessageSenderName;
    this.refMessageStatusProgress = refMessageStatusProgress;
    this.refMessageVideoIcon = refMessageVideoIcon;
    this.row = row;
    this.topBackground = topBackground;
    this.websiteContent = websiteContent;
    this.websiteContentImage = websiteContentImage;
    this.websiteDescription = websiteDescription;
    this.websiteTitle = websiteTitle;
    this.websiteUrl = websiteUrl;
    this.websiteUrlContainer = websiteUrlContainer;
    this.websiteVideoPlayBttn = websiteVideoPlayBttn;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, so callers can use layout-specific
   * methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout params from the XML are not applied. Use the
   * three-argument form when a parent is known.
   */
  @NonNull
  public static ViewMessageHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMessageHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only to produce matching layout params. attachToRoot stays false because
    // inflate would otherwise return the parent, not the header root that bind must receive.
    View root = inflater.inflate(R.layout.view_message_header, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since addView is called on it directly.
      // The view is added before bind runs, so if a child is missing, bind throws after the header
      // is already in the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose tree contains all the header ids, whether or not it came from inflate
   * here. Each field costs one findViewById search of that tree.
   */
  @NonNull
  public static ViewMessageHeaderBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each break jumps past the return to the throw below. The lookups therefore run in order and
    // stop at the first missing id, and later ids are never checked.
    missingId: {
      id = R.id.attachment;
      // findViewById infers its type from the variable, so a view of another class under this id
      // throws ClassCastException here instead of returning null and reaching the named-view
      // error.
      ImageView attachment = rootView.findViewById(id);
      if (attachment == null) {
        break missingId;
      }

      id = R.id.attachment_container;
      RelativeLayout attachmentContainer = rootView.findViewById(id);
      if (attachmentContainer == null) {
        break missingId;
      }

      id = R.id.bottom_background;
      View bottomBackground = rootView.findViewById(id);
      if (bottomBackground == null) {
        break missingId;
      }

      id = R.id.bttn_gif;
      TypefacedTextView bttnGif = rootView.findViewById(id);
      if (bttnGif == null) {
        break missingId;
      }

      id = R.id.bttn_play;
      ImageView bttnPlay = rootView.findViewById(id);
      if (bttnPlay == null) {
        break missingId;
      }

      // R.id.content is also bound in other layouts: as a TypefacedTextView in the guidelines item
      // and as a RelativeLayout in the tooltip. Only this tree is searched, so here it must be a
      // TypefacedTextView.
      id = R.id.content;
      TypefacedTextView content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.content_area;
      RelativeLayout contentArea = rootView.findViewById(id);
      if (contentArea == null) {
        break missingId;
      }

      id = R.id.content_container;
      RelativeLayout contentContainer = rootView.findViewById(id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.date;
      TypefacedTextView date = rootView.findViewById(id);
      if (date == null) {
        break missingId;
      }

      id = R.id.date_header;
      RelativeLayout dateHeader = rootView.findViewById(id);
      if (dateHeader == null) {
        break missingId;
      }

      id = R.id.duration;
      TypefacedTextView duration = rootView.findViewById(id);
      if (duration == null) {
        break missingId;
      }

      // A lookup of a custom view. If the layout wraps it in another view under this id or renames
      // the id, bind fails here and the message ends in id/embedded_player_view.
      id = R.id.embedded_player_view;
      EmbeddedMessageAttachmentPlayerView embeddedPlayerView = rootView.findViewById(id);
      if (embeddedPlayerView == null) {
        break missingId;
      }

      id = R.id.expand_likes;
      TypefacedTextView expandLikes = rootView.findViewById(id);
      if (expandLikes == null) {
        break missingId;
      }

      id = R.id.favicon;
      ImageView favicon = rootView.findViewById(id);
      if (favicon == null) {
        break missingId;
      }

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

      id = R.id.heart;
      ImageView heart = rootView.findViewById(id);
      if (heart == null) {
        break missingId;
      }

      id = R.id.heart_count;
      AutoResizeTextView heartCount = rootView.findViewById(id);
      if (heartCount == null) {
        break missingId;
      }

      // Lookups follow the alphabetical order of the id names, so a failure is reported for the
      // first missing id in that order. For example, image is reported before initial when both
      // are absent.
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

      id = R.id.initial;
      TypefacedTextView initial = rootView.findViewById(id);
      if (initial == null) {
        break missingId;
      }

      id = R.id.left_separator;
      LinearLayout leftSeparator = rootView.findViewById(id);
      if (leftSeparator == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedTextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.ref_message_attachment;
      RoundedImageView refMessageAttachment = rootView.findViewById(id);
      if (refMessageAttachment == null) {
        break missingId;
      }

      id = R.id.ref_message_container;
      RelativeLayout refMessageContainer = rootView.findViewById(id);
      if (refMessageContainer == null) {
        break missingId;
      }

      id = R.id.ref_message_content;
      TypefacedTextView refMessageContent = rootView.findViewById(id);
      if (refMessageContent == null) {
        break missingId;
      }

      id = R.id.ref_message_content_container;
      LinearLayout refMessageContentContainer = rootView.findViewById(id);
      if (refMessageContentContainer == null) {
        break missingId;
      }

      id = R.id.ref_message_sender_name;
      TypefacedTextView refMessageSenderName = rootView.findViewById(id);
      if (refMessageSenderName == null) {
        break missingId;
      }

      id = R.id.ref_message_status_progress;
      ProgressBar refMessageStatusProgress = rootView.findViewById(id);
      if (refMessageStatusProgress == null) {
        break missingId;
      }

      id = R.id.ref_message_video_icon;
      ImageView refMessageVideoIcon = rootView.findViewById(id);
      if (refMessageVideoIcon == null) {
        break missingId;
      }

      id = R.id.row;
      RelativeLayout row = rootView.findViewById(id);
      if (row == null) {
        break missingId;
      }

      id = R.id.top_background;
      View topBackground = rootView.findViewById(id);
      if (topBackground == null) {
        break missingId;
      }

      id = R.id.website_content;
      RelativeLayout websiteContent = rootView.findViewById(id);
      if (websiteContent == null) {
        break missingId;
      }

      id = R.id.website_content_image;
      RoundedImageView websiteContentImage = rootView.findViewById(id);
      if (websiteContentImage == null) {
        break missingId;
      }

      // This lookup assigns to a TextView, so unlike the website title and url lookups it needs
      // only some TextView class in the layout.
      id = R.id.website_description;
      TextView websiteDescription = rootView.findViewById(id);
      if (websiteDescription == null) {
        break missingId;
      }

      id = R.id.website_title;
      TypefacedTextView websiteTitle = rootView.findViewById(id);
      if (websiteTitle == null) {
        break missingId;
      }

      id = R.id.website_url;
      TypefacedTextView websiteUrl = rootView.findViewById(id);
      if (websiteUrl == null) {
        break missingId;
      }

      id = R.id.website_url_container;
      LinearLayout websiteUrlContainer = rootView.findViewById(id);
      if (websiteUrlContainer == null) {
        break missingId;
      }

      // The last lookup. Reaching the return below means every id was found.
      id = R.id.website_video_play_bttn;
      ImageView websiteVideoPlayBttn = rootView.findViewById(id);
      if (websiteVideoPlayBttn == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, which matches the lookup order. The
      // cast to LinearLayout throws ClassCastException for any other root class.
      return new ViewMessageHeaderBinding((LinearLayout) rootView, attachment, attachmentContainer,
          bottomBackground, bttnGif, bttnPlay, content, contentArea, contentContainer, date,
          dateHeader, duration, embeddedPlayerView, expandLikes, favicon,
          headerBottomBottomSeparator, headerBottomTopSeparator, heart, heartCount, image,
          imageOverlay, initial, leftSeparator, name, refMessageAttachment, refMessageContainer,
          refMessageContent, refMessageContentContainer, refMessageSenderName,
          refMessageStatusProgress, refMessageVideoIcon, row, topBackground, websiteContent,
          websiteContentImage, websiteDescription, websiteTitle, websiteUrl, websiteUrlContainer,
          websiteVideoPlayBttn);
    }
    // getResourceName turns the int id into package:type/entry form. With only top_background
    // missing, the message ends in id/top_background.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning a binding with a null field, so no caller ever receives a
    // binding holding a null view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
