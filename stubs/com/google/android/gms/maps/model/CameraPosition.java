/*
 * Stand-in for Google Play services' CameraPosition: the device's Play services host can't run
 * here. Where the stand-in map's camera looks. Called members only.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
