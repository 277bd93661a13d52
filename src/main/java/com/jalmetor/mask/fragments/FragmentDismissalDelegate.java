package com.jalmetor.mask.fragments;

import android.app.Fragment;

/**
 * Implemented by a host that removes a fragment from view when that fragment asks.
 */
public interface FragmentDismissalDelegate {

    /**
     * Dismiss the given fragment from the current view.
     *
     * @param fragment the fragment to dismiss.
     */
    void dismissFragment (Fragment fragment);
}
