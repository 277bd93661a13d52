/*
 * Binds the contacts_grid_with_bottom_button layout, which carries the same alpha_indexer, empty
 * and grid ids as contacts_grid plus a bttn_bottom button. inflate creates the tree and passes it
 * to bind. bind resolves the four ids in order and either wraps them with the RelativeLayout root
 * or throws NullPointerException naming the first id not found.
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
import com.jalmetor.library.core.views.TypefacedButton;
import com.jalmetor.mask.R;

public final class ContactsGridWithBottomButtonBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AlphabetIndexerOverlay alphaIndexer;

  /**
   * A library TypefacedButton; the generic cast from findViewById in bind throws
   * ClassCastException if the view with this id is of another type.
   */
  @NonNull
  public final TypefacedButton bttnBottom;

  @NonNull
  public final FrameLayout empty;

  @NonNull
  public final GridView grid;

  private ContactsGridWithBottomButtonBinding(@NonNull RelativeLayout rootView,
      @NonNull AlphabetIndexerOverlay alphaIndexer, @NonNull TypefacedButton bttnBottom,
      @NonNull FrameLayout empty, @NonNull GridView grid) {
    this.rootView = rootView;
    this.alphaIndexer = alphaIndexer;
    this.bttnBottom = bttnBottom;
    this.empty = empty;
    this.grid = grid;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactsGridWithBottomButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is neither attached nor given layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactsGridWithBottomButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is acted on by the addView below rather than by the inflater; a null parent
    // with attachToParent true makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.contacts_grid_with_bottom_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactsGridWithBottomButtonBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.alpha_indexer;
      AlphabetIndexerOverlay alphaIndexer = rootView.findViewById(id);
      if (alphaIndexer == null) {
        break missingId;
      }

      id = R.id.bttn_bottom;
      TypefacedButton bttnBottom = rootView.findViewById(id);
      if (bttnBottom == null) {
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

      // Reached only when all four lookups returned views, which is what makes the @NonNull fields
      // hold.
      return new ContactsGridWithBottomButtonBinding((RelativeLayout) rootView, alphaIndexer,
          bttnBottom, empty, grid);
    }
    // getResourceName resolves the failed id to its package-qualified resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
