/*
 * Stand-in for Google Play services' CameraUpdate: the device's Play services host can't run here.
 * A new target, with a new zoom or (NaN) the current one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng mTarget;
    private final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(mTarget, Float.isNaN(mZoom) ? current.zoom : mZoom);
    }
}
