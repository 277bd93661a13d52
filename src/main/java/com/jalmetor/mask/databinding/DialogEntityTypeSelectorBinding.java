/*
 * Holds typed references to the five looked-up child views of the dialog_entity_type_selector
 * layout, including a ListView, under a framework LinearLayout root. inflate creates the tree and
 * calls bind, and bind also accepts an existing view. bind checks each ID in alphabetical order
 * and builds the binding only when all five are found; otherwise it throws, naming the first
 * missing ID.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedButton;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class DialogEntityTypeSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TypefacedTextView bttnNegative;

  @NonNull
  public final TypefacedButton bttnPositive;

  @NonNull
  public final ImageView ex;

  /**
   * A plain framework ListView; bind fails with ClassCastException if R.id.list holds a different
   * class.
   */
  @NonNull
  public final ListView list;

  @NonNull
  public final TypefacedTextView title;

  /**
   * Only bind calls this, after every lookup returned a non-null view, so all five public fields
   * are set.
   */
  private DialogEntityTypeSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView bttnNegative, @NonNull TypefacedButton bttnPositive,
      @NonNull ImageView ex, @NonNull ListView list, @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.bttnNegative = bttnNegative;
    this.bttnPositive = bttnPositive;
    this.ex = ex;
    this.list = list;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEntityTypeSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no LayoutParams and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEntityTypeSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout root is returned; a true attachToParent requires a
    // non-null parent for addView.
    View root = inflater.inflate(R.layout.dialog_entity_type_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEntityTypeSelectorBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // A failed lookup breaks out to the throw with id set to the missing ID; bttn_negative is
    // checked first and title last.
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

      id = R.id.ex;
      ImageView ex = rootView.findViewById(id);
      if (ex == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new DialogEntityTypeSelectorBinding((LinearLayout) rootView, bttnNegative, bttnPositive,
          ex, list, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so callers never get a binding with a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
