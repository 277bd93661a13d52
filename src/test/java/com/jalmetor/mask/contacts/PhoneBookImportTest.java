/*
 * Checks that a phone-contact import keeps each contact's e-mails and numbers with the right entry
 * when an earlier entry has no name row. PhoneBook is registered under the platform contacts
 * authority, so the app's contact queries reach its fixed rows: entry 1 has an e-mail and a number
 * only, and entry 2 has all three. After signing in, the test starts the sync and polls the local
 * database until contact 2 appears. It then checks that contact 2 holds only its own e-mail and
 * number.
 */
package com.jalmetor.mask.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.PhoneContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The import walks names, e-mails and numbers together, past entries that have no name row. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookImportTest {

    @Test
    public void aNamelessEntryDoesNotStopTheNextContactsDetails() {
        // The permission is granted before the sync starts, because the sync call below is made
        // only once.
        shadowOf(Application.get()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering PhoneBook under ContactsContract.AUTHORITY sends the app's queries for the
        // platform's contacts URIs to PhoneBook.query.
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneBook.class).create(info);
        Backend.signIn("ann@example.com", "Ann");

        PhoneContactsManager.getInstance().syncPhoneContactsIfPermitted();

        // The sync finishes later, so the test polls until phone id 2 is stored and only then
        // reads the map again.
        Backend.waitFor(() -> PhoneContact.createPhoneContactsMapByPhoneIds(DatabaseManager.getInstance()).containsKey(2L));
        PhoneContact bea = PhoneContact.createPhoneContactsMapByPhoneIds(DatabaseManager.getInstance()).get(2L);
        // A single e-mail shows that entry 1's address was not carried over to the next named
        // contact.
        assertEquals(Collections.singletonList("bea@example.com"), bea.getEmailsList());
        // The number is stored without its leading plus: "+15550002" is expected back as
        // "15550002".
        assertEquals(Collections.singletonList("15550002"), bea.getPhoneNumberList());
    }

    /** The platform's contacts: entry 1 has an e-mail and a number but no name row. */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses the caller's projection, so each row below must have as many values
            // as the importer asked for columns. MatrixCursor.addRow throws on a length mismatch,
            // so this means two columns for e-mail and phone queries and four for the rest.
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                c.addRow(new Object[] {1L, "nameless@example.com"});
                c.addRow(new Object[] {2L, "bea@example.com"});
            } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                c.addRow(new Object[] {1L, "+15550001"});
                c.addRow(new Object[] {2L, "+15550002"});
            } else {
                c.addRow(new Object[] {2L, "Bea", "Lee", null});
            }
            return c;
        }

        /**
         * The import only reads, so these methods just return neutral values to fill out
         * ContentProvider.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
