/*
 * Keeps rows of the "app_notification" table in step with the app: server JSON is merged into an
 * instance and saved, rows are read back as a map keyed by global id, and capped, sorted cursors,
 * the newest timestamp and the unviewed count are queried. Viewed-state changes are bulk SQL
 * updates that tell DatabaseManager's listeners about "app_notification" only when at least one
 * row changed. Every method works through the SQLiteOpenHelper it is given.
 */
package com.jalmetor.mask.database.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.base.BaseAppNotification;
import com.jalmetor.mask.helper.TimeHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.objects.TempCheckIn;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AppNotification extends BaseAppNotification {

    /**
     * Builds an empty notification, then lets update fill it from the JSON and pass autoSave on to
     * save.
     */
    public static AppNotification createNewAppNotification(SQLiteOpenHelper database, JSONObject json, boolean isNew, boolean autoSave) {
        AppNotification appNotification = new AppNotification(database);
        appNotification.update(json, isNew, autoSave);
        return appNotification;
    }

    public AppNotification(SQLiteOpenHelper database, Cursor cursor, boolean isFullColumns) {
        super(database, cursor, isFullColumns);
    }

    public AppNotification(SQLiteOpenHelper database) {
        super(database);
    }

    public void update(JSONObject json, boolean isNew, boolean autoSave) {
        // Each opt call falls back to the current getter, so JSON that lacks a key leaves that
        // field unchanged rather than clearing it.
        setGlobalId(json.optLong("id", getGlobalId()));
        // As with the other fields, a missing "type" keeps the current value.
        setType(json.optInt("type", getType()));
        setSenderId(json.optLong("sender_id", getSenderId()));
        setSenderName(JSONUtil.optString(json, "sender_name", getSenderName()));
        setSenderEntityType(json.optInt("entity_type", getSenderEntityType()));
        setSenderImage(JSONUtil.optString(json, "image", getSenderImage()));
        setPlaceId(json.optLong("place_id", getPlaceId()));
        setPlaceType(JSONUtil.optString(json, "place_type_alias", getPlaceType()));
        setPlaceName(JSONUtil.optString(json, "place_name", getPlaceName()));
        setTitle(JSONUtil.optString(json, "title", getTitle()));
        setContent(JSONUtil.optString(json, "content", getContent()));
        setAdditionalInfo(JSONUtil.optString(json, "additional_info", getAdditionalInfo()));
        setClickUrl(JSONUtil.optString(json, "click_url", getClickUrl()));
        setSponsored(json.optBoolean("sponsored", isSponsored()));
        // The viewed state is never taken from the JSON: isNew forces NOT_VIEWED, otherwise the
        // stored state is kept, so re-syncing an old notification does not mark it unread again.
        setViewedState(isNew ? BaseAppNotification.ViewedState.NOT_VIEWED : getViewedState());
        setDateCreated(json.optLong("date_created", getDateCreated()));
        // Must follow setDateCreated so the day group is computed from the date just merged, not
        // the previous one.
        setDayGroup(TimeHelper.getStartOfDayInMillis(getDateCreated()));
        // Called only after every field, including the derived day group, has been set.
        save(autoSave);
    }

    public PlaceIdentifier getPlaceIdentifier() {
        return new PlaceIdentifier(getPlaceId(), getPlaceType());
    }

    public boolean isConsideredNew() {
        // Any state other than ALREADY_VIEWED counts as new, not just NOT_VIEWED.
        return getViewedState() != BaseAppNotification.ViewedState.ALREADY_VIEWED ? true : false;
    }

    /**
     * Held only in memory: neither update nor the cursor constructor sets it, so it stays null
     * until setParsedSubContent is called.
     */
    private String mParsedSubContent;

    public void setParsedSubContent(String subContent)
    {
        mParsedSubContent = subContent;
    }

    public String getParsedSubContent()
    {
        return mParsedSubContent;
    }

    /**
     * Ids with no matching row are simply absent from the map; if two rows share a global id, the
     * later one in orderBy order replaces the earlier.
     */
    public static Map<Long, AppNotification> createAppNotificationsMapByGlobalIds(SQLiteOpenHelper database, List<Long> globalIds, String orderBy) {
        Map<Long, AppNotification> appNotificationsMapForGlobalIds = new HashMap<>();

        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.query(
                "app_notification",
                ALL_COLUMN_NAMES,
                "global_id IN (" + convertListToSQLList(globalIds) + ")",
                null,
                null,
                null,
                orderBy);

        // An empty result closes the cursor and returns the empty map at once.
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return appNotificationsMapForGlobalIds;
        }

        while (!cursor.isAfterLast()) {
            AppNotification appNotification = new AppNotification(database, cursor, false);
            appNotificationsMapForGlobalIds.put(appNotification.getGlobalId(), appNotification);
            cursor.moveToNext();
        }
        cursor.close();
        return appNotificationsMapForGlobalIds;
    }


    /**
     * Only rows with a positive global_id are considered; sorting by date_created DESC with a
     * limit of one reads the largest value, and 0 is returned when no row qualifies.
     */
    public static long getMostRecentNotificationTime(SQLiteOpenHelper database) {
        Cursor cursor = database.getReadableDatabase().query(
                "app_notification",
                new String[] {
                        "date_created"
                },
                "global_id > 0",
                null,
                null,
                null,
                "date_created DESC",
                "1");

        cursor.moveToFirst();
        long mostRecentTime = 0;
        if (!cursor.isAfterLast()) {
            mostRecentTime = cursor.getLong(cursor.getColumnIndex("date_created"));
        }

        cursor.close();
        return mostRecentTime;
    }

    public static long getUnviewedNotificationCount(SQLiteOpenHelper database) {
        // Counts only NOT_VIEWED rows, which is narrower than isConsideredNew.
        return getCount(database, "viewed_state = " + BaseAppNotification.ViewedState.NOT_VIEWED.getValue());
    }

    public static Cursor getAllNotificationsCursor(SQLiteOpenHelper database, String orderBy) {

        // The default order puts lower viewed_state values first, then newer day groups; within
        // one day, sponsored rows come before others and newer before older. For example, two
        // unviewed notifications from the same day appear with the sponsored one first.
        if (orderBy == null) {
            orderBy = String.format("%1$s ASC, %2$s DESC, %3$s DESC, %4$s DESC",
                    "viewed_state",
                    "day_group",
                    "sponsored",
                    "date_created");
        }

        // At most 200 rows are returned, already moved to the first row; the caller owns the
        // cursor and must close it.
        Cursor cursor = database.getWritableDatabase().query(
                "app_notification",
                AppNotification.ALL_COLUMN_NAMES,
                null,
                null,
                null,
                null,
                orderBy,
                "200");
        cursor.moveToFirst();
        return cursor;
    }

    public static void updateViewedState(SQLiteOpenHelper database, BaseAppNotification.ViewedState oldViewedState, BaseAppNotification.ViewedState newViewedState) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("viewed_state", newViewedState.getValue());
        // Locale.US keeps the %d digits in ASCII so the SQL stays valid in any device locale.
        int updateCount = database.getWritableDatabase().update("app_notification", contentValues, String.format(Locale.US, "%s = %d", "viewed_state", oldViewedState.getValue()), null);
        if (updateCount > 0) {
            DatabaseManager.getInstance().notifyDataChangeListeners("app_notification");
        }
    }

    public static void updateViewedStateAsAlreadyViewed(SQLiteOpenHelper database, List<Integer> types, TempCheckIn checkIn) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("viewed_state", BaseAppNotification.ViewedState.ALREADY_VIEWED.getValue());
        // Rows already viewed are excluded, so updateCount counts only real changes and listeners
        // are not told about updates that changed nothing.
        String whereClause = String.format(Locale.US, "%1$s IN (%2$s) AND %3$s != %4$d",
                "type", convertListToSQLList(types),
                "viewed_state", BaseAppNotification.ViewedState.ALREADY_VIEWED.getValue());

        // The place type is bound as an argument rather than written into the SQL
        String[] whereArgs = null;
        // Without a check-in, every matching type is marked across all places; with one, only rows
        // whose place_id and place_type match it.
        if (checkIn != null) {
            whereClause += String.format(Locale.US, " AND %1$s = %2$d AND %3$s = ?",
                    "place_id", checkIn.mPlaceId,
                    "place_type");
            whereArgs = new String[] { String.valueOf(checkIn.mPlaceType) };
        }

        int updateCount = database.getWritableDatabase().update("app_notification", contentValues, whereClause, whereArgs);
        if (updateCount > 0) {
            DatabaseManager.getInstance().notifyDataChangeListeners("app_notification");
        }

    }

}
