/*
 * Binds the contacts_introduction layout: bind looks up alpha_indexer, bttn_introduce, empty and
 * grid under a RelativeLayout root and builds a binding of four final view fields. Both inflate
 * overloads create the tree and then call bind. Lookup stops at the first absent id and throws
 * NullPointerException naming it, so a partly filled binding is never returned.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.AlphabetIndexerOverlay;
import com.jalmetor.library.core.views.GridView;
import com.jalmetor.library.core.views.TypefacedButton;
import com.jalmetor.mask.R;

public final class ContactsIntroductionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AlphabetIndexerOverlay alphaIndexer;

  @NonNull
  public final TypefacedButton bttnIntroduce;

  @NonNull
  public final FrameLayout empty;

  /**
   * The grid is the library GridView type from the imports, not android.widget.GridView, so the
   * layout must use that class for the cast in bind to succeed.
   */
  @NonNull
  public final GridView grid;

  private ContactsIntroductionBinding(@NonNull RelativeLayout rootView,
      @NonNull AlphabetIndexerOverlay alphaIndexer, @NonNull TypefacedButton bttnIntroduce,
      @NonNull FrameLayout empty, @NonNull GridView grid) {
    this.rootView = rootView;
    this.alphaIndexer = alphaIndexer;
    this.bttnIntroduce = bttnIntroduce;
    this.empty = empty;
    this.grid = grid;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactsIntroductionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactsIntroductionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps attaching to the single addView path below; parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.contacts_introduction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactsIntroductionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: with bttn_introduce absent, id equals R.id.bttn_introduce at the break, and empty
    // and grid are skipped.
    missingId: {
      id = R.id.alpha_indexer;
      AlphabetIndexerOverlay alphaIndexer = rootView.findViewById(id);
      if (alphaIndexer == null) {
        break missingId;
      }

      id = R.id.bttn_introduce;
      TypefacedButton bttnIntroduce = rootView.findViewById(id);
      if (bttnIntroduce == null) {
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

      return new ContactsIntroductionBinding((RelativeLayout) rootView, alphaIndexer, bttnIntroduce,
          empty, grid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
