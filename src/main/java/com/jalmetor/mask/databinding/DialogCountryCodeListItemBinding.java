/*
 * Binds the two text views of the dialog_country_code_list_item layout under a framework
 * LinearLayout root. inflate creates the view and passes it to bind, which looks up both views and
 * throws, naming the ID, if either is missing.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class DialogCountryCodeListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TypefacedTextView countryCode;

  @NonNull
  public final TypefacedTextView countryName;

  private DialogCountryCodeListItemBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView countryCode, @NonNull TypefacedTextView countryName) {
    // The constructor runs only from bind, after both lookups returned non-null views, so both
    // public fields are always set.
    this.rootView = rootView;
    this.countryCode = countryCode;
    this.countryName = countryName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCountryCodeListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes get no LayoutParams until a container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCountryCodeListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout root is returned; a true attachToParent requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.dialog_country_code_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCountryCodeListItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // If country_code is missing, country_name is never looked up, and the exception names
    // country_code.
    missingId: {
      id = R.id.country_code;
      TypefacedTextView countryCode = rootView.findViewById(id);
      if (countryCode == null) {
        break missingId;
      }

      id = R.id.country_name;
      TypefacedTextView countryName = rootView.findViewById(id);
      if (countryName == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new DialogCountryCodeListItemBinding((LinearLayout) rootView, countryCode,
          countryName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
