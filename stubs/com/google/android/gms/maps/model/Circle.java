/*
 * Stand-in for Google Play services' Circle: the device's Play services host can't run here.
 * Keeps its state for the stand-in map, which it asks to redraw on each change. setStrokeColor
 * stays public: it is an ObjectAnimator target ("strokeColor"). Called members only, plus the
 * getters the stand-in map reads.
 */
package com.google.android.gms.maps.model;

public final class Circle {

    private final Runnable mOnChange;
    private LatLng mCenter;
    private double mRadius;
    private final float mStrokeWidth;
    private int mStrokeColor;
    private boolean mVisible = true;

    /**
     * Made by the stand-in GoogleMap.addCircle; onChange redraws the map.
     */
    public Circle(CircleOptions options, Runnable onChange) {
        mOnChange = onChange;
        mCenter = options.getCenter();
        mRadius = options.getRadius();
        mStrokeWidth = options.getStrokeWidth();
        mStrokeColor = options.getStrokeColor();
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
        mOnChange.run();
    }

    /**
     * In meters.
     */
    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        mRadius = radius;
        mOnChange.run();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mOnChange.run();
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        mOnChange.run();
    }
}
