/*
 * Holds the two opposite corners of a map region and reports its latitude and longitude ranges.
 */
package com.jalmetor.mask.location;

import com.google.android.gms.maps.model.LatLng;

public final class LatLngBounds {

    private LatLng mNorthWest;

    private LatLng mSouthEast;

    public LatLngBounds(LatLng northWest, LatLng southEast){
        mNorthWest = northWest;
        mSouthEast = southEast;
    }

    /**
     * Argument order is north, south, west, east; north pairs with west and south with east.
     */
    public LatLngBounds(double north, double south, double west, double east){
        mNorthWest = new LatLng(north, west);
        mSouthEast = new LatLng(south, east);
    }

    /**
     * Corners are compared, not trusted, so swapped corners still work: north 10, south 40 gives
     * min 10.
     */
    public double getMinLatitude(){
        return Math.min(mNorthWest.latitude, mSouthEast.latitude);
    }

    public double getMaxLatitude(){
        return Math.max(mNorthWest.latitude, mSouthEast.latitude);
    }

    public double getMinLongitude(){
        return Math.min(mNorthWest.longitude, mSouthEast.longitude);
    }

    public double getMaxLongitude(){
        return Math.max(mNorthWest.longitude, mSouthEast.longitude);
    }
}
