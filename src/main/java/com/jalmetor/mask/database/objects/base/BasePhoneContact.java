/*
 * Maps rows of the phone_contact SQLite table to an object with one typed field per column, and
 * adds static helpers that count, find and delete rows. A cursor row enters through hydrate, which
 * looks up each column by name, and leaves through getContentValues, which returns every column
 * except _id. Each setter marks the object dirty, and hydrate clears that flag as its last step,
 * so an object just read from the database starts clean. The static helpers take an
 * SQLiteOpenHelper, open a readable or writable database on each call, and build their WHERE
 * clauses by joining strings.
 */
package com.jalmetor.mask.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.jalmetor.mask.database.PersistentObject;
import com.jalmetor.mask.database.objects.PhoneContact;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
* Persistent object for the 'phone_contact' table.
**/

public abstract class BasePhoneContact extends PersistentObject {

    /**
     * Default for every string field of a new object, so those getters return "" rather than null
     * until set or hydrated; deleteByIds also uses it as its starting id list and as the empty
     * "NOT" part.
     */
    private static final String EMPTY_STRING = "";
    /**
     * Filled by hydrate with the name of the column that failed, for the exception message.
     */
    private static final String ERROR_MSG_HYDRATE = "Error fetching column '%s' from table 'phone_contact'";
    private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hyrdate entity from closed cursor.";

    /**
     * getCount runs this as it is, or with " WHERE " and a caller's clause appended.
     */
    private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM phone_contact";

    /**
     * One field per column of phone_contact, each named by a matching F_ constant below; the
     * boolean fields are stored as integers in the table.
     */
    private long	mPhoneId;
    private String mFirstName;
    private String mLastName;
    private String mPhoneImageUri;
    private String mPhoneNumbers;
    private String mEmails;

    private boolean mAppRequestSent;
    private long	mAppId;
    private boolean mAppFriend;
    private String mAppEmail;
    private String mAppPhoneNumber;
    private String mAppImageUrl;

    /**
     * Epoch milliseconds when set through setLastUpdated(Date), since that overload stores
     * Date.getTime().
     */
    private long	mLastUpdated;

    public static final String F_ID = "_id";
    public static final String F_PHONE_ID = "phone_id";
    public static final String F_FIRST_NAME = "first_name";
    public static final String F_LAST_NAME = "last_name";
    public static final String F_PHONE_IMAGE_URI = "phone_image_uri";
    public static final String F_PHONE_NUMBERS = "phone_numbers";
    public static final String F_EMAILS = "emails";
    public static final String F_APP_REQUEST_SENT = "app_request_sent";
    public static final String F_APP_ID = "app_id";
    public static final String F_APP_FRIEND = "app_friend";
    public static final String F_APP_EMAIL = "app_email";
    public static final String F_APP_PHONE_NUMBER = "app_phone_number";
    public static final String F_APP_IMAGE_URL = "app_image_url";
    public static final String F_LAST_UPDATED = "last_updated";
    public static final String TABLE_NAME = "phone_contact";

    /**
     * Projection that findOneByPhoneId passes to its query; hydrate finds columns by name, so the
     * order here does not change what gets loaded.
     */
    public static final String[] ALL_COLUMN_NAMES = {
    F_ID, F_PHONE_ID, F_FIRST_NAME, F_LAST_NAME, F_PHONE_IMAGE_URI, F_PHONE_NUMBERS, F_EMAILS, F_APP_REQUEST_SENT, F_APP_ID, F_APP_FRIEND, F_APP_EMAIL, F_APP_PHONE_NUMBER, F_APP_IMAGE_URL, F_LAST_UPDATED
    };

    /**
     * Passes the cursor and allowIncomplete to the superclass constructor; findOneByPhoneId
     * reaches it through PhoneContact with allowIncomplete false.
     */
    public BasePhoneContact(SQLiteOpenHelper helper, Cursor cursor, boolean allowIncomplete) {
        super(helper, cursor, allowIncomplete);
    }

    public BasePhoneContact(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * After the superclass defaults, puts every column field except _id at zero, false or the
     * empty string.
     */
    @Override
    protected void initNewObject() {
        super.initNewObject();

        mPhoneId = 0L;
        mFirstName = EMPTY_STRING;
        mLastName = EMPTY_STRING;
        mPhoneImageUri = EMPTY_STRING;
        mPhoneNumbers = EMPTY_STRING;
        mEmails = EMPTY_STRING;
        mAppRequestSent = false;
        mAppId = 0L;
        mAppFriend = false;
        mAppEmail = EMPTY_STRING;
        mAppPhoneNumber = EMPTY_STRING;
        mAppImageUrl = EMPTY_STRING;
        mLastUpdated = 0L;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * JSON output is not provided, in line with hydrate(JSONObject), which always throws.
     */
    @Override
    public JSONObject getJSONObject() {
        return null;
    }

    @Override
    public String[] getAllColumnNames() {
        return ALL_COLUMN_NAMES;
    }

    @Override
    public String getIdColumnName() {
        return F_ID;
    }

    /**
     * Copies the cursor's current row into the fields, so the cursor must already sit on a row.
     * Each column has its own try block: with allowIncomplete true a missing or unreadable column
     * only marks the object incomplete and the remaining columns still load; with it false the
     * first failure prints the stack trace and throws an exception naming that column, and the
     * columns read before it stay set.
     */
    public void hydrate(Cursor cursor, boolean allowIncomplete) {

        // A closed cursor fails at once, before any field changes.
        if(cursor.isClosed()) {
            throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
        }

        Cursor c = cursor;

        // Hydrates the bigint column.
        try {
            // getColumnIndexOrThrow throws when the column is not in the cursor's projection; the
            // catch below turns that into an incomplete mark or a named exception.
            setId(c.getLong(c.getColumnIndexOrThrow(F_ID)));
        } catch(Exception e) {
            if(!allowIncomplete) {
                	e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ID), e);
            }
            // Reached only when allowIncomplete is true; the field keeps its earlier value.
            setIsComplete(false);
        }
        // Hydrates the bigint column.
        try {
            setPhoneId(c.getLong(c.getColumnIndexOrThrow(F_PHONE_ID)));
        } catch(Exception e) {
            if(!allowIncomplete) {
                	e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PHONE_ID), e);
            }
            setIsComplete(false);
        }
        //Hydrates the string column.
        try {
        	setFirstName(c.getString(c.getColumnIndexOrThrow(F_FIRST_NAME)));
        } catch(Exception e) {
            if(!allowIncomplete) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_FIRST_NAME), e);
            }
            setIsComplete(false);
        }
        //Hydrates the string column.
        try {
        	setLastName(c.getString(c.getColumnIndexOrThrow(F_LAST_NAME)));
        } catch(Exception e) {
            if(!allowIncomplete) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_LAST_NAME), e);
            }
            setIsComplete(false);
        }
        //Hydrates the string column.
        try {
        	setPhoneImageUri(c.getString(c.getColumnIndexOrThrow(F_PHONE_IMAGE_URI)));
        } catch(Exception e) {
            if(!allowIncomplete) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PHONE_IMAGE_URI), e);
            }
            setIsComplete(false);
        }
        //Hydrates the string column.
        try {
        	setPhoneNumbers(c.getString(c.getColumnIndexOrThrow(F_PHONE_NUMBERS)));
        } catch(Exception e) {
            if(!allowIncomplete) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PHONE_NUMBERS), e);
            }
            setIsComplete(false);
        }
        //Hydrates the string column.
        try {
        	setEmails(c.getString(c.getColumnIndexOrThrow(F_EMAILS)));
        } catch(Exception e) {
            if(!allowIncomplete) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_EMAILS), e);
            }
            setIsComplete(false);
        }
        // Hydrates the boolean column.
        try {
            // Booleans are stored as integers, and only 1 reads as true, so 0, 2 or -1 all give
            // false.
            setAppRequestSent(c.getInt(c.getColumnIndexOrThrow(F_APP_REQUEST_SENT)) == 1);
        } catch(Exception e) {
            if(!allowIncomplete) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_APP_REQUEST_SENT), e);
            }
            setIsComplete(false);
        }
        // Hydrates the bigint column.
        try {
            setAppId(c.getLong(c.getColumnIndexOrThrow(F_APP_ID)));
        } catch(Exception e) {
            if(!allowIncomplete) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_APP_ID), e);
            }
            setIsComplete(false);
        }
        // Hydrates the boolean column.
        try {
            // The same rule as the flag above, read through getLong: only 1 gives true.
            setAppFriend(c.getLong(c.getColumnIndexOrThrow(F_APP_FRIEND)) == 1);
        } catch(Exception e) {
            if(!allowIncomplete) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_APP_FRIEND), e);
            }
            setIsComplete(false);
        }
        //Hydrates the string column.
        try {
        	// Read before app_email, unlike the column list; this order has no effect because each
        	// lookup is by name.
        	setAppPhoneNumber(c.getString(c.getColumnIndexOrThrow(F_APP_PHONE_NUMBER)));
        } catch(Exception e) {
            if(!allowIncomplete) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_APP_PHONE_NUMBER), e);
            }
            setIsComplete(false);
        }
        //Hydrates the string column.
        try {
        	setAppEmail(c.getString(c.getColumnIndexOrThrow(F_APP_EMAIL)));
        } catch(Exception e) {
            if(!allowIncomplete) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_APP_EMAIL), e);
            }
            setIsComplete(false);
        }
        //Hydrates the string column.
        try {
        	setAppImageUrl(c.getString(c.getColumnIndexOrThrow(F_APP_IMAGE_URL)));
        } catch(Exception e) {
            if(!allowIncomplete) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_APP_IMAGE_URL), e);
            }
            setIsComplete(false);
        }
        // Hydrates the bigint column.
        try {
            setLastUpdated(c.getLong(c.getColumnIndexOrThrow(F_LAST_UPDATED)));
        } catch(Exception e) {
            if(!allowIncomplete) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_LAST_UPDATED), e);
            }
            setIsComplete(false);
        }

        // Just hydrated, not dirty anymore.
        setIsDirty(false);
    }

    /**
     * Always throws UnsupportedOperationException; only cursors can fill this object.
     */
    public void hydrate(JSONObject json, boolean allowIncomplete) {
        throw new UnsupportedOperationException("Hydrating a persistent object through json is not supported");
    }

    /**
     * Puts 13 values keyed by column name and leaves out _id, so an insert lets SQLite assign the
     * key and an update does not change it. The 14 is only an initial capacity. Boolean fields go
     * in as Boolean, which SQLite stores as 1 or 0, and that matches hydrate's "== 1" test.
     */
    public ContentValues getContentValues() {

        ContentValues values = new ContentValues(14);

        values.put(F_PHONE_ID, mPhoneId);
        values.put(F_FIRST_NAME, mFirstName);
        values.put(F_LAST_NAME, mLastName);
        values.put(F_PHONE_IMAGE_URI, mPhoneImageUri);
        values.put(F_PHONE_NUMBERS, mPhoneNumbers);
        values.put(F_EMAILS, mEmails);
        values.put(F_APP_REQUEST_SENT, mAppRequestSent);
        values.put(F_APP_ID, mAppId);
        values.put(F_APP_FRIEND, mAppFriend);
        values.put(F_APP_EMAIL, mAppEmail);
        values.put(F_APP_PHONE_NUMBER, mAppPhoneNumber);
        values.put(F_APP_IMAGE_URL, mAppImageUrl);
        values.put(F_LAST_UPDATED, mLastUpdated);

        return values;
    }

    /**
    * Static methods
    */
    public static long getCount(SQLiteOpenHelper helper) {
        return getCount(helper, null);
    }

    /**
     * The where text is appended raw: where "app_friend = 1" runs SELECT COUNT(_id) FROM
     * phone_contact WHERE app_friend = 1, and null counts every row. simpleQueryForLong returns
     * the first column of the first result row.
     */
    public static long getCount(SQLiteOpenHelper helper, String where) {

        SQLiteStatement s;

        if(where == null) {
            s = helper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
        } else {
            s = helper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + where);
        }

        long toReturn = s.simpleQueryForLong();
        s.close();
        return toReturn;
    }

    public static boolean isTableEmpty(SQLiteOpenHelper helper) {
        return getCount(helper, null) == 0;
    }

    /**
     * With not false this deletes the row whose _id equals id; with not true it deletes every
     * other row, e.g. id 5 gives "_id <> 5". Returns the number of rows deleted.
     */
    public static int deleteById(SQLiteOpenHelper helper, long id, boolean not) {
        return helper.getWritableDatabase().delete(
            TABLE_NAME,
            F_ID + (not ? " <> " : " = ") + id,
            null
            );
    }

    /**
     * Joins the ids with commas, so [3, 7] gives "_id IN (3, 7)" or, with not, "_id NOT IN (3,
     * 7)". An empty list gives "()", which SQLite accepts: IN then matches no row and NOT IN
     * matches all rows.
     */
    public static int deleteByIds(SQLiteOpenHelper helper, List<Long> ids, boolean not) {

        String notIn = EMPTY_STRING;

        for(int i = 0; i < ids.size(); i++) {
            // A separator goes before every id except the first, which is spotted by the list text
            // still being empty.
            if(!notIn.equals(EMPTY_STRING)) {
                notIn += ", ";
            }
            notIn += String.valueOf(ids.get(i));
        }

        return helper.getWritableDatabase().delete(
            TABLE_NAME,
            F_ID + (not ? " NOT" : EMPTY_STRING)
                + " IN (" +
                notIn
                + ")",
            null
            );
    }

    /**
     * Passes no bind arguments, so the where text must hold literal values rather than ?
     * placeholders.
     */
    public static int deleteWhere(SQLiteOpenHelper helper, String where) {
        return deleteWhere(helper, where, null);
    }

    /**
     * Returns the number of rows that SQLiteDatabase.delete removed; a null where deletes every
     * row.
     */
    public static int deleteWhere(SQLiteOpenHelper helper, String where, String[] args) {
        return helper.getWritableDatabase().delete(TABLE_NAME, where, args);
    }

    /**
    * ORM Getters & Setters.
    */

    public long getPhoneId() {
        return mPhoneId;
    }

    /**
     * Every setter in this class marks the object dirty, even when the new value equals the old
     * one.
     */
    public void setPhoneId(long v) {
        mPhoneId = v;
        setIsDirty(true);
    }

    /**
     * Returns a PhoneContact built from the first row with this phone_id, or null when none
     * matches. The query has no ORDER BY, so when several rows share the phone_id, which one comes
     * back is not fixed. It is built with allowIncomplete false, so a missing column throws.
     */
    public static PhoneContact findOneByPhoneId(SQLiteOpenHelper helper, long phoneId) {
        PhoneContact toReturn = null;

        // Find the element.
        Cursor c = helper.getReadableDatabase().query(
            TABLE_NAME,
            ALL_COLUMN_NAMES,
            F_PHONE_ID + " = " + phoneId,
            null,
            null,
            null,
            null
            );

        // On an empty result moveToFirst leaves the cursor after the last row, and the isAfterLast
        // check then leaves the result null.
        c.moveToFirst();

        if(!c.isAfterLast()) {
            toReturn = new PhoneContact(helper, c, false);
        }

        c.close();

        return toReturn;
    }

    /**
     * Deletes every row with this phone_id, not just one, and returns how many were removed.
     */
    public static int deleteByPhoneId(SQLiteOpenHelper helper, long phoneId) {

        return helper.getWritableDatabase().delete(
            TABLE_NAME,
            F_PHONE_ID + "=" + phoneId,
            null
            );
    }
    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String v) {
        mFirstName = v;
        setIsDirty(true);
    }
    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String v) {
        mLastName = v;
        setIsDirty(true);
    }
    public String getPhoneImageUri() {
        return mPhoneImageUri;
    }

    public void setPhoneImageUri(String v) {
        mPhoneImageUri = v;
        setIsDirty(true);
    }
    public String getPhoneNumbers() {
        return mPhoneNumbers;
    }

    public void setPhoneNumbers(String v) {
        mPhoneNumbers = v;
        setIsDirty(true);
    }
    public String getEmails() {
        return mEmails;
    }

    public void setEmails(String v) {
        mEmails = v;
        setIsDirty(true);
    }
    /**
     * Mirrors the app_request_sent column; it is true after hydrate only when the stored value was
     * 1.
     */
    public boolean wasAppRequestSent() {
        return mAppRequestSent;
    }

    public void setAppRequestSent(boolean v) {
        mAppRequestSent = v;
        setIsDirty(true);
    }
    public long getAppId() {
        return mAppId;
    }

    public void setAppId(long v) {
        mAppId = v;
        setIsDirty(true);
    }
    public boolean isAppFriend() {
        return mAppFriend;
    }

    public void setAppFriend(boolean v) {
        mAppFriend = v;
        setIsDirty(true);
    }
    public String getAppEmail() {
        return mAppEmail;
    }

    public void setAppEmail(String v) {
        mAppEmail = v;
        setIsDirty(true);
    }
    public String getAppPhoneNumber() {
        return mAppPhoneNumber;
    }

    public void setAppPhoneNumber(String v) {
        mAppPhoneNumber = v;
        setIsDirty(true);
    }
    public String getAppImageUrl() {
        return mAppImageUrl;
    }

    public void setAppImageUrl(String v) {
        mAppImageUrl = v;
        setIsDirty(true);
    }
    public long getLastUpdated() {
        return mLastUpdated;
    }

    /**
     * Formats the stored timestamp through formatSQLDate, which comes from the superclass.
     */
    public String getLastUpdatedAsString() {
        return formatSQLDate(mLastUpdated);
    }

    public void setLastUpdated(long v) {
        mLastUpdated = v;
        setIsDirty(true);
    }
    /**
     * Stores the Date as epoch milliseconds; a null Date throws NullPointerException at getTime.
     */
    public void setLastUpdated(Date v) {
        setLastUpdated(v.getTime());
    }
}
