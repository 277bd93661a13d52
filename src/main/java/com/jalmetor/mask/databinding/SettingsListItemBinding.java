/*
 * Holds typed references to the four child views of the settings_list_item layout, so callers look
 * each one up only once. Both inflate overloads build the view tree and pass it to bind. bind can
 * also wrap a tree inflated elsewhere. bind resolves every child by id and either returns the
 * holder or throws, so a returned binding always has all of its fields set.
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

import com.jalmetor.library.core.views.FillBubble;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class SettingsListItemBinding implements ViewBinding {
  /**
   * The top view of the tree; bind casts whatever root it is given to LinearLayout, so a tree with
   * another root class fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FillBubble bubble;

  @NonNull
  public final AppCompatCheckBox checkbox;

  @NonNull
  public final TypefacedTextView finePrint;

  @NonNull
  public final TypefacedTextView text;

  private SettingsListItemBinding(@NonNull LinearLayout rootView, @NonNull FillBubble bubble,
      @NonNull AppCompatCheckBox checkbox, @NonNull TypefacedTextView finePrint,
      @NonNull TypefacedTextView text) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.checkbox = checkbox;
    this.finePrint = finePrint;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout parameters;
    // attaching happens below, and a null parent with attachToParent true fails with
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.settings_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsListItemBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.bubble;
      // findViewById is generic, so a view carrying this id but of another class throws
      // ClassCastException on this assignment instead of reaching the null check.
      FillBubble bubble = rootView.findViewById(id);
      if (bubble == null) {
        break missingId;
      }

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

      id = R.id.text;
      TypefacedTextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      return new SettingsListItemBinding((LinearLayout) rootView, bubble, checkbox, finePrint,
          text);
    }
    // Only reached by a break; if the bubble is found but no checkbox, id still holds
    // R.id.checkbox and the message ends with a name of the form package:id/checkbox.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
