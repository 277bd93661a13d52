/*
 * Binds the direct_message_selector layout, a RelativeLayout root with a search field, a search
 * icon, a clear button, a list and an empty view. An instance comes from inflate, which builds the
 * tree and hands it to bind, or from bind on an existing tree. bind checks the six ids in order
 * and throws on the first one that is absent. The list uses the framework id android.R.id.list and
 * every other view uses an app id, so the layout must declare that framework id.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;
import com.jalmetor.mask.views.TypefacedEditText;

public final class DirectMessageSelectorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView bttnClearSearch;

  /**
   * Typed as plain View, so the layout may use any view class under the empty id.
   */
  @NonNull
  public final View empty;

  /**
   * Found under android.R.id.list, not an app id.
   */
  @NonNull
  public final ListView list;

  @NonNull
  public final TypefacedEditText search;

  @NonNull
  public final RelativeLayout searchContainer;

  @NonNull
  public final ImageView searchIcon;

  private DirectMessageSelectorBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView bttnClearSearch, @NonNull View empty, @NonNull ListView list,
      @NonNull TypefacedEditText search, @NonNull RelativeLayout searchContainer,
      @NonNull ImageView searchIcon) {
    this.rootView = rootView;
    this.bttnClearSearch = bttnClearSearch;
    this.empty = empty;
    this.list = list;
    this.search = search;
    this.searchContainer = searchContainer;
    this.searchIcon = searchIcon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DirectMessageSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the caller must attach the returned root before it shows.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DirectMessageSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the layout root itself, since attachToRoot is false; parent only supplies the
    // LayoutParams type.
    View root = inflater.inflate(R.layout.direct_message_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DirectMessageSelectorBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.bttn_clear_search;
      ImageView bttnClearSearch = rootView.findViewById(id);
      if (bttnClearSearch == null) {
        break missingId;
      }

      id = R.id.empty;
      View empty = rootView.findViewById(id);
      if (empty == null) {
        break missingId;
      }

      // The platform id, so the list must be declared as @android:id/list; a list whose
      // app-defined id is also named list would not match and the lookup returns null.
      id = android.R.id.list;
      ListView list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      id = R.id.search;
      TypefacedEditText search = rootView.findViewById(id);
      if (search == null) {
        break missingId;
      }

      id = R.id.search_container;
      RelativeLayout searchContainer = rootView.findViewById(id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.search_icon;
      ImageView searchIcon = rootView.findViewById(id);
      if (searchIcon == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or the cast throws ClassCastException after all six
      // lookups succeed.
      return new DirectMessageSelectorBinding((RelativeLayout) rootView, bttnClearSearch, empty,
          list, search, searchContainer, searchIcon);
    }
    // Names the first absent id; if only search_icon is missing, five lookups succeed before the
    // block is left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
