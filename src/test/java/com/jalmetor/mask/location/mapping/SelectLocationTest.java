/*
 * Tests SelectLocationActivity's confirm step from the extras it is launched with. Three cases are
 * covered: a stored geofence with an entity, a stored geofence while geocoding throws, and an
 * address retyped in geofence mode. HostGeocoder answers name lookups; its static sDown flag is
 * shared by every test in the class and is reset in a finally block. Each result is read from the
 * shadow activity's result intent.
 */
package com.jalmetor.mask.location.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.objects.TempEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelectLocationTest.HostGeocoder.class)
public class SelectLocationTest {

    /** A business reopening its venue's stored geofence gets it drawn and can save it unchanged. */
    @Test
    public void aStoredGeofenceIsShownAndSavedAsItWas() {
        TempEntity venue = new TempEntity();
        venue.mName = "Corner Cafe";
        venue.mAddress = "1 Main St";
        venue.mLat = 40.0;
        venue.mLon = -74.0;
        // The geofence centre differs from the venue point, so the asserts show the result comes
        // from the geofence extras; the maximum radius is a float and the radius a double, and
        // Bundle getters of the wrong type return the default.
        Intent intent = new Intent(Application.get(), SelectLocationActivity.class)
                .putExtra("com.jalmetor.EXTRA_SHOULD_GEOFENCE", true)
                .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", true)
                .putExtra("com.jalmetor.EXTRA_ENTITY", venue)
                .putExtra("com.jalmetor.EXTRA_GEOFENCE_LAT", 40.0002)
                .putExtra("com.jalmetor.EXTRA_GEOFENCE_LON", -74.0003)
                .putExtra("com.jalmetor.EXTRA_RADIUS", 80.0)
                .putExtra("com.jalmetor.EXTRA_MAXIMUM_RADIUS", 150f);
        SelectLocationActivity picker = Robolectric.buildActivity(SelectLocationActivity.class, intent).setup().get();
        // The stored geofence must be drawn before the confirm is tapped.
        Backend.waitFor(() -> picker.mGeofenceCircle != null && picker.mGeofenceCircle.isVisible());

        // Confirming with nothing changed must return the stored values.
        picker.findViewById(R.id.bttn_positive).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // Each value must come back exactly as passed, within 1e-9.
        assertEquals(80.0, result.getDoubleExtra("com.jalmetor.EXTRA_RADIUS", 0), 1e-9);
        assertEquals(40.0002, result.getDoubleExtra("com.jalmetor.EXTRA_GEOFENCE_LAT", 0), 1e-9);
        assertEquals(-74.0003, result.getDoubleExtra("com.jalmetor.EXTRA_GEOFENCE_LON", 0), 1e-9);
    }

    /** A business whose stored address can't be looked up (no network) still gets its geofence. */
    @Test
    public void aStoredGeofenceIsShownAndSavedWhileGeocodingIsDown() {
        // sDown is static, so the finally block resets it; otherwise later tests would see a
        // geocoder that always throws.
        HostGeocoder.sDown = true;
        try {
            // Here the address and point are given directly, with no entity and no geofence flag.
            Intent intent = new Intent(Application.get(), SelectLocationActivity.class)
                    .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", true)
                    .putExtra("com.jalmetor.EXTRA_ADDRESS", "1 Main St")
                    .putExtra("com.jalmetor.EXTRA_LAT", 40.0001)
                    .putExtra("com.jalmetor.EXTRA_LON", -74.0001)
                    .putExtra("com.jalmetor.EXTRA_GEOFENCE_LAT", 40.0002)
                    .putExtra("com.jalmetor.EXTRA_GEOFENCE_LON", -74.0003)
                    .putExtra("com.jalmetor.EXTRA_RADIUS", 80.0);
            SelectLocationActivity picker = Robolectric.buildActivity(SelectLocationActivity.class, intent).setup().get();
            // Only the map is awaited here, not the circle.
            Backend.waitFor(() -> picker.mMap != null);

            picker.findViewById(R.id.bttn_positive).performClick();

            assertTrue(picker.isFinishing());
            Intent result = shadowOf(picker).getResultIntent();
            // Address, point, geofence and radius from the extras come back even though every name
            // lookup throws.
            assertEquals("1 Main St", result.getStringExtra("com.jalmetor.EXTRA_ADDRESS"));
            assertEquals(40.0001, result.getDoubleExtra("com.jalmetor.EXTRA_LAT", 0), 1e-9);
            assertEquals(40.0002, result.getDoubleExtra("com.jalmetor.EXTRA_GEOFENCE_LAT", 0), 1e-9);
            assertEquals(80.0, result.getDoubleExtra("com.jalmetor.EXTRA_RADIUS", 0), 1e-9);
        } finally {
            HostGeocoder.sDown = false;
        }
    }

    /** A new address typed while setting the geofence takes the geofence with it. */
    @Test
    public void anAddressChangedInGeofenceModeMovesTheGeofence() {
        // The intent carries no extras, so the picker starts empty in address mode.
        Intent intent = new Intent(Application.get(), SelectLocationActivity.class);
        SelectLocationActivity picker = Robolectric.buildActivity(SelectLocationActivity.class, intent).setup().get();
        Backend.waitFor(() -> picker.mMap != null);
        picker.mSearchField.setText("1 Main St");
        // The first confirm moves the picker from address mode to geofence mode instead of
        // finishing.
        picker.findViewById(R.id.bttn_positive).performClick();
        assertEquals(BaseLocationPickerActivity.SelectMode.MODE_GEOFENCE, picker.mCurrentMode);

        // HostGeocoder would place this name at 40.014 and "1 Main St" at 40.009; the check only
        // needs the returned point and the geofence centre to match.
        picker.mSearchField.setText("22 Long Avenue");
        picker.findViewById(R.id.bttn_positive).performClick();

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("22 Long Avenue", result.getStringExtra("com.jalmetor.EXTRA_ADDRESS"));
        // The defaults 0 and 1 differ, so two missing extras cannot pass by both falling back to
        // the same value.
        assertEquals(result.getDoubleExtra("com.jalmetor.EXTRA_LAT", 0),
                result.getDoubleExtra("com.jalmetor.EXTRA_GEOFENCE_LAT", 1), 1e-9);
    }

    /** The platform's geocoding host: each name is found at a point of its own, unless it is down. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        static boolean sDown;

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
            if (sDown) {
                throw new IOException("Service not Available");
            }
            Address address = new Address(Locale.US);
            address.setAddressLine(0, name);
            address.setLatitude(40.0 + name.length() / 1000.0);
            address.setLongitude(-74.0);
            return Collections.singletonList(address);
        }
    }
}
