/*
 * Binds the faq_list_item layout, a FrameLayout root holding a question area, an answer area, an
 * expand button, an image and two quote images. Callers get an instance from inflate, which always
 * ends in bind, or from bind on an existing view. bind checks ten ids in alphabetical order and
 * only then casts the root and builds the binding. The fields are final, so a binding reflects the
 * tree it was bound from, and a different tree needs a new bind.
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

import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class FaqListItemBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view passed to bind, cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TypefacedTextView answer;

  @NonNull
  public final RelativeLayout answerContainer;

  @NonNull
  public final View bottom;

  @NonNull
  public final ImageView bttnExpand;

  @NonNull
  public final RoundedImageView image;

  @NonNull
  public final TypefacedTextView question;

  @NonNull
  public final ImageView questionBackground;

  @NonNull
  public final RelativeLayout questionContainer;

  @NonNull
  public final ImageView quoteClose;

  @NonNull
  public final ImageView quoteOpen;

  /**
   * Private so that instances exist only through bind, which calls it only after all ten lookups
   * returned non-null views.
   */
  private FaqListItemBinding(@NonNull FrameLayout rootView, @NonNull TypefacedTextView answer,
      @NonNull RelativeLayout answerContainer, @NonNull View bottom, @NonNull ImageView bttnExpand,
      @NonNull RoundedImageView image, @NonNull TypefacedTextView question,
      @NonNull ImageView questionBackground, @NonNull RelativeLayout questionContainer,
      @NonNull ImageView quoteClose, @NonNull ImageView quoteOpen) {
    this.rootView = rootView;
    this.answer = answer;
    this.answerContainer = answerContainer;
    this.bottom = bottom;
    this.bttnExpand = bttnExpand;
    this.image = image;
    this.question = question;
    this.questionBackground = questionBackground;
    this.questionContainer = questionContainer;
    this.quoteClose = quoteClose;
    this.quoteOpen = quoteOpen;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FaqListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FaqListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root layout params from parent without
    // attaching it. Attaching is done explicitly below, so bind still receives the layout's own
    // root.
    View root = inflater.inflate(R.layout.faq_list_item, parent, false);
    // A true attachToParent with a null parent fails with a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FaqListItemBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.answer;
      // findViewById searches the root and its whole subtree, so the id may sit at any depth.
      TypefacedTextView answer = rootView.findViewById(id);
      if (answer == null) {
        break missingId;
      }

      id = R.id.answer_container;
      RelativeLayout answerContainer = rootView.findViewById(id);
      if (answerContainer == null) {
        break missingId;
      }

      id = R.id.bottom;
      View bottom = rootView.findViewById(id);
      if (bottom == null) {
        break missingId;
      }

      id = R.id.bttn_expand;
      ImageView bttnExpand = rootView.findViewById(id);
      if (bttnExpand == null) {
        break missingId;
      }

      id = R.id.image;
      RoundedImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.question;
      TypefacedTextView question = rootView.findViewById(id);
      if (question == null) {
        break missingId;
      }

      id = R.id.question_background;
      ImageView questionBackground = rootView.findViewById(id);
      if (questionBackground == null) {
        break missingId;
      }

      id = R.id.question_container;
      RelativeLayout questionContainer = rootView.findViewById(id);
      if (questionContainer == null) {
        break missingId;
      }

      id = R.id.quote_close;
      ImageView quoteClose = rootView.findViewById(id);
      if (quoteClose == null) {
        break missingId;
      }

      id = R.id.quote_open;
      ImageView quoteOpen = rootView.findViewById(id);
      if (quoteOpen == null) {
        break missingId;
      }

      // The FrameLayout cast is the last check, so a root of another type throws
      // ClassCastException only when every child id was found.
      return new FaqListItemBinding((FrameLayout) rootView, answer, answerContainer, bottom,
          bttnExpand, image, question, questionBackground, questionContainer, quoteClose,
          quoteOpen);
    }
    // For example, with quote_close and quote_open both absent, checking stops at quote_close, and
    // only that name, in package:type/entry form, appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
