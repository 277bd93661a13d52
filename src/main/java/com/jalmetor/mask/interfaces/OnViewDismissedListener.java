package com.jalmetor.mask.interfaces;

/**
 * This interface should be implemented by {@link android.app.Fragment fragments}
 * that are at one point view-dismissable, and that consequently wish to notify other objects
 * when that happens.
 */
public interface OnViewDismissedListener {

    /**
     * Notifies listener that the {@link android.app.Fragment}'s view has been dismissed.
     */
    public void onViewDismissed();

    /**
     * Notifies listener that the {@link android.app.Fragment} was rolled back to its original
     * position and the view not dismissed.
     */
    public void onViewCancelled();
}
