/*
 * Stand-in for Google Play services' Polyline: the device's Play services host can't run here.
 * Keeps its state for the stand-in map, which it asks to redraw on each change. setColor stays
 * public: it is an ObjectAnimator target ("color"). Called members only, plus the getters the
 * stand-in map reads.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final Runnable mOnChange;
    private List<LatLng> mPoints = new ArrayList<>();
    private final float mWidth;
    private int mColor;
    private boolean mVisible = true;

    /**
     * Made by the stand-in GoogleMap.addPolyline; onChange redraws the map.
     */
    public Polyline(PolylineOptions options, Runnable onChange) {
        mOnChange = onChange;
        mWidth = options.getWidth();
        mColor = options.getColor();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
        mOnChange.run();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mOnChange.run();
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
        mOnChange.run();
    }
}
