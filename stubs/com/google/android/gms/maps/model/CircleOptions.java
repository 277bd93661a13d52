/*
 * Stand-in for Google Play services' CircleOptions: the device's Play services host can't run
 * here. Called members only, plus the getters the stand-in map reads.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class CircleOptions {

    private LatLng mCenter;
    private double mRadius;
    private float mStrokeWidth = 10f;
    private int mStrokeColor = Color.BLACK;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    LatLng getCenter() {
        return mCenter;
    }

    double getRadius() {
        return mRadius;
    }

    float getStrokeWidth() {
        return mStrokeWidth;
    }

    int getStrokeColor() {
        return mStrokeColor;
    }
}
