/*
 * Binds the login_apple layout, a RelativeLayout root wrapping a single UpdatableTextView button.
 * inflate creates the tree and calls bind. bind returns the pair only when the button is present,
 * otherwise it throws with the button's resource name.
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

public final class LoginAppleBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final UpdatableTextView bttnAppleLogin;

  private LoginAppleBinding(@NonNull RelativeLayout rootView,
      @NonNull UpdatableTextView bttnAppleLogin) {
    this.rootView = rootView;
    this.bttnAppleLogin = bttnAppleLogin;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginAppleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginAppleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, then attaches through addView if asked. Passing attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.login_apple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginAppleBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // With one required view, the labeled block has a single exit. A miss leaves id at
      // R.id.bttn_apple_login for the message below.
      id = R.id.bttn_apple_login;
      UpdatableTextView bttnAppleLogin = rootView.findViewById(id);
      if (bttnAppleLogin == null) {
        break missingId;
      }

      // Casting to RelativeLayout throws ClassCastException if the layout root changes type.
      return new LoginAppleBinding((RelativeLayout) rootView, bttnAppleLogin);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
