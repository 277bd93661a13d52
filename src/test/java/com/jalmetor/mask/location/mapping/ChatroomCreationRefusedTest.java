/*
 * Checks that saving a new chatroom from an account that was never verified is refused; unlike the
 * main finder test, Backend.verify is not called. It reuses ChatroomFinderTest's geocoder shadow
 * and create-popup helper, names the chatroom, moves to the geofence step and saves. The refusal
 * must open the email verification dialog and leave the save button enabled, the mode in geofence
 * and no current location.
 */
package com.jalmetor.mask.location.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatroomFinderTest.HostGeocoder.class)
public class ChatroomCreationRefusedTest {

    /** The server refuses a chatroom from an unverified account: the app offers the verification mail. */
    @Test
    public void anUnverifiedAccountIsAskedToVerifyBeforeCreating() {
        Backend.signIn("ike@example.com", "Ike");
        // With the tour flag preset, the finder opens without the tutorial fragment over the map.
        Application.get().getPreferences().edit().putBoolean("location_finder_tour_shown", true).commit();
        ChatroomFinderActivity finder = Robolectric.buildActivity(ChatroomFinderActivity.class).setup().get();
        // The map must be ready and in address mode before the tap that opens the create popup.
        Backend.waitFor(() -> finder.mMap != null && finder.mSelectMode == ChatroomFinderActivity.SelectMode.MODE_ADDRESS);
        View popup = ChatroomFinderTest.openCreatePopup(finder);
        ((TextView) popup.findViewById(R.id.name)).setText("Ike Place");
        popup.findViewById(R.id.bttn_next).performClick();
        // Next moves the flow from address mode to geofence mode before saving.
        Backend.waitFor(() -> finder.mSelectMode == ChatroomFinderActivity.SelectMode.MODE_GEOFENCE);
        popup.findViewById(R.id.bttn_save).performClick();
        Backend.waitFor(() -> finder.getFragmentManager().findFragmentByTag("email_verification_dialog") != null);
        // After the refusal the popup stays as it was: save enabled, mode unchanged and no
        // chatroom stored as the current location.
        assertTrue(popup.findViewById(R.id.bttn_save).isEnabled());
        assertEquals(ChatroomFinderActivity.SelectMode.MODE_GEOFENCE, finder.mSelectMode);
        assertTrue(finder.mCurrentLocation == null);
    }
}
