/*
 * Stores server-generated locations in the location_generated table and handles a two-step removal
 * of rows. insertOrUpdate merges a JSON record into the row with the same global id. Rows with
 * mark_for_deletion = 1 are left out of the listing queries; their ids can be collected, their
 * marks reset in bulk, or rows deleted by id list.
 */
package com.jalmetor.mask.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.database.objects.base.BaseGeneratedLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeneratedLocation extends BaseGeneratedLocation {

    public GeneratedLocation(SQLiteOpenHelper database, Cursor cursor, boolean isTransaction) {
        super(database, cursor, isTransaction);
    }

    public GeneratedLocation(SQLiteOpenHelper database) {
        super(database);
    }

    /**
     * A missing "id" yields 0 through optLong's default, so such records are looked up and stored
     * under global id 0. Every other field keeps its current value when its key is absent.
     */
    public static GeneratedLocation insertOrUpdate(SQLiteOpenHelper database, JSONObject jGeneratedLoc, boolean isTransaction) {
        long id = jGeneratedLoc.optLong("id");
        GeneratedLocation location = findOneByGlobalId(database, id);
        location = location == null ? new GeneratedLocation(database) : location;
        location.setGlobalId(id);
        location.setName(JSONUtil.optString(jGeneratedLoc, "name", location.getName()));
        location.setImageUrl(JSONUtil.optString(jGeneratedLoc, "image", location.getImageUrl()));
        location.setType(jGeneratedLoc.optInt("type", location.getType()));
        location.setCreatorId(jGeneratedLoc.optLong("creator_id", location.getCreatorId()));
        location.setLatitude(jGeneratedLoc.optDouble("lat", location.getLatitude()));
        location.setLongitude(jGeneratedLoc.optDouble("lon", location.getLongitude()));
        location.setAddress(JSONUtil.optString(jGeneratedLoc, "address", location.getAddress()));
        location.setGeofenceLatitude(jGeneratedLoc.optDouble("geofence_lat", location.getGeofenceLatitude()));
        location.setGeofenceLongitude(jGeneratedLoc.optDouble("geofence_lon", location.getGeofenceLongitude()));
        location.setGeofenceRadius(jGeneratedLoc.optDouble("geofence_radius", location.getGeofenceRadius()));
        location.setPhone(JSONUtil.optString(jGeneratedLoc, "phone", location.getPhone()));
        location.setWebsite(JSONUtil.optString(jGeneratedLoc, "website", location.getWebsite()));

        location.save(isTransaction);

        return location;
    }

    /**
     * Sorts names descending with a limit of one, so the row read is the last in SQLite's default
     * byte-wise order, where capitals sort before lower case. Marked rows are included, and an
     * empty table gives null.
     */
    public static GeneratedLocation getLocationPositionedLastAlphabetically(SQLiteOpenHelper database) {
        String orderBy = "name DESC";
        Cursor cursor = database.getReadableDatabase().query("location_generated", ALL_COLUMN_NAMES, null, null, null, null, orderBy, "1");
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }
        GeneratedLocation location = new GeneratedLocation(database, cursor, false);
        cursor.close();
        return location;
    }

    public static Cursor getAllGeneratedLocationsCursor(SQLiteOpenHelper database, String orderBy) {
        return getAllMatchingGeneratedLocationsCursor(database, null, orderBy);
    }

    /**
     * A null searchText lists every unmarked row. The name clause ends in AND so the
     * mark_for_deletion test always completes the filter; the cursor stays open for the caller.
     */
    public static Cursor getAllMatchingGeneratedLocationsCursor(SQLiteOpenHelper database, String searchText, String orderBy) {
        String where = "";
        String[] whereArgs = null;

        if (searchText != null) {
            where += "(name like ?) AND ";
            whereArgs = new String[]{"%" + searchText + "%"};
        }

        where += "mark_for_deletion = 0";

        Cursor cursor = database.getReadableDatabase().query("location_generated", BaseGeneratedLocation.ALL_COLUMN_NAMES, where, whereArgs, null, null, orderBy);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Returns the global ids of marked rows, or an empty list when none are marked.
     */
    public static List<Long> getPendingDeletionsIds(SQLiteOpenHelper database) {
        List<Long> globalIds = new ArrayList<>();

        Cursor cursor = database.getReadableDatabase().query("location_generated", new String[]{"global_id"}, "mark_for_deletion = 1", null, null, null, null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return globalIds;
        }
        while (!cursor.isAfterLast()) {
            globalIds.add(cursor.getLong(cursor.getColumnIndex("global_id")));
            cursor.moveToNext();
        }
        cursor.close();

        return globalIds;
    }

    public static void cancelPendingDeletions(SQLiteOpenHelper database) {
        database.getWritableDatabase().execSQL("update location_generated SET mark_for_deletion = 0 WHERE mark_for_deletion = 1");
    }

    /**
     * Clearing runs first, so marked rows not in the list survive with their mark removed. For ids
     * [5, 9] the loop writes "(5, 9)", deleting those rows whether marked or not. An empty list
     * skips the delete, and globalIds must not be null.
     */
    public static void deleteLocationsByGlobalIds(SQLiteOpenHelper database, List<Long> globalIds, boolean cancelPendingDeletions) {
        if (cancelPendingDeletions) cancelPendingDeletions(database);

        if (!globalIds.isEmpty()) {
            StringBuilder ids = new StringBuilder();
            ids.append("(");
            for (int i = 0, len = globalIds.size(); i < len; i++) {
                ids.append(i == 0 ? globalIds.get(i) : ", " + globalIds.get(i));
            }
            ids.append(")");
            String deleteStatement = "delete FROM location_generated WHERE global_id IN " + ids;
            database.getWritableDatabase().execSQL(deleteStatement);
        }
    }
}
