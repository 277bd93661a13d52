/*
 * Exercises the screen that lists the signed-in user's own chatrooms. Two chatrooms are created on
 * the server through the app's client, the screen is reached from the check-in dashboard's menu,
 * and the test waits until both rows are laid out. It then edits the first row's address through
 * the map picker, feeds the picker's result back to the list screen by hand, saves, and reads the
 * chatroom from the server to confirm the new address. Finally it marks the second row for
 * deletion, saves, and checks that only the first chatroom remains. The HostGeocoder shadow makes
 * every reverse lookup return one fixed address line, so the expected text is known in advance.
 */
package com.jalmetor.mask.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.location.dashboard.CheckInDashboardTest;
import com.jalmetor.mask.location.mapping.UpdateChatroomAddressActivity;
import com.jalmetor.mask.net.GeneratedLocationRetrofitClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Installs the HostGeocoder shadow for every Geocoder used while this class's tests run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyChatroomsTest.HostGeocoder.class)
public class MyChatroomsTest {

    /** The list syncs the user's chatrooms from the server; one gets a new address, one is deleted. */
    @Test
    public void theListSyncsEditsAnAddressAndDeletes() throws Exception {
        shadowOf(Application.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Backend.signIn("gil@example.com", "Gil");
        Backend.verify("gil@example.com");
        long alpha = create("Alpha Hall", 40.0, -74.0);
        long beta = create("Beta Yard", 40.01, -74.01);
        // Set before the picker opens, so the picker's tour does not run during the test.
        Application.get().getPreferences().edit().putBoolean("update_chatroom_address_tour_shown", true).commit();

        MainActivity main = CheckInDashboardTest.openDashboard();
        MyChatroomsActivity mine = CheckInDashboardTest.tapMenuItem(main, R.id.my_chatrooms, MyChatroomsActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) mine.findViewById(R.id.listview)).getRefreshableView();
        // Row 1 being present means both chatrooms have synced and been laid out.
        Backend.waitFor(() -> row(list, 1) != null);
        assertEquals("Alpha Hall", ((TextView) row(list, 0).findViewById(R.id.suggestible)).getText().toString());
        assertEquals("Beta Yard", ((TextView) row(list, 1).findViewById(R.id.suggestible)).getText().toString());

        // Edit: the address goes through the address picker, then the change is saved.
        row(list, 0).findViewById(R.id.bttn_edit).performClick();
        // The edit form appears asynchronously after the edit button is clicked.
        Backend.waitFor(() -> mine.mEditFragment.isVisible());
        mine.mEditFragment.getView().findViewById(R.id.address).performClick();
        // The address field starts the picker for a result; the request is taken from the shadow
        // so its intent can build the picker here, and the result can be delivered back later.
        ShadowActivity.IntentForResult request = shadowOf(mine).getNextStartedActivityForResult();
        UpdateChatroomAddressActivity picker = Robolectric.buildActivity(UpdateChatroomAddressActivity.class, request.intent).setup().get();
        View map = picker.findViewById(R.id.mapview);
        // Touches need a measured map, so the test waits for a nonzero width.
        Backend.waitFor(() -> map.getWidth() > 0);
        // It opens on the stored geofence; closing that popup goes back to picking an address.
        Backend.waitFor(() -> picker.findViewById(R.id.update_chatroom_address_container).findViewById(R.id.bttn_x) != null
                && picker.findViewById(R.id.update_chatroom_address_container).findViewById(R.id.bttn_x).isShown());
        // Dismissing the geofence popup returns the picker to choosing an address, after which a
        // map tap sets a new point.
        picker.findViewById(R.id.update_chatroom_address_container).findViewById(R.id.bttn_x).performClick();
        // Taps one fifth in from the top-left corner; any point works, since the shadow geocoder
        // returns the same address everywhere.
        tap(map, map.getWidth() / 5f, map.getHeight() / 5f);
        Backend.waitFor(() -> "9 River Rd".equals(((TextView) picker.findViewById(R.id.location_address)).getText().toString()));
        picker.findViewById(R.id.bttn_positive).performClick();
        picker.findViewById(R.id.bttn_positive).performClick();
        assertTrue(picker.isFinishing());
        // The picker was built apart from the list screen, so its result code and data are handed
        // back by hand together with the original request intent.
        shadowOf(mine).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("9 River Rd", ((TextView) mine.mEditFragment.getView().findViewById(R.id.address)).getText().toString());
        mine.findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(() -> !mine.mEditFragment.isVisible());
        // Reads the chatroom back from the server, confirming that the save reached it and not
        // only the form.
        JSONObject edited = Backend.await(h -> GeneratedLocationRetrofitClient.getInstance().fetchGeneratedLocation(alpha, h))
                .getJSONObject("location");
        assertEquals("9 River Rd", edited.getString("address"));

        // Delete: the trash marks the row, the save button sends the deletion and closes the screen.
        Backend.waitFor(() -> row(list, 1) != null);
        row(list, 1).findViewById(R.id.bttn_trash).performClick();
        Backend.waitFor(() -> mine.getFragmentManager().findFragmentByTag("ShowDeleteDialog") != null);
        DialogFragment confirm = (DialogFragment) mine.getFragmentManager().findFragmentByTag("ShowDeleteDialog");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming only marks the row: the pending-deletion count rises to one, and the save
        // button sends the deletion.
        Backend.waitFor(() -> mine.mListFragment.getPendingDeletionCount() == 1);
        mine.findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(mine::isFinishing);
        JSONArray left = Backend.await(h -> GeneratedLocationRetrofitClient.getInstance().fetchMyGeneratedLocation(
                com.jalmetor.mask.credentials.AccountManager.getInstance().getEntityId(), null, 0, h)).getJSONArray("locations");
        // Exactly one chatroom remains, and it is the first one created.
        assertEquals(1, left.length());
        assertEquals(alpha, left.getJSONObject(0).getLong("id"));
    }

    /** A chatroom of the signed-in user, made through the app's client. */
    private static long create(String name, double lat, double lon) throws Exception {
        // Fields go to the client as a map: the address is the name plus a suffix, and the
        // geofence sits on the same point with radius 50.
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("name", name);
        fields.put("lat", lat);
        fields.put("lon", lon);
        fields.put("address", name + " Street");
        fields.put("geofence_lat", lat);
        fields.put("geofence_lon", lon);
        fields.put("geofence_radius", 50.0);
        return Backend.await(h -> GeneratedLocationRetrofitClient.getInstance().createGeneratedLocation(fields, null, h))
                .getJSONObject("location").getLong("id");
    }

    /** The list row of the given position, once it is laid out. */
    public static View row(ListView list, int position) {
        // Converts an adapter position to a child index, where header rows shift it forward and
        // scrolled-away rows shift it back; for example, position 1 with one header and first
        // visible 0 gives child 2.
        int child = position + list.getHeaderViewsCount() - list.getFirstVisiblePosition();
        View view = child < list.getChildCount() ? list.getChildAt(child) : null;
        // A child without an edit button is not treated as a chatroom row, so returning null keeps
        // callers waiting.
        return view == null || view.findViewById(R.id.bttn_edit) == null ? null : view;
    }

    private static void tap(View view, float x, float y) {
        // Down and up share one down time, with the up 50 ms later, forming a single short tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The platform's geocoding host: every point is on River Rd. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "9 River Rd");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }
}
