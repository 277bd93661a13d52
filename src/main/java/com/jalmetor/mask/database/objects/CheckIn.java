/*
 * Represents one entry of the checkin table, which holds a primary place and a secondary place,
 * each with id, type, name and image. update copies server JSON into the fields, keeping current
 * values for absent keys, then passes the save flag to save. Type-based accessors return the
 * primary or secondary variant for a given place type. Static finders read one entry by place,
 * every entry grouped by granularity type, or the newest entry with granularity type 3 that needs
 * no check-in.
 */
package com.jalmetor.mask.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.database.objects.base.BaseCheckIn;
import com.jalmetor.mask.location.PlaceIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CheckIn extends BaseCheckIn {

    /**
     * Ids returned by getPlaceTypeIdFromPlaceTypeAlias for the matching alias strings below.
     */
    public static final long ID_BUSINESS = 1;
    public static final long ID_GENERATED_LOCATION = 3;

    public static final String ALIAS_BUSINESS = "BUSINESS";
    public static final String ALIAS_GENERATED_LOCATION = "GENERATED_LOCATION";

    public static CheckIn createNewCheckIn(SQLiteOpenHelper dbHelper,
                                           JSONObject serverParams,
                                           boolean isCheckInRequired,
                                           boolean shouldSave) {
        CheckIn checkIn = new CheckIn(dbHelper);
        checkIn.update(serverParams, isCheckInRequired, shouldSave);
        return checkIn;
    }

    public CheckIn(SQLiteOpenHelper dbHelper, Cursor cursor, boolean shouldCloseCursor) {
        super(dbHelper, cursor, shouldCloseCursor);
    }

    public CheckIn(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Latitude and longitude read the same geofence_lat and geofence_lon keys as the geofence
     * coordinates, so both pairs get equal values whenever those keys are present. The
     * check-in-required flag always comes from the parameter, never from the JSON.
     */
    public void update(JSONObject serverParams, boolean isCheckInRequired, boolean shouldSave) {
        setPlaceId(serverParams.optLong("place_id",
                getPlaceId()));
        setPlaceType(JSONUtil.optString(serverParams, "type",
                getPlaceType()));
        setPlaceName(JSONUtil.optString(serverParams, "name",
                getPlaceName()));
        setPlaceImage(JSONUtil.optString(serverParams, "place_image",
                getPlaceImage()));
        setSecondaryPlaceId(serverParams.optLong("secondary_place_id",
                getSecondaryPlaceId()));
        setSecondaryPlaceName(JSONUtil.optString(serverParams, "secondary_name",
                getSecondaryPlaceName()));
        setSecondaryPlaceType(JSONUtil.optString(serverParams, "secondary_type",
                getSecondaryPlaceType()));
        setSecondaryPlaceImage(JSONUtil.optString(serverParams, "secondary_place_image",
                getSecondaryPlaceImage()));
        setCreatorId(serverParams.optLong("creator_id",
                getCreatorId()));
        setLatitude(serverParams.optDouble("geofence_lat",
                getLatitude()));
        setLongitude(serverParams.optDouble("geofence_lon",
                getLongitude()));
        setAddress(JSONUtil.optString(serverParams, "address",
                getAddress()));
        setGeofenceLatitude(serverParams.optDouble("geofence_lat",
                getGeofenceLatitude()));
        setGeofenceLongitude(serverParams.optDouble("geofence_lon",
                getGeofenceLongitude()));
        setGeofenceRadius(serverParams.optDouble("geofence_radius",
                getGeofenceRadius()));
        setPlaceDescription(JSONUtil.optString(serverParams, "description",
                getPlaceDescription()));
        setHashtag(JSONUtil.optString(serverParams, "hashtag",
                getHashtag()));
        // Booleans arrive as ints: the current value becomes 1 or 0 as the default, and only 1
        // gives true.
        setPermittedChannelCreator(serverParams.optInt("permitted_channel_creator",
                isPermittedChannelCreator() ? 1 : 0) == 1);
        setDistance(serverParams.optDouble("distance",
                getDistance()));
        setCount(serverParams.optInt("count",
                getCount()));
        setGranularityType(serverParams.optInt("granularity_type",
                getGranularityType()));
        setWorldwide(serverParams.optInt("worldwide",
                isWorldwide() ? 1 : 0) == 1);
        setLastCheckInTime(serverParams.optLong("last_checkin_time",
                getLastCheckInTime()));
        setCheckInRequired(isCheckInRequired);

        save(shouldSave);
    }


    /**
     * Types are compared case-insensitively. Returns true when the other entry's primary or
     * secondary place has this entry's primary id and type; this entry's secondary place is never
     * consulted. Example: primary (5, "a") equals an entry whose secondary is (5, "A").
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CheckIn)) {
            return false;
        }

        CheckIn checkIn = (CheckIn) o;
        return (getPlaceId() == checkIn.getPlaceId() && getPlaceType().equalsIgnoreCase(checkIn.getPlaceType()))
                || (getPlaceId() == checkIn.getSecondaryPlaceId() && getPlaceType().equalsIgnoreCase(checkIn.getSecondaryPlaceType()));

    }

    /**
     * Tries the primary type first, then the secondary, with case-sensitive matching unlike
     * isOfPlaceType; an unmatched type gives -1, and placeType must not be null.
     */
    public long getPlaceIdFor(String placeType) {
        if (placeType.equals(getPlaceType())) {
            return getPlaceId();
        } else if (placeType.equals(getSecondaryPlaceType())) {
            return getSecondaryPlaceId();
        } else {
            return -1;
        }
    }

    /**
     * Same lookup order as getPlaceIdFor, returning "" when neither type matches.
     */
    public String getPlaceNameFor(String placeType) {
        if (placeType.equals(getPlaceType())) {
            return getPlaceName();
        } else if (placeType.equals(getSecondaryPlaceType())) {
            return getSecondaryPlaceName();
        } else {
            return "";
        }
    }

    public String getPlaceImageFor(String placeType) {
        if (placeType.equals(getPlaceType())) {
            return getPlaceImage();
        } else if (placeType.equals(getSecondaryPlaceType())) {
            return getSecondaryPlaceImage();
        } else {
            return "";
        }
    }

    /**
     * Case-insensitive, and true if either the primary or the secondary type matches.
     */
    public boolean isOfPlaceType(String placeType) {
        return getPlaceType().equalsIgnoreCase(placeType) || getSecondaryPlaceType().equalsIgnoreCase(placeType);
    }

    /**
     * Exact, case-sensitive matches only; any other alias, including null, gives -1.
     */
    public static long getPlaceTypeIdFromPlaceTypeAlias(String placeTypeAlias) {
        if (ALIAS_BUSINESS.equals(placeTypeAlias)) {
            return ID_BUSINESS;
        }

        if (ALIAS_GENERATED_LOCATION.equals(placeTypeAlias)) {
            return ID_GENERATED_LOCATION;
        }

        return -1L;
    }

    /**
     * Looks up by place id and place type, both bound as strings, with limit 1; returns null when
     * absent.
     */
    public static CheckIn findByGlobalId(
            SQLiteOpenHelper dbHelper,
            PlaceIdentifier placeIdentifier) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("checkin",
                ALL_COLUMN_NAMES,
                "place_id = ? AND place_type = ?",
                new String[] { placeIdentifier.getPlaceId() + "", placeIdentifier.getPlaceType() },
                null, null, null, "1");
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        CheckIn checkIn = new CheckIn(dbHelper, cursor, false);
        cursor.close();
        return checkIn;
    }

    /**
     * Reads every row newest first by last_checkin_time and groups them by granularity type, so
     * each list keeps that order; an empty table gives an empty SparseArray.
     */
    public static SparseArray<List<CheckIn>> findCurrentPlaces(SQLiteOpenHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SparseArray<List<CheckIn>> currentPlaces = new SparseArray<>();
        List<CheckIn> checkInsOfGranularity = null;

        Cursor cursor = db.query("checkin",
                ALL_COLUMN_NAMES,
                null,
                null,
                null, null, "last_checkin_time DESC");

        CheckIn checkIn;
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return currentPlaces;
        }

        while (!cursor.isAfterLast()) {
            checkIn = new CheckIn(dbHelper, cursor, false);
            // SparseArray.get returns null for an unseen granularity type, and in that case the
            // list is created and registered.
            checkInsOfGranularity = currentPlaces.get(checkIn.getGranularityType());

            if (checkInsOfGranularity == null) {
                checkInsOfGranularity = new ArrayList<>();
                currentPlaces.put(checkIn.getGranularityType(), checkInsOfGranularity);
            }

            checkInsOfGranularity.add(checkIn);
            cursor.moveToNext();
        }

        cursor.close();
        return currentPlaces;
    }

    /**
     * Returns the newest entry by last_checkin_time with granularity_type 3 and checkin_required
     * 0, or null if none exists.
     */
    public static CheckIn findAnywherePlace(SQLiteOpenHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        final String whereClause = String.format(Locale.US,
                "%s = %d AND %s = %d",
                "granularity_type",
                3,
                "checkin_required", 0);

        Cursor cursor = db.query("checkin",
                ALL_COLUMN_NAMES,
                whereClause,
                null,
                null,
                null,
                "last_checkin_time DESC");

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        CheckIn checkInManager = new CheckIn(dbHelper, cursor, false);
        cursor.close();

        return checkInManager;
    }
}
