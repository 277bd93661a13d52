/*
 * Tests the place drop-down opened from the main screen's toolbar. A simulated GPS fix lets the
 * app resolve a first available place and the anywhere place before the screen is built. Each step
 * then reopens the popup, picks a row or footer, and waits for the selection or the middle screen
 * to change. The city row selects the city, the footers switch to anywhere and back to nearby, and
 * the check-in manager footer swaps in the dashboard and closes the popup. Footers are located by
 * their visible titles.
 */
package com.jalmetor.mask.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.location.dashboard.CheckInDashboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacePopupWindowTest {

    @Test
    public void theToolbarDropDownSwitchesPlaceNearbyAnywhereAndOpensTheCheckInManager() {
        shadowOf(Application.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Backend.signIn("pip@example.com", "Pip");
        LocationManager platform = (LocationManager) Application.get().getSystemService(Context.LOCATION_SERVICE);
        Backend.waitFor(() -> true);
        shadowOf(platform).simulateLocation(fix(51.5074, -0.1278));
        // Both places are derived from the location fix asynchronously, and the test needs them
        // before the screen is built.
        Backend.waitFor(() -> PlaceHelper.getFirstAvailablePlace() != null && PlaceManager.getInstance().getAnywherePlace() != null);
        TempCheckIn city = PlaceHelper.getFirstAvailablePlace();

        // The first-run tour is over (it swaps in a sample place).
        Application.get().getPreferences().edit().putBoolean("main_tooltip_walkthrough_tour_shown", true)
                .putBoolean("anywhere_tooltip_shown", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);

        // The place row: the city is selected.
        PopupWindow popup = open(main);
        ListView list = popup.getContentView().findViewById(android.R.id.list);
        // The city is expected as the first item of the list's adapter.
        assertEquals(city, list.getAdapter().getItem(0));
        // performItemClick with a null view still calls the list's item listener for position 0.
        list.performItemClick(null, 0, 0);
        assertEquals(city, PlaceManager.getInstance().getSelectedPlace());

        footer(open(main), R.string.anywhere_title).performClick();
        Backend.waitFor(PlaceHelper::isAnywherePlaceSelected);

        footer(open(main), R.string.nearby_chatroom_channels_title).performClick();
        Backend.waitFor(() -> !PlaceHelper.isAnywherePlaceSelected());

        footer(open(main), R.string.checkin_manager_title).performClick();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof CheckInDashboardFragment);
        assertFalse(popup.isShowing());
    }

    private static PopupWindow open(MainActivity main) {
        main.findViewById(R.id.toolbar).performClick();
        // The application shadow's latest popup is the one just opened, once it reports that it is
        // showing.
        Backend.waitFor(() -> shadowOf(Application.get()).getLatestPopupWindow() != null
                && shadowOf(Application.get()).getLatestPopupWindow().isShowing());
        return shadowOf(Application.get()).getLatestPopupWindow();
    }

    /** The footer row whose title is the given text. */
    private static View footer(PopupWindow popup, int title) {
        View view = find(popup.getContentView(), Application.get().getString(title));
        // The title is a TextView inside the row, so the loop climbs parents to the first view
        // with a click listener, which is the row that handles the tap.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View view, String text) {
        // Depth-first search in child order; contentEquals compares the text character by
        // character, even when it is styled, and the first match is returned, or null if none.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        // Current wall-clock and elapsed-realtime stamps give the fix a fresh age; accuracy is set
        // to 10.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
