/*
 * Stand-in for Google Play services' LocationServices: the device's Play services host can't run
 * here. FusedLocationApi hands on to the platform LocationManager: updates come from one provider
 * (GPS for high accuracy, else network; the other when the device lacks it) and reach the
 * caller's PendingIntent, whose extra LocationManager.KEY_LOCATION_CHANGED LocationResult reads.
 * The last location is the newest of the GPS and network providers' last known ones.
 * Called members only.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
            LocationManager locationManager = getLocationManager(client);
            List<String> providers = getProviders(locationManager, request.isHighAccuracy());
            if (!providers.isEmpty()) {
                locationManager.requestLocationUpdates(providers.get(0), request.getMinTime(), 0f, callbackIntent);
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            getLocationManager(client).removeUpdates(callbackIntent);
        }

        /**
         * The newest of the providers' last known locations, or null.
         */
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager locationManager = getLocationManager(client);
            Location newest = null;
            for (String provider : getProviders(locationManager, true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }
    };

    private LocationServices() {
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The GPS and network providers that the device has, in order of preference: GPS first for
     * high accuracy, network first otherwise.
     */
    private static List<String> getProviders(LocationManager locationManager, boolean highAccuracy) {
        List<String> allProviders = locationManager.getAllProviders();
        List<String> providers = new ArrayList<>();
        for (String provider : highAccuracy
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (allProviders.contains(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }
}
