package com.jalmetor.mask.guide;

import android.graphics.Rect;

/**
 * Each prepareScene must be answered through WalkthroughManager.interfacePrepared with the same
 * identifier and index.
 */
public interface WalkthroughSceneSynchronizer {
    /**
     * Prepare the given delegate for this state.
     */
    public void prepareScene(final WalkthroughCoordinator delegate, final int upcomingIndex);

    /**
     * Returns the area that must be highlighted for the index of upcoming scene.
     */
    public Rect findHighlightedArea(WalkthroughCoordinator delegate, int upcomingIndex);
}
