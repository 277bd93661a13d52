/*
 * Stand-in for Google Play services' Geofence: the device's Play services host can't run here.
 * The builder makes a plain record of the region. Called members only.
 */
package com.google.android.gms.location;

public interface Geofence {

    long NEVER_EXPIRE = -1L;
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;

    final class Builder {

        private String mRequestId;
        private int mTransitionTypes;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationDuration = NEVER_EXPIRE;
        private int mLoiteringDelay;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpirationDuration = durationMillis;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            mLoiteringDelay = loiteringDelayMs;
            return this;
        }

        /**
         * This stub's build checks nothing and keeps defaults for unset fields, whereas the Play
         * services builder throws IllegalArgumentException when the request id, transition types,
         * circular region or expiration duration was never set.
         */
        public Geofence build() {
            final String description = "Geofence[" + mRequestId + " " + mLatitude + "," + mLongitude
                    + " r=" + mRadius + " transitions=" + mTransitionTypes
                    + " expires=" + mExpirationDuration + " loiter=" + mLoiteringDelay + "]";
            return new Geofence() {
                @Override
                public String toString() {
                    return description;
                }
            };
        }
    }
}
