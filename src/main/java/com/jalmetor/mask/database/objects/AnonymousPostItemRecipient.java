/*
 * Maps rows of the anonymous_post_item_recipient table to recipient objects and builds them from
 * server JSON. insertOrUpdate looks a recipient up by global id plus place, creates one if none is
 * found, then copies the JSON fields over and saves. The list-returning finders run a query, build
 * one object per row from the cursor and close it, while the two cursor-returning queries leave
 * closing to the caller. findAllRecipients turns a post item's comma-separated recipient id string
 * into a set and passes it to the place-scoped bulk lookup.
 */
package com.jalmetor.mask.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.objects.base.BaseAnonymousPostItemRecipient;
import com.jalmetor.mask.location.PlaceIdentifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class AnonymousPostItemRecipient extends BaseAnonymousPostItemRecipient {
    public AnonymousPostItemRecipient(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    public AnonymousPostItemRecipient(SQLiteOpenHelper dbHelper, Cursor cursor, boolean persisted) {
        super(dbHelper, cursor, persisted);
    }

    /**
     * When NumberUtil.isNumber accepts the trimmed name, e.g. "42", the name is shown through the
     * visitor_id string resource formatted with it; any other name is returned as stored. Trimming
     * applies only to the test, so " 42 " also matches but is passed on untrimmed.
     */
    public String getUserFriendlyName() {
        String name = getName().trim();
        if (NumberUtil.isNumber(name)) {
            return Application.get().getString(R.string.visitor_id, getName());
        }
        return getName();
    }

    public static AnonymousPostItemRecipient insertOrUpdate(SQLiteOpenHelper dbHelper, JSONObject object, PlaceIdentifier placeIdentifier, boolean shouldSave) {
        // optLong yields 0 when the JSON has no id, so that case looks up global id 0.
        long recipientId = object.optLong("id");
        AnonymousPostItemRecipient recipient = findOneByGlobalIdAndPlaceIdAndPlaceType(dbHelper, recipientId, placeIdentifier);
        if (recipient == null) {
            recipient = new AnonymousPostItemRecipient(dbHelper);
        }
        recipient.update(object, placeIdentifier, shouldSave);
        return recipient;
    }

    /**
     * Each field falls back to its current value when its key is missing, so a partial JSON object
     * overwrites only the fields it contains; place id and type are always taken from
     * placeIdentifier.
     */
    public void update(JSONObject object, PlaceIdentifier placeIdentifier, boolean shouldSave) {
        setGlobalId(object.optLong("id", getGlobalId()));
        setName(JSONUtil.optString(object, "name", getName()));
        setEntityType(object.optLong("entity_type", getEntityType()));
        setAnonymousId(JSONUtil.optString(object, "anonymous_id", getAnonymousId()));
        setTheirFlag(object.optInt("their_flag", getTheirFlag()));
        setMyRelationshipState(object.optInt("my_relationship_state", getMyRelationshipState()));

        setPlaceId(placeIdentifier.getPlaceId());
        setPlaceType(placeIdentifier.getPlaceType());

        save(shouldSave);
    }

    public static AnonymousPostItemRecipient findOneByGlobalIdAndPlaceIdAndPlaceType(SQLiteOpenHelper dbHelper, long id, PlaceIdentifier placeIdentifier) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The numeric ids are formatted into the selection with Locale.US so the digits stay
        // ASCII, while place_type is bound as a string argument; the limit "1" returns at most one
        // row.
        Cursor cursor = db.query("anonymous_post_item_recipient", ALL_COLUMN_NAMES,
                String.format(Locale.US,
                        "%s = %d AND %s = %d AND %s = ?",
                        "global_id", id,
                        "place_id", placeIdentifier.getPlaceId(),
                        "place_type"),
                new String[]{String.valueOf(placeIdentifier.getPlaceType())},
                null, null, "1");

        cursor.moveToFirst();

        // After moveToFirst on an empty result the cursor sits after the last row, which signals
        // no match.
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        // The object is built from the current row before the cursor is closed.
        AnonymousPostItemRecipient recipient = new AnonymousPostItemRecipient(dbHelper, cursor, false);
        cursor.close();

        return recipient;
    }

    public static List<AnonymousPostItemRecipient> findAllRecipientsForPostItem(SQLiteOpenHelper dbHelper, long postItemId) {
        // A post item that is not stored locally gives an empty list rather than null.
        AnonymousPostItem postItem = AnonymousPostItem.findOneByGlobalId(dbHelper, postItemId);

        List<AnonymousPostItemRecipient> recipients;

        if (postItem == null) {
            recipients = new ArrayList<>();
        } else {
            recipients = AnonymousPostItemRecipient.findAllRecipients(dbHelper, postItem);
        }

        return recipients;
    }

    public static List<AnonymousPostItemRecipient> findAllRecipients(SQLiteOpenHelper dbHelper, AnonymousPostItem item) {
        if (!item.hasRecipients())
            return new ArrayList<>();

        // Collecting into a set drops duplicates, e.g. "12, 7,12" becomes {12, 7}; each part is
        // trimmed first, and a part that is not a valid long makes Long.parseLong throw
        // NumberFormatException.
        Set<Long> globalIds = new HashSet<>();
        String[] parts = item.getRecipientIds().split(",");
        String recipientId;

        for (String part : parts) {
            recipientId = part.trim();
            globalIds.add(Long.parseLong(recipientId));
        }

        return findManyWithGlobalIds(dbHelper, globalIds, item.getPlaceIdentifier());
    }

    /**
     * Returns an open cursor already moved to its first row; the caller owns it and must close it.
     * Only rows in the given place match.
     */
    public static Cursor getRecipientsFromGlobalIdsCursor(SQLiteOpenHelper dbHelper, Set<Long> globalIds, PlaceIdentifier placeIdentifier) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("anonymous_post_item_recipient", ALL_COLUMN_NAMES,
                String.format(Locale.US,
                        "%s = %d AND %s = ? AND %s IN (%s)",
                        "place_id", placeIdentifier.getPlaceId(),
                        "place_type",
                        "global_id", convertCollectionToSQLList(globalIds)),
                new String[]{String.valueOf(placeIdentifier.getPlaceType())},
                null, null, null);

        cursor.moveToFirst();
        return cursor;
    }

    public static List<AnonymousPostItemRecipient> findManyWithGlobalIds(SQLiteOpenHelper dbHelper, Set<Long> globalIds, PlaceIdentifier placeIdentifier) {
        List<AnonymousPostItemRecipient> recipients = new ArrayList<>();

        Cursor cursor = getRecipientsFromGlobalIdsCursor(dbHelper, globalIds, placeIdentifier);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return recipients;
        }

        // Walks the rows in query order and builds one recipient per row.
        while (!cursor.isAfterLast()) {
            recipients.add(new AnonymousPostItemRecipient(dbHelper, cursor, false));
            cursor.moveToNext();
        }

        cursor.close();

        return recipients;
    }

    /**
     * Unlike the overload above, this matches rows in any place, so one global id can return
     * several rows, one per place.
     */
    public static Cursor getRecipientsFromGlobalIdsCursor(SQLiteOpenHelper dbHelper, Set<Long> globalIds) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("anonymous_post_item_recipient", ALL_COLUMN_NAMES,
                String.format("%s IN (%s)", "global_id", convertCollectionToSQLList(globalIds)),
                null,
                null, null, null);

        cursor.moveToFirst();
        return cursor;
    }

    public static List<AnonymousPostItemRecipient> findManyWithGlobalIds(SQLiteOpenHelper dbHelper, Set<Long> globalIds) {
        List<AnonymousPostItemRecipient> recipients = new ArrayList<>();

        Cursor cursor = getRecipientsFromGlobalIdsCursor(dbHelper, globalIds);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return recipients;
        }

        while (!cursor.isAfterLast()) {
            recipients.add(new AnonymousPostItemRecipient(dbHelper, cursor, false));
            cursor.moveToNext();
        }

        cursor.close();

        return recipients;
    }
}
