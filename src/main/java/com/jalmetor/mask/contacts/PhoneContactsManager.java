/*
 * Mirrors the device address book into the app's local database, but only while the READ_CONTACTS
 * permission is held. The permission state is cached in the singleton, and the public entry points
 * check it or request it before queueing a sync on the application executor. A sync runs three
 * content-provider queries (names, emails, phone numbers), all sorted by contact id, and walks
 * them together in one merge pass. Each contact is inserted, updated or replaced in a single
 * transaction, then records older than the sync start are handed to a cleanup call and listeners
 * are notified with "phone_contact".
 */
package com.jalmetor.mask.contacts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.PhoneContact;
import com.jalmetor.mask.helper.PermissionHelper;
import com.jalmetor.mask.interfaces.PermissionChecker;
import com.jalmetor.mask.interfaces.PermissionGrantedListener;
import com.jalmetor.mask.util.LogWriter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class PhoneContactsManager {
    /**
     * Created eagerly when the class loads, so the constructor's permission check needs
     * Application.get() to be usable by then.
     */
    private static PhoneContactsManager ourInstance = new PhoneContactsManager();
    private static final String CONTACTS_ID = ContactsContract.Data.CONTACT_ID;
    private static final String CONTACTS_FIRST_NAME = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
    private static final String CONTACTS_LAST_NAME = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;
    private static final String CONTACTS_PHOTO_URI = ContactsContract.Contacts.PHOTO_URI;
    private static final String CONTACTS_EMAIL = ContactsContract.CommonDataKinds.Email.ADDRESS;
    private static final String CONTACTS_PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER;
    private static final String WHERE_VISIBLE_IN_GROUP = ContactsContract.Data.IN_VISIBLE_GROUP + " = 1";
    private static final String WHERE_NAME = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";
    private static final String[] CONTACTS_NAMES_PROJECTION = new String[] {
            CONTACTS_ID,
            CONTACTS_FIRST_NAME,
            CONTACTS_LAST_NAME,
            CONTACTS_PHOTO_URI
    };
    private static final String[] CONTACTS_EMAIL_PROJECTION = new String[] {
            CONTACTS_ID,
            CONTACTS_EMAIL
    };
    private static final String[] CONTACTS_PHONE_PROJECTION = new String[] {
            CONTACTS_ID,
            CONTACTS_PHONE_NUMBER
    };
    /**
     * Last seen result of checkSelfPermission; it changes only in the constructor and in
     * checkForReadContactsPermissionChange.
     */
    private int mReadContactsPermission;

    /**
     * Get the singleton.
     *
     * @return the Singleton.
     */
    public static PhoneContactsManager getInstance() { return ourInstance; }

    private PhoneContactsManager() {
        mReadContactsPermission =  ContextCompat.checkSelfPermission(Application.get(), Manifest.permission.READ_CONTACTS);
    }

    public boolean hasReadContactsPermission() {
        return mReadContactsPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Re-reads the permission and acts only when it differs from the cached value, in either
     * direction. A sync starts only if the caller passes true and the new state is granted. Every
     * change is broadcast locally.
     */
    public void checkForReadContactsPermissionChange(boolean pRequestPermissionGained) {
        int lNewPermission = ContextCompat.checkSelfPermission(Application.get(), Manifest.permission.READ_CONTACTS);
        if (mReadContactsPermission != lNewPermission) {
            // permission changed
            mReadContactsPermission = lNewPermission;
            if (pRequestPermissionGained && hasReadContactsPermission()) {
                startPhoneContactsSync();
            }
            ApplicationMessageCenter.getInstance().sendLocalMessage(
                    Message.obtain(null, Constants.MSG_READ_CONTACT_PERMISSION_CHANGE));
        }
    }

    public void syncPhoneContactsIfPermitted()
    {
        if (hasReadContactsPermission())
            startPhoneContactsSync();
    }

    /**
     * Requests the read contacts permission if it is not granted yet and starts a contacts
     * sync once it has been granted.
     */
    public void requestPermissionReadContactsIfNeeded(PermissionChecker pPermissionChecker) {
        if (!hasReadContactsPermission()) {
            pPermissionChecker.checkForPermission(new PermissionHelper.PermissionRequestObject(
                    Manifest.permission.READ_CONTACTS,
                    Application.get().getString(R.string.read_contacts_permission_for_invite_desc), new PermissionGrantedListener() {
                @Override
                public void onPermissionGranted(String pGrantedPermission) {
                    startPhoneContactsSync();
                    // Passes false because a sync was already queued on the line above, so the
                    // change check only updates the cache and sends the message.
                    checkForReadContactsPermissionChange(false);
                }
            }));
        }
    }

    private void startPhoneContactsSync() {
        // The queries and database writes run on the executor, not on the calling thread.
        Application.get().getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                queryAndPersistPhoneContacts();
            }
        });
    }

    /**
     * Synchronized on the singleton, so syncs queued back to back run one after another instead of
     * interleaving their cursor walks and transactions.
     */
    private synchronized void queryAndPersistPhoneContacts() {
        // Taken before any query, so it is earlier than every write this run makes; the cleanup
        // call below receives it.
        long lCurrentTime = System.currentTimeMillis();
        Cursor lContactCursor = null;
        Cursor lEmailCursor = null;
        Cursor lPhoneCursor = null;
        try {
        lContactCursor = Application.get().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        CONTACTS_NAMES_PROJECTION,
                        WHERE_VISIBLE_IN_GROUP + " AND " + WHERE_NAME,
                        null,
                        CONTACTS_ID + " ASC"
                );

        lEmailCursor = Application.get().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        CONTACTS_EMAIL_PROJECTION,
                        WHERE_VISIBLE_IN_GROUP,
                        null,
                        CONTACTS_ID + " ASC"
                );
        lPhoneCursor = Application.get().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                CONTACTS_PHONE_PROJECTION,
                WHERE_VISIBLE_IN_GROUP,
                null,
                CONTACTS_ID + " ASC"
        );
        // If any of the three queries returns null, nothing is persisted and nothing is deleted;
        // the finally block still closes whichever cursors were opened.
        if (lContactCursor != null && lEmailCursor != null && lPhoneCursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the email and phone
            // loops in persistPhoneContact end at once for it.
            lContactCursor.moveToFirst();
            lEmailCursor.moveToFirst();
            lPhoneCursor.moveToFirst();
            LogWriter.writeLog(Log.DEBUG,"PHONE_CONTACTS","Contact Cursor Count: " + lContactCursor.getCount());
            // With no name rows the method also skips the cleanup and the notification, so stored
            // contacts stay untouched.
            if (lContactCursor.getCount() > 0) {
                DatabaseManager lDbManager = DatabaseManager.getInstance();
                // Read before the transaction opens; persistPhoneContact uses it to decide between
                // update, replace and insert.
                Map<Long,PhoneContact> lPersistedContacts = PhoneContact.createPhoneContactsMapByPhoneIds(lDbManager);
                SQLiteDatabase lDatabase = lDbManager.getWritableDatabase();
                // Every insert, update and delete of this pass commits together; if an exception
                // escapes the loop, setTransactionSuccessful is skipped and endTransaction rolls
                // the pass back.
                lDatabase.beginTransaction();
                try {
                    long lLastUsedContactId = -1;
                    while (!lContactCursor.isAfterLast()) {
                        // One contact can own several name rows. After the first one is persisted
                        // its id is remembered and later rows with that id are skipped. When
                        // persist returns null the id is not recorded, so a second name row for
                        // that contact is processed again; it finds no remaining email or phone
                        // rows, because the first call consumed them.
                        if (lLastUsedContactId != lContactCursor.getLong(lContactCursor.getColumnIndex(CONTACTS_ID))) {
                            PhoneContact lPersistedContact = persistPhoneContact(lContactCursor, lEmailCursor, lPhoneCursor, lPersistedContacts);
                            if (lPersistedContact != null)
                                lLastUsedContactId = lPersistedContact.getPhoneId();
                        }

                        lContactCursor.moveToNext();
                    }
                    lDatabase.setTransactionSuccessful();
                } finally
                {
                    lDatabase.endTransaction();
                }

                PhoneContact.deleteAllOldPhoneContacts(lDbManager, lCurrentTime, false);
                lDbManager.notifyDataChangeListeners("phone_contact");
            }
        } else
            LogWriter.writeCrashLog("One of the cursor for contacts is null. " +
                    "ContactCursor is: " + (lContactCursor == null ? "null. " : "not null. " )+
                    "EmailCursor is: " + (lEmailCursor == null ? "null." : "not null. ") +
                    "PhoneCursor is: " + (lPhoneCursor == null ? "null." : "not null"));
        } finally {
            if (lContactCursor != null)
                lContactCursor.close();
            if (lEmailCursor != null)
                lEmailCursor.close();
            if (lPhoneCursor != null)
                lPhoneCursor.close();
        }
    }

    /**
     * Builds the value map for the contact under the name cursor by pulling that contact's rows
     * from the email and phone cursors, which stay positioned for the next call. Returns the
     * stored contact, or null when a new contact has neither email nor phone.
     */
    private PhoneContact persistPhoneContact(Cursor pContactCursor, Cursor pEmailCursor, Cursor pPhoneCursor, Map<Long, PhoneContact> pPersistedContacts) {
        long lPhoneId = pContactCursor.getLong(pContactCursor.getColumnIndex(CONTACTS_ID));
        PhoneContact lCurrentPhoneContact = null;
        Map<String,Object> lContactValues = new HashMap<>();
        DatabaseManager lDatabaseManager = DatabaseManager.getInstance();
        Set<String> lEmailList = new HashSet<>();
        Set<String> lPhoneNumberList = new HashSet<>();

        // Skips rows of ids with no name row, then consumes every email row for this id and leaves
        // the cursor on the next contact's first row. This relies on the caller's ascending id order.
        while (!pEmailCursor.isAfterLast() && pEmailCursor.getLong(pEmailCursor.getColumnIndex(CONTACTS_ID)) < lPhoneId) pEmailCursor.moveToNext();
        while (!pPhoneCursor.isAfterLast() && pPhoneCursor.getLong(pPhoneCursor.getColumnIndex(CONTACTS_ID)) < lPhoneId) pPhoneCursor.moveToNext();
        // Collects every email of this id into a set, so duplicates collapse, and leaves the
        // cursor on the first row of a larger id.
        while (!pEmailCursor.isAfterLast() && pEmailCursor.getLong(pEmailCursor.getColumnIndex(CONTACTS_ID)) == lPhoneId) {
            String lEmail = pEmailCursor.getString(pEmailCursor.getColumnIndex(CONTACTS_EMAIL));
            if (lEmail != null)
                lEmailList.add(lEmail);

            pEmailCursor.moveToNext();
        }
        while (!pPhoneCursor.isAfterLast() && pPhoneCursor.getLong(pPhoneCursor.getColumnIndex(CONTACTS_ID)) == lPhoneId) {
            String lPhoneNumber = pPhoneCursor.getString(pPhoneCursor.getColumnIndex(CONTACTS_PHONE_NUMBER));
            if (lPhoneNumber != null)
                lPhoneNumberList.add(lPhoneNumber.replaceAll("[\\D]", ""));

            pPhoneCursor.moveToNext();
        }
        // Create Map for new/updated Contact
        lContactValues.put("phone_id", lPhoneId);
        String lFirstName = pContactCursor.getString(pContactCursor.getColumnIndex(CONTACTS_FIRST_NAME));
        lContactValues.put("first_name", lFirstName == null ? "" : lFirstName);
        String lLastName = pContactCursor.getString(pContactCursor.getColumnIndex(CONTACTS_LAST_NAME));
        lContactValues.put("last_name", lLastName == null ? "" : lLastName);
        String lImageUri = pContactCursor.getString(pContactCursor.getColumnIndex(CONTACTS_PHOTO_URI));
        lContactValues.put("image", lImageUri == null ? "" : lImageUri);
        // An empty set is stored as "" rather than an empty JSON array.
        lContactValues.put("emails", lEmailList.isEmpty() ? "" : new JSONArray(lEmailList));
        lContactValues.put("phone_numbers", lPhoneNumberList.isEmpty() ? "" : new JSONArray(lPhoneNumberList));
        LogWriter.writeLog(Log.DEBUG,"PHONE_CONTACTS",lContactValues.toString());
        if (pPersistedContacts.containsKey(lPhoneId)) {
            lCurrentPhoneContact = pPersistedContacts.get(lPhoneId);
            // The intersections hold the addresses and numbers shared with the stored record.
            Set<String> lMailCollisions = new HashSet<>(lEmailList);
            lMailCollisions.retainAll(lCurrentPhoneContact.getEmailsList());
            Set<String> lPhoneNumberCollisions = new HashSet<>(lPhoneNumberList);
            lPhoneNumberCollisions.retainAll(lCurrentPhoneContact.getPhoneNumberList());
            // Because && binds tighter than ||, the record is updated when first and last name
            // both match, or when at least one email or number is shared. For example, stored "Ann
            // Lee" with number 123 and device "Anne Lee" with number 123: the names differ but 123
            // is shared, so it is an update.
            if (lContactValues.get("first_name").toString().equals(lCurrentPhoneContact.getFirstName())
                    && lContactValues.get("last_name").toString().equals(lCurrentPhoneContact.getLastName())
                    || !lMailCollisions.isEmpty()
                    || !lPhoneNumberCollisions.isEmpty())
                lCurrentPhoneContact.update(lContactValues, false);
            else
            {
                // No name match and nothing shared, so the id is treated as a different person and
                // the old record is removed. If the new data has no email or phone, the deleted
                // object is what gets returned.
                lCurrentPhoneContact.delete(false);
                if (!lEmailList.isEmpty() || !lPhoneNumberList.isEmpty())
                    // Only recreate the contact if it still has an email or phone number.
                    lCurrentPhoneContact = PhoneContact.createNewPhoneContact(lDatabaseManager, lContactValues, false);
            }
        }
        else if (!lEmailList.isEmpty() || !lPhoneNumberList.isEmpty()) {
            lCurrentPhoneContact = PhoneContact.createNewPhoneContact(lDatabaseManager, lContactValues, false);
        }
        return lCurrentPhoneContact;
    }
}
