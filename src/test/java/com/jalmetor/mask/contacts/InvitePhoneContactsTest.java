/*
 * Robolectric test of inviting a phone contact who is not on the server. A fake provider lists Cal
 * with a number and an e-mail, and Ann signs in. The test opens the invite tab, selects Cal, and
 * adds his e-mail with the tile's e-mail button. The bottom button opens a confirmation dialog
 * whose positive button starts an SMS for a result. Once that result comes back OK, a second
 * positive tap starts one e-mail with Cal in BCC.
 */
package com.jalmetor.mask.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.GridView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Inviting a phone contact by number and e-mail sends one SMS, then, on continue, one e-mail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvitePhoneContactsTest {

    @Test
    public void invitingAContactByTextAndEmail() {
        // Permission and provider must be in place before the activity starts, so the invite list
        // can read Cal.
        shadowOf(Application.get()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneBook.class).create(info);
        Backend.signIn("ann@example.com", "Ann");

        Intent intent = new Intent(Application.get(), FragmentContainerChildActivity.class)
                .putExtra("com.jalmetor.EXTRA_IDENTIFIER", ContactsTabFragment.class.getName());
        FragmentContainerChildActivity activity = Robolectric.buildActivity(FragmentContainerChildActivity.class, intent).setup().get();
        ContactsTabFragment tab = (ContactsTabFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        activity.findViewById(R.id.tab_invite).performClick();
        Backend.waitFor(() -> tab.getChildFragmentManager().findFragmentById(R.id.container) instanceof PhoneContactsViewerFragment);
        PhoneContactsViewerFragment viewer = (PhoneContactsViewerFragment) tab.getChildFragmentManager().findFragmentById(R.id.container);
        GridView grid = viewer.getView().findViewById(R.id.grid);
        // Cal is the only phone contact, so exactly one tile is expected.
        Backend.waitFor(() -> grid.getCount() == 1 && grid.getChildCount() == 1);

        // The tile tap and the e-mail button together mark Cal for a text and an e-mail, as the
        // two intents below show.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        grid.getChildAt(0).findViewById(R.id.bttn_email).performClick();
        viewer.getView().findViewById(R.id.bttn_bottom).performClick();
        FragmentManager dialogs = viewer.getChildFragmentManager();
        Backend.waitFor(() -> dialogs.findFragmentByTag("InvitePhoneContactDialog") != null);
        DialogFragment invite = (DialogFragment) dialogs.findFragmentByTag("InvitePhoneContactDialog");
        Backend.waitFor(() -> invite.getDialog() != null);
        invite.getDialog().findViewById(R.id.bttn_positive).performClick();

        ShadowActivity shadow = shadowOf(activity);
        // Peeking leaves the intent queued; the get on the next line removes it.
        Backend.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent sms = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The stored number loses its leading plus in the smsto URI.
        assertEquals("smsto:15550003", sms.getDataString());
        assertNotNull(sms.getStringExtra("sms_body"));
        // Delivering RESULT_OK stands for the SMS app returning, after which the second positive
        // tap moves on to e-mail.
        shadow.receiveResult(sms, Activity.RESULT_OK, null);
        invite.getDialog().findViewById(R.id.bttn_positive).performClick();

        Intent email = shadow.getNextStartedActivityForResult().intent;
        // The mailto URI carries no address; recipients go in BCC only.
        assertEquals("mailto:", email.getDataString());
        assertArrayEquals(new String[] {"cal@example.com"}, email.getStringArrayExtra(Intent.EXTRA_BCC));
    }

    /** The platform's contacts: one person, not on the app, with a number and an e-mail. */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // addRow requires as many values as the app's projection has columns: two for e-mail
            // and phone, four for the contacts row. The shared first value 3 ties all three rows
            // to Cal.
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                c.addRow(new Object[] {3L, "cal@example.com"});
            } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                c.addRow(new Object[] {3L, "+15550003"});
            } else {
                c.addRow(new Object[] {3L, "Cal", "Moss", null});
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
