/*
 * Maps one row of the anonymous_post_item_recipient table to typed fields and back.
 * hydrate(Cursor) fills each field through its setter and then clears the dirty flag those setters
 * raise. getContentValues turns the fields into column values for writing and leaves out the id
 * column. New objects start from the defaults in initNewObject. Static helpers count, delete and
 * look up rows with SQL built from the table and column constants, and findById returns the
 * AnonymousPostItemRecipient subclass.
 */
package com.jalmetor.mask.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.jalmetor.mask.database.PersistentObject;
import com.jalmetor.mask.database.objects.AnonymousPostItemRecipient;

import java.util.List;

import org.json.JSONObject;

public abstract class BaseAnonymousPostItemRecipient extends PersistentObject {
    /**
     * These names are shared by the queries below and by getTableName, getIdColumnName and
     * getAllColumnNames.
     */
    public static final String TABLE_NAME = "anonymous_post_item_recipient";

    public static final String F_ID = "_id";
    public static final String F_GLOBAL_ID = "global_id";
    public static final String F_NAME = "name";
    public static final String F_ENTITY_TYPE = "entity_type";
    public static final String F_ANONYMOUS_ID = "anonymous_id";
    public static final String F_THEIR_FLAG = "their_flag";
    public static final String F_MY_REL_STATE = "my_relationship_state";
    public static final String F_PLACE_ID = "place_id";
    public static final String F_PLACE_TYPE = "place_type";
    public static final String F_LATITUDE = "latitude";
    public static final String F_LONGITUDE = "longitude";
    public static final String F_WORLDWIDE = "worldwide";

    /**
     * Lists every column, the id included, as the projection for SELECTs. A new column must also
     * be added as a field, in initNewObject, in hydrate and in getContentValues, or it will not be
     * read or written.
     */
    public static final String[] ALL_COLUMN_NAMES = new String[]{
            F_ID,
            F_GLOBAL_ID,
            F_NAME,
            F_ENTITY_TYPE,
            F_ANONYMOUS_ID,
            F_THEIR_FLAG,
            F_MY_REL_STATE,
            F_PLACE_ID,
            F_PLACE_TYPE,
            F_LATITUDE,
            F_LONGITUDE,
            F_WORLDWIDE
    };

    /**
     * In-memory values of the data columns; the id itself is held by the superclass through setId.
     */
    private long mGlobalId;
    private String mName;
    private long mEntityType;
    private String mAnonymousId;
    private int mTheirFlag;
    private int mMyRelationshipState;
    private long mPlaceId;
    private String mPlaceType;
    private double mLatitude;
    private double mLongitude;
    private boolean mWorldwide;

    public BaseAnonymousPostItemRecipient(SQLiteOpenHelper db) {
        super(db);
    }

    public BaseAnonymousPostItemRecipient(SQLiteOpenHelper db, Cursor cursor, boolean allowIncomplete) {
        super(db, cursor, allowIncomplete);
    }

    @Override
    protected void initNewObject() {
        // Gives the fields zero, empty-string and false values, so a blank object holds no null
        // strings until something sets them.
        super.initNewObject();
        mGlobalId = 0;
        mName = "";
        mEntityType = 0;
        mAnonymousId = "";
        mTheirFlag = 0;
        mMyRelationshipState = 0;
        mPlaceId = 0;
        mPlaceType = "";
        mLatitude = 0;
        mLongitude = 0;
        mWorldwide = false;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getIdColumnName() {
        return F_ID;
    }

    @Override
    public String[] getAllColumnNames() {
        return ALL_COLUMN_NAMES;
    }

    /**
     * Messages for hydrate failures. ERROR_MSG_HYDRATE takes the column name, giving for example
     * "Error fetching column 'name' from table 'anonymous_post_item_recipient'".
     */
    static final private String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate AnonymousPostItemRecipient from closed cursor.";
    static final private String ERROR_MSG_HYDRATE = "Error fetching column '%s' from table '" + TABLE_NAME + "'";

    @Override
    public void hydrate(Cursor cursor, boolean allowIncomplete) {
        // Reads the row the cursor is on, so the caller must have positioned it. A closed cursor
        // fails at once, whatever allowIncomplete says.
        if (cursor.isClosed()) {
            throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
        }

        try {
            // Each column sits in its own try block, so one bad column does not stop the rest.
            // getColumnIndexOrThrow throws when a column is missing from the projection. With
            // allowIncomplete, the object is marked incomplete and reading continues; otherwise
            // the failure is wrapped with that column's name.
            setId(cursor.getLong(cursor.getColumnIndexOrThrow(F_ID)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ID),e);
            }
        }

        try {
            setGlobalId(cursor.getLong(cursor.getColumnIndexOrThrow(F_GLOBAL_ID)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_GLOBAL_ID),e);
            }
        }

        try {
            setName(cursor.getString(cursor.getColumnIndexOrThrow(F_NAME)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_NAME),e);
            }
        }

        try {
            setEntityType(cursor.getLong(cursor.getColumnIndexOrThrow(F_ENTITY_TYPE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ENTITY_TYPE),e);
            }
        }

        try {
            setAnonymousId(cursor.getString(cursor.getColumnIndexOrThrow(F_ANONYMOUS_ID)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ANONYMOUS_ID),e);
            }
        }

        try {
            setTheirFlag(cursor.getInt(cursor.getColumnIndexOrThrow(F_THEIR_FLAG)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_THEIR_FLAG),e);
            }
        }

        try {
            setMyRelationshipState(cursor.getInt(cursor.getColumnIndexOrThrow(F_MY_REL_STATE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_MY_REL_STATE),e);
            }
        }

        try {
            setPlaceId(cursor.getLong(cursor.getColumnIndexOrThrow(F_PLACE_ID)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PLACE_ID),e);
            }
        }

        try {
            setPlaceType(cursor.getString(cursor.getColumnIndexOrThrow(F_PLACE_TYPE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PLACE_TYPE),e);
            }
        }

        try {
            setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(F_LATITUDE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_LATITUDE),e);
            }
        }

        try {
            setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(F_LONGITUDE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_LONGITUDE),e);
            }
        }

        try {
            // Stored as an integer, and only 1 reads as true; 0, or any other value such as 2,
            // gives false.
            setWorldwide(cursor.getInt(cursor.getColumnIndexOrThrow(F_WORLDWIDE)) == 1);
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_WORLDWIDE),e);
            }
        }

        // Must stay last. Every setter above marked the object dirty, but a freshly read row
        // matches the database, so the flag is cleared.
        setIsDirty(false);
    }

    @Override
    public void hydrate(JSONObject json, boolean allowIncomplete) {
        // Only cursor hydration exists for this table; JSON input always throws.
        throw new UnsupportedOperationException("Hydrating a persistent object through json is not supported");
    }

    @Override
    public JSONObject getJSONObject() {
        return null;
    }

    @Override
    public ContentValues getContentValues() {
        // The id column is not written, only the eleven data columns. The boolean is handed to
        // ContentValues, and SQLite stores it as 1 or 0, which matches the == 1 test in hydrate.
        ContentValues cv = new ContentValues(14);

        cv.put(F_GLOBAL_ID, mGlobalId);
        cv.put(F_NAME, mName);
        cv.put(F_ENTITY_TYPE, mEntityType);
        cv.put(F_ANONYMOUS_ID, mAnonymousId);
        cv.put(F_THEIR_FLAG, mTheirFlag);
        cv.put(F_MY_REL_STATE, mMyRelationshipState);
        cv.put(F_PLACE_ID, mPlaceId);
        cv.put(F_PLACE_TYPE, mPlaceType);
        cv.put(F_LATITUDE, mLatitude);
        cv.put(F_LONGITUDE, mLongitude);
        cv.put(F_WORLDWIDE, mWorldwide);

        return cv;
    }

    /**
     * DB PERSISTENCE METHODS
     */

    static private final String COUNT_STATEMENT = "SELECT COUNT(" + F_ID + ") FROM " + TABLE_NAME;

    // get the number of rows in the table
    static public long getCount(SQLiteOpenHelper db) {
        // Delegates with no filter, so every row is counted.
        return getCount(db, null);
    }

    // get the number of rows in the table matching the where criteria
    static public long getCount(SQLiteOpenHelper db, String where) {
        SQLiteStatement compiledStatement;
        // where is appended as raw SQL. "place_id = 4" gives SELECT COUNT(_id) FROM
        // anonymous_post_item_recipient WHERE place_id = 4.
        if (where == null) {
            compiledStatement = db.getReadableDatabase().compileStatement(COUNT_STATEMENT);
        } else {
            compiledStatement = db.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + where);
        }
        // The statement is compiled on each call and closed once its single result is read.
        long count = compiledStatement.simpleQueryForLong();
        compiledStatement.close();
        return count;
    }

    //quick check to see if there are any records in the table
    static public boolean isTableEmpty(SQLiteOpenHelper db) {
        // Runs a full count rather than stopping at the first row.
        return getCount(db) == 0;
    }

    // delete rows with the given id
    static public int deleteById(SQLiteOpenHelper db, long id, boolean exclude) {
        // exclude flips the test: id 5 with exclude true deletes every row except row 5. Returns
        // the number of rows removed.
        int rowsDeleted = db.getWritableDatabase().delete(
                TABLE_NAME,
                F_ID + (exclude ? " <> " : " = ") + id,
                null);
        return rowsDeleted;
    }

    // delete rows with the given ids
    static public int deleteByIds(SQLiteOpenHelper db, List<Long> idList, boolean exclude) {
        String ids = "";
        for (int i = 0; i < idList.size(); i++) {
            // The separator is added only once the string is non-empty. [3, 7] gives "3, 7", so
            // the condition is _id IN (3, 7), or _id NOT IN (3, 7) with exclude.
            if (!ids.equals("")) {
                ids += ", ";
            }
            ids += String.valueOf(idList.get(i));
        }
        int rowsDeleted = db.getWritableDatabase().delete(
                TABLE_NAME,
                F_ID + (exclude ? " NOT" : "") + " IN (" + ids + ")",
                null);
        return rowsDeleted;
    }

    // delete rows that match the given where criteria
    static public int deleteWhere(SQLiteOpenHelper db, String where) {
        // A null where deletes all rows, because SQLiteDatabase.delete treats a null clause as no
        // filter.
        return deleteWhere(db, where, null);
    }

    // delete rows that match the given where criteria
    static public int deleteWhere(SQLiteOpenHelper db, String where, String[] selectionArgs) {
        // selectionArgs fill the ? placeholders in where, in order. The number of deleted rows is
        // returned.
        int rowsDeleted = db.getWritableDatabase().delete(
                TABLE_NAME,
                where,
                selectionArgs);
        return rowsDeleted;
    }

    static public AnonymousPostItemRecipient findById(SQLiteOpenHelper db, long id) {
        // The limit of "1" makes the query return at most one row for the id.
        Cursor cursor = db.getReadableDatabase().query(
                TABLE_NAME,
                ALL_COLUMN_NAMES,
                F_ID + " = " + id,
                null,
                null,
                null,
                null,
                "1");
        cursor.moveToFirst();

        // No row gives null. Otherwise the row is read strictly, with allowIncomplete false, into
        // the concrete subclass, and the cursor is closed before returning.
        if (cursor.isAfterLast()) { // If the cursor is empty
            cursor.close();
            return null;
        } else {
            AnonymousPostItemRecipient obj = new AnonymousPostItemRecipient(db, cursor, false);
            cursor.close();
            return obj;
        }
    }

    //TABLE SPECIFIC CONVENIENCE METHODS

    public long getGlobalId() {
        return mGlobalId;
    }

    public void setGlobalId(long lGlobalId) {
        // Every setter, including those hydrate uses, marks the object dirty, which is why hydrate
        // clears the flag after loading.
        mGlobalId = lGlobalId;
        setIsDirty(true);
    }

    public String getName() {
        return mName;
    }

    public void setName(String sName) {
        // The given reference is stored as is, so null may replace the empty default.
        mName = sName;
        setIsDirty(true);
    }

    public long getEntityType() {
        return mEntityType;
    }

    public void setEntityType(long lEntityType) {
        mEntityType = lEntityType;
        setIsDirty(true);
    }

    public String getAnonymousId() {
        return mAnonymousId;
    }

    public void setAnonymousId(String sAnonymousId) {
        mAnonymousId = sAnonymousId;
        setIsDirty(true);
    }

    public int getTheirFlag() {
        return mTheirFlag;
    }

    public void setTheirFlag(int iTheirFlag) {
        mTheirFlag = iTheirFlag;
        setIsDirty(true);
    }

    public int getMyRelationshipState() {
        return mMyRelationshipState;
    }

    public void setMyRelationshipState(int iMyRelationshipState) {
        // Stored as a plain int; no range or allowed values are checked here.
        mMyRelationshipState = iMyRelationshipState;
        setIsDirty(true);
    }

    public long getPlaceId() {
        return mPlaceId;
    }

    public void setPlaceId(long lPlaceId) {
        mPlaceId = lPlaceId;
        setIsDirty(true);
    }

    public String getPlaceType() {
        return mPlaceType;
    }

    public void setPlaceType(String sPlaceType) {
        mPlaceType = sPlaceType;
        setIsDirty(true);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double dLatitude) {
        // Latitude and longitude are stored as given, with no range check.
        mLatitude = dLatitude;
        setIsDirty(true);
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double dLongitude) {
        mLongitude = dLongitude;
        setIsDirty(true);
    }

    public boolean isWorldwide() {
        return mWorldwide;
    }

    public void setWorldwide(boolean bWorldwide) {
        // Written to the worldwide column through getContentValues and read back by hydrate with
        // the == 1 test.
        mWorldwide = bWorldwide;
        setIsDirty(true);
    }

}
