/*
 * Binds the login_linkedin layout, a RelativeLayout root wrapping one UpdatableTextView button, to
 * typed fields. inflate creates the tree and passes it to bind. bind resolves the button by ID and
 * builds the binding, or throws with the button's resource name when it is absent.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.UpdatableTextView;
import com.jalmetor.mask.R;

public final class LoginLinkedinBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final UpdatableTextView bttnLinkedinLogin;

  private LoginLinkedinBinding(@NonNull RelativeLayout rootView,
      @NonNull UpdatableTextView bttnLinkedinLogin) {
    this.rootView = rootView;
    this.bttnLinkedinLogin = bttnLinkedinLogin;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginLinkedinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginLinkedinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached by the inflater itself. attachToParent true leads to the addView call below,
    // which throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.login_linkedin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginLinkedinBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The only lookup. A miss breaks out with id still set to R.id.bttn_linkedin_login, which
      // the message below converts to a name.
      id = R.id.bttn_linkedin_login;
      UpdatableTextView bttnLinkedinLogin = rootView.findViewById(id);
      if (bttnLinkedinLogin == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here, after the button check
      // has passed.
      return new LoginLinkedinBinding((RelativeLayout) rootView, bttnLinkedinLogin);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
