/*
 * Binds the main_walkthrough layout: a FrameLayout root, a MainWalkthroughBackgroundView, and two
 * included scenes. Each scene is wrapped in its own MainWalkthroughSceneBinding instead of being
 * stored as a plain view. inflate builds the tree and calls bind. bind finds each view by ID in a
 * fixed order and binds each scene as soon as it is found. A missing view ends the whole bind with
 * an exception naming it.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;
import com.jalmetor.mask.views.MainWalkthroughBackgroundView;

public final class MainWalkthroughBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MainWalkthroughBackgroundView background;

  /**
   * Holds a nested binding, not a view. Both scenes use the same binding class, so the two
   * included views are bound with one layout's structure.
   */
  @NonNull
  public final MainWalkthroughSceneBinding sceneOne;

  @NonNull
  public final MainWalkthroughSceneBinding sceneTwo;

  private MainWalkthroughBinding(@NonNull FrameLayout rootView,
      @NonNull MainWalkthroughBackgroundView background,
      @NonNull MainWalkthroughSceneBinding sceneOne, @NonNull MainWalkthroughSceneBinding sceneTwo) {
    this.rootView = rootView;
    this.background = background;
    this.sceneOne = sceneOne;
    this.sceneTwo = sceneTwo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainWalkthroughBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainWalkthroughBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.main_walkthrough, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainWalkthroughBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Both this layout and location_access_disclaimer use R.id.background, but here it must be a
      // MainWalkthroughBackgroundView, or the typed findViewById throws ClassCastException.
      id = R.id.background;
      MainWalkthroughBackgroundView background = rootView.findViewById(id);
      if (background == null) {
        break missingId;
      }

      id = R.id.scene_one;
      // Looked up as a plain View, because the typed fields for this scene come from the nested
      // binding rather than from this class.
      View sceneOne = rootView.findViewById(id);
      if (sceneOne == null) {
        break missingId;
      }
      // Runs only after the null check above, so the nested bind always receives a non-null view.
      // It also runs before scene_two is searched, so a missing scene_two throws after this nested
      // binding was already built.
      MainWalkthroughSceneBinding binding_sceneOne = MainWalkthroughSceneBinding.bind(sceneOne);

      id = R.id.scene_two;
      View sceneTwo = rootView.findViewById(id);
      if (sceneTwo == null) {
        break missingId;
      }
      // Uses the same nested binding class as scene one, applied to the second included view.
      MainWalkthroughSceneBinding binding_sceneTwo = MainWalkthroughSceneBinding.bind(sceneTwo);

      return new MainWalkthroughBinding((FrameLayout) rootView, background, binding_sceneOne,
          binding_sceneTwo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
