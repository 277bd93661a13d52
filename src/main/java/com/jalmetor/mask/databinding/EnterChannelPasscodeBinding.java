/*
 * Binds the enter_channel_passcode layout, whose RelativeLayout root holds a passcode field in its
 * own container with an underline, instruction and error texts, a progress bar and several images.
 * inflate builds the tree from R.layout.enter_channel_passcode and passes it to bind. bind
 * resolves the twelve child ids in order of their names, stops at the first one that is absent and
 * throws NullPointerException naming it. A returned binding therefore holds all twelve views
 * non-null, and getRoot gives the RelativeLayout.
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
import com.jalmetor.mask.views.TypefacedEditText;

public final class EnterChannelPasscodeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TypefacedTextView auxInstructions;

  /**
   * background and image are both ImageView under separate ids; each must be found, so a layout
   * that has only one of them still fails.
   */
  @NonNull
  public final ImageView background;

  @NonNull
  public final TypefacedTextView error;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ImageView key;

  @NonNull
  public final ImageView lock;

  @NonNull
  public final TypefacedTextView mainInstructions;

  /**
   * TypefacedEditText comes from the app's views package, not the library that supplies
   * TypefacedTextView; the view under this id must be that class or a subclass.
   */
  @NonNull
  public final TypefacedEditText passcode;

  @NonNull
  public final RelativeLayout passcodeContainer;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TypefacedTextView title;

  /**
   * Plain View, so any view class under the underline id binds.
   */
  @NonNull
  public final View underline;

  /**
   * Private; only bind calls it, with twelve views already checked for null, in the same order as
   * its parameters.
   */
  private EnterChannelPasscodeBinding(@NonNull RelativeLayout rootView,
      @NonNull TypefacedTextView auxInstructions, @NonNull ImageView background,
      @NonNull TypefacedTextView error, @NonNull ImageView image, @NonNull ImageView key,
      @NonNull ImageView lock, @NonNull TypefacedTextView mainInstructions,
      @NonNull TypefacedEditText passcode, @NonNull RelativeLayout passcodeContainer,
      @NonNull ProgressBar progress, @NonNull TypefacedTextView title, @NonNull View underline) {
    this.rootView = rootView;
    this.auxInstructions = auxInstructions;
    this.background = background;
    this.error = error;
    this.image = image;
    this.key = key;
    this.lock = lock;
    this.mainInstructions = mainInstructions;
    this.passcode = passcode;
    this.passcodeContainer = passcodeContainer;
    this.progress = progress;
    this.title = title;
    this.underline = underline;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EnterChannelPasscodeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root gets no LayoutParams until the caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EnterChannelPasscodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always returns the layout root, because attachToRoot is false; attaching happens next and
    // needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.enter_channel_passcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnterChannelPasscodeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in order of id name, so the reported id is the first missing one in that order,
    // not the first in the layout file.
    missingId: {
      id = R.id.aux_instructions;
      TypefacedTextView auxInstructions = rootView.findViewById(id);
      if (auxInstructions == null) {
        break missingId;
      }

      id = R.id.background;
      ImageView background = rootView.findViewById(id);
      if (background == null) {
        break missingId;
      }

      id = R.id.error;
      TypefacedTextView error = rootView.findViewById(id);
      if (error == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.key;
      ImageView key = rootView.findViewById(id);
      if (key == null) {
        break missingId;
      }

      id = R.id.lock;
      ImageView lock = rootView.findViewById(id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.main_instructions;
      TypefacedTextView mainInstructions = rootView.findViewById(id);
      if (mainInstructions == null) {
        break missingId;
      }

      id = R.id.passcode;
      TypefacedEditText passcode = rootView.findViewById(id);
      if (passcode == null) {
        break missingId;
      }

      id = R.id.passcode_container;
      RelativeLayout passcodeContainer = rootView.findViewById(id);
      if (passcodeContainer == null) {
        break missingId;
      }

      // A view of another class under R.id.progress throws ClassCastException at this assignment
      // instead of reaching the null check.
      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.underline;
      View underline = rootView.findViewById(id);
      if (underline == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; otherwise the cast throws ClassCastException after all
      // twelve lookups succeed.
      return new EnterChannelPasscodeBinding((RelativeLayout) rootView, auxInstructions, background,
          error, image, key, lock, mainInstructions, passcode, passcodeContainer, progress, title,
          underline);
    }
    // For example, if only R.id.passcode is absent, the seven lookups before it succeed and the
    // message names passcode.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
