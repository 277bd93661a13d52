/*
 * Stand-in for Google Play services' BitmapDescriptorFactory: the device's Play services host
 * can't run here. Called members only.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
