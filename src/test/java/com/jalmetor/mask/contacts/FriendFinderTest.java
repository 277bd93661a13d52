/*
 * Robolectric test of the friend finder, using a fake platform contacts provider holding one
 * person. READ_CONTACTS is granted and PhoneBook is registered under the contacts authority before
 * the app starts, so the app reads that entry. Bea exists on the server with the same e-mail. The
 * test opens the friend finder tab, waits for the phone contacts to be imported locally, runs sync
 * and confirms it, then expects one match. Tapping the match and confirming its dialog sends Bea a
 * request, checked by polling Bea's server contacts until Ann appears.
 */
package com.jalmetor.mask.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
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
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.PhoneContact;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;



/** The friend finder's sync matches the phone book on the server; tapping a found person sends them a request. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendFinderTest {

    @Test
    public void syncFindsAPhoneContactAndSendsThemARequest() throws Exception {
        // Permission and provider must be in place before the activity starts, or the app cannot
        // read the phone book.
        shadowOf(Application.get()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneBook.class).create(info);
        long ann = Backend.signIn("ann@example.com", "Ann");
        Backend.verify("ann@example.com");
        // Bea is only a server account; the app can find her only through the matching e-mail in
        // PhoneBook.
        String bea = Backend.tokenFor("bea@example.com", "Bea");

        Intent intent = new Intent(Application.get(), FragmentContainerChildActivity.class)
                .putExtra("com.jalmetor.EXTRA_IDENTIFIER", ContactsTabFragment.class.getName());
        FragmentContainerChildActivity activity = Robolectric.buildActivity(FragmentContainerChildActivity.class, intent).setup().get();
        ContactsTabFragment tab = (ContactsTabFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        activity.findViewById(R.id.tab_friend_finder).performClick();
        FragmentManager tabs = tab.getChildFragmentManager();
        Backend.waitFor(() -> tabs.findFragmentById(R.id.container) instanceof FriendFinderFragment);
        FriendFinderFragment finder = (FriendFinderFragment) tabs.findFragmentById(R.id.container);
        // Sync works on the imported phone contacts, so it waits until at least one row is in the
        // local table.
        Backend.waitFor(() -> PhoneContact.getCount(DatabaseManager.getInstance()) > 0);

        // Sync is an options-menu item, and it asks for confirmation in a dialog whose positive
        // button starts the match.
        shadowOf(activity).clickMenuItem(R.id.sync);
        Backend.waitFor(() -> dialog(tabs, "dialog_contact_sync") != null);
        ((AlertDialog) dialog(tabs, "dialog_contact_sync").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GridView grid = finder.getView().findViewById(R.id.grid);
        // Exactly one grid item, Bea, is expected after the server match.
        Backend.waitFor(() -> grid.getCount() == 1 && grid.getChildCount() == 1);

        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Backend.waitFor(() -> dialog(tabs, "AddPhoneContactDialog") != null);
        dialog(tabs, "AddPhoneContactDialog").getDialog().findViewById(R.id.bttn_positive).performClick();
        // The request reaches the server in the background, so the test polls Bea's contact list
        // until it has one entry.
        Backend.waitFor(() -> Backend.call("GET", "api/contacts", bea, null).optJSONArray("contacts").length() == 1);
        JSONArray beasContacts = Backend.call("GET", "api/contacts", bea, null).getJSONArray("contacts");
        assertEquals(ann, beasContacts.getJSONObject(0).getLong("id"));
    }

    /**
     * Returns null until the tagged fragment exists and its dialog is built, so it can serve
     * directly as a wait condition.
     */
    private static DialogFragment dialog(FragmentManager manager, String tag) {
        DialogFragment dialog = (DialogFragment) manager.findFragmentByTag(tag);
        return dialog == null || dialog.getDialog() == null ? null : dialog;
    }


    /** The platform's contacts: one person, known by e-mail and number. */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor.addRow throws unless the value count equals the projection's column
            // count, so the app's projections must have two columns for e-mail and phone and four
            // otherwise. Values fill those columns in order, and the shared first value 2 links
            // the three rows to one person.
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                c.addRow(new Object[] {2L, "bea@example.com"});
            } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                c.addRow(new Object[] {2L, "+15550002"});
            } else {
                // Any other URI, such as the contacts query, gets one four-value row with the id,
                // given name, family name and a null.
                c.addRow(new Object[] {2L, "Bea", "Lee", null});
            }
            return c;
        }

        /**
         * Writes and type lookups are ignored, since the test only needs reads.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
