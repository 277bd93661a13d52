/*
 * Binds the main_walkthrough_scene layout to typed fields. inflate builds the view tree from the
 * layout resource and hands its root to bind, which looks up a title, two instruction texts and an
 * image by id. bind packs these with the root into an immutable holder. A caller either inflates
 * through this class or passes an already-inflated view to bind. Either way, a layout lacking any
 * of the four ids fails at bind time instead of leaving null fields.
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

public final class MainWalkthroughSceneBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TypefacedTextView auxInstructions;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TypefacedTextView mainInstructions;

  @NonNull
  public final TypefacedTextView title;

  private MainWalkthroughSceneBinding(@NonNull RelativeLayout rootView,
      @NonNull TypefacedTextView auxInstructions, @NonNull ImageView image,
      @NonNull TypefacedTextView mainInstructions, @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.auxInstructions = auxInstructions;
    this.image = image;
    this.mainInstructions = mainInstructions;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainWalkthroughSceneBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainWalkthroughSceneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching
    // happens separately below, so when attachToParent is true the parent must be non-null.
    View root = inflater.inflate(R.layout.main_walkthrough_scene, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainWalkthroughSceneBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    missingId: {
      id = R.id.aux_instructions;
      TypefacedTextView auxInstructions = (TypefacedTextView) rootView.findViewById(id);
      if (auxInstructions == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = (ImageView) rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.main_instructions;
      TypefacedTextView mainInstructions = (TypefacedTextView) rootView.findViewById(id);
      if (mainInstructions == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = (TypefacedTextView) rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's root to be an android.widget.RelativeLayout. A different
      // root type throws ClassCastException here, only after all four lookups have passed.
      return new MainWalkthroughSceneBinding((RelativeLayout) rootView, auxInstructions, image,
          mainInstructions, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
