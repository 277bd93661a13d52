/*
 * Binds the login layout, the largest tree here, to fourteen typed references: the FrameLayout
 * root and thirteen children found by ID. inflate builds the tree from R.layout.login and passes
 * its root to bind. bind looks up every child, stopping at the first one absent, and passes them
 * all to the private constructor. An instance therefore exists only when each view is present with
 * its declared type, so callers can use the public fields without null checks.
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

import com.jalmetor.library.core.views.EcoGallery;
import com.jalmetor.library.core.views.TypefacedButton;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.TypefacedEditText;

public final class LoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Found by ID below, so it is a separate view from the root even though both are FrameLayouts.
   */
  @NonNull
  public final FrameLayout bttnContainer;

  @NonNull
  public final TypefacedButton bttnLogin;

  @NonNull
  public final LinearLayout ellipses;

  @NonNull
  public final TypefacedEditText email;

  @NonNull
  public final LinearLayout fields;

  @NonNull
  public final TypefacedTextView forgotPass;

  @NonNull
  public final EcoGallery gallery;

  /**
   * A RelativeLayout found by ID inside the FrameLayout root, not the root itself.
   */
  @NonNull
  public final RelativeLayout loginScreen;

  @NonNull
  public final TypefacedEditText password;

  @NonNull
  public final ImageView primaryAppIcon;

  @NonNull
  public final ImageView secondaryAppIcon;

  @NonNull
  public final TypefacedTextView signup;

  @NonNull
  public final LinearLayout socialContainer;

  /**
   * Parameter order must match the call at the end of bind, and several share a type (three
   * LinearLayouts, two ImageViews, two TypefacedTextViews, two TypefacedEditTexts), so swapping
   * two of them still compiles but binds the wrong views.
   */
  private LoginBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout bttnContainer,
      @NonNull TypefacedButton bttnLogin, @NonNull LinearLayout ellipses,
      @NonNull TypefacedEditText email, @NonNull LinearLayout fields,
      @NonNull TypefacedTextView forgotPass, @NonNull EcoGallery gallery,
      @NonNull RelativeLayout loginScreen, @NonNull TypefacedEditText password,
      @NonNull ImageView primaryAppIcon, @NonNull ImageView secondaryAppIcon,
      @NonNull TypefacedTextView signup, @NonNull LinearLayout socialContainer) {
    this.rootView = rootView;
    this.bttnContainer = bttnContainer;
    this.bttnLogin = bttnLogin;
    this.ellipses = ellipses;
    this.email = email;
    this.fields = fields;
    this.forgotPass = forgotPass;
    this.gallery = gallery;
    this.loginScreen = loginScreen;
    this.password = password;
    this.primaryAppIcon = primaryAppIcon;
    this.secondaryAppIcon = secondaryAppIcon;
    this.signup = signup;
    this.socialContainer = socialContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates with attach false even when attachToParent is true, so layout params come from
    // parent while the addView call below does the attaching. That call needs a non-null parent.
    View root = inflater.inflate(R.layout.login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    int id;
    // Thirteen lookups run in alphabetical order of their IDs, and each sets id first. Example: if
    // ellipses and signup are both absent, the scan stops at ellipses, the third lookup, so the
    // exception names ellipses and signup is never checked.
    missingId: {
      id = R.id.bttn_container;
      FrameLayout bttnContainer = rootView.findViewById(id);
      if (bttnContainer == null) {
        break missingId;
      }

      id = R.id.bttn_login;
      // A TypefacedButton from the core library. findViewById casts to this declared type, so a
      // different class in the layout throws ClassCastException here.
      TypefacedButton bttnLogin = rootView.findViewById(id);
      if (bttnLogin == null) {
        break missingId;
      }

      id = R.id.ellipses;
      LinearLayout ellipses = rootView.findViewById(id);
      if (ellipses == null) {
        break missingId;
      }

      id = R.id.email;
      // email and password come from com.jalmetor.mask.views, unlike the core-library views around
      // them. Changing their tag in the layout without changing the type here throws
      // ClassCastException.
      TypefacedEditText email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.fields;
      LinearLayout fields = rootView.findViewById(id);
      if (fields == null) {
        break missingId;
      }

      id = R.id.forgot_pass;
      TypefacedTextView forgotPass = rootView.findViewById(id);
      if (forgotPass == null) {
        break missingId;
      }

      id = R.id.gallery;
      EcoGallery gallery = rootView.findViewById(id);
      if (gallery == null) {
        break missingId;
      }

      id = R.id.login_screen;
      RelativeLayout loginScreen = rootView.findViewById(id);
      if (loginScreen == null) {
        break missingId;
      }

      id = R.id.password;
      TypefacedEditText password = rootView.findViewById(id);
      if (password == null) {
        break missingId;
      }

      id = R.id.primary_app_icon;
      ImageView primaryAppIcon = rootView.findViewById(id);
      if (primaryAppIcon == null) {
        break missingId;
      }

      id = R.id.secondary_app_icon;
      ImageView secondaryAppIcon = rootView.findViewById(id);
      if (secondaryAppIcon == null) {
        break missingId;
      }

      id = R.id.signup;
      TypefacedTextView signup = rootView.findViewById(id);
      if (signup == null) {
        break missingId;
      }

      id = R.id.social_container;
      LinearLayout socialContainer = rootView.findViewById(id);
      if (socialContainer == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout only after every child is found, so a missing child is
      // reported before a wrong root type.
      return new LoginBinding((FrameLayout) rootView, bttnContainer, bttnLogin, ellipses, email,
          fields, forgotPass, gallery, loginScreen, password, primaryAppIcon, secondaryAppIcon,
          signup, socialContainer);
    }
    // Reached only through a break. It turns the numeric id into a resource name so the exception
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
