/*
 * Binds the three children of the popup_start_chatroom_modifier layout, a LinearLayout container
 * and two text views, beneath a LinearLayout root. The inflate overloads inflate detached, attach
 * on request and pass the root to bind. bind either returns a binding with all three set or throws
 * naming the missing id.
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
import com.jalmetor.mask.R;

public final class PopupStartChatroomModifierBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A LinearLayout separate from the root's own reference. findViewById also matches the root view
   * itself, so if the root carried R.id.container it would be returned here.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TypefacedTextView content;

  @NonNull
  public final TypefacedTextView here;

  private PopupStartChatroomModifierBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull TypefacedTextView content,
      @NonNull TypefacedTextView here) {
    this.rootView = rootView;
    this.container = container;
    this.content = content;
    this.here = here;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupStartChatroomModifierBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupStartChatroomModifierBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_start_chatroom_modifier, parent, false);
    // With attachToParent true and a null parent this throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupStartChatroomModifierBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.container;
      LinearLayout container = rootView.findViewById(R.id.container);
      if (container == null) {
        break missingId;
      }

      id = R.id.content;
      TypefacedTextView content = rootView.findViewById(R.id.content);
      if (content == null) {
        break missingId;
      }

      id = R.id.here;
      TypefacedTextView here = rootView.findViewById(R.id.here);
      if (here == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; a different root type throws ClassCastException
      // even when all three children were found.
      return new PopupStartChatroomModifierBinding((LinearLayout) rootView, container, content,
          here);
    }
    // If content is missing, id is R.id.content at the break, here is never looked up, and the
    // message ends with the resource name of content.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
