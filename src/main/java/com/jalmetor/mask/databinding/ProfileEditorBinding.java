/*
 * Turns the profile_editor layout into a typed holder of its views, so callers reach each input,
 * label, row, image and scroll view through a final field instead of repeated id lookups. Either
 * inflate overload loads the layout and hands the root to bind. bind looks up every child by id in
 * a fixed order, checks each for null, and only then calls the private constructor. A layout
 * missing any listed id produces no binding, only a NullPointerException naming the first absent
 * id. The object holds no state beyond these references, and getRoot returns the view that bind
 * received.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.TypefacedEditText;

/**
 * Instances exist only through bind, because the constructor is private, so every public field has
 * already passed its null check and can be used without one.
 */
public final class ProfileEditorBinding implements ViewBinding {
  /**
   * The root is the very view handed to bind, cast to LinearLayout rather than looked up by id. It
   * stays private and is reached through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TypefacedEditText about;

  @NonNull
  public final TypefacedTextView aboutLabel;

  @NonNull
  public final TypefacedTextView birthday;

  @NonNull
  public final LinearLayout birthdayContainer;

  @NonNull
  public final LinearLayout birthdayRow;

  @NonNull
  public final ImageView bttnCamera;

  @NonNull
  public final TypefacedTextView countryCode;

  @NonNull
  public final TypefacedEditText email;

  @NonNull
  public final TypefacedTextView emailLabel;

  @NonNull
  public final TypefacedTextView expertise;

  @NonNull
  public final TypefacedTextView expertiseLabel;

  @NonNull
  public final LinearLayout expertiseRow;

  @NonNull
  public final TypefacedEditText firstName;

  @NonNull
  public final LinearLayout firstNameContainer;

  @NonNull
  public final TypefacedTextView firstNameLabel;

  @NonNull
  public final ViewFlipper genderFlipper;

  @NonNull
  public final TypefacedTextView genderPopupLink;

  @NonNull
  public final ImageView image;

  @NonNull
  public final RelativeLayout imageContainer;

  @NonNull
  public final TypefacedEditText lastName;

  @NonNull
  public final LinearLayout lastNameContainer;

  @NonNull
  public final TypefacedTextView lastNameLabel;

  @NonNull
  public final ImageView left;

  @NonNull
  public final TypefacedTextView location;

  @NonNull
  public final LinearLayout locationRow;

  @NonNull
  public final TypefacedEditText name;

  @NonNull
  public final LinearLayout nameContainer;

  @NonNull
  public final TypefacedTextView nameLabel;

  @NonNull
  public final TypefacedEditText phone;

  @NonNull
  public final TypefacedTextView phoneLabel;

  @NonNull
  public final ImageView right;

  @NonNull
  public final NestedScrollView scrollView;

  /**
   * Stores the already checked references one to one. Parameter order follows the field order,
   * which is alphabetical by field name, and bind passes them in that same order. Many parameters
   * share a type, such as TypefacedEditText, so swapping two would still compile but bind the
   * wrong views. Adding a view means updating the fields, this list and the call in bind together.
   */
  private ProfileEditorBinding(@NonNull LinearLayout rootView, @NonNull TypefacedEditText about,
      @NonNull TypefacedTextView aboutLabel, @NonNull TypefacedTextView birthday,
      @NonNull LinearLayout birthdayContainer, @NonNull LinearLayout birthdayRow,
      @NonNull ImageView bttnCamera, @NonNull TypefacedTextView countryCode,
      @NonNull TypefacedEditText email, @NonNull TypefacedTextView emailLabel,
      @NonNull TypefacedTextView expertise, @NonNull TypefacedTextView expertiseLabel,
      @NonNull LinearLayout expertiseRow, @NonNull TypefacedEditText firstName,
      @NonNull LinearLayout firstNameContainer, @NonNull TypefacedTextView firstNameLabel,
      @NonNull ViewFlipper genderFlipper, @NonNull TypefacedTextView genderPopupLink,
      @NonNull ImageView image, @NonNull RelativeLayout imageContainer,
      @NonNull TypefacedEditText lastName, @NonNull LinearLayout lastNameContainer,
      @NonNull TypefacedTextView lastNameLabel, @NonNull ImageView left,
      @NonNull TypefacedTextView location, @NonNull LinearLayout locationRow,
      @NonNull TypefacedEditText name, @NonNull LinearLayout nameContainer,
      @NonNull TypefacedTextView nameLabel, @NonNull TypefacedEditText phone,
      @NonNull TypefacedTextView phoneLabel, @NonNull ImageView right,
      @NonNull NestedScrollView scrollView) {
    this.rootView = rootView;
    this.about = about;
    this.aboutLabel = aboutLabel;
    this.birthday = birthday;
    this.birthdayContainer = birthdayContainer;
    this.birthdayRow = birthdayRow;
    this.bttnCamera = bttnCamera;
    this.countryCode = countryCode;
    this.email = email;
    this.emailLabel = emailLabel;
    this.expertise = expertise;
    this.expertiseLabel = expertiseLabel;
    this.expertiseRow = expertiseRow;
    this.firstName = firstName;
    this.firstNameContainer = firstNameContainer;
    this.firstNameLabel = firstNameLabel;
    this.genderFlipper = genderFlipper;
    this.genderPopupLink = genderPopupLink;
    this.image = image;
    this.imageContainer = imageContainer;
    this.lastName = lastName;
    this.lastNameContainer = lastNameContainer;
    this.lastNameLabel = lastNameLabel;
    this.left = left;
    this.location = location;
    this.locationRow = locationRow;
    this.name = name;
    this.nameContainer = nameContainer;
    this.nameLabel = nameLabel;
    this.phone = phone;
    this.phoneLabel = phoneLabel;
    this.right = right;
    this.scrollView = scrollView;
  }

  /**
   * Satisfies ViewBinding with the narrower LinearLayout type, so callers need no cast. It is the
   * same object passed to bind, whether inflated here or supplied by the caller.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while always using false lets the inflater build LayoutParams suited to
    // parent's type without attaching yet. Attaching happens below so that bind always receives
    // the layout root itself, rather than parent, which inflate returns when it attaches.
    View root = inflater.inflate(R.layout.profile_editor, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileEditorBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception below.
    int id;
    missingId: {
      // findViewById searches rootView and its descendants. Ids that other layouts also use, such
      // as email or first_name, cause no clash, because only views under this root are found.
      id = R.id.about;
      TypefacedEditText about = rootView.findViewById(id);
      if (about == null) {
        break missingId;
      }

      id = R.id.about_label;
      TypefacedTextView aboutLabel = rootView.findViewById(id);
      if (aboutLabel == null) {
        break missingId;
      }

      id = R.id.birthday;
      TypefacedTextView birthday = rootView.findViewById(id);
      if (birthday == null) {
        break missingId;
      }

      id = R.id.birthday_container;
      LinearLayout birthdayContainer = rootView.findViewById(id);
      if (birthdayContainer == null) {
        break missingId;
      }

      id = R.id.birthday_row;
      LinearLayout birthdayRow = rootView.findViewById(id);
      if (birthdayRow == null) {
        break missingId;
      }

      id = R.id.bttn_camera;
      ImageView bttnCamera = rootView.findViewById(id);
      if (bttnCamera == null) {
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

      id = R.id.email_label;
      TypefacedTextView emailLabel = rootView.findViewById(id);
      if (emailLabel == null) {
        break missingId;
      }

      id = R.id.expertise;
      TypefacedTextView expertise = rootView.findViewById(id);
      if (expertise == null) {
        break missingId;
      }

      id = R.id.expertise_label;
      TypefacedTextView expertiseLabel = rootView.findViewById(id);
      if (expertiseLabel == null) {
        break missingId;
      }

      id = R.id.expertise_row;
      LinearLayout expertiseRow = rootView.findViewById(id);
      if (expertiseRow == null) {
        break missingId;
      }

      id = R.id.first_name;
      TypefacedEditText firstName = rootView.findViewById(id);
      if (firstName == null) {
        break missingId;
      }

      id = R.id.first_name_container;
      LinearLayout firstNameContainer = rootView.findViewById(id);
      if (firstNameContainer == null) {
        break missingId;
      }

      id = R.id.first_name_label;
      TypefacedTextView firstNameLabel = rootView.findViewById(id);
      if (firstNameLabel == null) {
        break missingId;
      }

      id = R.id.gender_flipper;
      ViewFlipper genderFlipper = rootView.findViewById(id);
      if (genderFlipper == null) {
        break missingId;
      }

      id = R.id.gender_popup_link;
      TypefacedTextView genderPopupLink = rootView.findViewById(id);
      if (genderPopupLink == null) {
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

      id = R.id.last_name;
      TypefacedEditText lastName = rootView.findViewById(id);
      if (lastName == null) {
        break missingId;
      }

      id = R.id.last_name_container;
      LinearLayout lastNameContainer = rootView.findViewById(id);
      if (lastNameContainer == null) {
        break missingId;
      }

      id = R.id.last_name_label;
      TypefacedTextView lastNameLabel = rootView.findViewById(id);
      if (lastNameLabel == null) {
        break missingId;
      }

      id = R.id.left;
      ImageView left = rootView.findViewById(id);
      if (left == null) {
        break missingId;
      }

      id = R.id.location;
      TypefacedTextView location = rootView.findViewById(id);
      if (location == null) {
        break missingId;
      }

      id = R.id.location_row;
      LinearLayout locationRow = rootView.findViewById(id);
      if (locationRow == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedEditText name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.name_container;
      LinearLayout nameContainer = rootView.findViewById(id);
      if (nameContainer == null) {
        break missingId;
      }

      id = R.id.name_label;
      TypefacedTextView nameLabel = rootView.findViewById(id);
      if (nameLabel == null) {
        break missingId;
      }

      id = R.id.phone;
      TypefacedEditText phone = rootView.findViewById(id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.phone_label;
      TypefacedTextView phoneLabel = rootView.findViewById(id);
      if (phoneLabel == null) {
        break missingId;
      }

      id = R.id.right;
      ImageView right = rootView.findViewById(id);
      if (right == null) {
        break missingId;
      }

      // This is the last check; once it passes, every local above is non-null.
      id = R.id.scroll_view;
      NestedScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      // Reached only when all 32 lookups found a view; the arguments follow the constructor's
      // order.
      return new ProfileEditorBinding((LinearLayout) rootView, about, aboutLabel, birthday,
          birthdayContainer, birthdayRow, bttnCamera, countryCode, email, emailLabel, expertise,
          expertiseLabel, expertiseRow, firstName, firstNameContainer, firstNameLabel, genderFlipper,
          genderPopupLink, image, imageContainer, lastName, lastNameContainer, lastNameLabel, left,
          location, locationRow, name, nameContainer, nameLabel, phone, phoneLabel, right,
          scrollView);
    }
    // Only a break reaches this line, since the block ends in a return. id then holds the failing
    // lookup's id, and getResourceName turns it into package:type/entry form. For example, if both
    // birthday and email were absent, the message ends in id/birthday, the earlier check. Labels
    // have their own namespace in Java, so this local may share the label's name.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than returning a null binding, so callers never
    // receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
