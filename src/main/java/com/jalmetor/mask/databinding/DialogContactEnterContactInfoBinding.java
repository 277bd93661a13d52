/*
 * Wraps the inflated dialog_contact_enter_contact_info layout and holds a typed reference to its
 * root and to each of its twenty-one looked-up child views. Both inflate overloads inflate the
 * layout and hand the result to bind, and a caller can also pass an already inflated view straight
 * to bind. bind looks up every view by ID in a fixed order and builds the object only when all are
 * found; otherwise it throws, naming the first ID it could not find. The view fields are public
 * and final, so callers read views from them directly with no further lookups.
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

import com.jalmetor.library.core.views.LinearLayout;
import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.TypefacedEditText;

public final class DialogContactEnterContactInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The private constructor sets each public view field once. Because bind checks every lookup for
   * null before calling it, none of these fields is null on a constructed binding.
   */
  @NonNull
  public final TypefacedTextView bttnContactInfoType;

  @NonNull
  public final TypefacedTextView bttnNegative;

  @NonNull
  public final UpdatableButton bttnPositive;

  @NonNull
  public final RelativeLayout contactInfoContainer;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final TypefacedTextView countryCode;

  /**
   * email and number come from the app's own views package, not the library. If the layout puts
   * another class under these IDs, the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final TypefacedEditText email;

  @NonNull
  public final ImageView emailContactBook;

  @NonNull
  public final RelativeLayout emailContainer;

  @NonNull
  public final TypefacedTextView enterContactInfo;

  @NonNull
  public final ImageView ex;

  @NonNull
  public final TypefacedTextView finePrint;

  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final RelativeLayout imageContainer;

  @NonNull
  public final ImageView invalid;

  @NonNull
  public final TypefacedEditText number;

  @NonNull
  public final RelativeLayout numberContainer;

  @NonNull
  public final ImageView phoneContactBook;

  /**
   * Declared as plain View, so a view of any class under R.id.separator satisfies the lookup; only
   * its presence is checked.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final TypefacedTextView status;

  @NonNull
  public final TypefacedTextView title;

  /**
   * Private, so the only way to get an instance is bind, which calls this only after all
   * twenty-one lookups returned non-null views.
   */
  private DialogContactEnterContactInfoBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView bttnContactInfoType, @NonNull TypefacedTextView bttnNegative,
      @NonNull UpdatableButton bttnPositive, @NonNull RelativeLayout contactInfoContainer,
      @NonNull RelativeLayout container, @NonNull TypefacedTextView countryCode,
      @NonNull TypefacedEditText email, @NonNull ImageView emailContactBook,
      @NonNull RelativeLayout emailContainer, @NonNull TypefacedTextView enterContactInfo,
      @NonNull ImageView ex, @NonNull TypefacedTextView finePrint, @NonNull RoundedImageView image,
      @NonNull RelativeLayout imageContainer, @NonNull ImageView invalid,
      @NonNull TypefacedEditText number, @NonNull RelativeLayout numberContainer,
      @NonNull ImageView phoneContactBook, @NonNull View separator,
      @NonNull TypefacedTextView status, @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.bttnContactInfoType = bttnContactInfoType;
    this.bttnNegative = bttnNegative;
    this.bttnPositive = bttnPositive;
    this.contactInfoContainer = contactInfoContainer;
    this.container = container;
    this.countryCode = countryCode;
    this.email = email;
    this.emailContactBook = emailContactBook;
    this.emailContainer = emailContainer;
    this.enterContactInfo = enterContactInfo;
    this.ex = ex;
    this.finePrint = finePrint;
    this.image = image;
    this.imageContainer = imageContainer;
    this.invalid = invalid;
    this.number = number;
    this.numberContainer = numberContainer;
    this.phoneContactBook = phoneContactBook;
    this.separator = separator;
    this.status = status;
    this.title = title;
  }

  /**
   * The root is the LinearLayout from com.jalmetor.library.core.views, not
   * android.widget.LinearLayout, matching the cast in bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false). With no parent the inflater has nothing to build
   * LayoutParams from, so the root's layout_ attributes are not applied until some container adds
   * it.
   */
  @NonNull
  public static DialogContactEnterContactInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactEnterContactInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when attaching, so inflate returns the layout's own root
    // rather than the parent. The parent, if given, only supplies LayoutParams.
    View root = inflater.inflate(R.layout.dialog_contact_enter_contact_info, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, because addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactEnterContactInfoBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // Labeled block: any failed lookup breaks past the return to the throw below, and id still
    // holds the resource ID that failed.
    missingId: {
      // Lookups run in alphabetical order of the ID names, which decides what is reported when
      // several views are missing. With both email and title absent, the exception names email,
      // because the block is left before title is looked up.
      id = R.id.bttn_contact_info_type;
      // findViewById searches rootView and its descendants, and its generic result is cast to the
      // declared type. A view of the wrong class under this ID throws ClassCastException here
      // rather than the missing-view exception.
      TypefacedTextView bttnContactInfoType = rootView.findViewById(id);
      if (bttnContactInfoType == null) {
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

      id = R.id.contact_info_container;
      RelativeLayout contactInfoContainer = rootView.findViewById(id);
      if (contactInfoContainer == null) {
        break missingId;
      }

      id = R.id.container;
      RelativeLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.country_code;
      TypefacedTextView countryCode = rootView.findViewById(id);
      if (countryCode == null) {
        break missingId;
      }

      id = R.id.email;
      TypefacedEditText email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.email_contact_book;
      ImageView emailContactBook = rootView.findViewById(id);
      if (emailContactBook == null) {
        break missingId;
      }

      id = R.id.email_container;
      RelativeLayout emailContainer = rootView.findViewById(id);
      if (emailContainer == null) {
        break missingId;
      }

      id = R.id.enter_contact_info;
      TypefacedTextView enterContactInfo = rootView.findViewById(id);
      if (enterContactInfo == null) {
        break missingId;
      }

      id = R.id.ex;
      ImageView ex = rootView.findViewById(id);
      if (ex == null) {
        break missingId;
      }

      id = R.id.fine_print;
      TypefacedTextView finePrint = rootView.findViewById(id);
      if (finePrint == null) {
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

      id = R.id.invalid;
      ImageView invalid = rootView.findViewById(id);
      if (invalid == null) {
        break missingId;
      }

      id = R.id.number;
      TypefacedEditText number = rootView.findViewById(id);
      if (number == null) {
        break missingId;
      }

      id = R.id.number_container;
      RelativeLayout numberContainer = rootView.findViewById(id);
      if (numberContainer == null) {
        break missingId;
      }

      id = R.id.phone_contact_book;
      ImageView phoneContactBook = rootView.findViewById(id);
      if (phoneContactBook == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.status;
      TypefacedTextView status = rootView.findViewById(id);
      if (status == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast throws ClassCastException if the layout
      // root is not the library LinearLayout.
      return new DialogContactEnterContactInfoBinding((LinearLayout) rootView, bttnContactInfoType,
          bttnNegative, bttnPositive, contactInfoContainer, container, countryCode, email,
          emailContactBook, emailContainer, enterContactInfo, ex, finePrint, image, imageContainer,
          invalid, number, numberContainer, phoneContactBook, separator, status, title);
    }
    // getResourceName turns the failed ID into a package:type/entry string, for example one ending
    // in id/title when only the title lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so no caller ever receives a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
