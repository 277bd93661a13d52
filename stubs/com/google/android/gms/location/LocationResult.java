/*
 * Stand-in for Google Play services' LocationResult: the device's Play services host can't run
 * here. Reads the location that the platform LocationManager puts into the PendingIntent
 * (LocationManager.KEY_LOCATION_CHANGED). Called members only.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public final class LocationResult {

    private final Location mLastLocation;

    private LocationResult(Location lastLocation) {
        mLastLocation = lastLocation;
    }

    /**
     * Null when the intent carries no location.
     */
    public static LocationResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return location == null ? null : new LocationResult(location);
    }

    public Location getLastLocation() {
        return mLastLocation;
    }
}
