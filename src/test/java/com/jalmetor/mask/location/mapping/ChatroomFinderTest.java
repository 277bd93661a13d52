/*
 * Runs the chatroom finder end to end for a verified user with location and storage permissions
 * granted. The user opens the finder from the dashboard menu and taps the map centre, which
 * HostGeocoder resolves to "5 Park Ave". The user names the chatroom, supplies a generated PNG
 * through an ACTION_GET_CONTENT result, moves to the geofence step and saves, with the upload
 * service run by hand. A prefix search must then return the new chatroom with the default radius
 * and a photo, and My chatrooms must list it. openCreatePopup and HostGeocoder are package-visible
 * so ChatroomCreationRefusedTest can reuse them.
 */
package com.jalmetor.mask.location.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.location.MyChatroomsActivity;
import com.jalmetor.mask.location.MyChatroomsTest;
import com.jalmetor.mask.location.dashboard.CheckInDashboardTest;
import com.jalmetor.mask.net.MultipartFileGeneratorService;
import com.jalmetor.mask.objects.TempGeneratedLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * With this shadow, reverse geocoding in these tests goes to HostGeocoder instead of the platform.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatroomFinderTest.HostGeocoder.class)
public class ChatroomFinderTest {

    /** A tapped point becomes a chatroom with a name, photo and radius; a search then finds it. */
    @Test
    public void aTappedPointBecomesANewChatroomThatTheSearchFinds() throws Exception {
        // The shadow application reports these permissions as held from the start, so no
        // permission request stands between the test and the map.
        shadowOf(Application.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Backend.signIn("fay@example.com", "Fay");
        // Verifying the account is what separates this flow from the refused one.
        Backend.verify("fay@example.com");
        Application.get().getPreferences().edit().putBoolean("location_finder_tour_shown", true).commit();
        MainActivity main = CheckInDashboardTest.openDashboard();
        // The controller also delivers window focus after setup, beyond what setup() alone does.
        ChatroomFinderActivity finder = CheckInDashboardTest.tapMenuItem(main, R.id.find_chatroom, ChatroomFinderActivity.class)
                .setup().windowFocusChanged(true).get();
        Backend.waitFor(() -> finder.mMap != null && finder.mSelectMode == ChatroomFinderActivity.SelectMode.MODE_ADDRESS);

        View popup = openCreatePopup(finder);
        ((TextView) popup.findViewById(R.id.name)).setText("Park Corner");
        popup.findViewById(R.id.bttn_camera).performClick();
        Backend.waitFor(() -> finder.getFragmentManager().findFragmentByTag("UploadImageDialog") != null);
        DialogFragment choice = (DialogFragment) finder.getFragmentManager().findFragmentByTag("UploadImageDialog");
        // Item 0 of the upload dialog's list is clicked; the test then expects a content-picking
        // intent, so that item must lead there.
        shadowOf(((AlertDialog) choice.getDialog()).getListView()).performItemClick(0);
        // peek leaves the started intent queued for the wait; get then takes it off the queue.
        Backend.waitFor(() -> shadowOf(finder).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pick = shadowOf(finder).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The result is delivered as if a chooser returned the PNG written by photo() as a file
        // URI.
        shadowOf(finder).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));

        popup.findViewById(R.id.bttn_next).performClick();
        // Geofence mode alone is not enough: the circle must exist and be drawn before saving.
        Backend.waitFor(() -> finder.mSelectMode == ChatroomFinderActivity.SelectMode.MODE_GEOFENCE
                && finder.mGeofenceCircle != null && finder.mGeofenceCircle.isVisible());
        popup.findViewById(R.id.bttn_save).performClick();
        // Robolectric records a started service without running it, so the save's upload has to be
        // run here.
        runUploadService();
        // A saved chatroom shows up as a TempGeneratedLocation in mCurrentLocation.
        Backend.waitFor(() -> finder.mCurrentLocation instanceof TempGeneratedLocation);

        // The search asks the server, which now knows the chatroom.
        finder.mSearchField.requestFocus();
        finder.mSearchField.setText("Park Cor");
        // The prefix must yield exactly one suggestion, with the popup shown, before it is read.
        Backend.waitFor(() -> finder.mSearchField.getAdapter().getCount() == 1 && finder.mSearchField.isPopupShowing());
        TempGeneratedLocation found = (TempGeneratedLocation) finder.mSearchField.getAdapter().getItem(0);
        assertEquals("Park Corner", found.getFullName());
        assertEquals("5 Park Ave", found.getAddress());
        // The radius was never changed, so the stored geofence keeps the popup's default.
        assertEquals(CreateChatroomPopupFragment.DEFAULT_GEOFENCE_RADIUS_IN_METERS, found.getGeofence().getRadius(), 0.01);
        assertTrue(found.mImage.length() > 0);
        // Done on the keyboard with a single suggestion moves the finder into view mode on that
        // chatroom.
        finder.mSearchField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Backend.waitFor(() -> finder.mSelectMode == ChatroomFinderActivity.SelectMode.MODE_VIEW);
        // The create popup view is reused in view mode and shows the found chatroom's name.
        assertEquals("Park Corner", ((TextView) popup.findViewById(R.id.name)).getText().toString());

        // Back on the dashboard, My chatrooms lists it.
        MyChatroomsActivity mine = CheckInDashboardTest.tapMenuItem(main, R.id.my_chatrooms, MyChatroomsActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) mine.findViewById(R.id.listview)).getRefreshableView();
        // MyChatroomsTest.row is awaited until non-null because the list fills asynchronously.
        Backend.waitFor(() -> MyChatroomsTest.row(list, 0) != null);
        assertEquals("Park Corner", ((TextView) MyChatroomsTest.row(list, 0).findViewById(R.id.suggestible)).getText().toString());
    }


    /** A tap on the map: the point's address, the small popup over the marker, then the create popup. */
    static View openCreatePopup(ChatroomFinderActivity finder) {
        // The centre of the map view is tapped; HostGeocoder answers with the same address
        // wherever the point lands.
        View map = finder.findViewById(R.id.mapview);
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        Backend.waitFor(() -> finder.mStartCreateChatroomPopupFragment.isVisible());
        assertEquals("5 Park Ave", finder.mSearchField.getText().toString());
        // Clicking the small popup's container is what opens the full create popup.
        finder.mStartCreateChatroomPopupFragment.getView().findViewById(R.id.container).performClick();
        Backend.waitFor(() -> finder.mCreateChatroomPopupFragment.isVisible());
        return finder.mCreateChatroomPopupFragment.getView();
    }

    private static void tap(View view, float x, float y) {
        // A down and an up 50 ms apart at the same point, with no meta keys, make a tap rather
        // than a drag.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static File photo() throws Exception {
        // Writes a 40 by 30 all-black RGB PNG into the app's external files directory so a file
        // URI can point at it.
        File file = new File(Application.get().getExternalFilesDir(null), "corner.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The host starts the upload-file service the app asks for. */
    private static void runUploadService() {
        // Waits for the app to queue a service start; getNextStartedService then removes that
        // intent from the queue.
        Backend.waitFor(() -> shadowOf(Application.get()).peekNextStartedService() != null);
        Intent intent = shadowOf(Application.get()).getNextStartedService();
        // create() runs onCreate, then startCommand runs onStartCommand with flags 0 and start id
        // 1.
        Robolectric.buildService(MultipartFileGeneratorService.class, intent).create().startCommand(0, 1);
    }

    /** The platform's geocoding host: every point is on Park Ave. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Returns one US-locale address at the requested coordinates with first line "5 Park Ave",
         * whatever maxResults asks for.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "5 Park Ave");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }
}
