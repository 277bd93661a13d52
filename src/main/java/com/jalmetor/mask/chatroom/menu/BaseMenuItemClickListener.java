/*
 * Gives click listeners a single call that shows or hides a row's progress, by adding its
 * identifier to the adapter's pending network actions or removing it.
 */
package com.jalmetor.mask.chatroom.menu;

public abstract class BaseMenuItemClickListener implements ChatroomMenuFragment.MenuItemClickListener {

    protected void changeNetworkCallProgress(ChatroomMenuFragment.MenuAdapter adapter, int identifier, boolean show) {
        if (show) {
            adapter.addPendingNetworkAction(identifier);
        } else {
            adapter.removePendingNetworkAction(identifier);
        }
    }
}
