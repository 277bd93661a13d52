/*
 * Keeps local contact rows in sync with server JSON and answers list, search and count queries
 * over the contact table. insertOrUpdate merges a server record into a new or existing row found
 * by global id. updateRelationshipStates applies new relationship states, mirrors them onto the
 * linked PhoneContact, then either deletes or saves the row. The static query helpers return
 * cursors already moved to their first row, which callers must close. SELECT_WHERE and
 * DELETE_WHERE are the shared filters that separate kept rows from obsolete ones, and
 * removeObsolete purges the latter in bulk.
 */
package com.jalmetor.mask.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.contacts.RelationshipHelper;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.base.BaseContact;
import com.jalmetor.mask.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact extends BaseContact {

    public static int CONTACT_RANK_ACCEPTED = 2;
    public static int CONTACT_RANK_PENDING = 1;

    /**
     * Merges one server record into the local row with the same global id, creating a new Contact
     * when none exists. Only keys present with non-null values overwrite fields, so a partial
     * record keeps the stored values for the rest. A missing "id" throws JSONException before
     * anything is written. The row is saved with the caller's transaction flag before it is
     * returned.
     */
    public static Contact insertOrUpdate(SQLiteOpenHelper database, JSONObject data, boolean isTransaction) throws JSONException {
        long globalId = data.getLong("id");
        Contact contact = findOneByGlobalId(database, globalId);
        contact = contact == null ? new Contact(database) : contact;
        contact.setGlobalId(globalId);
        if (!data.isNull("rank")) contact.setRank(data.getInt("rank"));
        if (!data.isNull("first_name")) contact.setFirstName(data.getString("first_name"));
        if (!data.isNull("last_name")) contact.setLastName(data.getString("last_name"));
        if (!data.isNull("phone_number")) contact.setPhoneNumber(data.getString("phone_number"));
        if (!data.isNull("my_state")) contact.setMyRelationshipState(data.getInt("my_state"));
        if (!data.isNull("their_state"))
            contact.setTheirRelationshipState(data.getInt("their_state"));
        if (!data.isNull("entity_type")) contact.setEntityType(data.getInt("entity_type"));
        if (!data.isNull("broad_id")) contact.setBroadUserType(data.getInt("broad_id"));
        if (!data.isNull("image")) contact.setImageUrl(data.getString("image"));
        // The root flag becomes true only for the integer 1; any other number stores false.
        if (!data.isNull("root")) contact.setRoot(data.getInt("root") == 1);
        if (!data.isNull("introducer_id")) contact.setIntroducerId(data.getLong("introducer_id"));
        if (!data.isNull("introducer_name"))
            contact.setIntroducerName(data.getString("introducer_name"));
        if (!data.isNull("introduction_message"))
            contact.setIntroductionMessage(data.getString("introduction_message"));
        // Save
        contact.save(isTransaction);

        return contact;
    }

    public static String F_SEARCH_MATCHES = "search_matches";

    /**
     * Keeps a row only when my state is not 0, 64 or 16 and their state is not 64 or 16;
     * DELETE_WHERE is the negation of this condition, so the two filters split the rows between
     * kept and removed.
     */
    public static String SELECT_WHERE = "(my_relationship_state != 0 AND my_relationship_state !=64 AND their_relationship_state !=64 AND my_relationship_state !=16 AND their_relationship_state !=16)";
    public static String DELETE_WHERE = "(my_relationship_state = 0 OR my_relationship_state =64 OR their_relationship_state =64 OR my_relationship_state =16 OR their_relationship_state =16)";

    public Contact(SQLiteOpenHelper database) {
        super(database);
    }

    public Contact(SQLiteOpenHelper database, Cursor cursor, boolean transaction) {
        super(database, cursor, transaction);
    }


    /**
     * Applies both new states and returns true when the contact was deleted as obsolete, false
     * when it was saved instead. The PhoneContact whose app id equals this global id is updated
     * and saved only if either state actually changed. Because isOutdatedForChat checks a subset
     * of the isObsolete conditions, chat cleanup runs only for rows being deleted, and a declined
     * or impersonal contact is deleted without it.
     */
    public boolean updateRelationshipStates(int myState, int theirState) {
        // Check previous relationship states
        int currentMyRelation = getMyRelationshipState();
        int currentTheirRelation = getTheirRelationshipState();

        // Update relationship states
        setMyRelationshipState(myState);
        setTheirRelationshipState(theirState);

        // Determine if contacts relationship has changed
        if (currentMyRelation != getMyRelationshipState() || currentTheirRelation != getTheirRelationshipState()) {
            // Update the relation state in the phone contact
            PhoneContact phoneContact = PhoneContact.findOneByAppId(getDatabaseManager(), getGlobalId());
            if (phoneContact != null) {
                phoneContact.updateAppRelationship(getMyRelationshipState(), getTheirRelationshipState());
                phoneContact.save();
            }
        }

        // Determine if contact is obsolete
        boolean isObsolete;
        if (isObsolete()) {
            isObsolete = true;
            if (isOutdatedForChat()) {
                // Update associates in Chat conversations
                RelationshipHelper.removeContactInformationFromChat(getGlobalId());
            }
            delete();
        } else {
            isObsolete = false;
            save();
        }

        return isObsolete;
    }

    /**
     * Uses bit tests, so a state that contains the request, pending or introduced flag alongside
     * other flags still counts as pending; an introduced flag on either side is enough.
     */
    public boolean isPendingRelationship() {
        return (getMyRelationshipState() & Constants.RELA_FLAG_REQUEST) > 0 ||
                (getMyRelationshipState() & Constants.RELA_FLAG_PENDING) > 0 ||
                (getMyRelationshipState() & Constants.RELA_FLAG_INTRODUCED) > 0 ||
                (getTheirRelationshipState() & Constants.RELA_FLAG_INTRODUCED) > 0;
    }

    /**
     * Unlike isPendingRelationship this compares whole values: a state equal to the blocked flag
     * alone is obsolete, but one combining blocked with another flag is not.
     */
    public boolean isObsolete() {
        int myState = getMyRelationshipState();
        int theirState = getTheirRelationshipState();
        if (myState == 0 ||
                myState == Constants.RELA_FLAG_IMPERSONAL ||
                myState == Constants.RELA_FLAG_DECLINED ||
                theirState == Constants.RELA_FLAG_DECLINED ||
                myState == Constants.RELA_FLAG_BLOCKED ||
                theirState == Constants.RELA_FLAG_BLOCKED) {
            return true;
        }
        return false;
    }

    /**
     * A narrower test than isObsolete: only an empty my state or a block on either side counts,
     * not a decline or an impersonal state.
     */
    public boolean isOutdatedForChat() {
        int myState = getMyRelationshipState();
        int theirState = getTheirRelationshipState();
        if (myState == 0 ||
                myState == Constants.RELA_FLAG_BLOCKED ||
                theirState == Constants.RELA_FLAG_BLOCKED) {
            return true;
        }
        return false;
    }

    /**
     * Adds the last name after one space only when it is non-empty, so first "Sam" with last ""
     * gives "Sam", and with last "Cole" gives "Sam Cole".
     */
    public String getFullName() {
        return getFirstName() + (getLastName().isEmpty() ? "" : (" " + getLastName()));
    }

    /**
     * Lists kept contacts, optionally limited to one broad user type; a broadUserType of zero or
     * less disables that filter. The type is appended to the SQL as an integer literal.
     */
    public static Cursor getAllContactsOfTypeCursor(SQLiteOpenHelper database, String orderBy, int broadUserType) {
        String where = SELECT_WHERE;
        if (broadUserType > 0)
            where += " AND broad_id = " + broadUserType;

        Cursor cursor = database.getReadableDatabase().query("contact", ALL_COLUMN_NAMES, where, null, null, null, orderBy);
        cursor.moveToFirst();
        return cursor;
    }

    public static Cursor getAllPersonalContactsCursor(SQLiteOpenHelper database, int broadUserType, String orderBy) {
        return getAllMatchingPersonalContactsCursor(database, null, broadUserType, null, orderBy);
    }

    /**
     * Builds the filter piece by piece: an optional name clause ending in AND, then the required
     * bit-8 test on my_relationship_state, then optional broad type and exclusion clauses. A null
     * searchText skips the name clause and leaves whereArgs null to match the absence of
     * placeholders. Unlike getAllContactsOfTypeCursor, SELECT_WHERE is not applied here.
     */
    public static Cursor getAllMatchingPersonalContactsCursor(SQLiteOpenHelper database, String searchText, int broadUserType, List<Long> excludeGlobalIds, String orderBy) {
        String where = "";
        String[] whereArgs = null;

        if (searchText != null) {
            where += "(first_name like ? OR last_name like ?) AND ";
            // The same pattern is bound to both placeholders, so "an" matches a row containing
            // "an" anywhere in either name, ignoring ASCII case as SQLite LIKE does.
            whereArgs = new String[]{"%" + searchText + "%", "%" + searchText + "%"};
        }

        where += "(my_relationship_state & 8) > 0";

        if (broadUserType > 0) {
            where += " AND broad_id = " + broadUserType;
        }

        // An empty exclusion list adds no clause; otherwise the ids rendered by
        // convertListToSQLList fill the NOT IN list.
        if (!CollectionsUtil.isEmpty(excludeGlobalIds)) {
            where += String.format(" AND %s NOT IN (%s)", "global_id", convertListToSQLList(excludeGlobalIds));
        }

        Cursor cursor = database.getReadableDatabase().query("contact", BaseContact.ALL_COLUMN_NAMES, where, whereArgs, null, null, orderBy);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Returns every kept row, with rows whose first or last name contains searchText first, marked
     * by 1 in the F_SEARCH_MATCHES column, and the rest marked 0. Both halves of the UNION share
     * the optional broad type and bit-8 filters. The result is ordered by that marker, then rank
     * ascending, then first and last name ignoring case.
     */
    public static Cursor getAllContactsHighlightMatchesCursor(SQLiteOpenHelper database, String searchText, int broadUserType, boolean personalContactsOnly) {

        String matchesWhere = SELECT_WHERE + " AND (first_name like %s OR last_name like %s)";
        String nonMatchesWhere = SELECT_WHERE + " AND (first_name not like %s AND last_name not like %s)";
        if (broadUserType > 0) {
            String broadFilter = " AND broad_id = " + broadUserType;
            matchesWhere += broadFilter;
            nonMatchesWhere += broadFilter;
        }
        if (personalContactsOnly) {
            String contactTypeFilter = " AND (my_relationship_state & 8) > 0";
            matchesWhere += contactTypeFilter;
            nonMatchesWhere += contactTypeFilter;
        }
        // The search pattern is bound as a query argument at each "?" placeholder
        String searchArg = "%" + searchText + "%";
        // The filters are concatenated into the format string before formatting, so their %s slots
        // take the "?" entries in sequence: 16 columns, the alias, two "?" for the match half,
        // then the same for the other half. A new column must go into both halves at the same
        // position, or every later slot shifts.
        String query = String.format("select %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, 1 as %s from contact where " + matchesWhere + " union select %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, 0 as %s from contact where " + nonMatchesWhere + " order by " + F_SEARCH_MATCHES + " DESC, rank ASC, first_name COLLATE NOCASE ASC, last_name COLLATE NOCASE ASC", new String[]{
                "_id",
                "rank",
                "global_id",
                "phone_number",
                "first_name",
                "last_name",
                "my_relationship_state",
                "their_relationship_state",
                "entity_type",
                "broad_id",
                "root",
                "image_url",
                "introducer_id",
                "introducer_name",
                "introduction_message",
                "state_updated",
                F_SEARCH_MATCHES,
                "?",
                "?",
                "_id",
                "rank",
                "global_id",
                "phone_number",
                "first_name",
                "last_name",
                "my_relationship_state",
                "their_relationship_state",
                "entity_type",
                "broad_id",
                "root",
                "image_url",
                "introducer_id",
                "introducer_name",
                "introduction_message",
                "state_updated",
                F_SEARCH_MATCHES,
                "?",
                "?"
        });
        // Four copies of one pattern feed the four placeholders, two per half, in the order they
        // appear.
        Cursor cursor = database.getReadableDatabase().rawQuery(query, new String[]{searchArg, searchArg, searchArg, searchArg});
        cursor.moveToFirst();

        return cursor;
    }

    /**
     * Reads only global_id for rows with bit 8 of my_relationship_state set, without any of the
     * SELECT_WHERE exclusions.
     */
    public static Cursor getAllPersonalContactGlobalIdsCursor(SQLiteOpenHelper database) {
        String where = "(my_relationship_state & 8) > 0";
        Cursor cursor = database.getReadableDatabase().query("contact", new String[]{"global_id"}, where, null, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Loads full Contact objects through the DatabaseManager singleton rather than a passed
     * helper, keeping rows with bit 8 set whose global id is listed. The cursor is closed before
     * returning, and no matching rows gives an empty list.
     */
    public static List<Contact> findPersonalContactsByGlobalIds(List<Long> globalIds, String orderBy) {
        List<Contact> contacts = new ArrayList<>();
        DatabaseManager database = DatabaseManager.getInstance();
        // Locale.US keeps the %d output as plain ASCII digits whatever the device locale.
        String where = String.format(Locale.US, "(%s & %d) > 0 AND %s IN (%s)", "my_relationship_state", 8, "global_id", convertListToSQLList(globalIds));
        Cursor cursor = database.getReadableDatabase().query("contact", ALL_COLUMN_NAMES, where, null, null, null, orderBy);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return contacts;
        }
        while (!cursor.isAfterLast()) {
            contacts.add(new Contact(database, cursor, false));
            cursor.moveToNext();
        }
        cursor.close();
        return contacts;
    }

    /**
     * Counts rows where my state has bit 1, 2 or 32 set or their state has bit 32 set, and neither
     * state equals 64 or 16 exactly. For example my state 33 passes the bit test through 32 and is
     * counted, while my state 64 is always excluded.
     */
    public static long retrievePotentialContactCount(SQLiteOpenHelper database, String searchText) {
        String where = String.format(Locale.US, "((%s & %d) > 0 OR (%s & %d) > 0 OR (%s & %d) > 0 OR (%s & %d) > 0)" +
                        " AND (%s != %d) AND (%s != %d) AND (%s != %d) AND (%s != %d)",
                "my_relationship_state", 1,
                "my_relationship_state", 2,
                "my_relationship_state", 32,
                "their_relationship_state", 32,
                "my_relationship_state", 64,
                "their_relationship_state", 64,
                "my_relationship_state", 16,
                "their_relationship_state", 16);
        if (!TextUtils.isEmpty(searchText)) {
            // Double quotes are doubled so the search text stays inside the quoted pattern
            String searchArg = "\"%" + searchText.replace("\"", "\"\"") + "%\"";
            where += String.format(" AND (first_name like %s OR last_name like %s)", searchArg, searchArg);
        }
        return getCount(database, where);
    }

    /**
     * Counts the same rows getAllContactsOfTypeCursor lists when no broad type filter is set.
     */
    public static long retrieveAssociatableContactCount(SQLiteOpenHelper database) {
        return getCount(database, SELECT_WHERE);
    }

    /**
     * Deletes every row matching DELETE_WHERE in one statement and returns the count reported by
     * deleteWhere.
     */
    public static int removeObsolete(SQLiteOpenHelper database) {
        return deleteWhere(database, DELETE_WHERE);
    }
}
