/*
 * Binds the messaging layout. Its RelativeLayout root holds the text input, send and media
 * buttons, a media preview, a reference-message panel, counters and a progress bar. inflate builds
 * the tree from R.layout.messaging, and bind resolves twenty-seven child views by id, in the same
 * order as the fields, into one immutable holder. The root itself is exposed twice, through
 * getRoot() and through the root field, and both are the same object. A layout change that drops
 * or renames any of these ids makes bind throw, naming the first missing id in that order.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.message.MessagingEditText;

public final class MessagingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView attachment;

  @NonNull
  public final ImageView bttnAmpersat;

  @NonNull
  public final ImageView bttnCamera;

  @NonNull
  public final ImageView bttnCancel;

  /**
   * The only bttn field that is a text view; every other bttn field is an ImageView.
   */
  @NonNull
  public final TypefacedTextView bttnEditSelectedMedia;

  @NonNull
  public final ImageView bttnPhoto;

  @NonNull
  public final ImageView bttnSend;

  @NonNull
  public final ImageView bttnXMediaSelected;

  @NonNull
  public final ImageView bttnXReferenceMessage;

  @NonNull
  public final RelativeLayout buttonPanel;

  /**
   * Kept as View, the only field here not narrowed to a widget type.
   */
  @NonNull
  public final View centerDivider;

  @NonNull
  public final TypefacedTextView characterCounter;

  @NonNull
  public final TypefacedTextView content;

  @NonNull
  public final MessagingEditText input;

  @NonNull
  public final RelativeLayout inputArea;

  @NonNull
  public final ImageView left;

  @NonNull
  public final TypefacedTextView mediaCounter;

  @NonNull
  public final RelativeLayout mediaSelectorContainer;

  @NonNull
  public final RelativeLayout messageArea;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RelativeLayout referenceMessageContainer;

  @NonNull
  public final RelativeLayout referenceMessageContentContainer;

  @NonNull
  public final ImageView right;

  /**
   * Holds the same object as rootView. bind takes it from the root cast, not from an id lookup.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final ImageView selectedMedia;

  @NonNull
  public final TypefacedTextView selectedMediaDuration;

  @NonNull
  public final TypefacedTextView senderName;

  @NonNull
  public final ImageView videoIcon;

  /**
   * Private, so instances come only from bind. The argument order must match the call in bind
   * exactly. Many arguments share a type, so swapping two of the same type would still compile.
   */
  private MessagingBinding(@NonNull RelativeLayout rootView, @NonNull ImageView attachment,
      @NonNull ImageView bttnAmpersat, @NonNull ImageView bttnCamera, @NonNull ImageView bttnCancel,
      @NonNull TypefacedTextView bttnEditSelectedMedia, @NonNull ImageView bttnPhoto,
      @NonNull ImageView bttnSend, @NonNull ImageView bttnXMediaSelected,
      @NonNull ImageView bttnXReferenceMessage, @NonNull RelativeLayout buttonPanel,
      @NonNull View centerDivider, @NonNull TypefacedTextView characterCounter,
      @NonNull TypefacedTextView content, @NonNull MessagingEditText input,
      @NonNull RelativeLayout inputArea, @NonNull ImageView left,
      @NonNull TypefacedTextView mediaCounter, @NonNull RelativeLayout mediaSelectorContainer,
      @NonNull RelativeLayout messageArea, @NonNull ProgressBar progress,
      @NonNull RelativeLayout referenceMessageContainer,
      @NonNull RelativeLayout referenceMessageContentContainer, @NonNull ImageView right,
      @NonNull RelativeLayout root, @NonNull ImageView selectedMedia,
      @NonNull TypefacedTextView selectedMediaDuration, @NonNull TypefacedTextView senderName,
      @NonNull ImageView videoIcon) {
    // Plain assignments with no checks. Non-null holds only because bind returns before reaching
    // this call if any lookup failed.
    this.rootView = rootView;
    this.attachment = attachment;
    this.bttnAmpersat = bttnAmpersat;
    this.bttnCamera = bttnCamera;
    this.bttnCancel = bttnCancel;
    this.bttnEditSelectedMedia = bttnEditSelectedMedia;
    this.bttnPhoto = bttnPhoto;
    this.bttnSend = bttnSend;
    this.bttnXMediaSelected = bttnXMediaSelected;
    this.bttnXReferenceMessage = bttnXReferenceMessage;
    this.buttonPanel = buttonPanel;
    this.centerDivider = centerDivider;
    this.characterCounter = characterCounter;
    this.content = content;
    this.input = input;
    this.inputArea = inputArea;
    this.left = left;
    this.mediaCounter = mediaCounter;
    this.mediaSelectorContainer = mediaSelectorContainer;
    this.messageArea = messageArea;
    this.progress = progress;
    this.referenceMessageContainer = referenceMessageContainer;
    this.referenceMessageContentContainer = referenceMessageContentContainer;
    this.right = right;
    this.root = root;
    this.selectedMedia = selectedMedia;
    this.selectedMediaDuration = selectedMediaDuration;
    this.senderName = senderName;
    this.videoIcon = videoIcon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagingBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root: no parent and no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToParent false lets the inflater derive layout params from it
    // without adding the view. addView below does the attaching, so a true flag needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.messaging, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing id throws only once the root is already in the
    // parent.
    return bind(root);
  }

  @NonNull
  public static MessagingBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.attachment;
      // Each lookup searches rootView and all its descendants, not only its direct children.
      ImageView attachment = (ImageView) rootView.findViewById(id);
      if (attachment == null) {
        break missingId;
      }

      id = R.id.bttn_ampersat;
      ImageView bttnAmpersat = (ImageView) rootView.findViewById(id);
      if (bttnAmpersat == null) {
        break missingId;
      }

      id = R.id.bttn_camera;
      ImageView bttnCamera = (ImageView) rootView.findViewById(id);
      if (bttnCamera == null) {
        break missingId;
      }

      id = R.id.bttn_cancel;
      ImageView bttnCancel = (ImageView) rootView.findViewById(id);
      if (bttnCancel == null) {
        break missingId;
      }

      id = R.id.bttn_edit_selected_media;
      TypefacedTextView bttnEditSelectedMedia = (TypefacedTextView) rootView.findViewById(id);
      if (bttnEditSelectedMedia == null) {
        break missingId;
      }

      id = R.id.bttn_photo;
      ImageView bttnPhoto = (ImageView) rootView.findViewById(id);
      if (bttnPhoto == null) {
        break missingId;
      }

      id = R.id.bttn_send;
      ImageView bttnSend = (ImageView) rootView.findViewById(id);
      if (bttnSend == null) {
        break missingId;
      }

      id = R.id.bttn_x_media_selected;
      ImageView bttnXMediaSelected = (ImageView) rootView.findViewById(id);
      if (bttnXMediaSelected == null) {
        break missingId;
      }

      id = R.id.bttn_x_reference_message;
      ImageView bttnXReferenceMessage = (ImageView) rootView.findViewById(id);
      if (bttnXReferenceMessage == null) {
        break missingId;
      }

      id = R.id.button_panel;
      RelativeLayout buttonPanel = (RelativeLayout) rootView.findViewById(id);
      if (buttonPanel == null) {
        break missingId;
      }

      id = R.id.center_divider;
      // Unlike the other lookups, this one skips the cast, so any view class carrying this id
      // passes.
      View centerDivider = rootView.findViewById(id);
      if (centerDivider == null) {
        break missingId;
      }

      id = R.id.character_counter;
      TypefacedTextView characterCounter = (TypefacedTextView) rootView.findViewById(id);
      if (characterCounter == null) {
        break missingId;
      }

      id = R.id.content;
      TypefacedTextView content = (TypefacedTextView) rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.input;
      // The cast throws ClassCastException if the view with R.id.input is any other EditText type,
      // instead of taking the missing-view path.
      MessagingEditText input = (MessagingEditText) rootView.findViewById(id);
      if (input == null) {
        break missingId;
      }

      id = R.id.input_area;
      RelativeLayout inputArea = (RelativeLayout) rootView.findViewById(id);
      if (inputArea == null) {
        break missingId;
      }

      id = R.id.left;
      ImageView left = (ImageView) rootView.findViewById(id);
      if (left == null) {
        break missingId;
      }

      id = R.id.media_counter;
      TypefacedTextView mediaCounter = (TypefacedTextView) rootView.findViewById(id);
      if (mediaCounter == null) {
        break missingId;
      }

      id = R.id.media_selector_container;
      RelativeLayout mediaSelectorContainer = (RelativeLayout) rootView.findViewById(id);
      if (mediaSelectorContainer == null) {
        break missingId;
      }

      id = R.id.message_area;
      RelativeLayout messageArea = (RelativeLayout) rootView.findViewById(id);
      if (messageArea == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = (ProgressBar) rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.reference_message_container;
      // reference_message_container and reference_message_content_container are separate ids, both
      // required and checked in that order.
      RelativeLayout referenceMessageContainer = (RelativeLayout) rootView.findViewById(id);
      if (referenceMessageContainer == null) {
        break missingId;
      }

      id = R.id.reference_message_content_container;
      RelativeLayout referenceMessageContentContainer = (RelativeLayout) rootView.findViewById(id);
      if (referenceMessageContentContainer == null) {
        break missingId;
      }

      id = R.id.right;
      ImageView right = (ImageView) rootView.findViewById(id);
      if (right == null) {
        break missingId;
      }

      // The root is cast, not looked up, so this step can never break out. It sits between right
      // and selected_media, matching the field order. A wrong root type therefore throws
      // ClassCastException here, before the remaining four lookups run.
      RelativeLayout root = (RelativeLayout) rootView;

      id = R.id.selected_media;
      ImageView selectedMedia = (ImageView) rootView.findViewById(id);
      if (selectedMedia == null) {
        break missingId;
      }

      id = R.id.selected_media_duration;
      TypefacedTextView selectedMediaDuration = (TypefacedTextView) rootView.findViewById(id);
      if (selectedMediaDuration == null) {
        break missingId;
      }

      id = R.id.sender_name;
      TypefacedTextView senderName = (TypefacedTextView) rootView.findViewById(id);
      if (senderName == null) {
        break missingId;
      }

      id = R.id.video_icon;
      // video_icon is the last id checked, so every other required view has been found once this
      // lookup passes.
      ImageView videoIcon = (ImageView) rootView.findViewById(id);
      if (videoIcon == null) {
        break missingId;
      }

      // This cast of rootView repeats the one made for root, so both fields reference the same
      // RelativeLayout.
      return new MessagingBinding((RelativeLayout) rootView, attachment, bttnAmpersat, bttnCamera,
          bttnCancel, bttnEditSelectedMedia, bttnPhoto, bttnSend, bttnXMediaSelected,
          bttnXReferenceMessage, buttonPanel, centerDivider, characterCounter, content, input,
          inputArea, left, mediaCounter, mediaSelectorContainer, messageArea, progress,
          referenceMessageContainer, referenceMessageContentContainer, right, root, selectedMedia,
          selectedMediaDuration, senderName, videoIcon);
    }
    // Reached only through a break, when id holds the first absent one of the twenty-seven
    // looked-up ids. getResourceName turns it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
