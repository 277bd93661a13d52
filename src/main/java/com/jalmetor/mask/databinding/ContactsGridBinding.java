/*
 * Binds the contacts_grid layout: bind resolves alpha_indexer, empty and grid under a
 * RelativeLayout root and returns a binding holding them. The inflate overloads create the view
 * tree first and then call bind. A missing id ends the lookup early and surfaces as a
 * NullPointerException that names it.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.AlphabetIndexerOverlay;
import com.jalmetor.mask.R;

public final class ContactsGridBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AlphabetIndexerOverlay alphaIndexer;

  @NonNull
  public final FrameLayout empty;

  /**
   * This is android.widget.GridView, unlike the library GridView type used by
   * ContactsIntroductionBinding.
   */
  @NonNull
  public final GridView grid;

  private ContactsGridBinding(@NonNull RelativeLayout rootView,
      @NonNull AlphabetIndexerOverlay alphaIndexer, @NonNull FrameLayout empty,
      @NonNull GridView grid) {
    this.rootView = rootView;
    this.alphaIndexer = alphaIndexer;
    this.empty = empty;
    this.grid = grid;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactsGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactsGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false; attaching, if requested, happens through addView on a parent
    // that must then be non-null.
    View root = inflater.inflate(R.layout.contacts_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactsGridBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: a layout lacking empty breaks with id set to R.id.empty, so grid is never looked up
    // and the exception names empty.
    missingId: {
      id = R.id.alpha_indexer;
      AlphabetIndexerOverlay alphaIndexer = rootView.findViewById(id);
      if (alphaIndexer == null) {
        break missingId;
      }

      id = R.id.empty;
      FrameLayout empty = rootView.findViewById(id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.grid;
      GridView grid = rootView.findViewById(id);
      if (grid == null) {
        break missingId;
      }

      return new ContactsGridBinding((RelativeLayout) rootView, alphaIndexer, empty, grid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
