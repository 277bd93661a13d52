/*
 * Binds the contacts_tile_item layout, whose RelativeLayout root holds nine named views, among
 * them a nested front RelativeLayout and text views for letter, name and pending. The inflate
 * overloads create the tree and call bind, which resolves the nine ids in a fixed order and hands
 * them all to the private constructor at once. Any id findViewById cannot find ends the search and
 * is reported by resource name in a NullPointerException, so each returned binding has every field
 * non-null.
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

public final class ContactsTileItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView bttnAdd;

  @NonNull
  public final ImageView foreground;

  /**
   * front is a RelativeLayout separate from the root, which getRoot returns.
   */
  @NonNull
  public final RelativeLayout front;

  @NonNull
  public final TypefacedTextView letter;

  @NonNull
  public final TypefacedTextView name;

  /**
   * nameBackdrop, overlay and searchOverlay are typed only as View.
   */
  @NonNull
  public final View nameBackdrop;

  @NonNull
  public final View overlay;

  @NonNull
  public final TypefacedTextView pending;

  @NonNull
  public final View searchOverlay;

  private ContactsTileItemBinding(@NonNull RelativeLayout rootView, @NonNull ImageView bttnAdd,
      @NonNull ImageView foreground, @NonNull RelativeLayout front, @NonNull TypefacedTextView letter,
      @NonNull TypefacedTextView name, @NonNull View nameBackdrop, @NonNull View overlay,
      @NonNull TypefacedTextView pending, @NonNull View searchOverlay) {
    this.rootView = rootView;
    this.bttnAdd = bttnAdd;
    this.foreground = foreground;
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
  public static ContactsTileItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactsTileItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the addView below does when asked, and it needs a non-null
    // parent then.
    View root = inflater.inflate(R.layout.contacts_tile_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactsTileItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Nine lookups run in this order; with letter missing, for example, id is R.id.letter at the
    // break and the five ids after it are never looked up.
    missingId: {
      id = R.id.bttn_add;
      ImageView bttnAdd = rootView.findViewById(id);
      if (bttnAdd == null) {
        break missingId;
      }

      id = R.id.foreground;
      ImageView foreground = rootView.findViewById(id);
      if (foreground == null) {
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

      // Every lookup succeeded; the root cast throws ClassCastException if the layout's root is
      // not a RelativeLayout.
      return new ContactsTileItemBinding((RelativeLayout) rootView, bttnAdd, foreground, front,
          letter, name, nameBackdrop, overlay, pending, searchOverlay);
    }
    // id holds the failed id here, since each step assigns id before its lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
