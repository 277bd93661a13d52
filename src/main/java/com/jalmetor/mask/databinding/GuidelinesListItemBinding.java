/*
 * Binds the guidelines_list_item layout: a LinearLayout root containing a row LinearLayout, an
 * AppCompatCheckBox and two TypefacedTextViews. inflate creates the tree and delegates to bind.
 * bind finds the four children by id in the order checkbox, fine_print, row, text, and throws
 * naming the first one that is absent.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class GuidelinesListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatCheckBox checkbox;

  @NonNull
  public final TypefacedTextView finePrint;

  /**
   * row is a LinearLayout found by id and is separate from the root, unless the root carries the
   * row id itself, since findViewById also checks the view it is called on.
   */
  @NonNull
  public final LinearLayout row;

  @NonNull
  public final TypefacedTextView text;

  private GuidelinesListItemBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatCheckBox checkbox, @NonNull TypefacedTextView finePrint,
      @NonNull LinearLayout row, @NonNull TypefacedTextView text) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.finePrint = finePrint;
    this.row = row;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GuidelinesListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GuidelinesListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only sets the root's layout params here. With attachToParent true, addView below
    // needs parent to be non-null.
    View root = inflater.inflate(R.layout.guidelines_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuidelinesListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the current lookup, so if fine_print and text are both missing, the exception
    // names fine_print.
    missingId: {
      id = R.id.checkbox;
      AppCompatCheckBox checkbox = rootView.findViewById(id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.fine_print;
      TypefacedTextView finePrint = rootView.findViewById(id);
      if (finePrint == null) {
        break missingId;
      }

      id = R.id.row;
      LinearLayout row = rootView.findViewById(id);
      if (row == null) {
        break missingId;
      }

      id = R.id.text;
      TypefacedTextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      // After all lookups pass, the root must still be a LinearLayout, or this cast throws
      // ClassCastException.
      return new GuidelinesListItemBinding((LinearLayout) rootView, checkbox, finePrint, row, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
