/*
 * Binds the login_google layout: a RelativeLayout root and one UpdatableTextView button found by
 * ID. inflate creates the tree from the resource and calls bind, which returns the binding or
 * throws naming the missing button.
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

public final class LoginGoogleBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final UpdatableTextView bttnGoogleLogin;

  private LoginGoogleBinding(@NonNull RelativeLayout rootView,
      @NonNull UpdatableTextView bttnGoogleLogin) {
    this.rootView = rootView;
    this.bttnGoogleLogin = bttnGoogleLogin;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginGoogleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginGoogleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the root layout params without attaching it. addView
    // then attaches it only on request, which requires a non-null parent.
    View root = inflater.inflate(R.layout.login_google, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginGoogleBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // findViewById searches the root and its descendants. A button with this ID anywhere in the
      // tree satisfies the lookup, as long as it is an UpdatableTextView.
      id = R.id.bttn_google_login;
      UpdatableTextView bttnGoogleLogin = rootView.findViewById(id);
      if (bttnGoogleLogin == null) {
        break missingId;
      }

      return new LoginGoogleBinding((RelativeLayout) rootView, bttnGoogleLogin);
    }
    // getResourceName turns R.id.bttn_google_login into its readable resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
