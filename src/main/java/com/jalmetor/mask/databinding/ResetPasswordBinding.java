/*
 * Binds the reset_password layout, rooted at a FrameLayout, to six typed references: a
 * LinearLayout, two ImageViews, a nested RelativeLayout and two TypefacedEditText inputs. inflate
 * loads the layout and passes its root to bind. bind looks up each id in turn and either builds
 * the object or throws a NullPointerException naming the first id it could not find.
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

import com.jalmetor.mask.R;
import com.jalmetor.mask.views.TypefacedEditText;

/**
 * Only bind constructs it, so each public field is non-null.
 */
public final class ResetPasswordBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout fields;

  @NonNull
  public final ImageView key;

  @NonNull
  public final ImageView lock;

  @NonNull
  public final RelativeLayout loginScreen;

  @NonNull
  public final TypefacedEditText password;

  @NonNull
  public final TypefacedEditText passwordConfirm;

  private ResetPasswordBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout fields,
      @NonNull ImageView key, @NonNull ImageView lock, @NonNull RelativeLayout loginScreen,
      @NonNull TypefacedEditText password, @NonNull TypefacedEditText passwordConfirm) {
    this.rootView = rootView;
    this.fields = fields;
    this.key = key;
    this.lock = lock;
    this.loginScreen = loginScreen;
    this.password = password;
    this.passwordConfirm = passwordConfirm;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the layout root for bind. If
    // attachToParent is true, parent must not be null, because addView is then called on it.
    View root = inflater.inflate(R.layout.reset_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResetPasswordBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which names it in the exception below.
    int id;
    missingId: {
      id = R.id.fields;
      LinearLayout fields = rootView.findViewById(id);
      if (fields == null) {
        break missingId;
      }

      id = R.id.key;
      ImageView key = rootView.findViewById(id);
      if (key == null) {
        break missingId;
      }

      id = R.id.lock;
      ImageView lock = rootView.findViewById(id);
      if (lock == null) {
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

      id = R.id.password_confirm;
      TypefacedEditText passwordConfirm = rootView.findViewById(id);
      if (passwordConfirm == null) {
        break missingId;
      }

      return new ResetPasswordBinding((FrameLayout) rootView, fields, key, lock, loginScreen,
          password, passwordConfirm);
    }
    // Reached only by a break, with id still set to the lookup that failed. For example, if key
    // and lock are both absent, the message names key, the earlier check.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
