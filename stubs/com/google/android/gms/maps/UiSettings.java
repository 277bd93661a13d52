/*
 * Stand-in for Google Play services' UiSettings: the device's Play services host can't run here.
 * The stand-in map pans by drag while scroll gestures are on; it draws no zoom controls.
 * Called members only.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mScrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
    }

    void setScrollGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
    }

    boolean isScrollGesturesEnabled() {
        return mScrollGesturesEnabled;
    }
}
