/*
 * Walks the account, location, feedback and about lists of SettingsListActivity, tapping rows and
 * checking what each one does. The checks cover activities started, a mail sent through the stub
 * server, location settings saved on the server, the tell-a-friend dialog and the tour reset.
 * Small helpers open a list with its type extra, tap a row and take the activity it started, get a
 * dialog fragment's AlertDialog by tag, and read the signed-in entity from the server. The
 * location permission and enabled location provider are set up before signing in.
 */
package com.jalmetor.mask.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.ChangePasswordActivity;
import com.jalmetor.mask.credentials.EditProfileActivity;
import com.jalmetor.mask.guide.WalkthroughManager;
import com.jalmetor.mask.web.SimpleWebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsListsTest {

    /**
     * setup() runs the activity through create, start and resume, so its list is laid out before
     * any row is tapped.
     */
    private static ActivityController<SettingsListActivity> open(SettingsListActivity.SettingsListDataType type) {
        return Robolectric.buildActivity(SettingsListActivity.class, new Intent(Application.get(), SettingsListActivity.class)
                .putExtra("com.jalmetor.EXTRA_TRIGGER_VIEW_ID", type)).setup();
    }

    /** Taps row {@code position} of the list and returns the activity that it started, if any. */
    private static Intent tap(SettingsListActivity screen, int position) {
        ListView list = screen.findViewById(android.R.id.list);
        // getChildAt counts laid-out children, so position must be a row that is currently shown.
        list.performItemClick(list.getChildAt(position), position, 0);
        // Idling the main looper runs work the click posted, such as dialogs or toasts, before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // This is null when the row started nothing; it also removes the intent, so a later tap
        // never sees this one.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static AlertDialog dialog(SettingsListActivity screen, String tag) {
        // This throws NullPointerException when no fragment has the tag, so a missing dialog fails
        // the test here.
        return (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static JSONObject serverEntity() throws Exception {
        return Backend.call("GET", "api/me", AccountManager.getInstance().getJsonWebToken(), null).getJSONObject("entity");
    }

    @Test
    public void accountLocationFeedbackAndAboutListsDoWhatTheirRowsSay() throws Exception {
        shadowOf(Application.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) Application.get().getSystemService(LocationManager.class)).setLocationEnabled(true);
        Backend.signIn("lists@example.com", "Lister");

        // Account: edit profile, change password and (for an unverified account) a new verification mail
        SettingsListActivity account = open(SettingsListActivity.SettingsListDataType.ACCOUNT).get();
        assertEquals(EditProfileActivity.class.getName(), tap(account, 0).getComponent().getClassName());
        assertEquals(ChangePasswordActivity.class.getName(), tap(account, 1).getComponent().getClassName());
        // The count is taken before the tap, so the wait below means exactly one new mail reached
        // this address.
        int mails = StubServer.mailsTo("lists@example.com").size();
        tap(account, 2);
        Backend.waitFor(() -> StubServer.mailsTo("lists@example.com").size() == mails + 1);
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(account.getString(R.string.a_verification_link_has_been_sent, "lists@example.com"), ShadowToast.getTextOfLatestToast());

        // Location: city on, place on, priority off at first. Place off, then priority on asks to turn place on again
        ActivityController<SettingsListActivity> controller = open(SettingsListActivity.SettingsListDataType.LOCATION);
        SettingsListActivity location = controller.get();
        // Row 1 turns place check-in off; row 2 then turns priority on and shows
        // force_log_location_dialog, whose positive button turns place check-in on again.
        tap(location, 1);
        tap(location, 2);
        dialog(location, "force_log_location_dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Row 0 turns city check-in off.
        tap(location, 0);
        // The server copy is only polled after the screen is paused; the wait ends once the city
        // flag reads 0.
        controller.pause();
        Backend.waitFor(() -> {
            try {
                return serverEntity().getInt("automatic_city_checkin") == 0;
            } catch (Exception e) {
                // serverEntity declares a checked Exception, so it is rethrown unchecked inside
                // the condition.
                throw new IllegalStateException(e);
            }
        });
        JSONObject saved = serverEntity();
        // Place check-in is 1 again because accepting the dialog turned it back on after row 1 had
        // turned it off.
        assertEquals(1, saved.getInt("automatic_place_checkin"));
        assertEquals(1, saved.getInt("place_priority_checkin"));

        // Feedback: rate in the store, and tell a friend by e-mail
        SettingsListActivity feedback = open(SettingsListActivity.SettingsListDataType.FEEDBACK).get();
        Intent rate = tap(feedback, 0);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse(Constants.GOOGLE_PLAY_URL), rate.getData());
        tap(feedback, 1);
        // Item 0 is the e-mail choice, as the SENDTO assertions below confirm.
        shadowOf(dialog(feedback, "tell_a_friend_dialog")).clickOnItem(0);
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A bare "mailto:" names no recipient, so the user picks who gets the mail.
        assertEquals("mailto:", mail.getDataString());
        assertEquals(feedback.getString(R.string.download_mask_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // About: the four web pages, then the tour again on the chatroom
        SettingsListActivity about = open(SettingsListActivity.SettingsListDataType.ABOUT).get();
        String[] pages = {"http://product-site.example", "http://product-site.example/support",
                "http://product-site.example/privacy", "http://product-site.example/terms"};
        // Rows 0 to 3 of the about list map, in order, to these four pages.
        for (int row = 0; row < pages.length; row++) {
            Intent page = tap(about, row);
            assertEquals(SimpleWebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(pages[row], page.getDataString());
        }
        // The preference is set to true first, so reading false afterwards proves that row 4
        // cleared it.
        Application.get().getPreferences().edit().putBoolean("main_tooltip_walkthrough_tour_shown", true).commit();
        Intent tour = tap(about, 4);
        assertTrue(about.isFinishing());
        // The default here is true, so false can only come from a stored false value.
        assertFalse(Application.get().getPreferences().getBoolean("main_tooltip_walkthrough_tour_shown", true));
        // MainActivity is launched with the intent row 4 started and must then make the main
        // tooltip walkthrough active.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tour).setup().get();
        Backend.waitFor(() -> WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP));
    }
}
