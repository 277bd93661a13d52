/*
 * Holds typed references to the views of the channel message list-item layout so callers reach
 * each child without repeated lookups. Instances come from inflate, which inflates
 * R.layout.channel_message_list_item and passes the resulting root to bind, or from bind directly
 * for a view inflated elsewhere. bind looks up each expected child by id in a fixed order. The
 * first id that finds nothing ends the lookups and raises an exception carrying that id's resource
 * name, so a binding is either complete or never built. Every reference is a final field set once
 * in the private constructor, so it cannot change after bind returns.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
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

/**
 * Implements ViewBinding by exposing the root through getRoot and 58 child views as public final
 * fields, each named after its layout id in camel case.
 */
public final class ChannelMessageListItemBinding implements ViewBinding {
  /**
   * The view given to bind, cast to RelativeLayout. It is reached only through getRoot, unlike the
   * children, which are public fields.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TypefacedTextView andOthers;

  @NonNull
  public final ImageView attachment;

  @NonNull
  public final RelativeLayout attachmentContainer;

  @NonNull
  public final TypefacedTextView automatedContent;

  @NonNull
  public final ImageView automatedIcon;

  /**
   * Typed as plain View because bind does not cast it. The same holds for rowBackground,
   * rowDropshadow, separator and topBackground, so only View methods are available on them without
   * a further cast.
   */
  @NonNull
  public final View bottomBackground;

  @NonNull
  public final TypefacedTextView bttnGif;

  @NonNull
  public final ImageView bttnPlay;

  @NonNull
  public final RelativeLayout bttnVideoTransferCancel;

  @NonNull
  public final RelativeLayout containerResponse;

  @NonNull
  public final TypefacedTextView content;

  @NonNull
  public final RelativeLayout contentArea;

  @NonNull
  public final RelativeLayout contentContainer;

  @NonNull
  public final TypefacedTextView date;

  @NonNull
  public final TypefacedTextView duration;

  @NonNull
  public final ImageView favicon;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final ImageView heart;

  /**
   * Declared with the library's own text view class. If the layout ever places a different class
   * under this id, the cast in bind fails with ClassCastException instead of reporting a missing
   * view.
   */
  @NonNull
  public final AutoResizeTextView heartCount;

  @NonNull
  public final TypefacedTextView ignore;

  @NonNull
  public final RelativeLayout ignoreContainer;

  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final FrameLayout imageOverlay;

  @NonNull
  public final TypefacedTextView initial;

  @NonNull
  public final LinearLayout leftSeparator;

  @NonNull
  public final HorizontalScrollView messageOptionsScrollview;

  @NonNull
  public final TypefacedTextView name;

  @NonNull
  public final ProgressBar progressIgnore;

  @NonNull
  public final ProgressBar progressReciprocate;

  @NonNull
  public final ProgressBar progressRetry;

  @NonNull
  public final TypefacedTextView readBy;

  @NonNull
  public final RelativeLayout readReceiptContainer;

  /**
   * The three read-receipt images are declared in alphabetical order, so readReceiptThree comes
   * before readReceiptTwo here, in the constructor and in the call that builds the binding.
   */
  @NonNull
  public final RoundedImageView readReceiptOne;

  @NonNull
  public final RoundedImageView readReceiptThree;

  @NonNull
  public final RoundedImageView readReceiptTwo;

  @NonNull
  public final TypefacedTextView reciprocate;

  @NonNull
  public final RelativeLayout reciprocateContainer;

  @NonNull
  public final RoundedImageView refMessageAttachment;

  @NonNull
  public final RelativeLayout refMessageContainer;

  @NonNull
  public final TypefacedTextView refMessageContent;

  @NonNull
  public final TypefacedTextView refMessageSenderName;

  @NonNull
  public final ProgressBar refMessageStatusProgress;

  @NonNull
  public final ImageView refMessageVideoIcon;

  @NonNull
  public final ImageView retry;

  @NonNull
  public final RelativeLayout row;

  @NonNull
  public final View rowBackground;

  @NonNull
  public final View rowDropshadow;

  @NonNull
  public final View separator;

  /**
   * Keeps the ViewStub object itself. Once the stub is inflated it is removed from the hierarchy
   * and replaced, and this field still points at the detached stub rather than the inflated view.
   */
  @NonNull
  public final ViewStub stub;

  @NonNull
  public final View topBackground;

  @NonNull
  public final ProgressBar videoTransferProgress;

  @NonNull
  public final RelativeLayout websiteContent;

  @NonNull
  public final RoundedImageView websiteContentImage;

  /**
   * The one website text field typed as a plain TextView rather than TypefacedTextView, matching
   * the cast bind applies to it.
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

  /**
   * Private, so bind is the only way to create a binding. Parameters follow the same alphabetical
   * order as the fields. Many share a type, so swapping two same-typed arguments in bind's call,
   * such as readReceiptOne and readReceiptThree, still compiles but binds the wrong views.
   */
  private ChannelMessageListItemBinding(@NonNull RelativeLayout rootView,
      @NonNull TypefacedTextView andOthers, @NonNull ImageView attachment,
      @NonNull RelativeLayout attachmentContainer, @NonNull TypefacedTextView automatedContent,
      @NonNull ImageView automatedIcon, @NonNull View bottomBackground,
      @NonNull TypefacedTextView bttnGif, @NonNull ImageView bttnPlay,
      @NonNull RelativeLayout bttnVideoTransferCancel, @NonNull RelativeLayout containerResponse,
      @NonNull TypefacedTextView content, @NonNull RelativeLayout contentArea,
      @NonNull RelativeLayout contentContainer, @NonNull TypefacedTextView date,
      @NonNull TypefacedTextView duration, @NonNull ImageView favicon,
      @NonNull RelativeLayout header, @NonNull ImageView heart,
      @NonNull AutoResizeTextView heartCount, @NonNull TypefacedTextView ignore,
      @NonNull RelativeLayout ignoreContainer, @NonNull RoundedImageView image,
      @NonNull FrameLayout imageOverlay, @NonNull TypefacedTextView initial,
      @NonNull LinearLayout leftSeparator, @NonNull HorizontalScrollView messageOptionsScrollview,
      @NonNull TypefacedTextView name, @NonNull ProgressBar progressIgnore,
      @NonNull ProgressBar progressReciprocate, @NonNull ProgressBar progressRetry,
      @NonNull TypefacedTextView readBy, @NonNull RelativeLayout readReceiptContainer,
      @NonNull RoundedImageView readReceiptOne, @NonNull RoundedImageView readReceiptThree,
      @NonNull RoundedImageView readReceiptTwo, @NonNull TypefacedTextView reciprocate,
      @NonNull RelativeLayout reciprocateContainer, @NonNull RoundedImageView refMessageAttachment,
      @NonNull RelativeLayout refMessageContainer, @NonNull TypefacedTextView refMessageContent,
      @NonNull TypefacedTextView refMessageSenderName, @NonNull ProgressBar refMessageStatusProgress,
      @NonNull ImageView refMessageVideoIcon, @NonNull ImageView retry,
      @NonNull RelativeLayout row, @NonNull View rowBackground, @NonNull View rowDropshadow,
      @NonNull View separator, @NonNull ViewStub stub, @NonNull View topBackground,
      @NonNull ProgressBar videoTransferProgress, @NonNull RelativeLayout websiteContent,
      @NonNull RoundedImageView websiteContentImage, @NonNull TextView websiteDescription,
      @NonNull TypefacedTextView websiteTitle, @NonNull TypefacedTextView websiteUrl,
      @NonNull LinearLayout websiteUrlContainer, @NonNull ImageView websiteVideoPlayBttn) {
    // Each assignment goes by name, so the order of these statements has no effect. Only the
    // argument positions in bind's call must line up with the parameter list.
    this.rootView = rootView;
    this.andOthers = andOthers;
    this.attachment = attachment;
    this.attachmentContainer = attachmentContainer;
    this.automatedContent = automatedContent;
    this.automatedIcon = automatedIcon;
    this.bottomBackground = bottomBackground;
    this.bttnGif = bttnGif;
    this.bttnPlay = bttnPlay;
    this.bttnVideoTransferCancel = bttnVideoTransferCancel;
    this.containerResponse = containerResponse;
    this.content = content;
    this.contentArea = contentArea;
    this.contentContainer = contentContainer;
    this.date = date;
    this.duration = duration;
    this.favicon = favicon;
    this.header = header;
    this.heart = heart;
    this.heartCount = heartCount;
    this.ignore = ignore;
    this.ignoreContainer = ignoreContainer;
    this.image = image;
    this.imageOverlay = imageOverlay;
    this.initial = initial;
    this.leftSeparator = leftSeparator;
    this.messageOptionsScrollview = messageOptionsScrollview;
    this.name = name;
    this.progressIgnore = progressIgnore;
    this.progressReciprocate = progressReciprocate;
    this.progressRetry = progressRetry;
    this.readBy = readBy;
    this.readReceiptContainer = readReceiptContainer;
    this.readReceiptOne = readReceiptOne;
    this.readReceiptThree = readReceiptThree;
    this.readReceiptTwo = readReceiptTwo;
    this.reciprocate = reciprocate;
    this.reciprocateContainer = reciprocateContainer;
    this.refMessageAttachment = refMessageAttachment;
    this.refMessageContainer = refMessageContainer;
    this.refMessageContent = refMessageContent;
    this.refMessageSenderName = refMessageSenderName;
    this.refMessageStatusProgress = refMessageStatusProgress;
    this.refMessageVideoIcon = refMessageVideoIcon;
    this.retry = retry;
    this.row = row;
    this.rowBackground = rowBackground;
    this.rowDropshadow = rowDropshadow;
    this.separator = separator;
    this.stub = stub;
    this.topBackground = topBackground;
    this.videoTransferProgress = videoTransferProgress;
    this.websiteContent = websiteContent;
    this.websiteContentImage = websiteContentImage;
    this.websiteDescription = websiteDescription;
    this.websiteTitle = websiteTitle;
    this.websiteUrl = websiteUrl;
    this.websiteUrlContainer = websiteUrlContainer;
    this.websiteVideoPlayBttn = websiteVideoPlayBttn;
  }

  /**
   * Returns the same RelativeLayout that was passed to bind. It is the view to add to a hierarchy
   * or hand to code that needs the whole item.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent. The root's layout_ attributes are then not turned into LayoutParams,
   * because there is no parent to generate them.
   */
  @NonNull
  public static ChannelMessageListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. If attachToParent is true,
   * parent.addView is called, and a null parent then throws NullPointerException.
   */
  @NonNull
  public static ChannelMessageListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater. The parent is used only to build the root's
    // LayoutParams, and inflate returns the item root itself. With true it would return the
    // parent, and bind would then search the parent instead of the item.
    View root = inflater.inflate(R.layout.channel_message_list_item, parent, false);
    // The view is added to the parent before bind runs. If a required view is missing, the
    // exception from bind comes after the root is already attached.
    if (attachToParent) {
      parent.addView(root);
    }
    // Returns the binding for the root, not for the parent.
    return bind(root);
  }

  /**
   * rootView must be the root of this layout. findViewById searches rootView and all its
   * descendants, so a larger tree containing these ids would also pass the lookups. The final cast
   * to RelativeLayout throws ClassCastException only after every lookup has succeeded.
   */
  @NonNull
  public static ChannelMessageListItemBinding bind(@NonNull View rootView) {
    // Holds the id most recently looked up. After a break it still names the view that was not
    // found, which the error message after the block relies on.
    int id;
    // Labeled block: each break jumps to the code after it, and the block itself ends in a return.
    // So the error path runs only when some lookup returned null.
    missingId: {
      // Trace: if and_others is found but attachment is not, id has just been set to
      // R.id.attachment, the break fires, and the exception names the attachment id.
      id = R.id.and_others;
      // The cast runs before the null check. A view of the wrong class under this id throws
      // ClassCastException, which this block does not catch, while a null passes the cast and
      // takes the break.
      TypefacedTextView andOthers = (TypefacedTextView) rootView.findViewById(id);
      if (andOthers == null) {
        break missingId;
      }

      id = R.id.attachment;
      ImageView attachment = (ImageView) rootView.findViewById(id);
      if (attachment == null) {
        break missingId;
      }

      id = R.id.attachment_container;
      RelativeLayout attachmentContainer = (RelativeLayout) rootView.findViewById(id);
      if (attachmentContainer == null) {
        break missingId;
      }

      id = R.id.automated_content;
      TypefacedTextView automatedContent = (TypefacedTextView) rootView.findViewById(id);
      if (automatedContent == null) {
        break missingId;
      }

      id = R.id.automated_icon;
      ImageView automatedIcon = (ImageView) rootView.findViewById(id);
      if (automatedIcon == null) {
        break missingId;
      }

      id = R.id.bottom_background;
      // No cast is needed for a plain View, so a missing view is the only way this lookup can
      // fail.
      View bottomBackground = rootView.findViewById(id);
      if (bottomBackground == null) {
        break missingId;
      }

      id = R.id.bttn_gif;
      TypefacedTextView bttnGif = (TypefacedTextView) rootView.findViewById(id);
      if (bttnGif == null) {
        break missingId;
      }

      id = R.id.bttn_play;
      ImageView bttnPlay = (ImageView) rootView.findViewById(id);
      if (bttnPlay == null) {
        break missingId;
      }

      id = R.id.bttn_video_transfer_cancel;
      RelativeLayout bttnVideoTransferCancel = (RelativeLayout) rootView.findViewById(id);
      if (bttnVideoTransferCancel == null) {
        break missingId;
      }

      id = R.id.container_response;
      RelativeLayout containerResponse = (RelativeLayout) rootView.findViewById(id);
      if (containerResponse == null) {
        break missingId;
      }

      id = R.id.content;
      TypefacedTextView content = (TypefacedTextView) rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.content_area;
      RelativeLayout contentArea = (RelativeLayout) rootView.findViewById(id);
      if (contentArea == null) {
        break missingId;
      }

      id = R.id.content_container;
      RelativeLayout contentContainer = (RelativeLayout) rootView.findViewById(id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.date;
      TypefacedTextView date = (TypefacedTextView) rootView.findViewById(id);
      if (date == null) {
        break missingId;
      }

      id = R.id.duration;
      TypefacedTextView duration = (TypefacedTextView) rootView.findViewById(id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.favicon;
      ImageView favicon = (ImageView) rootView.findViewById(id);
      if (favicon == null) {
        break missingId;
      }

      id = R.id.header;
      RelativeLayout header = (RelativeLayout) rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      // The order of lookups decides which missing id is reported first. When several views are
      // missing, only the first in this alphabetical sequence appears in the message.
      id = R.id.heart;
      ImageView heart = (ImageView) rootView.findViewById(id);
      if (heart == null) {
        break missingId;
      }

      id = R.id.heart_count;
      AutoResizeTextView heartCount = (AutoResizeTextView) rootView.findViewById(id);
      if (heartCount == null) {
        break missingId;
      }

      id = R.id.ignore;
      TypefacedTextView ignore = (TypefacedTextView) rootView.findViewById(id);
      if (ignore == null) {
        break missingId;
      }

      id = R.id.ignore_container;
      RelativeLayout ignoreContainer = (RelativeLayout) rootView.findViewById(id);
      if (ignoreContainer == null) {
        break missingId;
      }

      id = R.id.image;
      RoundedImageView image = (RoundedImageView) rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_overlay;
      FrameLayout imageOverlay = (FrameLayout) rootView.findViewById(id);
      if (imageOverlay == null) {
        break missingId;
      }

      id = R.id.initial;
      TypefacedTextView initial = (TypefacedTextView) rootView.findViewById(id);
      if (initial == null) {
        break missingId;
      }

      id = R.id.left_separator;
      LinearLayout leftSeparator = (LinearLayout) rootView.findViewById(id);
      if (leftSeparator == null) {
        break missingId;
      }

      // Adding a view to the binding means adding a field, a lookup here, a constructor parameter
      // and an argument in the final call, each at the same alphabetical position. Otherwise the
      // call stops matching the constructor.
      id = R.id.message_options_scrollview;
      HorizontalScrollView messageOptionsScrollview = (HorizontalScrollView) rootView.findViewById(id);
      if (messageOptionsScrollview == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedTextView name = (TypefacedTextView) rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.progress_ignore;
      ProgressBar progressIgnore = (ProgressBar) rootView.findViewById(id);
      if (progressIgnore == null) {
        break missingId;
      }

      id = R.id.progress_reciprocate;
      ProgressBar progressReciprocate = (ProgressBar) rootView.findViewById(id);
      if (progressReciprocate == null) {
        break missingId;
      }

      id = R.id.progress_retry;
      ProgressBar progressRetry = (ProgressBar) rootView.findViewById(id);
      if (progressRetry == null) {
        break missingId;
      }

      id = R.id.read_by;
      TypefacedTextView readBy = (TypefacedTextView) rootView.findViewById(id);
      if (readBy == null) {
        break missingId;
      }

      id = R.id.read_receipt_container;
      RelativeLayout readReceiptContainer = (RelativeLayout) rootView.findViewById(id);
      if (readReceiptContainer == null) {
        break missingId;
      }

      // The three read-receipt views are looked up in name order (one, three, two) and passed in
      // that order, matching the constructor.
      id = R.id.read_receipt_one;
      RoundedImageView readReceiptOne = (RoundedImageView) rootView.findViewById(id);
      if (readReceiptOne == null) {
        break missingId;
      }

      id = R.id.read_receipt_three;
      RoundedImageView readReceiptThree = (RoundedImageView) rootView.findViewById(id);
      if (readReceiptThree == null) {
        break missingId;
      }

      id = R.id.read_receipt_two;
      RoundedImageView readReceiptTwo = (RoundedImageView) rootView.findViewById(id);
      if (readReceiptTwo == null) {
        break missingId;
      }

      id = R.id.reciprocate;
      TypefacedTextView reciprocate = (TypefacedTextView) rootView.findViewById(id);
      if (reciprocate == null) {
        break missingId;
      }

      id = R.id.reciprocate_container;
      RelativeLayout reciprocateContainer = (RelativeLayout) rootView.findViewById(id);
      if (reciprocateContainer == null) {
        break missingId;
      }

      // The ref_message views are looked up as a group, and any one missing fails the whole
      // binding even when the row shows no referenced message.
      id = R.id.ref_message_attachment;
      RoundedImageView refMessageAttachment = (RoundedImageView) rootView.findViewById(id);
      if (refMessageAttachment == null) {
        break missingId;
      }

      id = R.id.ref_message_container;
      RelativeLayout refMessageContainer = (RelativeLayout) rootView.findViewById(id);
      if (refMessageContainer == null) {
        break missingId;
      }

      id = R.id.ref_message_content;
      TypefacedTextView refMessageContent = (TypefacedTextView) rootView.findViewById(id);
      if (refMessageContent == null) {
        break missingId;
      }

      id = R.id.ref_message_sender_name;
      TypefacedTextView refMessageSenderName = (TypefacedTextView) rootView.findViewById(id);
      if (refMessageSenderName == null) {
        break missingId;
      }

      id = R.id.ref_message_status_progress;
      ProgressBar refMessageStatusProgress = (ProgressBar) rootView.findViewById(id);
      if (refMessageStatusProgress == null) {
        break missingId;
      }

      id = R.id.ref_message_video_icon;
      ImageView refMessageVideoIcon = (ImageView) rootView.findViewById(id);
      if (refMessageVideoIcon == null) {
        break missingId;
      }

      id = R.id.retry;
      ImageView retry = (ImageView) rootView.findViewById(id);
      if (retry == null) {
        break missingId;
      }

      // findViewById also checks rootView's own id, so this lookup can succeed if the root itself
      // carries the row id.
      id = R.id.row;
      RelativeLayout row = (RelativeLayout) rootView.findViewById(id);
      if (row == null) {
        break missingId;
      }

      id = R.id.row_background;
      View rowBackground = rootView.findViewById(id);
      if (rowBackground == null) {
        break missingId;
      }

      id = R.id.row_dropshadow;
      View rowDropshadow = rootView.findViewById(id);
      if (rowDropshadow == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      // Once the stub has been inflated it is no longer in the hierarchy, so binding a root whose
      // stub was already inflated stops here with a missing-view error. bind has to run before the
      // stub is inflated.
      id = R.id.stub;
      ViewStub stub = (ViewStub) rootView.findViewById(id);
      if (stub == null) {
        break missingId;
      }

      id = R.id.top_background;
      View topBackground = rootView.findViewById(id);
      if (topBackground == null) {
        break missingId;
      }

      id = R.id.video_transfer_progress;
      ProgressBar videoTransferProgress = (ProgressBar) rootView.findViewById(id);
      if (videoTransferProgress == null) {
        break missingId;
      }

      // Every website_ view is required just like the others, so the preview section has to stay
      // in the layout even for rows that never show a link.
      id = R.id.website_content;
      RelativeLayout websiteContent = (RelativeLayout) rootView.findViewById(id);
      if (websiteContent == null) {
        break missingId;
      }

      id = R.id.website_content_image;
      RoundedImageView websiteContentImage = (RoundedImageView) rootView.findViewById(id);
      if (websiteContentImage == null) {
        break missingId;
      }

      id = R.id.website_description;
      TextView websiteDescription = (TextView) rootView.findViewById(id);
      if (websiteDescription == null) {
        break missingId;
      }

      id = R.id.website_title;
      TypefacedTextView websiteTitle = (TypefacedTextView) rootView.findViewById(id);
      if (websiteTitle == null) {
        break missingId;
      }

      id = R.id.website_url;
      TypefacedTextView websiteUrl = (TypefacedTextView) rootView.findViewById(id);
      if (websiteUrl == null) {
        break missingId;
      }

      id = R.id.website_url_container;
      LinearLayout websiteUrlContainer = (LinearLayout) rootView.findViewById(id);
      if (websiteUrlContainer == null) {
        break missingId;
      }

      // This is the last lookup. Reaching the next statement means every required view was found
      // with the expected class.
      id = R.id.website_video_play_bttn;
      ImageView websiteVideoPlayBttn = (ImageView) rootView.findViewById(id);
      if (websiteVideoPlayBttn == null) {
        break missingId;
      }

      // Casting rootView to RelativeLayout is what makes getRoot's return type hold. Arguments are
      // positional and must follow the constructor's parameter order exactly.
      return new ChannelMessageListItemBinding((RelativeLayout) rootView, andOthers, attachment,
          attachmentContainer, automatedContent, automatedIcon, bottomBackground, bttnGif,
          bttnPlay, bttnVideoTransferCancel, containerResponse, content, contentArea,
          contentContainer, date, duration, favicon, header, heart, heartCount, ignore,
          ignoreContainer, image, imageOverlay, initial, leftSeparator, messageOptionsScrollview,
          name, progressIgnore, progressReciprocate, progressRetry, readBy, readReceiptContainer,
          readReceiptOne, readReceiptThree, readReceiptTwo, reciprocate, reciprocateContainer,
          refMessageAttachment, refMessageContainer, refMessageContent, refMessageSenderName,
          refMessageStatusProgress, refMessageVideoIcon, retry, row, rowBackground, rowDropshadow,
          separator, stub, topBackground, videoTransferProgress, websiteContent,
          websiteContentImage, websiteDescription, websiteTitle, websiteUrl, websiteUrlContainer,
          websiteVideoPlayBttn);
    }
    // getResourceName turns the failing id into its package:type/entry name, for example
    // package:id/attachment, so the message identifies the view by its layout id rather than by a
    // raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked NullPointerException, so callers of bind and inflate are not forced
    // by the compiler to handle a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
