/*
 * Stand-in for Google Play services' Marker: the device's Play services host can't run here.
 * Keeps its state for the stand-in map, which it asks to redraw on each change. setAlpha stays
 * public: it is an ObjectAnimator target ("alpha"). Called members only, plus the getters the
 * stand-in map reads.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final Runnable mOnChange;
    private LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private boolean mDraggable;
    private boolean mVisible = true;
    private float mAlpha = 1f;
    private boolean mInfoWindowShown;

    /**
     * Made by the stand-in GoogleMap.addMarker; onChange redraws the map.
     */
    public Marker(MarkerOptions options, Runnable onChange) {
        mOnChange = onChange;
        mPosition = options.getPosition();
        mIcon = options.getIcon();
        mDraggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOnChange.run();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) {
            mInfoWindowShown = false;
        }
        mOnChange.run();
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
        mOnChange.run();
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void showInfoWindow() {
        if (mVisible) {
            mInfoWindowShown = true;
            mOnChange.run();
        }
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
        mOnChange.run();
    }
}
