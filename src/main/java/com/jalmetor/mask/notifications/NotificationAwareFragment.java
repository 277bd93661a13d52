/*
 * Registers the fragment with the application while it is resumed and visible, and unregisters it
 * when paused or hidden. Each change calls onNotificationAvailabilityChange.
 */
package com.jalmetor.mask.notifications;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.fragments.BaseFragment;

public class NotificationAwareFragment extends BaseFragment implements NotificationAwareComponent {

    /**
     * Counts announced hide or show transactions not yet delivered. While it is non-zero, onResume
     * skips registering. Each onHiddenChanged lowers it, never below zero.
     */
    private int mPendingHidingTransactions = 0;

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden() && mPendingHidingTransactions == 0) {
            makeAvailableForNotifications();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        makeUnavailableForNotifications();
    }

    private void makeAvailableForNotifications() {
        Application.get().addNotificationAwareComponent(NotificationAwareFragment.this);
        onNotificationAvailabilityChange(true);
    }

    private void makeUnavailableForNotifications() {
        Application.get().removeNotificationAwareComponent(this);
        onNotificationAvailabilityChange(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        mPendingHidingTransactions = Math.max(0, mPendingHidingTransactions - 1);
        if (hidden) {
            makeUnavailableForNotifications();
        } else {
            makeAvailableForNotifications();
        }
    }

    /**
     * Call before committing a transaction that will hide or show this fragment.
     */
    public void incrementPendingHidingTransactions() {
        mPendingHidingTransactions++;
    }

    /**
     * Hook for subclasses; empty here.
     */
    public void onNotificationAvailabilityChange(boolean available) {

    }
}
