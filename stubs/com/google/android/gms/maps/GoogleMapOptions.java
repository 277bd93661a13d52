/*
 * Stand-in for Google Play services' GoogleMapOptions: the device's Play services host can't run
 * here. Only scroll gestures mean something to the stand-in map (it has no compass, rotation,
 * tilt, zoom gestures, zoom controls or map types). Called members only.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    private boolean mScrollGesturesEnabled = true;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions mapType(int mapType) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        return this;
    }

    void applyTo(GoogleMap map) {
        map.getUiSettings().setScrollGesturesEnabled(mScrollGesturesEnabled);
    }
}
