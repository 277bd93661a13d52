/*
 * Binds the main layout, a DrawerLayout root holding left, middle and right FrameLayout
 * containers, to typed fields. inflate builds the tree from R.layout.main and calls bind. bind
 * takes the drawer straight from the root and finds the three containers by ID. It throws naming
 * the first container that is missing, so a returned instance always has every field set.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

public final class MainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Holds the same object as rootView: bind casts the root instead of searching for it, so drawer
   * and getRoot() are one view.
   */
  @NonNull
  public final DrawerLayout drawer;

  @NonNull
  public final FrameLayout leftContainer;

  @NonNull
  public final FrameLayout middleContainer;

  @NonNull
  public final FrameLayout rightContainer;

  private MainBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawer,
      @NonNull FrameLayout leftContainer, @NonNull FrameLayout middleContainer,
      @NonNull FrameLayout rightContainer) {
    this.rootView = rootView;
    this.drawer = drawer;
    this.leftContainer = leftContainer;
    this.middleContainer = middleContainer;
    this.rightContainer = rightContainer;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation never attaches. With attachToParent true, the addView call below does it and needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a DrawerLayout throws
      // ClassCastException before any container is checked. The drawer needs no null check because
      // it is the root itself.
      DrawerLayout drawer = (DrawerLayout) rootView;
      // The three containers are checked left, middle, right. For example, if middle_container is
      // absent, left is found, id becomes R.id.middle_container, and the exception names it.
      id = R.id.left_container;
      FrameLayout leftContainer = rootView.findViewById(id);
      if (leftContainer == null) {
        break missingId;
      }

      id = R.id.middle_container;
      FrameLayout middleContainer = rootView.findViewById(id);
      if (middleContainer == null) {
        break missingId;
      }

      id = R.id.right_container;
      FrameLayout rightContainer = rootView.findViewById(id);
      if (rightContainer == null) {
        break missingId;
      }

      return new MainBinding((DrawerLayout) rootView, drawer, leftContainer, middleContainer,
          rightContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
