/*
 * Stand-in for Google Play services' LocationRequest: the device's Play services host can't run
 * here. Holds the interval and priority that FusedLocationApi hands on to the platform
 * LocationManager. Called members only.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 3600000L;
    private long mFastestInterval = 600000L;
    private int mPriority = 102;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    /**
     * The shortest time between updates, which is what the platform's minTime means.
     */
    long getMinTime() {
        return Math.min(mInterval, mFastestInterval);
    }

    boolean isHighAccuracy() {
        return mPriority == PRIORITY_HIGH_ACCURACY;
    }
}
