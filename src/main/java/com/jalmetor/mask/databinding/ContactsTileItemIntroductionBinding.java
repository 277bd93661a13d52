/*
 * Binds the contacts_tile_item_introduction layout, which shares front, letter, name,
 * name_backdrop, overlay, pending and search_overlay with contacts_tile_item. In place of bttn_add
 * and foreground it has checkmark and foreground_introduction. The inflate overloads create the
 * view tree and pass it to bind, which resolves all nine ids in order under a RelativeLayout root.
 * The first id missing aborts the lookup with a NullPointerException naming it; otherwise the
 * private constructor stores each view in a final public field.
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

public final class ContactsTileItemIntroductionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView checkmark;

  /**
   * Typed as ImageView; bind throws ClassCastException if the view with id foreground_introduction
   * is of an unrelated type.
   */
  @NonNull
  public final ImageView foregroundIntroduction;

  @NonNull
  public final RelativeLayout front;

  @NonNull
  public final TypefacedTextView letter;

  @NonNull
  public final TypefacedTextView name;

  @NonNull
  public final View nameBackdrop;

  @NonNull
  public final View overlay;

  @NonNull
  public final TypefacedTextView pending;

  @NonNull
  public final View searchOverlay;

  private ContactsTileItemIntroductionBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView checkmark, @NonNull ImageView foregroundIntroduction,
      @NonNull RelativeLayout front, @NonNull TypefacedTextView letter,
      @NonNull TypefacedTextView name, @NonNull View nameBackdrop, @NonNull View overlay,
      @NonNull TypefacedTextView pending, @NonNull View searchOverlay) {
    this.rootView = rootView;
    this.checkmark = checkmark;
    this.foregroundIntroduction = foregroundIntroduction;
    this.front = front;
    this.letter = letter;
    this.name = name;
    this.nameBackdrop = nameBackdrop;
    this.overlay = overlay;
    this.pending = pending;
    this.searchOverlay = searchOverlay;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactsTileItemIntroductionBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attach: the root is returned detached, with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactsTileItemIntroductionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that attachToParent is acted on only by addView, which throws
    // NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.contacts_tile_item_introduction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactsTileItemIntroductionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: with checkmark present but foreground_introduction absent, the break leaves id as
    // R.id.foreground_introduction and the seven later ids are never looked up.
    missingId: {
      id = R.id.checkmark;
      ImageView checkmark = rootView.findViewById(id);
      if (checkmark == null) {
        break missingId;
      }

      id = R.id.foreground_introduction;
      ImageView foregroundIntroduction = rootView.findViewById(id);
      if (foregroundIntroduction == null) {
        break missingId;
      }

      id = R.id.front;
      RelativeLayout front = rootView.findViewById(id);
      if (front == null) {
        break missingId;
      }

      id = R.id.letter;
      TypefacedTextView letter = rootView.findViewById(id);
      if (letter == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedTextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.name_backdrop;
      View nameBackdrop = rootView.findViewById(id);
      if (nameBackdrop == null) {
        break missingId;
      }

      id = R.id.overlay;
      View overlay = rootView.findViewById(id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.pending;
      TypefacedTextView pending = rootView.findViewById(id);
      if (pending == null) {
        break missingId;
      }

      id = R.id.search_overlay;
      View searchOverlay = rootView.findViewById(id);
      if (searchOverlay == null) {
        break missingId;
      }

      // Reached only when all nine views resolved; the root cast fails with ClassCastException if
      // the layout root is not a RelativeLayout.
      return new ContactsTileItemIntroductionBinding((RelativeLayout) rootView, checkmark,
          foregroundIntroduction, front, letter, name, nameBackdrop, overlay, pending,
          searchOverlay);
    }
    // Runs only after a break, so getResourceName describes the id that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
