/*
 * Inflates or wraps the my_chatrooms_list_item layout, a LinearLayout root holding one RowStack
 * named row. inflate delegates to bind, which returns a binding only if row exists.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RowStack;
import com.jalmetor.mask.R;

public final class MyChatroomsListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RowStack row;

  private MyChatroomsListItemBinding(@NonNull LinearLayout rootView, @NonNull RowStack row) {
    this.rootView = rootView;
    this.row = row;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyChatroomsListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyChatroomsListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.my_chatrooms_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyChatroomsListItemBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // With a single lookup, any failure reports the row id.
    missingId: {
      id = R.id.row;
      RowStack row = rootView.findViewById(id);
      if (row == null) {
        break missingId;
      }

      // This cast targets android.widget.LinearLayout, not the library LinearLayout that
      // MyChatroomsEditBinding uses.
      return new MyChatroomsListItemBinding((LinearLayout) rootView, row);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
