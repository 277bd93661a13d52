/*
 * Holds typed references to the seven looked-up child views of the dialog_contact_introduction
 * layout and to its root, a framework LinearLayout. The inflate overloads inflate the layout and
 * pass the result to bind, and bind can also be called on a view inflated elsewhere. bind resolves
 * every view by ID and builds the binding only when all are present; otherwise it throws, naming
 * the first ID that was not found.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.EcoGallery;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.TypefacedEditText;

public final class DialogContactIntroductionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Set once by the private constructor; bind rejects any null lookup first, so this field and the
   * ones below are never null.
   */
  @NonNull
  public final TypefacedTextView addMessage;

  @NonNull
  public final UpdatableButton bttnPositive;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ImageView ex;

  /**
   * EcoGallery comes from the library's views package; any other class under R.id.gallery fails
   * the typed assignment in bind.
   */
  @NonNull
  public final EcoGallery gallery;

  @NonNull
  public final TypefacedEditText message;

  @NonNull
  public final TypefacedTextView title;

  private DialogContactIntroductionBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView addMessage, @NonNull UpdatableButton bttnPositive,
      @NonNull FrameLayout container, @NonNull ImageView ex, @NonNull EcoGallery gallery,
      @NonNull TypefacedEditText message, @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.addMessage = addMessage;
    this.bttnPositive = bttnPositive;
    this.container = container;
    this.ex = ex;
    this.gallery = gallery;
    this.message = message;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContactIntroductionBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no LayoutParams from a container until one adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactIntroductionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the returned view is the layout root itself, then attaches manually;
    // a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_contact_introduction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactIntroductionBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // A null from any lookup breaks out to the throw with id set to the failed ID. Lookups go
    // alphabetically, add_message first and title last, so with several views missing the earliest
    // one is named.
    missingId: {
      id = R.id.add_message;
      TypefacedTextView addMessage = rootView.findViewById(id);
      if (addMessage == null) {
        break missingId;
      }

      id = R.id.bttn_positive;
      UpdatableButton bttnPositive = rootView.findViewById(id);
      if (bttnPositive == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.ex;
      ImageView ex = rootView.findViewById(id);
      if (ex == null) {
        break missingId;
      }

      id = R.id.gallery;
      EcoGallery gallery = rootView.findViewById(id);
      if (gallery == null) {
        break missingId;
      }

      id = R.id.message;
      TypefacedEditText message = rootView.findViewById(id);
      if (message == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not an
      // android.widget.LinearLayout.
      return new DialogContactIntroductionBinding((LinearLayout) rootView, addMessage, bttnPositive,
          container, ex, gallery, message, title);
    }
    // For a missing gallery this yields a package:id/gallery name, which the next line appends to
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
