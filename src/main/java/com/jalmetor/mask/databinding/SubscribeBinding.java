/*
 * Gives typed access to the two controls of the subscribe layout. Each inflate overload builds the
 * tree and hands it to bind. bind looks up bttn_join first and then bttn_view_guidelines, and
 * throws at the first one it cannot find.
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

public final class SubscribeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * An UpdatableButton, unlike the other control, which is a TypefacedTextView even though its id
   * names it a button.
   */
  @NonNull
  public final UpdatableButton bttnJoin;

  @NonNull
  public final TypefacedTextView bttnViewGuidelines;

  private SubscribeBinding(@NonNull LinearLayout rootView, @NonNull UpdatableButton bttnJoin,
      @NonNull TypefacedTextView bttnViewGuidelines) {
    this.rootView = rootView;
    this.bttnJoin = bttnJoin;
    this.bttnViewGuidelines = bttnViewGuidelines;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubscribeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubscribeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters here; when attachToParent is true it must be
    // non-null for the addView below.
    View root = inflater.inflate(R.layout.subscribe, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubscribeBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.bttn_join;
      // If both views are missing, only bttn_join is reported, because the lookups run in this
      // fixed order and stop at the first miss.
      UpdatableButton bttnJoin = rootView.findViewById(id);
      if (bttnJoin == null) {
        break missingId;
      }

      id = R.id.bttn_view_guidelines;
      TypefacedTextView bttnViewGuidelines = rootView.findViewById(id);
      if (bttnViewGuidelines == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new SubscribeBinding((LinearLayout) rootView, bttnJoin, bttnViewGuidelines);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
