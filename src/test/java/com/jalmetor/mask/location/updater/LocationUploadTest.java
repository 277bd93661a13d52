/*
 * Checks that a simulated GPS fix reaches the server and that the server's answers change
 * PlaceHelper's current place. The first fix must produce a place of granularity type 3. After
 * automatic city check-in is turned off through the account API and three minutes pass on the main
 * looper, a second fix must leave no place. LocationUpdater must still hold the latest fix's
 * coordinates.
 */
package com.jalmetor.mask.location.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.location.PlaceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationUploadTest {

    @Test
    public void aPlatformFixIsUploadedAndTheServersCheckInAndCheckOutReachThePhone() throws Exception {
        shadowOf(Application.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        long me = Backend.signIn("lou@example.com", "Lou");
        LocationManager platform = (LocationManager) Application.get().getSystemService(Context.LOCATION_SERVICE);
        Backend.waitFor(() -> true);

        shadowOf(platform).simulateLocation(fix(40.7128, -74.0060));
        Backend.waitFor(() -> PlaceHelper.getFirstAvailablePlace() != null);
        // The server checks the user in on the first fix; the place it returns has granularity
        // type 3.
        assertEquals(3, PlaceHelper.getFirstAvailablePlace().mGranularityType);

        // With automatic city check-in off, the next upload checks the user out.
        String token = Backend.tokenFor("lou@example.com", "Lou");
        // The account change goes straight to the server API with the user's token, not through
        // the app's screens.
        Backend.call("PUT", "api/entities/" + me + "/account", token, new JSONObject().put("automatic_city_checkin", false));
        // Updates come at most every two minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        shadowOf(platform).simulateLocation(fix(48.8566, 2.3522));
        Backend.waitFor(() -> PlaceHelper.getFirstAvailablePlace() == null);
        // The check-out clears the place but not the updater's last position.
        assertNotNull(LocationUpdater.getInstance().getCurrentLatLng());
        assertEquals(48.8566, LocationUpdater.getInstance().getCurrentLatLng().latitude, 1e-6);
    }

    /**
     * Builds a GPS fix with 10 m accuracy. Its time is the wall clock plus uptime, so after
     * idleFor the second fix is stamped at least three minutes later than the first. Its
     * elapsed-realtime stamp comes from the shadow clock.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis() + SystemClock.uptimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
