/*
 * Binds the location_access_disclaimer layout to typed fields. inflate builds the view tree from
 * the layout resource and hands its root to bind. bind finds each of the seven child views by ID
 * and stores them, with the root, in a new instance whose fields are all final. Callers either
 * inflate a fresh tree or call bind on one that already exists. Either way, an instance is
 * returned only if every view was found, so no field is ever null afterward.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class LocationAccessDisclaimerBinding implements ViewBinding {
  /**
   * Reached only through getRoot. bind casts the passed view to ConstraintLayout only after all
   * lookups succeed, so a layout with another root type fails there with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView background;

  @NonNull
  public final Button bttnNegative;

  @NonNull
  public final Button bttnPositive;

  @NonNull
  public final TypefacedTextView disclaimer;

  /**
   * Required like the rest: removing this Guideline from the layout makes bind throw, even though
   * it only positions its siblings.
   */
  @NonNull
  public final Guideline guidelineMiddle;

  @NonNull
  public final ImageView maskImage;

  @NonNull
  public final TypefacedTextView title;

  private LocationAccessDisclaimerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView background, @NonNull Button bttnNegative, @NonNull Button bttnPositive,
      @NonNull TypefacedTextView disclaimer, @NonNull Guideline guidelineMiddle,
      @NonNull ImageView maskImage, @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.background = background;
    this.bttnNegative = bttnNegative;
    this.bttnPositive = bttnPositive;
    this.disclaimer = disclaimer;
    this.guidelineMiddle = guidelineMiddle;
    this.maskImage = maskImage;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LocationAccessDisclaimerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LocationAccessDisclaimerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can create layout params suited to it, but attaching is
    // left to the addView call below. attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.location_access_disclaimer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocationAccessDisclaimerBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before the lookup, so a break leaves id naming the first
    // missing view, checked in field order. For example, if bttn_negative is absent, background is
    // found, id becomes R.id.bttn_negative, and the break jumps to the message below.
    missingId: {
      id = R.id.background;
      ImageView background = rootView.findViewById(id);
      if (background == null) {
        break missingId;
      }

      id = R.id.bttn_negative;
      Button bttnNegative = rootView.findViewById(id);
      if (bttnNegative == null) {
        break missingId;
      }

      id = R.id.bttn_positive;
      Button bttnPositive = rootView.findViewById(id);
      if (bttnPositive == null) {
        break missingId;
      }

      id = R.id.disclaimer;
      TypefacedTextView disclaimer = rootView.findViewById(id);
      if (disclaimer == null) {
        break missingId;
      }

      id = R.id.guideline_middle;
      Guideline guidelineMiddle = rootView.findViewById(id);
      if (guidelineMiddle == null) {
        break missingId;
      }

      id = R.id.mask_image;
      ImageView maskImage = rootView.findViewById(id);
      if (maskImage == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      return new LocationAccessDisclaimerBinding((ConstraintLayout) rootView, background,
          bttnNegative, bttnPositive, disclaimer, guidelineMiddle, maskImage, title);
    }
    // getResourceName yields a readable form such as package:id/bttn_negative. The label and this
    // local may both be called missingId because Java keeps labels in a separate namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
