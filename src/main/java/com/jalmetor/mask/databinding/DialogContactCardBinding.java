/*
 * Binds the contact card dialog layout. inflate builds the tree and passes its LinearLayout root
 * to bind, which looks up twelve child views by ID and gives them to the private constructor. The
 * views include text views, image views, a ProgressBar and two containers, and every one is
 * required, so a layout lacking any of these IDs cannot be bound. Both inflate overloads end in
 * bind, so bind is the one place that enforces the ID and type rules.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class DialogContactCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TypefacedTextView about;

  @NonNull
  public final ImageView bttnEdit;

  @NonNull
  public final ImageView chat;

  /**
   * Must be a ProgressBar in the layout; the typed assignment in bind rejects other classes with
   * ClassCastException.
   */
  @NonNull
  public final ProgressBar chatProgress;

  @NonNull
  public final ImageView email;

  @NonNull
  public final ImageView ex;

  @NonNull
  public final TypefacedTextView expertise;

  /**
   * Unlike the dialog bindings that declare image as RoundedImageView, this one accepts any
   * ImageView at that ID.
   */
  @NonNull
  public final ImageView image;

  @NonNull
  public final RelativeLayout imageContainer;

  /**
   * Found by ID through findViewById on the root, which would match the root itself if the root
   * carried this ID.
   */
  @NonNull
  public final LinearLayout infoContainer;

  @NonNull
  public final TypefacedTextView name;

  @NonNull
  public final ImageView phone;

  private DialogContactCardBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView about, @NonNull ImageView bttnEdit, @NonNull ImageView chat,
      @NonNull ProgressBar chatProgress, @NonNull ImageView email, @NonNull ImageView ex,
      @NonNull TypefacedTextView expertise, @NonNull ImageView image,
      @NonNull RelativeLayout imageContainer, @NonNull LinearLayout infoContainer,
      @NonNull TypefacedTextView name, @NonNull ImageView phone) {
    this.rootView = rootView;
    this.about = about;
    this.bttnEdit = bttnEdit;
    this.chat = chat;
    this.chatProgress = chatProgress;
    this.email = email;
    this.ex = ex;
    this.expertise = expertise;
    this.image = image;
    this.imageContainer = imageContainer;
    this.infoContainer = infoContainer;
    this.name = name;
    this.phone = phone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContactCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent argument only supplies layout params during inflation. Attachment, when
    // requested, is the explicit addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_contact_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactCardBinding bind(@NonNull View rootView) {
    // Breaks out to the error below at the first missing view.
    int id;
    // Order affects only the error: with chat and phone both absent, the message names chat, the
    // earlier lookup, and phone is never tried.
    missingId: {
      id = R.id.about;
      TypefacedTextView about = rootView.findViewById(id);
      if (about == null) {
        break missingId;
      }

      id = R.id.bttn_edit;
      ImageView bttnEdit = rootView.findViewById(id);
      if (bttnEdit == null) {
        break missingId;
      }

      id = R.id.chat;
      ImageView chat = rootView.findViewById(id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.chat_progress;
      ProgressBar chatProgress = rootView.findViewById(id);
      if (chatProgress == null) {
        break missingId;
      }

      id = R.id.email;
      ImageView email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.ex;
      ImageView ex = rootView.findViewById(id);
      if (ex == null) {
        break missingId;
      }

      id = R.id.expertise;
      TypefacedTextView expertise = rootView.findViewById(id);
      if (expertise == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_container;
      RelativeLayout imageContainer = rootView.findViewById(id);
      if (imageContainer == null) {
        break missingId;
      }

      id = R.id.info_container;
      LinearLayout infoContainer = rootView.findViewById(id);
      if (infoContainer == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedTextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      // phone is the last lookup, so the root cast below runs only once all twelve views are
      // present.
      id = R.id.phone;
      ImageView phone = rootView.findViewById(id);
      if (phone == null) {
        break missingId;
      }

      return new DialogContactCardBinding((LinearLayout) rootView, about, bttnEdit, chat,
          chatProgress, email, ex, expertise, image, imageContainer, infoContainer, name, phone);
    }
    // Reached only via break, with id holding the ID that returned null; the NullPointerException
    // carries that ID's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
