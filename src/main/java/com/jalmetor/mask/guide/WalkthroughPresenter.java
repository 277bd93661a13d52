/*
 * Declares a single no-argument presentWalkthrough method for implementers to supply.
 */
package com.jalmetor.mask.guide;

public interface WalkthroughPresenter {
    public void presentWalkthrough();
}
