/*
 * Binds the walkthrough tooltip layout to final fields. Its RelativeLayout root holds three arrow
 * images, the ex image, four TypefacedTextViews and a nested RelativeLayout. Inflating always ends
 * in bind, which finds each child by id in order and either returns a fully populated binding or
 * throws, naming the first missing id. The binding only finds views; it sets no text, visibility
 * or listener on them.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class WalkthroughTooltipBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView arrowBottom;

  @NonNull
  public final ImageView arrowRight;

  @NonNull
  public final ImageView arrowTop;

  @NonNull
  public final TypefacedTextView bttnNegative;

  @NonNull
  public final TypefacedTextView bttnPositive;

  /**
   * Here content is a RelativeLayout, while the guidelines item binds the same R.id.content as a
   * TypefacedTextView. Each bind searches only its own tree, so the two do not clash.
   */
  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final ImageView ex;

  @NonNull
  public final TypefacedTextView instructions;

  @NonNull
  public final TypefacedTextView title;

  /**
   * Several parameters share a type, so only the argument order in the call from bind keeps each
   * view on its own field.
   */
  private WalkthroughTooltipBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView arrowBottom, @NonNull ImageView arrowRight, @NonNull ImageView arrowTop,
      @NonNull TypefacedTextView bttnNegative, @NonNull TypefacedTextView bttnPositive,
      @NonNull RelativeLayout content, @NonNull ImageView ex,
      @NonNull TypefacedTextView instructions, @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.arrowBottom = arrowBottom;
    this.arrowRight = arrowRight;
    this.arrowTop = arrowTop;
    this.bttnNegative = bttnNegative;
    this.bttnPositive = bttnPositive;
    this.content = content;
    this.ex = ex;
    this.instructions = instructions;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WalkthroughTooltipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WalkthroughTooltipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. attachToRoot stays false so that root is the tooltip
    // view bind needs, not the parent.
    View root = inflater.inflate(R.layout.walkthrough_tooltip, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WalkthroughTooltipBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run in alphabetical order of the id names. If both arrow_right and title are
    // missing, the error names arrow_right, the earlier one.
    missingId: {
      id = R.id.arrow_bottom;
      ImageView arrowBottom = rootView.findViewById(id);
      if (arrowBottom == null) {
        break missingId;
      }

      id = R.id.arrow_right;
      ImageView arrowRight = rootView.findViewById(id);
      if (arrowRight == null) {
        break missingId;
      }

      id = R.id.arrow_top;
      ImageView arrowTop = rootView.findViewById(id);
      if (arrowTop == null) {
        break missingId;
      }

      id = R.id.bttn_negative;
      TypefacedTextView bttnNegative = rootView.findViewById(id);
      if (bttnNegative == null) {
        break missingId;
      }

      id = R.id.bttn_positive;
      TypefacedTextView bttnPositive = rootView.findViewById(id);
      if (bttnPositive == null) {
        break missingId;
      }

      id = R.id.content;
      // Assigns to RelativeLayout, so a different container class under content in this layout
      // throws ClassCastException here.
      RelativeLayout content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.ex;
      ImageView ex = rootView.findViewById(id);
      if (ex == null) {
        break missingId;
      }

      id = R.id.instructions;
      TypefacedTextView instructions = rootView.findViewById(id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      return new WalkthroughTooltipBinding((RelativeLayout) rootView, arrowBottom, arrowRight,
          arrowTop, bttnNegative, bttnPositive, content, ex, instructions, title);
    }
    // If every view but title is found, id is R.id.title here and the message ends in id/title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
