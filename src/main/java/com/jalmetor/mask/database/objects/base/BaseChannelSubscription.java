/*
 * Maps one row of the channel_subscription SQLite table onto a persistent object and offers static
 * helpers that count and delete rows of that table. An instance is filled either with defaults in
 * initNewObject or from a Cursor in hydrate, which reads each column by name and then clears the
 * dirty flag. Every setter sets the dirty flag again, and getContentValues turns the current field
 * values into the column map used for writing. The static helpers work directly on the helper's
 * readable or writable database and need no instance.
 */
package com.jalmetor.mask.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.jalmetor.mask.database.PersistentObject;

import java.util.List;

import org.json.JSONObject;

/**
 * Holds the column values of one subscription row; the row id itself is kept by PersistentObject
 * through setId and getIdColumnName.
 */
public abstract class BaseChannelSubscription extends PersistentObject {

    /**
     * The table name for the <code>ChannelSubscription</code> class.
     */
    public static final String TABLE_NAME = "channel_subscription";

    /**
     * Default for mPlaceType on a new object; deleteByIds also compares against it to tell whether
     * the id list is still empty.
     */
    private static final String EMPTY_STRING = "";
    private static final java.lang.String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate ChannelSubscription from closed cursor.";
    private static final java.lang.String ERROR_MSG_HYDRATE = "Error fetching column '%s' from table 'channel_subscription'";
    /**
     * Counts by _id; getCount appends an optional WHERE clause to this text.
     */
    private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM channel_subscription";

    /**
     * The _id field name for the <code>ChannelSubscription</code> class.
     */
    public static final String F_ID = "_id";
    /**
     * The subscriber_id field name for the <code>ChannelSubscription</code> class.
     */
    public static final String F_SUBSCRIBER_ID = "subscriber_id";
    /**
     * The channel_id field name for the <code>ChannelSubscription</code> class.
     */
    public static final String F_CHANNEL_ID = "channel_id";
    /**
     * The place_id field name for the <code>ChannelSubscription</code> class.
     */
    public static final String F_PLACE_ID = "place_id";
    /**
     * The place_type field name for the <code>ChannelSubscription</code> class.
     */
    public static final String F_PLACE_TYPE = "place_type";
    /**
     * The subscription_updated field name for the <code>ChannelSubscription</code> class.
     */
    public static final String F_SUBSCRIPTION_UPDATED = "subscription_updated";
    /**
     * The read_receipt field name for the <code>ChannelSubscription</code> class.
     */
    public static final String F_READ_RECEIPT = "read_receipt";
    /**
     * The read_receipt_updated field name for the <code>ChannelSubscription</code> class.
     */
    public static final String F_READ_RECEIPT_UPDATED = "read_receipt_updated";

    /**
     * A list containing all the field names for the <code>ChannelSubscription</code> class.
     */
    public static final String[] ALL_COLUMN_NAMES = { F_ID, F_SUBSCRIBER_ID, F_CHANNEL_ID, F_PLACE_ID, F_PLACE_TYPE,
            F_SUBSCRIPTION_UPDATED, F_READ_RECEIPT, F_READ_RECEIPT_UPDATED };

    /**
     * Column values of the row, one field per entry in ALL_COLUMN_NAMES except _id.
     */
    private long mSubscriberId;
    private long mChannelId;
    private long mPlaceId;
    private String mPlaceType;
    private long mSubscriptionUpdated;
    /**
     * The two read receipt values are stored and read as doubles, unlike the long timestamps above
     * them.
     */
    private double mReadReceipt;
    private double mReadReceiptUpdated;

    public BaseChannelSubscription(SQLiteOpenHelper database) {
        super(database);
    }

    public BaseChannelSubscription(SQLiteOpenHelper database, Cursor c, boolean strict) {
        super(database, c, strict);
    }

    @Override
    protected void initNewObject() {
        // Runs the parent's initialisation first, then gives every column a zero or empty value so
        // that getContentValues never writes a null place type for a fresh object.
        super.initNewObject();
        mSubscriberId = 0;
        mChannelId = 0;
        mPlaceId = 0;
        mPlaceType = EMPTY_STRING;
        mSubscriptionUpdated = 0;
        mReadReceipt = 0;
        mReadReceiptUpdated = 0;
    }

    @Override
    public String[] getAllColumnNames() {
        // Returns the shared static array itself, so a caller that changes its entries changes
        // them for every instance.
        return ALL_COLUMN_NAMES;
    }

    @Override
    public void hydrate(Cursor c, boolean strict) {
        // A closed cursor is rejected before any column is read, so no field is touched in that
        // case.
        if(c.isClosed()) {
            throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
        }
        // Each column is read in its own try block, so a missing or unreadable column is handled
        // on its own and the remaining columns are still read.
        try {
            setId(c.getLong(c.getColumnIndexOrThrow(F_ID)));

        } catch (Exception e) {
            if(!strict) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(
                        String.format(ERROR_MSG_HYDRATE, F_ID), e);
            } else {

                setIsComplete(false);
            }
        }
        try {
            setSubscriberId(c.getLong(c.getColumnIndexOrThrow(F_SUBSCRIBER_ID)));

        } catch (Exception e) {
            if(!strict) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(
                        String.format(ERROR_MSG_HYDRATE, F_SUBSCRIBER_ID), e);
            } else {

                setIsComplete(false);
            }
        }
        try {
            setChannelId(c.getLong(c.getColumnIndexOrThrow(F_CHANNEL_ID)));

        } catch (Exception e) {
            if(!strict) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(
                        String.format(ERROR_MSG_HYDRATE, F_CHANNEL_ID), e);
            } else {

                setIsComplete(false);
            }
        }
        try {
            setPlaceId(c.getLong(c.getColumnIndexOrThrow(F_PLACE_ID)));

        } catch (Exception e) {
            if(!strict) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(
                        String.format(ERROR_MSG_HYDRATE, F_PLACE_ID), e);
            } else {

                setIsComplete(false);
            }
        }
        try {
            // place_type is the only text column, so it is read with getString; the other columns
            // use getLong or getDouble to match their fields.
            setPlaceType(c.getString(c.getColumnIndexOrThrow(F_PLACE_TYPE)));

        } catch (Exception e) {
            if(!strict) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(
                        String.format(ERROR_MSG_HYDRATE, F_PLACE_TYPE), e);
            } else {

                setIsComplete(false);
            }
        }
        try {
            setSubscriptionUpdated(c.getLong(c.getColumnIndexOrThrow(F_SUBSCRIPTION_UPDATED)));

        } catch (Exception e) {
            if(!strict) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(
                        String.format(ERROR_MSG_HYDRATE, F_SUBSCRIPTION_UPDATED), e);
            } else {

                setIsComplete(false);
            }
        }
        try {
            // Both read receipt columns are read with getDouble to match their double fields.
            setReadReceipt(c.getDouble(c.getColumnIndexOrThrow(F_READ_RECEIPT)));

        } catch (Exception e) {
            if(!strict) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(
                        String.format(ERROR_MSG_HYDRATE, F_READ_RECEIPT), e);
            } else {

                setIsComplete(false);
            }
        }
        try {
            setReadReceiptUpdated(c.getDouble(c.getColumnIndexOrThrow(F_READ_RECEIPT_UPDATED)));

        } catch (Exception e) {
            if(!strict) {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(
                        String.format(ERROR_MSG_HYDRATE, F_READ_RECEIPT_UPDATED), e);
            } else {

                setIsComplete(false);
            }
        }
        // Each setter above marked the object dirty, so the flag is cleared last to show that the
        // fields now match the stored row.
        setIsDirty(false);
    }

    @Override
    public void hydrate(JSONObject json, boolean partial) {
        // JSON input is refused outright, so rows of this table can only be loaded from a Cursor.
        throw new UnsupportedOperationException("Hydrating a persistent object through json is not supported");
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues out = new ContentValues(14);
        // _id is left out of the map, so writing these values never sets the row id; only the
        // seven data columns are written.
        out.put(F_SUBSCRIBER_ID, mSubscriberId);
        out.put(F_CHANNEL_ID, mChannelId);
        out.put(F_PLACE_ID, mPlaceId);
        out.put(F_PLACE_TYPE, mPlaceType);
        out.put(F_SUBSCRIPTION_UPDATED, mSubscriptionUpdated);
        out.put(F_READ_RECEIPT, mReadReceipt);
        out.put(F_READ_RECEIPT_UPDATED, mReadReceiptUpdated);
        return out;
    }

    public static long getCount(SQLiteOpenHelper database) {
        return getCount(database, null);
    }

    /**
     * Builds the count query from COUNT_STATEMENT; for example where "channel_id = 5" gives
     * "SELECT COUNT(_id) FROM channel_subscription WHERE channel_id = 5", while a null where
     * counts every row.
     */
    public static long getCount(SQLiteOpenHelper database, String where) {
        long out = 0;
        SQLiteStatement stmt = null;
        if(where == null) {
            stmt = database.getReadableDatabase().compileStatement(COUNT_STATEMENT);

        } else {
            stmt = database.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + where);
        }
        // A COUNT query returns a single row with a single value, which simpleQueryForLong reads
        // as a long.
        out = stmt.simpleQueryForLong();
        stmt.close();
        return out;
    }

    public static boolean isTableEmpty(SQLiteOpenHelper database) {
        // True only when the table has no rows at all, since no filter is passed.
        return getCount(database, null) == 0;
    }

    /**
     * Returns the number of rows deleted; with id 7, invert false deletes "_id = 7" and invert
     * true deletes every row where "_id <> 7".
     */
    public static int deleteById(SQLiteOpenHelper database, long id, boolean invert) {
        return database.getWritableDatabase().delete(TABLE_NAME, F_ID + (invert ? " <> " : " = ") + id
                , null);
    }

    /**
     * Joins the ids into a comma list; for [3, 5] the clause is "_id IN (3, 5)", or "_id NOT IN
     * (3, 5)" when invert is true, and the number of deleted rows is returned.
     */
    public static int deleteByIds(SQLiteOpenHelper database, List<Long> list, boolean invert) {
        String idList = "";
        for (int i = 0; i < list.size(); i++) {
            // Adds a separator before every id except the first, while the list is still empty.
            if(!idList.equals(EMPTY_STRING)){
                idList += ", ";
            }
            idList += String.valueOf(list.get(i));
        }
        return database.getWritableDatabase().delete(TABLE_NAME, F_ID + (invert ? " NOT" : EMPTY_STRING) + " IN ("
                +idList + ")" , null);
    }

    public static int deleteWhere(SQLiteOpenHelper database, String where) {
        // Shorthand for a delete without bound arguments, so the where text must hold its values
        // inline.
        return deleteWhere(database, where, null);
    }

    public static int deleteWhere(SQLiteOpenHelper database, String where, String[] whereArgs) {
        // Passes where and whereArgs straight to SQLiteDatabase.delete, which binds each whereArgs
        // entry to a ? placeholder in order and returns the count of deleted rows.
        return database.getWritableDatabase().delete(TABLE_NAME, where , whereArgs);
    }

    public long getSubscriberId() {
        return mSubscriberId;
    }

    /**
     * Every setter marks the object dirty, even when the new value equals the old one.
     */
    public void setSubscriberId(long value) {
        mSubscriberId = value;
        setIsDirty(true);
    }

    public long getChannelId() {
        return mChannelId;
    }

    public void setChannelId(long value) {
        mChannelId = value;
        setIsDirty(true);
    }

    public long getPlaceId() {
        return mPlaceId;
    }

    public void setPlaceId(long value) {
        mPlaceId = value;
        setIsDirty(true);
    }

    public String getPlaceType() {
        return mPlaceType;
    }

    public void setPlaceType(String value) {
        // The value is stored as given, so hydrate can set null here when the cursor's place_type
        // is null.
        mPlaceType = value;
        setIsDirty(true);
    }

    public long getSubscriptionUpdated() {
        return mSubscriptionUpdated;
    }

    public void setSubscriptionUpdated(long value) {
        mSubscriptionUpdated = value;
        setIsDirty(true);
    }

    public double getReadReceipt() {
        return mReadReceipt;
    }

    public void setReadReceipt(double value) {
        mReadReceipt = value;
        setIsDirty(true);
    }

    public double getReadReceiptUpdated() {
        return mReadReceiptUpdated;
    }

    public void setReadReceiptUpdated(double value) {
        mReadReceiptUpdated = value;
        setIsDirty(true);
    }

    @Override
    public String getIdColumnName() {
        return F_ID;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public JSONObject getJSONObject() {
        return null;
    }

}
