/*
 * Gives typed access to the six child views of the chatroom_menu_row_item layout under a
 * RelativeLayout root: ImageViews for delete, edit and help, a delete container, a name text view
 * and a progress bar. Objects are built only by bind, which every inflate path also ends in. bind
 * either returns a binding with all six views found or throws, so no field is ever null. The
 * binding keeps no other state; the views stay in the hierarchy it was given.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class ChatroomMenuRowItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView bttnDelete;

  @NonNull
  public final ImageView bttnEdit;

  @NonNull
  public final RelativeLayout deleteContainer;

  @NonNull
  public final ImageView help;

  @NonNull
  public final TypefacedTextView name;

  @NonNull
  public final ProgressBar progress;

  private ChatroomMenuRowItemBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView bttnDelete, @NonNull ImageView bttnEdit,
      @NonNull RelativeLayout deleteContainer, @NonNull ImageView help,
      @NonNull TypefacedTextView name, @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.bttnDelete = bttnDelete;
    this.bttnEdit = bttnEdit;
    this.deleteContainer = deleteContainer;
    this.help = help;
    this.name = name;
    this.progress = progress;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatroomMenuRowItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatroomMenuRowItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, is passed only so the inflater can build matching layout parameters, and
    // the row is attached by addView afterwards. Callers that attach the row themselves must pass
    // false, because adding a view that already has a parent throws IllegalStateException.
    View root = inflater.inflate(R.layout.chatroom_menu_row_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatroomMenuRowItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // Lookups follow a fixed order, from bttn_delete first to progress last. If bttn_edit and help
    // were both absent, only bttn_edit would be reported, because the block is left at the first
    // failure.
    missingId: {
      id = R.id.bttn_delete;
      ImageView bttnDelete = rootView.findViewById(id);
      if (bttnDelete == null) {
        break missingId;
      }

      id = R.id.bttn_edit;
      ImageView bttnEdit = rootView.findViewById(id);
      if (bttnEdit == null) {
        break missingId;
      }

      id = R.id.delete_container;
      RelativeLayout deleteContainer = rootView.findViewById(id);
      if (deleteContainer == null) {
        break missingId;
      }

      id = R.id.help;
      ImageView help = rootView.findViewById(id);
      if (help == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedTextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      return new ChatroomMenuRowItemBinding((RelativeLayout) rootView, bttnDelete, bttnEdit,
          deleteContainer, help, name, progress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
