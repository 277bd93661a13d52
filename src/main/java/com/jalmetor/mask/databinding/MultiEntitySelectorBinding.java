/*
 * Binds the multi_entity_selector layout, whose root is the library RelativeLayout. The layout
 * holds a counter, a search hint, a search container, a WrappableView, a ListView and an empty
 * view. bind resolves each by id in field order and packs them with the root into an immutable
 * holder. The list uses the framework id android.R.id.list, not an app id, so the layout must
 * declare it with that id.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RelativeLayout;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.core.views.WrappableView;
import com.jalmetor.mask.R;

public final class MultiEntitySelectorBinding implements ViewBinding {
  /**
   * Typed as the library RelativeLayout imported above, while searchContainer below is the
   * framework RelativeLayout. The two are different classes.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TypefacedTextView counter;

  /**
   * Plain View, so any view class can carry R.id.empty; its lookup does no cast.
   */
  @NonNull
  public final View empty;

  @NonNull
  public final ListView list;

  /**
   * Fully qualified because the import of the library RelativeLayout hides the framework class
   * with the same simple name.
   */
  @NonNull
  public final android.widget.RelativeLayout searchContainer;

  @NonNull
  public final TypefacedTextView searchHint;

  @NonNull
  public final WrappableView wrappableView;

  private MultiEntitySelectorBinding(@NonNull RelativeLayout rootView,
      @NonNull TypefacedTextView counter, @NonNull View empty, @NonNull ListView list,
      @NonNull android.widget.RelativeLayout searchContainer, @NonNull TypefacedTextView searchHint,
      @NonNull WrappableView wrappableView) {
    this.rootView = rootView;
    this.counter = counter;
    this.empty = empty;
    this.list = list;
    this.searchContainer = searchContainer;
    this.searchHint = searchHint;
    this.wrappableView = wrappableView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MultiEntitySelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MultiEntitySelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.multi_entity_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MultiEntitySelectorBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.counter;
      TypefacedTextView counter = (TypefacedTextView) rootView.findViewById(id);
      if (counter == null) {
        break missingId;
      }

      id = R.id.empty;
      View empty = rootView.findViewById(id);
      if (empty == null) {
        break missingId;
      }

      // A framework id, not one defined by the app. If it is missing, getResourceName below
      // reports it under the android package name.
      id = android.R.id.list;
      ListView list = (ListView) rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      id = R.id.search_container;
      // The cast fails unless the view with this id is a framework RelativeLayout or a subclass of
      // it.
      android.widget.RelativeLayout searchContainer =
          (android.widget.RelativeLayout) rootView.findViewById(id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.search_hint;
      TypefacedTextView searchHint = (TypefacedTextView) rootView.findViewById(id);
      if (searchHint == null) {
        break missingId;
      }

      id = R.id.wrappable_view;
      WrappableView wrappableView = (WrappableView) rootView.findViewById(id);
      if (wrappableView == null) {
        break missingId;
      }

      // The root cast to the library RelativeLayout comes last, after all six lookups have passed.
      return new MultiEntitySelectorBinding((RelativeLayout) rootView, counter, empty, list,
          searchContainer, searchHint, wrappableView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
