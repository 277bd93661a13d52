/*
 * Stand-in for Google Play services' BitmapDescriptor: the device's Play services host can't run
 * here. Names the drawable resource a marker is drawn with.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /**
     * Read by the stand-in map view when it draws the marker.
     */
    public int getResourceId() {
        return mResourceId;
    }
}
