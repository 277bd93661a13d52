/*
 * Drives the main screen through two permission requests to show that they are handled one at a
 * time. The location request comes up first with its rationale. The contacts request, raised from
 * the Friends screen's Invite tab, must wait until the location prompt has been answered before it
 * shows its own rationale. Both rationale dialogs use the "rationale_dialog" fragment tag, so the
 * rationale helper tells them apart by their message. Each system request is then checked by its
 * permission list and request code.
 */
package com.jalmetor.mask.activities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.app.DialogFragment;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.DrawerNavigationTest;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.contacts.ContactsTabFragment;
import com.jalmetor.mask.contacts.PhoneContactsViewerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

// Real text measurement: the friends screens' AlphabetIndexer sizes its letters until they fit.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PermissionQueueTest {

    @Test
    public void requestsWaitTheirTurnAndEachShowsItsRationale() {
        Backend.signIn("barbara@example.com", "Barbara");
        // The tour and the location disclaimer were seen before, and both permissions were declined once.
        Application.get().getPreferences().edit().putBoolean("main_tooltip_walkthrough_tour_shown", true)
                .putBoolean("location_access_disclaimer", true).commit();
        // Setting the rationale flag on both permissions makes the app treat them as declined
        // once, so each request goes through a rationale dialog before the system prompt.
        ShadowPackageManager packageManager = shadowOf(Application.get().getPackageManager());
        packageManager.setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        packageManager.setShouldShowRequestPermissionRationale(READ_CONTACTS, true);

        // Starting the main screen raises the location request, so its rationale has to show with
        // the location description text.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog location = rationale(main, R.string.read_location_permission_group_desc);

        // Meanwhile the user opens Friends, then Invite, which asks for the contacts: that request waits.
        DrawerNavigationTest.openDrawer(main);
        main.findViewById(R.id.friends).performClick();
        // The drawer click does not replace the middle container at once, so the test keeps
        // drawing until the Friends tab fragment is there.
        DrawerNavigationTest.waitDrawing(main, () -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ContactsTabFragment);
        ContactsTabFragment friends = (ContactsTabFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        friends.getView().findViewById(R.id.tab_invite).performClick();
        Backend.waitFor(() -> friends.getChildFragmentManager().findFragmentById(R.id.container) instanceof PhoneContactsViewerFragment);
        // The tagged dialog is still the location one and no system request has been made yet,
        // which shows that the contacts request is waiting.
        assertSame(location, ((DialogFragment) main.getFragmentManager().findFragmentByTag("rationale_dialog")).getDialog());
        assertNull(shadowOf(main).getLastRequestedPermission());

        // Accepting the rationale posts the system request, and idling the main looper lets it run
        // before getLastRequestedPermission is read.
        location.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // The test feeds code 1001 back unchanged in the result call below.
        assertEquals(1001, request.requestCode);

        // The system prompt answers; only then does the contacts request come up.
        shadowOf(Application.get()).grantPermissions(ACCESS_FINE_LOCATION);
        // The test grants the permission in the shadow and reports the result itself with the same
        // code 1001. That result is what lets the queued contacts request come up.
        main.onRequestPermissionsResult(1001, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        rationale(main, R.string.read_contacts_permission_for_invite_desc).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_CONTACTS}, request.requestedPermissions);
        // The contacts request uses code 1000, which differs from the location request's 1001, so
        // their results can be told apart.
        assertEquals(1000, request.requestCode);
    }

    /**
     * Waits until the tagged rationale dialog is showing the given message, checks the title that
     * both rationales share, and returns the dialog so the caller can press its buttons.
     */
    private static AlertDialog rationale(MainActivity main, int text) {
        String message = Application.get().getString(text);
        // The one-element array lets the lambda pass the dialog out, because a local variable
        // captured by a lambda must be effectively final.
        AlertDialog[] shown = new AlertDialog[1];
        Backend.waitFor(() -> {
            DialogFragment fragment = (DialogFragment) main.getFragmentManager().findFragmentByTag("rationale_dialog");
            // If no tagged fragment exists yet, or it has no dialog yet, the dialog counts as not
            // shown and the wait goes on.
            shown[0] = fragment == null ? null : (AlertDialog) fragment.getDialog();
            // The message check matters because both permissions reuse the same tag; without it,
            // the earlier location dialog would end the wait for the contacts one.
            return shown[0] != null && shown[0].isShowing() && message.equals(String.valueOf(shadowOf(shown[0]).getMessage()));
        });
        AlertDialog dialog = shown[0];
        assertEquals(Application.get().getString(R.string.reason_for_permission_title), String.valueOf(shadowOf(dialog).getTitle()));
        return dialog;
    }
}
