/*
 * Stand-in for Google Play services' PolylineOptions: the device's Play services host can't run
 * here. Called members only, plus the getters the stand-in map reads.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class PolylineOptions {

    private float mWidth = 10f;
    private int mColor = Color.BLACK;

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    float getWidth() {
        return mWidth;
    }

    int getColor() {
        return mColor;
    }
}
