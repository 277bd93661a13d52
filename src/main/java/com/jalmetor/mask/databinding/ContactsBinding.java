/*
 * Wraps the contacts layout, a RelativeLayout root holding contact_tabs, container,
 * separator_bottom and three tab views, in a binding with one final public field per view. Both
 * inflate overloads funnel into bind, which resolves the six ids in a fixed order. The first null
 * result aborts the lookup and becomes a NullPointerException naming that id. Because every view
 * is checked before the private constructor runs, the @NonNull fields hold for every instance.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

public final class ContactsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout contactTabs;

  @NonNull
  public final FrameLayout container;

  /**
   * Typed as plain View, so only View methods are available without a cast.
   */
  @NonNull
  public final View separatorBottom;

  @NonNull
  public final RelativeLayout tabFriendFinder;

  @NonNull
  public final RelativeLayout tabInvite;

  @NonNull
  public final RelativeLayout tabView;

  private ContactsBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout contactTabs,
      @NonNull FrameLayout container, @NonNull View separatorBottom,
      @NonNull RelativeLayout tabFriendFinder, @NonNull RelativeLayout tabInvite,
      @NonNull RelativeLayout tabView) {
    this.rootView = rootView;
    this.contactTabs = contactTabs;
    this.container = container;
    this.separatorBottom = separatorBottom;
    this.tabFriendFinder = tabFriendFinder;
    this.tabInvite = tabInvite;
    this.tabView = tabView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created detached and joins parent only through addView when attachToParent is
    // true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.contact_tabs;
      LinearLayout contactTabs = rootView.findViewById(id);
      if (contactTabs == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = rootView.findViewById(id);
      if (container == null) {
        break missingId;
      }

      id = R.id.separator_bottom;
      // findViewById searches the root itself as well as its descendants, so an id placed on the
      // root would also match here.
      View separatorBottom = rootView.findViewById(id);
      if (separatorBottom == null) {
        break missingId;
      }

      id = R.id.tab_friend_finder;
      RelativeLayout tabFriendFinder = rootView.findViewById(id);
      if (tabFriendFinder == null) {
        break missingId;
      }

      id = R.id.tab_invite;
      RelativeLayout tabInvite = rootView.findViewById(id);
      if (tabInvite == null) {
        break missingId;
      }

      id = R.id.tab_view;
      RelativeLayout tabView = rootView.findViewById(id);
      if (tabView == null) {
        break missingId;
      }

      // All six views resolved here; the cast fails with ClassCastException if the layout's root
      // is not a RelativeLayout.
      return new ContactsBinding((RelativeLayout) rootView, contactTabs, container, separatorBottom,
          tabFriendFinder, tabInvite, tabView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
