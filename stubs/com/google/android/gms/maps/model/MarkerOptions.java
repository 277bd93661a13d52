/*
 * Stand-in for Google Play services' MarkerOptions: the device's Play services host can't run
 * here. Called members only, plus the getters the stand-in map reads.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private boolean mDraggable;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }

    LatLng getPosition() {
        return mPosition;
    }

    BitmapDescriptor getIcon() {
        return mIcon;
    }

    boolean isDraggable() {
        return mDraggable;
    }
}
