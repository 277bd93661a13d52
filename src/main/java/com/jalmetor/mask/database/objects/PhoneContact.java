/*
 * Stores device address-book contacts in a SQLite table and links each contact to an app account.
 * Contact data arrives from the phone as a map and is written by update(Map), which stamps
 * last_updated and stores numbers and emails as JSON array text. Account data arrives as JSON and
 * is merged by update(JSONObject), which sets the app id before deriving the friend and request
 * flags from it. Parsed number and email lists are cached per object and cleared on each map
 * update. Static helpers return open cursors on the first row, build lookup maps, unlink accounts
 * and delete stale rows.
 */
package com.jalmetor.mask.database.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.base.BasePhoneContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneContact extends BasePhoneContact {
    /**
     * Lazily parsed copies of the stored emails and phone-number JSON text. Null means not parsed
     * yet; update(Map) sets both back to null so the next getter call re-parses the newly stored
     * text.
     */
    private List<String> mEmailsList;
    private List<String> mPhoneNumbersList;

    public PhoneContact(SQLiteOpenHelper db) {
        super(db);
    }

    public PhoneContact(SQLiteOpenHelper db, Cursor cursor, boolean allowIncomplete) {
        super(db, cursor, allowIncomplete);
    }

    /**
     * Adds the space only when the last name is non-empty. First "Ann" with last "" gives "Ann";
     * first "Ann" with last "Lee" gives "Ann Lee".
     */
    public String getFullName() {
        return getFirstName() + (getLastName().isEmpty() ? "" : " " + getLastName());
    }

    /**
     * A contact counts as linked only when its app id is positive. removeMaskInformation resets
     * the id to 0, and NON_MASK_USER_CLAUSE selects the same unlinked rows in SQL.
     */
    public boolean isMaskUser() {
        return getAppId() > 0;
    }

    /**
     * Builds a blank object and lets update(Map) fill it and pass it through save, so the returned
     * contact has already been saved.
     */
    public static PhoneContact createNewPhoneContact(SQLiteOpenHelper db, Map<String, Object> phoneContactInfo, boolean notifyListeners) {
        PhoneContact phoneContact = new PhoneContact(db);
        phoneContact.update(phoneContactInfo, notifyListeners);
        return phoneContact;
    }

    public void update(Map<String, Object> phoneContactInfo, boolean notifyListeners) {
        // The map's values must already have these types. A phone id that is not a Long, or a name
        // that is not a String, throws ClassCastException here.
        setPhoneId((Long) phoneContactInfo.get(F_PHONE_ID));
        setFirstName((String) phoneContactInfo.get(F_FIRST_NAME));
        setLastName((String) phoneContactInfo.get(F_LAST_NAME));
        setPhoneImageUri((String) phoneContactInfo.get("image"));

        // Only a JSONArray is kept, stored as its JSON text. Any other value, including a missing
        // key, stores an empty string, and the list getter falls back to an empty list for text it
        // cannot parse.
        if (phoneContactInfo.get(F_PHONE_NUMBERS) instanceof JSONArray) {
            setPhoneNumbers((phoneContactInfo.get(F_PHONE_NUMBERS)).toString());
        } else {
            setPhoneNumbers("");
        }
        // Drops the cached list so the next read matches the text just stored.
        mPhoneNumbersList = null;

        if (phoneContactInfo.get(F_EMAILS) instanceof JSONArray) {
            setEmails((phoneContactInfo.get(F_EMAILS)).toString());
        } else {
            setEmails("");
        }
        mEmailsList = null;

        // Marks the row as refreshed now. deleteAllOldPhoneContacts later removes rows whose stamp
        // is older than the time it is given.
        setLastUpdated(System.currentTimeMillis());
        save(notifyListeners);
    }

    public void update(JSONObject appContactInfoJson, boolean notifyListeners) throws JSONException {
        // Set first because updateAppRelationship compares the app id with the signed-in account's
        // entity id. getLong throws JSONException when "id" is missing, before any field changes.
        setAppId(appContactInfoJson.getLong("id"));

        // There's no need to update the user's name from the app if it is already set
        // Giving first priority to first name and last name from the phone
        if (TextUtils.isEmpty(getFullName().trim())) {
            setFirstName(appContactInfoJson.isNull("first_name") ? "" : appContactInfoJson.getString("first_name"));
            setLastName(appContactInfoJson.isNull("last_name") ? "" : appContactInfoJson.getString("last_name"));
        }

        // A missing or JSON-null state becomes 0 instead of throwing.
        int myState = appContactInfoJson.isNull("my_state") ? 0 : appContactInfoJson.getInt("my_state");
        int theirState = appContactInfoJson.isNull("their_state") ? 0 : appContactInfoJson.getInt("their_state");

        updateAppRelationship(myState, theirState);

        // Unlike the fields above, "email" and "phone_number" are required. getString throws
        // JSONException if either is absent, which leaves the earlier changes in memory but not
        // saved.
        setAppEmail(appContactInfoJson.getString("email"));
        setAppPhoneNumber(appContactInfoJson.getString("phone_number"));

        // A null or missing image keeps the stored app image URL unchanged.
        if (!appContactInfoJson.isNull("image"))
            setAppImageUrl(appContactInfoJson.getString("image"));

        save(notifyListeners);
    }

    /**
     * Request-sent holds when my state is pending or introduced, or is a request the other side
     * has not declined. For example, my state REQUEST with their state DECLINED gives false.
     * Friend holds when my state is personal, or when this contact's app id is the signed-in
     * account's own entity id.
     */
    public void updateAppRelationship(int myState, int theirState) {
        setAppRequestSent(
                myState == Constants.RELA_FLAG_PENDING ||
                myState == Constants.RELA_FLAG_INTRODUCED ||
                (myState == Constants.RELA_FLAG_REQUEST && theirState != Constants.RELA_FLAG_DECLINED));

        setAppFriend(
                myState == Constants.RELA_FLAG_PERSONAL ||
                getAppId() == AccountManager.getInstance().getEntityId());
    }

    public List<String> getPhoneNumberList() {
        if (mPhoneNumbersList == null) {
            try {
                // Parses the stored JSON text once and keeps the result. Text that is not a JSON
                // array yields an empty list instead of an error.
                mPhoneNumbersList = (List<String>) JSONUtil.convertJSONArrayToList(new JSONArray(getPhoneNumbers()));
            } catch (JSONException ex) {
                mPhoneNumbersList = new ArrayList<>();
            }
        }
        return mPhoneNumbersList;
    }

    public List<String> getEmailsList() {
        if (mEmailsList == null) {
            try {
                mEmailsList = (List<String>) JSONUtil.convertJSONArrayToList(new JSONArray(getEmails()));
            } catch (JSONException ex) {
                mEmailsList = new ArrayList<>();
            }
        }
        return mEmailsList;
    }

    @Override
    public String toString() {
        // Locale.US keeps the phone id digits formatted the same whatever the device locale.
        return String.format(Locale.US, "phone_id=%1$d, first_name=%2$s, last_name=%3$s, image=%4$s, " +
                "phone_numbers=%5$s, emails=%6$s", getPhoneId(), getFirstName(), getLastName(),
                getPhoneImageUri(), getPhoneNumbers(), getEmails());
    }

    public static Cursor getAllPhoneContactsCursor(SQLiteOpenHelper db, String filterOption, String orderQuery) {
        // Passes no name, so filterOption alone becomes the WHERE clause.
        return PhoneContact.getAllMatchingPhoneContactsCursor(db, null, filterOption, orderQuery);
    }

    public static Cursor getAllMatchingPhoneContactsCursor(SQLiteOpenHelper db, String filterName, String filterOption, String orderQuery) {
        String filterQuery = "";
        String[] selectionArgs = null;
        // With a name, the LIKE test is placed in front of filterOption and joined to it by AND,
        // so filterOption must be a complete condition. The name is bound inside %...%: "an"
        // becomes "%an%" and matches "Dan" in either name column.
        if (filterName != null) {
            filterQuery = "(" + BasePhoneContact.F_FIRST_NAME + " like ? OR " + BasePhoneContact.F_LAST_NAME + " like ?) AND ";
            selectionArgs = new String[]{"%" + filterName + "%", "%" + filterName + "%"};
        }
        filterQuery += filterOption;
        // The cursor is returned open and moved to its first row; the caller must close it.
        Cursor cursor = db.getReadableDatabase().query(BasePhoneContact.TABLE_NAME, BasePhoneContact.ALL_COLUMN_NAMES, filterQuery, selectionArgs, null, null, orderQuery);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Alias of the extra column in the highlight query: 1 for rows whose first or last name
     * contains the filter, 0 for the rest.
     */
    public static String F_SEARCH_MATCHES = "search_matches";

    public static Cursor getAllContactsHighlightMatchesCursor(SQLiteOpenHelper db, String filterName, String filterOption) {
        // Both parts are templates whose two %s slots the outer format fills with "?".
        // filterOption is wrapped in parentheses so an OR inside it stays inside the AND. partOne
        // keeps rows where either name matches, and partTwo keeps rows where neither does.
        String partOne = "(" + F_FIRST_NAME + " like %s OR " + F_LAST_NAME + " like %s)" + String.format(" AND (%s)", filterOption);
        String partTwo = "(" + F_FIRST_NAME + " not like %s AND " + F_LAST_NAME + " not like %s)" + String.format(" AND (%s)", filterOption);
        // The name filter is bound as query arguments in place of the four like patterns
        String queryText = String.format("select %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, 1 as %s from " + TABLE_NAME + " where " +
                partOne + " union select %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, 0 as %s from " + TABLE_NAME + " where " +
                partTwo + " order by %s DESC, " + F_FIRST_NAME + " COLLATE NOCASE ASC, " + F_LAST_NAME + " COLLATE NOCASE ASC",
                F_ID, F_PHONE_ID, F_FIRST_NAME, F_LAST_NAME, F_PHONE_IMAGE_URI, F_PHONE_NUMBERS, F_EMAILS, F_APP_REQUEST_SENT, F_APP_ID, F_APP_FRIEND, F_APP_EMAIL, F_APP_PHONE_NUMBER, F_APP_IMAGE_URL, F_LAST_UPDATED, F_SEARCH_MATCHES, "?", "?",
                F_ID, F_PHONE_ID, F_FIRST_NAME, F_LAST_NAME, F_PHONE_IMAGE_URI, F_PHONE_NUMBERS, F_EMAILS, F_APP_REQUEST_SENT, F_APP_ID, F_APP_FRIEND, F_APP_EMAIL, F_APP_PHONE_NUMBER, F_APP_IMAGE_URL, F_LAST_UPDATED, F_SEARCH_MATCHES, "?", "?", F_SEARCH_MATCHES);
        // The same pattern is bound to all four placeholders: two LIKE and two NOT LIKE. With
        // filter "an", rows for "Dan" or "Hana" get 1 and sort first, then the rest. Each group is
        // ordered by first and then last name, ignoring case.
        String likePattern = "%" + filterName + "%";
        Cursor cursor = db.getReadableDatabase().rawQuery(queryText, new String[]{likePattern, likePattern, likePattern, likePattern});
        cursor.moveToFirst();
        return cursor;
    }

    public static Map<Long, PhoneContact> createPhoneContactsMapByPhoneIds(SQLiteOpenHelper db) {
        Map<Long, PhoneContact> phoneContactMap = new HashMap<>();
        // Keyed by phone id, so when two rows share an id, the row read later replaces the earlier
        // one. An empty table yields an empty map.
        Cursor cursor = db.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, null, null, null, null, F_FIRST_NAME + " ASC, " + F_LAST_NAME + " ASC");
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return phoneContactMap;
        }
        while (!cursor.isAfterLast()) {
            PhoneContact phoneContact = new PhoneContact(db, cursor, false);
            phoneContactMap.put(phoneContact.getPhoneId(), phoneContact);
            cursor.moveToNext();
        }
        cursor.close();
        return phoneContactMap;
    }

    /**
     * Returns a map of all phone contacts stored on the user's device.
     * The map is keyed off the user's phone contact phone numbers and contact emails.
     */
    public static Map<String, PhoneContact> createPhoneContactsWithContactInfo(SQLiteOpenHelper db) {
        Map<String, PhoneContact> contactsMap = new HashMap<>();
        // Each number and each email of a contact becomes its own key to the same object. A key
        // shared by two contacts ends up with the one read later. With rows in name order, if
        // "Ann" and then "Bob" both list one number, that number maps to Bob.
        Cursor cursor = db.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, null,
                null, null, null, F_FIRST_NAME + " ASC, " + F_LAST_NAME + " ASC");
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return contactsMap;
        }

        while (!cursor.isAfterLast()) {
            PhoneContact phoneContact = new PhoneContact(db, cursor, false);
            for (String contactNumber : phoneContact.getPhoneNumberList()) {
                contactsMap.put(contactNumber, phoneContact);
            }
            for (String contactEmail : phoneContact.getEmailsList()) {
                contactsMap.put(contactEmail, phoneContact);
            }
            cursor.moveToNext();
        }

        cursor.close();
        return contactsMap;
    }

    /**
     * This must return null if the particular Mask User Id is not on any PhoneContact info record.
     */
    public static PhoneContact findOneByAppId(SQLiteOpenHelper db, long userId) {
        // The id is written directly into the SQL text. If several rows carry this app id, only
        // the first row returned is used.
        Cursor cursor = db.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_APP_ID + " = " + userId, null, null, null, null);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) { // If the cursor is empty
            cursor.close();
            return null;
        }

        PhoneContact phoneContact = new PhoneContact(db, cursor, false);
        cursor.close();
        return phoneContact;
    }

    public static List<PhoneContact> findAllPhoneContactsByPhoneIds(SQLiteOpenHelper db, List<Long> phoneIds) {
        List<PhoneContact> phoneContactList = new ArrayList<>();
        // convertListToSQLList supplies the text inside the IN parentheses. Rows come back in no
        // stated order, and ids with no matching row are simply absent from the result.
        Cursor cursor = db.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES, F_PHONE_ID + " IN (" + convertListToSQLList(phoneIds) + ")", null, null, null, null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return phoneContactList;
        }
        while (!cursor.isAfterLast()) {
            PhoneContact contact = new PhoneContact(db, cursor, false);
            phoneContactList.add(contact);
            cursor.moveToNext();
        }
        cursor.close();
        return phoneContactList;
    }

    public static void removeMaskInformation(SQLiteOpenHelper db, long userId) {
        // Unlinks every row carrying this app id by resetting all account columns, so isMaskUser
        // turns false and NON_MASK_USER_CLAUSE matches those rows. Listeners are notified even
        // when no row changed.
        ContentValues contentValues = new ContentValues();
        contentValues.put(F_APP_REQUEST_SENT, false);
        contentValues.put(F_APP_ID, 0);
        contentValues.put(F_APP_FRIEND, false);
        contentValues.put(F_APP_EMAIL, "");
        contentValues.put(F_APP_PHONE_NUMBER, "");
        contentValues.put(F_APP_IMAGE_URL, "");
        db.getWritableDatabase().update(TABLE_NAME, contentValues, BasePhoneContact.F_APP_ID + " = " + userId, null);
        DatabaseManager.getInstance().notifyDataChangeListeners(TABLE_NAME);
    }

    public static void deleteAllOldPhoneContacts(SQLiteOpenHelper db, long timestamp, boolean notifyListeners) {
        // Deletes rows whose last_updated is earlier than timestamp, meaning rows that update(Map)
        // has not stamped since then. Listeners are notified only when asked.
        PhoneContact.deleteWhere(db, PhoneContact.F_LAST_UPDATED + " < " + timestamp);
        if (notifyListeners) {
            DatabaseManager.getInstance().notifyDataChangeListeners(PhoneContact.TABLE_NAME);
        }
    }

    /**
     * SQL conditions to pass as filterOption. The first selects contacts with no account link. The
     * second selects linked contacts that are neither friends nor have a request sent, comparing
     * the stored booleans with 0.
     */
    public static String NON_MASK_USER_CLAUSE = String.format("%s <= 0", F_APP_ID);
    public static String UNFRIENDED_MASK_USER_CLAUSE = String.format("%1$s > 0 AND %2$s == 0 AND %3$s == 0", F_APP_ID, F_APP_FRIEND, F_APP_REQUEST_SENT);
}
