/*
 * Maps one row of the SQLite "checkin" table to an object with one field per column, and adds
 * static helpers that act on the whole table. For a new record, initNewObject sets default values.
 * To load a record, hydrate reads each column of a cursor row by name through the typed setters
 * and then clears the dirty flag. Every setter sets the dirty flag, so edits after loading are
 * visible to the base class. getContentValues turns the fields back into column/value pairs for
 * writing. findAllObjects, getCount, isTableEmpty and the delete methods run SQL through a
 * SQLiteOpenHelper, and the column names used in all of these must match the table schema.
 */
package com.jalmetor.mask.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.jalmetor.mask.database.PersistentObject;
import com.jalmetor.mask.database.objects.CheckIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Abstract row class for the checkin table; findAllObjects builds CheckIn instances from it, so
 * CheckIn is the concrete type that callers receive.
 */
public abstract class BaseCheckIn extends PersistentObject {

    /**
     * Format template whose %s is filled with the column name when hydrate fails to read a column
     * and incomplete rows are not allowed.
     */
    private static final String ERROR_MSG_HYDRATE = "Error fetching column '%s' from table 'checkin'";
    /**
     * Message for the exception hydrate throws when handed a closed cursor; that check runs
     * whatever allowIncomplete is.
     */
    private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hyrdate BaseCheckIn from closed cursor.";

    /**
     * Projection used by findAllObjects and returned by getAllColumnNames. hydrate looks up each
     * column by name, so the order here does not affect loading, but every column hydrate reads
     * must be listed or findAllObjects rows will fail.
     */
    public static final String[] ALL_COLUMN_NAMES = {
        "_id",
        "place_id",
        "place_name",
        "place_type",
        "place_image",
        "secondary_place_id",
        "secondary_place_name",
        "secondary_place_type",
        "secondary_place_image",
        "creator_id",
        "lat",
        "lon",
        "address",
        "geofence_lat",
        "geofence_lon",
        "geofence_radius",
        "place_description",
        "hashtag",
        "distance",
        "count",
        "granularity_type",
        "worldwide",
        "permitted_channel_creator",
        "checkin_required",
        "last_checkin_time"
    };

    /**
     * Table name used by the query and delete helpers; COUNT_STATEMENT spells the same name
     * separately, so a rename has to change both.
     */
    public static final String TABLE_NAME = "checkin";

    /**
     * Id column; getContentValues leaves it out, so the row id is not among the values written
     * from the fields.
     */
    public static final String F_ID = "_id";
    public static final String F_PLACE_ID = "place_id";
    public static final String F_PLACE_NAME = "place_name";
    public static final String F_PLACE_TYPE = "place_type";
    public static final String F_PLACE_IMAGE = "place_image";
    public static final String F_SECONDARY_PLACE_ID = "secondary_place_id";
    public static final String F_SECONDARY_PLACE_NAME = "secondary_place_name";
    public static final String F_SECONDARY_PLACE_TYPE = "secondary_place_type";
    public static final String F_SECONDARY_PLACE_IMAGE = "secondary_place_image";
    public static final String F_CREATOR_ID = "creator_id";
    /**
     * The latitude and longitude columns use the short names "lat" and "lon", while the constants
     * use the long forms.
     */
    public static final String F_LATITUDE = "lat";
    public static final String F_LONGITUDE = "lon";
    public static final String F_ADDRESS = "address";
    public static final String F_GEOFENCE_LATITUDE = "geofence_lat";
    public static final String F_GEOFENCE_LONGITUDE = "geofence_lon";
    public static final String F_GEOFENCE_RADIUS = "geofence_radius";
    public static final String F_PLACE_DESCRIPTION = "place_description";
    public static final String F_HASHTAG = "hashtag";
    public static final String F_DISTANCE = "distance";
    public static final String F_COUNT = "count";
    public static final String F_GRANULARITY_TYPE = "granularity_type";
    public static final String F_WORLDWIDE = "worldwide";
    public static final String F_PERMITTED_CHANNEL_CREATOR = "permitted_channel_creator";
    public static final String F_CHECKIN_REQUIRED = "checkin_required";
    public static final String F_LAST_CHECKIN_TIME = "last_checkin_time";

    /**
     * Base counting query; getCount appends " WHERE " and the caller's clause to it when one is
     * given.
     */
    private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM checkin";
    /**
     * Default for every text field of a new object, and the marker deleteByIds uses to tell
     * whether an id has been added yet.
     */
    private static final String EMPTY_STRING = "";

    /**
     * The three id fields (place, secondary place, creator) start at -1 for a new object, while
     * hydrate overwrites them with the stored values.
     */
    private long mPlaceId;
    private String mPlaceName;
    private String mPlaceType;
    private String mPlaceImage;
    private long mSecondaryPlaceId;
    private String mSecondaryPlaceName;
    private String mSecondaryPlaceType;
    private String mSecondaryPlaceImage;
    private long mCreatorId;
    private double mLatitude;
    private double mLongitude;
    private String mAddress;
    private double mGeofenceLatitude;
    private double mGeofenceLongitude;
    private double mGeofenceRadius;
    private String mPlaceDescription;
    private String mHashtag;
    private double mDistance;
    /**
     * Value of the count column, read by the instance getCount(); it is separate from the static
     * getCount(helper) methods, which count table rows.
     */
    private int mCount;
    private int mGranularityType;
    /**
     * The three booleans are written through ContentValues and read back as integers, where only
     * the value 1 means true.
     */
    private boolean mWorldwide;
    private boolean mPermittedChannelCreator;
    private boolean mCheckInRequired;
    /**
     * Milliseconds since the epoch; a new object takes the time at which initNewObject ran.
     */
    private long mLastCheckInTime;

    /**
     * Builds an object from the helper alone; the superclass receives only the helper, with no row
     * data.
     */
    public BaseCheckIn(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * Builds an object from a cursor row; the cursor and allowIncomplete go to the superclass, and
     * hydrate below shows how allowIncomplete changes loading when they reach it.
     */
    public BaseCheckIn(SQLiteOpenHelper helper, Cursor cursor, boolean allowIncomplete) {
        super(helper, cursor, allowIncomplete);
    }

    /**
     * Calls the superclass first, then assigns the fields directly rather than through the
     * setters, so this method does not touch the dirty flag.
     */
    @Override
    protected void initNewObject() {
        super.initNewObject();

        mPlaceId = -1;
        mPlaceName = EMPTY_STRING;
        mPlaceType = EMPTY_STRING;
        mPlaceImage = EMPTY_STRING;
        mSecondaryPlaceId = -1;
        mSecondaryPlaceName = EMPTY_STRING;
        mSecondaryPlaceType = EMPTY_STRING;
        mSecondaryPlaceImage = EMPTY_STRING;
        mCreatorId = -1;
        mLatitude = 0;
        mLongitude = 0;
        mGeofenceLatitude = 0;
        mGeofenceLongitude = 0;
        mGeofenceRadius = 0;
        mAddress = EMPTY_STRING;
        mPlaceDescription = EMPTY_STRING;
        mHashtag = EMPTY_STRING;
        mDistance = 0;
        mCount = 0;
        mGranularityType = 0;
        mWorldwide = false;
        // permitted_channel_creator and checkin_required default to true, while worldwide defaults
        // to false.
        mPermittedChannelCreator = true;
        mCheckInRequired = true;
        // A new object counts its last check-in as the moment it was initialised.
        mLastCheckInTime = System.currentTimeMillis();
    }

    /**
     * Each column is read in its own try block. With allowIncomplete true, a missing or unreadable
     * column only marks the object incomplete and leaves that field at its previous value, and the
     * other columns still load. With allowIncomplete false, the first failure is printed and
     * rethrown wrapped with the column name, so later columns are never read. Example: a cursor
     * projecting only _id and place_name with allowIncomplete true sets those two fields, and the
     * other 23 columns each call setIsComplete(false).
     */
    @Override
    public void hydrate(Cursor cursor, boolean allowIncomplete) {
        // A closed cursor fails before any column is touched, even when incomplete rows are
        // allowed.
        if (cursor.isClosed()) {
            throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
        }

        try {
            // getColumnIndexOrThrow throws when the column is not in the cursor's projection, and
            // the catch below handles that the same way as a read failure.
            setId(cursor.getLong(cursor.getColumnIndexOrThrow(F_ID)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ID), e);
            }
        }

        try {
            setPlaceId(cursor.getLong(cursor.getColumnIndexOrThrow(F_PLACE_ID)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PLACE_ID), e);
            }
        }

        try {
            setPlaceName(cursor.getString(cursor.getColumnIndexOrThrow(F_PLACE_NAME)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PLACE_NAME), e);
            }
        }

        try {
            setPlaceType(cursor.getString(cursor.getColumnIndexOrThrow(F_PLACE_TYPE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PLACE_TYPE), e);
            }
        }

        try {
            setPlaceImage(cursor.getString(cursor.getColumnIndexOrThrow(F_PLACE_IMAGE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PLACE_IMAGE), e);
            }
        }

        try {
            setSecondaryPlaceId(cursor.getLong(cursor.getColumnIndexOrThrow(F_SECONDARY_PLACE_ID)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_SECONDARY_PLACE_ID), e);
            }
        }

        try {
            setSecondaryPlaceName(cursor.getString(cursor.getColumnIndexOrThrow(F_SECONDARY_PLACE_NAME)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_SECONDARY_PLACE_NAME), e);
            }
        }

        try {
            setSecondaryPlaceType(cursor.getString(cursor.getColumnIndexOrThrow(F_SECONDARY_PLACE_TYPE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_SECONDARY_PLACE_TYPE), e);
            }
        }

        try {
            setSecondaryPlaceImage(cursor.getString(cursor.getColumnIndexOrThrow(F_SECONDARY_PLACE_IMAGE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_SECONDARY_PLACE_IMAGE), e);
            }
        }

        try {
            setCreatorId(cursor.getLong(cursor.getColumnIndexOrThrow(F_CREATOR_ID)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_CREATOR_ID), e);
            }
        }

        try {
            setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(F_LATITUDE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_LATITUDE), e);
            }
        }

        try {
            setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(F_LONGITUDE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_LONGITUDE), e);
            }
        }

        try {
            setAddress(cursor.getString(cursor.getColumnIndexOrThrow(F_ADDRESS)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_ADDRESS), e);
            }
        }

        try {
            setGeofenceLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(F_GEOFENCE_LATITUDE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_GEOFENCE_LATITUDE), e);
            }
        }

        try {
            setGeofenceLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(F_GEOFENCE_LONGITUDE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_GEOFENCE_LONGITUDE), e);
            }
        }

        try {
            setGeofenceRadius(cursor.getDouble(cursor.getColumnIndexOrThrow(F_GEOFENCE_RADIUS)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_GEOFENCE_RADIUS), e);
            }
        }

        try {
            setPlaceDescription(cursor.getString(cursor.getColumnIndexOrThrow(F_PLACE_DESCRIPTION)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PLACE_DESCRIPTION), e);
            }
        }

        try {
            setHashtag(cursor.getString(cursor.getColumnIndexOrThrow(F_HASHTAG)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_HASHTAG), e);
            }
        }

        try {
            setDistance(cursor.getDouble(cursor.getColumnIndexOrThrow(F_DISTANCE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_DISTANCE), e);
            }
        }

        try {
            setCount(cursor.getInt(cursor.getColumnIndexOrThrow(F_COUNT)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_COUNT), e);
            }
        }

        try {
            setGranularityType(cursor.getInt(cursor.getColumnIndexOrThrow(F_GRANULARITY_TYPE)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_GRANULARITY_TYPE), e);
            }
        }

        try {
            // A stored integer of exactly 1 becomes true; any other integer, such as 0 or 2,
            // becomes false. The next two boolean columns follow the same rule.
            setWorldwide(cursor.getInt(cursor.getColumnIndexOrThrow(F_WORLDWIDE)) == 1);
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_WORLDWIDE), e);
            }
        }

        try {
            setPermittedChannelCreator(cursor.getInt(cursor.getColumnIndexOrThrow(F_PERMITTED_CHANNEL_CREATOR)) == 1);
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_PERMITTED_CHANNEL_CREATOR), e);
            }
        }

        try {
            setCheckInRequired(cursor.getInt(cursor.getColumnIndexOrThrow(F_CHECKIN_REQUIRED)) == 1);
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_CHECKIN_REQUIRED), e);
            }
        }

        try {
            // Read as a long so that a millisecond timestamp fits without truncation.
            setLastCheckInTime(cursor.getLong(cursor.getColumnIndexOrThrow(F_LAST_CHECKIN_TIME)));
        } catch (Exception e) {
            if (allowIncomplete) {
                setIsComplete(false);
            } else {
                e.printStackTrace();
                throw new PersistentObjectHydrateException(String.format(ERROR_MSG_HYDRATE, F_LAST_CHECKIN_TIME), e);
            }
        }

        // Every setter above marks the object dirty, so this must come after all of them to leave
        // a freshly loaded object marked as matching its row. If an exception is thrown earlier,
        // this line is not reached and the object stays dirty.
        setIsDirty(false);
    }

    /**
     * JSON loading always throws UnsupportedOperationException, whatever the input or flag.
     */
    @Override
    public void hydrate(JSONObject jObject, boolean allowIncomplete) {
        throw new UnsupportedOperationException("Hydrating a persistent object through json is not supported");
    }

    /**
     * Puts 24 of the 25 columns (all but _id) under their column names. Booleans go in as Boolean
     * values and are stored as 1 or 0, which matches the == 1 test in hydrate.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues(1);

        values.put(F_PLACE_ID, mPlaceId);
        values.put(F_PLACE_NAME, mPlaceName);
        values.put(F_PLACE_TYPE, mPlaceType);
        values.put(F_PLACE_IMAGE, mPlaceImage);
        values.put(F_SECONDARY_PLACE_ID, mSecondaryPlaceId);
        values.put(F_SECONDARY_PLACE_NAME, mSecondaryPlaceName);
        values.put(F_SECONDARY_PLACE_TYPE, mSecondaryPlaceType);
        values.put(F_SECONDARY_PLACE_IMAGE, mSecondaryPlaceImage);
        values.put(F_CREATOR_ID, mCreatorId);
        values.put(F_LATITUDE, mLatitude);
        values.put(F_LONGITUDE, mLongitude);
        values.put(F_ADDRESS, mAddress);
        values.put(F_GEOFENCE_LATITUDE, mGeofenceLatitude);
        values.put(F_GEOFENCE_LONGITUDE, mGeofenceLongitude);
        values.put(F_GEOFENCE_RADIUS, mGeofenceRadius);
        values.put(F_PLACE_DESCRIPTION, mPlaceDescription);
        values.put(F_HASHTAG, mHashtag);
        values.put(F_DISTANCE, mDistance);
        values.put(F_COUNT, mCount);
        values.put(F_GRANULARITY_TYPE, mGranularityType);
        values.put(F_WORLDWIDE, mWorldwide);
        values.put(F_PERMITTED_CHANNEL_CREATOR, mPermittedChannelCreator);
        values.put(F_CHECKIN_REQUIRED, mCheckInRequired);
        values.put(F_LAST_CHECKIN_TIME, mLastCheckInTime);

        return values;
    }

    /**
     * Returns null, so check-ins have no JSON form here.
     */
    @Override
    public JSONObject getJSONObject() {
        return null;
    }

    /**
     * Counts every row by passing a null where clause to the overload below.
     */
    public static long getCount(final SQLiteOpenHelper helper) {
        return getCount(helper, null);
    }

    /**
     * A null clause counts all rows. Otherwise the clause text is appended as is, for example
     * "place_type = 'cafe'" gives SELECT COUNT(_id) FROM checkin WHERE place_type = 'cafe'. The
     * compiled statement is closed once the single value has been read.
     */
    public static long getCount(final SQLiteOpenHelper helper, final String whereClause) {
        SQLiteStatement statement;
        if (whereClause == null) {
            statement = helper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
        } else {
            statement = helper.getReadableDatabase().compileStatement(COUNT_STATEMENT + " WHERE " + whereClause);
        }
        long result = statement.simpleQueryForLong();
        statement.close();
        return result;
    }

    /**
     * The table is empty when the unfiltered row count is 0.
     */
    public static boolean isTableEmpty(final SQLiteOpenHelper helper) {
        return getCount(helper, null) == 0;
    }

    /**
     * Returns the number of deleted rows. With id 7, withWithId false builds "_id = 7" and removes
     * that one row, while true builds "_id <> 7" and removes every other row.
     */
    public static int deleteById(final SQLiteOpenHelper helper, final long id, final boolean withWithId) {
        return helper.getWritableDatabase().delete(TABLE_NAME, F_ID
            + (withWithId ? " <> " : " = ") + id, null);
    }

    /**
     * Joins the ids with ", ", adding the separator before each id except the first, which the
     * empty-string check detects. For ids [3, 5, 9], withWithId false builds "_id IN (3, 5, 9)"
     * and deletes those rows, while true builds "_id NOT IN (3, 5, 9)" and keeps only them.
     */
    public static int deleteByIds(final SQLiteOpenHelper helper, final List<Long> ids, final boolean withWithId) {
        String idString = EMPTY_STRING;
        for (int i = 0; i < ids.size(); i++) {
            if (!idString.equals(EMPTY_STRING)) {
                idString += ", ";
            }
            idString += String.valueOf(ids.get(i));
        }
        return helper.getWritableDatabase().delete(TABLE_NAME, F_ID
            + (withWithId ? " NOT" : EMPTY_STRING) + " IN (" + idString + ")", null);
    }

    /**
     * Same as the overload below with no bound arguments, so the clause must not contain ?
     * placeholders.
     */
    public static int deleteWhere(final SQLiteOpenHelper helper, final String whereClause) {
        return deleteWhere(helper, whereClause, null);
    }

    /**
     * Passes straight to SQLiteDatabase.delete, where each ? in the clause takes the next entry of
     * whereArgs and a null clause deletes every row. Returns the number of rows removed.
     */
    public static int deleteWhere(final SQLiteOpenHelper helper, final String whereClause,
            final String[] whereArgs) {
        return helper.getWritableDatabase().delete(TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Queries every column of every row, with sortOrder used as the ORDER BY text (null leaves the
     * order to SQLite). One CheckIn is built per row while the cursor sits on it, and the cursor
     * is closed on both return paths.
     */
    public static List<CheckIn> findAllObjects(final SQLiteOpenHelper helper,
            final String sortOrder) {
        final List<CheckIn> objectList = new ArrayList<CheckIn>();

        final Cursor cursor = helper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES,
                null, null, null, null, sortOrder);
        // On an empty result moveToFirst leaves the cursor past the end, so the isAfterLast test
        // catches an empty table and returns the empty list.
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return objectList;
        }

        while (!cursor.isAfterLast()) {
            // allowIncomplete is false, so every row must supply every column; the
            // ALL_COLUMN_NAMES projection above includes each column that hydrate reads.
            objectList.add(new CheckIn(helper, cursor, false));
            cursor.moveToNext();
        }
        // Closed only after the loop, because each CheckIn reads from the cursor while it is
        // positioned on its row.
        cursor.close();
        return objectList;
    }

    /**
     * The next three overrides supply the table name, the id column and the full column list to
     * the PersistentObject base class.
     */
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

    public long getPlaceId() {
        return mPlaceId;
    }

    /**
     * Like every setter here, this marks the object dirty even when the new value equals the old
     * one; hydrate relies on these setters and clears the flag afterwards.
     */
    public void setPlaceId(long placeId) {
        mPlaceId = placeId;
        setIsDirty(true);
    }

    public String getPlaceName() {
        return mPlaceName;
    }

    /**
     * Stores the reference as given, including null, which hydrate passes on when the column holds
     * NULL.
     */
    public void setPlaceName(String placeName) {
        mPlaceName = placeName;
        setIsDirty(true);
    }

    public String getPlaceType() {
        return mPlaceType;
    }

    public void setPlaceType(String placeType) {
        mPlaceType = placeType;
        setIsDirty(true);
    }

    public String getPlaceImage() {
        return mPlaceImage;
    }

    public void setPlaceImage(String placeImage) {
        mPlaceImage = placeImage;
        setIsDirty(true);
    }

    public long getSecondaryPlaceId() {
        return mSecondaryPlaceId;
    }

    public void setSecondaryPlaceId(long secondaryPlaceId) {
        mSecondaryPlaceId = secondaryPlaceId;
        setIsDirty(true);
    }

    public String getSecondaryPlaceName() {
        return mSecondaryPlaceName;
    }

    public void setSecondaryPlaceName(String secondaryPlaceName) {
        mSecondaryPlaceName = secondaryPlaceName;
        setIsDirty(true);
    }

    public String getSecondaryPlaceType() {
        return mSecondaryPlaceType;
    }

    public void setSecondaryPlaceType(String secondaryPlaceType) {
        mSecondaryPlaceType = secondaryPlaceType;
        setIsDirty(true);
    }

    public String getSecondaryPlaceImage() {
        return mSecondaryPlaceImage;
    }

    public void setSecondaryPlaceImage(String secondaryPlaceImage) {
        mSecondaryPlaceImage = secondaryPlaceImage;
        setIsDirty(true);
    }

    public long getCreatorId() {
        return mCreatorId;
    }

    public void setCreatorId(long creatorId) {
        mCreatorId = creatorId;
        setIsDirty(true);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
        setIsDirty(true);
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
        setIsDirty(true);
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
        setIsDirty(true);
    }

    public double getGeofenceLongitude() {
        return mGeofenceLongitude;
    }

    public void setGeofenceLongitude(double geofenceLongitude) {
        mGeofenceLongitude = geofenceLongitude;
        setIsDirty(true);
    }

    public double getGeofenceLatitude() {
        return mGeofenceLatitude;
    }

    public void setGeofenceLatitude(double geofenceLatitude) {
        mGeofenceLatitude = geofenceLatitude;
        setIsDirty(true);
    }

    public double getGeofenceRadius() {
        return mGeofenceRadius;
    }

    public void setGeofenceRadius(double geofenceRadius) {
        mGeofenceRadius = geofenceRadius;
        setIsDirty(true);
    }

    public String getPlaceDescription() {
        return mPlaceDescription;
    }

    public void setPlaceDescription(String placeDescription) {
        mPlaceDescription = placeDescription;
        setIsDirty(true);
    }

    public String getHashtag() {
        return mHashtag;
    }

    public void setHashtag(String hashtag) {
        mHashtag = hashtag;
        setIsDirty(true);
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
        setIsDirty(true);
    }

    /**
     * Returns the stored count column, not a row count; use the static getCount(helper) for the
     * number of rows in the table.
     */
    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
        setIsDirty(true);
    }

    public int getGranularityType() {
        return mGranularityType;
    }

    public void setGranularityType(int granularityType) {
        mGranularityType = granularityType;
        setIsDirty(true);
    }

    public boolean isWorldwide() {
        return mWorldwide;
    }

    public void setWorldwide(boolean worldwide) {
        mWorldwide = worldwide;
        setIsDirty(true);
    }

    public boolean isPermittedChannelCreator() {
        return mPermittedChannelCreator;
    }

    public void setPermittedChannelCreator(boolean permittedChannelCreator) {
        mPermittedChannelCreator = permittedChannelCreator;
        setIsDirty(true);
    }

    public boolean isCheckInRequired() {
        return mCheckInRequired;
    }

    public void setCheckInRequired(boolean checkInRequired) {
        mCheckInRequired = checkInRequired;
        setIsDirty(true);
    }

    public long getLastCheckInTime() {
        return mLastCheckInTime;
    }

    /**
     * The last column hydrate reads, so it is the last setter to run before hydrate clears the
     * dirty flag.
     */
    public void setLastCheckInTime(long lastCheckInTime) {
        mLastCheckInTime = lastCheckInTime;
        setIsDirty(true);
    }

}
