/*
 * Holds a typed reference to each view of the dialog_reveal_card layout, so callers read fields
 * instead of repeating findViewById. An instance comes from inflate, which builds the tree from
 * R.layout.dialog_reveal_card and passes its root to bind, or from bind on a tree the caller
 * already has. bind looks up the 23 child ids in order of their names, stops at the first one that
 * is absent and throws. A returned binding therefore never holds a null view, and its root must be
 * a FrameLayout, which getRoot hands back for placing on screen.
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

import com.jalmetor.library.core.views.AutoResizeTextView;
import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.mask.R;

/**
 * Implements ViewBinding, so code that knows only the interface can still get the root through
 * getRoot.
 */
public final class DialogRevealCardBinding implements ViewBinding {
  /**
   * Top of the tree; it stays private and is reached only through getRoot, with its concrete
   * FrameLayout type.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * A separate view from bttnPositive, which is an UpdatableButton; each has its own id and its
   * own lookup in bind.
   */
  @NonNull
  public final TypefacedTextView animatedBttnPositive;

  @NonNull
  public final LinearLayout bttnContainer;

  @NonNull
  public final TypefacedTextView bttnNegative;

  @NonNull
  public final UpdatableButton bttnPositive;

  @NonNull
  public final AutoResizeTextView confirmMessage;

  @NonNull
  public final LinearLayout contactInfoContainer;

  @NonNull
  public final AutoResizeTextView email;

  @NonNull
  public final LinearLayout emailContainer;

  @NonNull
  public final ImageView ex;

  @NonNull
  public final TypefacedTextView firstName;

  @NonNull
  public final LinearLayout firstNameContainer;

  @NonNull
  public final ImageView icnEmail;

  @NonNull
  public final ImageView icnPhone;

  /**
   * Both image and imageMini are RoundedImageView, found under the distinct ids image and
   * image_mini.
   */
  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final RelativeLayout imageContainer;

  @NonNull
  public final RoundedImageView imageMini;

  @NonNull
  public final LinearLayout infoContainer;

  @NonNull
  public final TypefacedTextView label;

  @NonNull
  public final TypefacedTextView lastName;

  @NonNull
  public final LinearLayout lastNameContainer;

  @NonNull
  public final AutoResizeTextView phone;

  @NonNull
  public final LinearLayout phoneContainer;

  @NonNull
  public final TypefacedTextView title;

  /**
   * Private, so instances come only from bind, which passes views it has already checked for null;
   * the argument order must match the call in bind exactly.
   */
  private DialogRevealCardBinding(@NonNull FrameLayout rootView,
      @NonNull TypefacedTextView animatedBttnPositive, @NonNull LinearLayout bttnContainer,
      @NonNull TypefacedTextView bttnNegative, @NonNull UpdatableButton bttnPositive,
      @NonNull AutoResizeTextView confirmMessage, @NonNull LinearLayout contactInfoContainer,
      @NonNull AutoResizeTextView email, @NonNull LinearLayout emailContainer, @NonNull ImageView ex,
      @NonNull TypefacedTextView firstName, @NonNull LinearLayout firstNameContainer,
      @NonNull ImageView icnEmail, @NonNull ImageView icnPhone, @NonNull RoundedImageView image,
      @NonNull RelativeLayout imageContainer, @NonNull RoundedImageView imageMini,
      @NonNull LinearLayout infoContainer, @NonNull TypefacedTextView label,
      @NonNull TypefacedTextView lastName, @NonNull LinearLayout lastNameContainer,
      @NonNull AutoResizeTextView phone, @NonNull LinearLayout phoneContainer,
      @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.animatedBttnPositive = animatedBttnPositive;
    this.bttnContainer = bttnContainer;
    this.bttnNegative = bttnNegative;
    this.bttnPositive = bttnPositive;
    this.confirmMessage = confirmMessage;
    this.contactInfoContainer = contactInfoContainer;
    this.email = email;
    this.emailContainer = emailContainer;
    this.ex = ex;
    this.firstName = firstName;
    this.firstNameContainer = firstNameContainer;
    this.icnEmail = icnEmail;
    this.icnPhone = icnPhone;
    this.image = image;
    this.imageContainer = imageContainer;
    this.imageMini = imageMini;
    this.infoContainer = infoContainer;
    this.label = label;
    this.lastName = lastName;
    this.lastNameContainer = lastNameContainer;
    this.phone = phone;
    this.phoneContainer = phoneContainer;
    this.title = title;
  }

  /**
   * Returns the same FrameLayout that bind received, narrowing the View return type that
   * ViewBinding declares.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes get no LayoutParams from a parent;
   * the caller must attach the root itself.
   */
  @NonNull
  public static DialogRevealCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with true and a null parent,
   * parent.addView throws NullPointerException.
   */
  @NonNull
  public static DialogRevealCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the returned View is the layout's own root rather than
    // parent, which bind needs to search and cast; parent is still passed so the root gets
    // LayoutParams of the matching type.
    View root = inflater.inflate(R.layout.dialog_reveal_card, parent, false);
    // addView puts the root after the existing children of parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run after attaching, so if an id is missing the exception is thrown while the root
    // already sits in parent.
    return bind(root);
  }

  /**
   * findViewById searches rootView and all its descendants, so each id may sit at any depth; a
   * view of the wrong class under an id throws ClassCastException at its assignment rather than
   * reaching the null check.
   */
  @NonNull
  public static DialogRevealCardBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The found views are in scope only inside this block, so the constructor call must stay in
    // it; leaving the block by break always means id holds the view that is missing.
    missingId: {
      id = R.id.animated_bttn_positive;
      TypefacedTextView animatedBttnPositive = rootView.findViewById(id);
      if (animatedBttnPositive == null) {
        break missingId;
      }

      id = R.id.bttn_container;
      LinearLayout bttnContainer = rootView.findViewById(id);
      if (bttnContainer == null) {
        break missingId;
      }

      id = R.id.bttn_negative;
      TypefacedTextView bttnNegative = rootView.findViewById(id);
      if (bttnNegative == null) {
        break missingId;
      }

      id = R.id.bttn_positive;
      UpdatableButton bttnPositive = rootView.findViewById(id);
      if (bttnPositive == null) {
        break missingId;
      }

      id = R.id.confirm_message;
      AutoResizeTextView confirmMessage = rootView.findViewById(id);
      if (confirmMessage == null) {
        break missingId;
      }

      id = R.id.contact_info_container;
      LinearLayout contactInfoContainer = rootView.findViewById(id);
      if (contactInfoContainer == null) {
        break missingId;
      }

      id = R.id.email;
      AutoResizeTextView email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.email_container;
      LinearLayout emailContainer = rootView.findViewById(id);
      if (emailContainer == null) {
        break missingId;
      }

      id = R.id.ex;
      ImageView ex = rootView.findViewById(id);
      if (ex == null) {
        break missingId;
      }

      id = R.id.first_name;
      TypefacedTextView firstName = rootView.findViewById(id);
      if (firstName == null) {
        break missingId;
      }

      id = R.id.first_name_container;
      LinearLayout firstNameContainer = rootView.findViewById(id);
      if (firstNameContainer == null) {
        break missingId;
      }

      id = R.id.icn_email;
      ImageView icnEmail = rootView.findViewById(id);
      if (icnEmail == null) {
        break missingId;
      }

      id = R.id.icn_phone;
      ImageView icnPhone = rootView.findViewById(id);
      if (icnPhone == null) {
        break missingId;
      }

      id = R.id.image;
      RoundedImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_container;
      RelativeLayout imageContainer = rootView.findViewById(id);
      if (imageContainer == null) {
        break missingId;
      }

      id = R.id.image_mini;
      RoundedImageView imageMini = rootView.findViewById(id);
      if (imageMini == null) {
        break missingId;
      }

      id = R.id.info_container;
      LinearLayout infoContainer = rootView.findViewById(id);
      if (infoContainer == null) {
        break missingId;
      }

      id = R.id.label;
      TypefacedTextView label = rootView.findViewById(id);
      if (label == null) {
        break missingId;
      }

      id = R.id.last_name;
      TypefacedTextView lastName = rootView.findViewById(id);
      if (lastName == null) {
        break missingId;
      }

      id = R.id.last_name_container;
      LinearLayout lastNameContainer = rootView.findViewById(id);
      if (lastNameContainer == null) {
        break missingId;
      }

      id = R.id.phone;
      AutoResizeTextView phone = rootView.findViewById(id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.phone_container;
      LinearLayout phoneContainer = rootView.findViewById(id);
      if (phoneContainer == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException when rootView is not a FrameLayout, even when every id
      // was found.
      return new DialogRevealCardBinding((FrameLayout) rootView, animatedBttnPositive, bttnContainer,
          bttnNegative, bttnPositive, confirmMessage, contactInfoContainer, email, emailContainer,
          ex, firstName, firstNameContainer, icnEmail, icnPhone, image, imageContainer, imageMini,
          infoContainer, label, lastName, lastNameContainer, phone, phoneContainer, title);
    }
    // getResourceName gives the full name in the form package:id/name, so the message names the
    // absent view; for example, a layout lacking only R.id.phone gets here after 20 lookups
    // succeed.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id is reported, even when several are absent, and it is thrown as
    // NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
