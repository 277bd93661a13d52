/*
 * Holds typed references to the seven looked-up child views of the dialog_country_code_picker
 * layout, whose root is a FrameLayout, so getRoot returns that type. inflate creates the tree and
 * passes it to bind, and bind can also take a view inflated elsewhere. bind looks up every ID in
 * alphabetical order and builds the binding only when all views exist; otherwise it throws, naming
 * the first missing ID.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedButton;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

import kankan.wheel.widget.WheelView;

public final class DialogCountryCodePickerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TypefacedTextView bttnNegative;

  /**
   * Here the positive button is a TypefacedButton; the typed lookup in bind fails with
   * ClassCastException if the layout holds another class.
   */
  @NonNull
  public final TypefacedButton bttnPositive;

  /**
   * WheelView comes from the kankan wheel library, so the layout must use that class under
   * R.id.country_code_list.
   */
  @NonNull
  public final WheelView countryCodeList;

  @NonNull
  public final ImageView ex;

  @NonNull
  public final RelativeLayout selectedContainer;

  /**
   * Typed as plain View, so only the presence of R.id.separator is checked, not its class.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final TypefacedTextView title;

  /**
   * Private, so bind is the only way to get an instance, and it calls this only after all seven
   * lookups succeed; no field is ever null.
   */
  private DialogCountryCodePickerBinding(@NonNull FrameLayout rootView,
      @NonNull TypefacedTextView bttnNegative, @NonNull TypefacedButton bttnPositive,
      @NonNull WheelView countryCodeList, @NonNull ImageView ex,
      @NonNull RelativeLayout selectedContainer, @NonNull View separator,
      @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.bttnNegative = bttnNegative;
    this.bttnPositive = bttnPositive;
    this.countryCodeList = countryCodeList;
    this.ex = ex;
    this.selectedContainer = selectedContainer;
    this.separator = separator;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCountryCodePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not turned into LayoutParams until it
    // is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCountryCodePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the returned view is the FrameLayout root; attaching happens
    // afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_country_code_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCountryCodePickerBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // A null lookup breaks out to the throw, with id holding the failed ID; if both ex and title
    // are missing, ex is reported because it comes first.
    missingId: {
      id = R.id.bttn_negative;
      TypefacedTextView bttnNegative = rootView.findViewById(id);
      if (bttnNegative == null) {
        break missingId;
      }

      id = R.id.bttn_positive;
      TypefacedButton bttnPositive = rootView.findViewById(id);
      if (bttnPositive == null) {
        break missingId;
      }

      id = R.id.country_code_list;
      WheelView countryCodeList = rootView.findViewById(id);
      if (countryCodeList == null) {
        break missingId;
      }

      id = R.id.ex;
      ImageView ex = rootView.findViewById(id);
      if (ex == null) {
        break missingId;
      }

      id = R.id.selected_container;
      RelativeLayout selectedContainer = rootView.findViewById(id);
      if (selectedContainer == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a FrameLayout.
      return new DialogCountryCodePickerBinding((FrameLayout) rootView, bttnNegative, bttnPositive,
          countryCodeList, ex, selectedContainer, separator, title);
    }
    // The failed ID becomes a package:type/entry resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
