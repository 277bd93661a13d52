/*
 * Stand-in for Google Play services' FusedLocationProviderApi: the device's Play services host
 * can't run here. Called members only.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent);

    void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent);

    Location getLastLocation(GoogleApiClient client);
}
