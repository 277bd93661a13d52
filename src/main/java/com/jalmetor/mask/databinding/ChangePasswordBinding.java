/*
 * Binds the password change layout: a LinearLayout root containing a nested field container, an
 * error text, two images, a RelativeLayout and three TypefacedEditText inputs. bind resolves the
 * eight children in a fixed order and builds the binding only if every one exists. Nothing here
 * reads or compares what the inputs contain.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.TypefacedEditText;

/**
 * The layout for changing the password.
 */
public final class ChangePasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A LinearLayout found under the ID fields; it is a child, not the root returned by getRoot().
   */
  @NonNull
  public final LinearLayout fields;

  /**
   * Bound from incorrect_password; its visibility and text are not touched here.
   */
  @NonNull
  public final TypefacedTextView incorrectPassword;

  @NonNull
  public final ImageView key;

  @NonNull
  public final ImageView lock;

  /**
   * This is a descendant RelativeLayout found by ID, unlike the root, which must be a
   * LinearLayout.
   */
  @NonNull
  public final RelativeLayout loginScreen;

  /**
   * The three edit fields are bound from old_password, password and password_confirm, in that
   * order.
   */
  @NonNull
  public final TypefacedEditText oldPassword;

  @NonNull
  public final TypefacedEditText password;

  @NonNull
  public final TypefacedEditText passwordConfirm;

  private ChangePasswordBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout fields,
      @NonNull TypefacedTextView incorrectPassword, @NonNull ImageView key, @NonNull ImageView lock,
      @NonNull RelativeLayout loginScreen, @NonNull TypefacedEditText oldPassword,
      @NonNull TypefacedEditText password, @NonNull TypefacedEditText passwordConfirm) {
    this.rootView = rootView;
    this.fields = fields;
    this.incorrectPassword = incorrectPassword;
    this.key = key;
    this.lock = lock;
    this.loginScreen = loginScreen;
    this.oldPassword = oldPassword;
    this.password = password;
    this.passwordConfirm = passwordConfirm;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached, and addView attaches it afterwards only when asked, which
    // throws if parent is null.
    View root = inflater.inflate(R.layout.change_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChangePasswordBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its ID.
    int id;
    // Lookups run from fields through password_confirm. A break on any of them skips the remaining
    // ones, so only the first missing child is ever reported.
    missingId: {
      id = R.id.fields;
      LinearLayout fields = (LinearLayout) rootView.findViewById(id);
      if (fields == null) {
        break missingId;
      }

      id = R.id.incorrect_password;
      TypefacedTextView incorrectPassword = (TypefacedTextView) rootView.findViewById(id);
      if (incorrectPassword == null) {
        break missingId;
      }

      id = R.id.key;
      ImageView key = (ImageView) rootView.findViewById(id);
      if (key == null) {
        break missingId;
      }

      id = R.id.lock;
      ImageView lock = (ImageView) rootView.findViewById(id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.login_screen;
      // Needs a RelativeLayout under this ID; any other view type fails the cast with
      // ClassCastException.
      RelativeLayout loginScreen = (RelativeLayout) rootView.findViewById(id);
      if (loginScreen == null) {
        break missingId;
      }

      id = R.id.old_password;
      TypefacedEditText oldPassword = (TypefacedEditText) rootView.findViewById(id);
      if (oldPassword == null) {
        break missingId;
      }

      id = R.id.password;
      TypefacedEditText password = (TypefacedEditText) rootView.findViewById(id);
      if (password == null) {
        break missingId;
      }

      // The last lookup; once it succeeds, all eight children are non-null for the constructor.
      id = R.id.password_confirm;
      TypefacedEditText passwordConfirm = (TypefacedEditText) rootView.findViewById(id);
      if (passwordConfirm == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, separately from the child lookups above.
      return new ChangePasswordBinding((LinearLayout) rootView, fields, incorrectPassword, key, lock,
          loginScreen, oldPassword, password, passwordConfirm);
    }
    // For example, if key is absent, the break leaves id at R.id.key, and the message names that
    // resource even when later views are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
