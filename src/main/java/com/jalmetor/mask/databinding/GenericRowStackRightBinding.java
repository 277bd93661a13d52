/*
 * Binds the generic_row_stack_right layout: a RelativeLayout root with bttn_left and bttn_right
 * containers, a matching icon, progress bar and TypefacedTextView for each side, and a
 * dropshadow_right view. inflate creates the tree and passes it to bind. bind resolves all nine
 * children by id in a fixed order and builds the binding only when every one is found; otherwise
 * it throws a NullPointerException naming the first absent id.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class GenericRowStackRightBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout bttnLeft;

  @NonNull
  public final RelativeLayout bttnRight;

  /**
   * A plain View: the lookup only needs some view with dropshadow_right, whatever its class.
   */
  @NonNull
  public final View dropshadowRight;

  @NonNull
  public final ImageView icnLeft;

  @NonNull
  public final ImageView icnRight;

  @NonNull
  public final ProgressBar progressLeft;

  @NonNull
  public final ProgressBar progressRight;

  @NonNull
  public final TypefacedTextView textLeft;

  @NonNull
  public final TypefacedTextView textRight;

  private GenericRowStackRightBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout bttnLeft, @NonNull RelativeLayout bttnRight,
      @NonNull View dropshadowRight, @NonNull ImageView icnLeft, @NonNull ImageView icnRight,
      @NonNull ProgressBar progressLeft, @NonNull ProgressBar progressRight,
      @NonNull TypefacedTextView textLeft, @NonNull TypefacedTextView textRight) {
    this.rootView = rootView;
    this.bttnLeft = bttnLeft;
    this.bttnRight = bttnRight;
    this.dropshadowRight = dropshadowRight;
    this.icnLeft = icnLeft;
    this.icnRight = icnRight;
    this.progressLeft = progressLeft;
    this.progressRight = progressRight;
    this.textLeft = textLeft;
    this.textRight = textRight;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GenericRowStackRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GenericRowStackRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root gets layout params from parent without being attached. Attaching happens below only
    // on request, and then parent must be non-null.
    View root = inflater.inflate(R.layout.generic_row_stack_right, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GenericRowStackRightBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before searching, so a break leaves id on the failing view. For
    // example, with progress_left missing, the block exits right after icn_right succeeds and
    // reports progress_left.
    missingId: {
      id = R.id.bttn_left;
      RelativeLayout bttnLeft = rootView.findViewById(id);
      if (bttnLeft == null) {
        break missingId;
      }

      id = R.id.bttn_right;
      RelativeLayout bttnRight = rootView.findViewById(id);
      if (bttnRight == null) {
        break missingId;
      }

      id = R.id.dropshadow_right;
      View dropshadowRight = rootView.findViewById(id);
      if (dropshadowRight == null) {
        break missingId;
      }

      id = R.id.icn_left;
      ImageView icnLeft = rootView.findViewById(id);
      if (icnLeft == null) {
        break missingId;
      }

      id = R.id.icn_right;
      ImageView icnRight = rootView.findViewById(id);
      if (icnRight == null) {
        break missingId;
      }

      id = R.id.progress_left;
      ProgressBar progressLeft = rootView.findViewById(id);
      if (progressLeft == null) {
        break missingId;
      }

      id = R.id.progress_right;
      ProgressBar progressRight = rootView.findViewById(id);
      if (progressRight == null) {
        break missingId;
      }

      id = R.id.text_left;
      // findViewById takes its generic return type from the variable. If the text_left view is of
      // another class, the assignment throws ClassCastException instead of breaking out.
      TypefacedTextView textLeft = rootView.findViewById(id);
      if (textLeft == null) {
        break missingId;
      }

      id = R.id.text_right;
      TypefacedTextView textRight = rootView.findViewById(id);
      if (textRight == null) {
        break missingId;
      }

      // This is reached only when all nine lookups succeeded, and the root must itself be a
      // RelativeLayout for this cast.
      return new GenericRowStackRightBinding((RelativeLayout) rootView, bttnLeft, bttnRight,
          dropshadowRight, icnLeft, icnRight, progressLeft, progressRight, textLeft, textRight);
    }
    // Uses the id that was set last, so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
