/*
 * Binds the rating-prompt dialog layout, exposing a button container, negative and positive
 * buttons, and message and title texts as typed fields. Callers inflate the layout or hand an
 * existing root to bind. bind looks up the five children in order and builds the binding only when
 * all are present. Unlike the other children, the root and the button container are plain
 * android.widget.LinearLayout views.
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
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.mask.R;

public final class DialogPlayStoreRaterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bttnContainer;

  @NonNull
  public final TypefacedTextView bttnNegative;

  @NonNull
  public final UpdatableButton bttnPositive;

  @NonNull
  public final TypefacedTextView message;

  @NonNull
  public final TypefacedTextView title;

  private DialogPlayStoreRaterBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bttnContainer, @NonNull TypefacedTextView bttnNegative,
      @NonNull UpdatableButton bttnPositive, @NonNull TypefacedTextView message,
      @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.bttnContainer = bttnContainer;
    this.bttnNegative = bttnNegative;
    this.bttnPositive = bttnPositive;
    this.message = message;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlayStoreRaterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlayStoreRaterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only; attaching is done by hand so the returned binding
    // wraps the dialog root. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_play_store_rater, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPlayStoreRaterBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks to the throw, and id is left on the ID just tried, so the error names
    // the earliest missing view among container, negative, positive, message and title.
    missingId: {
      id = R.id.bttn_container;
      LinearLayout bttnContainer = rootView.findViewById(id);
      if (bttnContainer == null) {
        break missingId;
      }

      id = R.id.bttn_negative;
      TypefacedTextView bttnNegative = rootView.findViewById(id);
      if (bttnNegative == null) {
        break missingId;
      }

      id = R.id.bttn_positive;
      UpdatableButton bttnPositive = rootView.findViewById(id);
      if (bttnPositive == null) {
        break missingId;
      }

      id = R.id.message;
      TypefacedTextView message = rootView.findViewById(id);
      if (message == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout root to be an android.widget.LinearLayout; otherwise a
      // ClassCastException is thrown after all lookups succeed.
      return new DialogPlayStoreRaterBinding((LinearLayout) rootView, bttnContainer, bttnNegative,
          bttnPositive, message, title);
    }
    // Resolves the failed ID to its resource name so the exception text names a layout entry
    // instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
