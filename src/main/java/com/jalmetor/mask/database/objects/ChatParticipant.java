/*
 * Represents one participant at one place, stored as rows of the chat_participant table keyed by
 * global id plus place id and place type. update merges server JSON into an instance. From the
 * incoming fields and the participant's relationship flags it works out the name, a visitor-style
 * friendly name, the rank and the activity, then passes the save flag to save. Static helpers read
 * rows back for one place, for every place of one global id, or as a raw keyword-search cursor
 * whose where clause and ordering are built here. Several queries compare global_id with
 * AccountManager's entity id to include or exclude the signed-in user.
 */
package com.jalmetor.mask.database.objects;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseHelper;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.base.BaseChatParticipant;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.objects.TempCheckIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChatParticipant extends BaseChatParticipant {

    /**
     * The only two values update assigns to rank: 0 for participants who are checked in or have a
     * name, Short.MAX_VALUE for the rest.
     */
    public static short RANK_HIGHEST = 0;
    public static short RANK_LOWEST = Short.MAX_VALUE;

    /**
     * Filled from the my_state and their_state keys in update; a missing key keeps the current
     * value, which starts at 0.
     */
    private int mMyRelationshipState = 0;
    private int mTheirRealtionshipState = 0;

    /**
     * Place id and type are set before update runs, so update's same-place test compares the
     * JSON's place against placeIdentifier. If they differ, the server's anonymous id is ignored
     * and a numeric name may be blanked.
     */
    public static ChatParticipant createNewChatParticipant(SQLiteOpenHelper dbHelper,
                                                           JSONObject data,
                                                           PlaceIdentifier placeIdentifier,
                                                           boolean checkedIn,
                                                           boolean shouldUpdateLastUpdated,
                                                           boolean shouldSave) {
        ChatParticipant chatParticipant = new ChatParticipant(dbHelper);
        chatParticipant.setPlaceId(placeIdentifier.getPlaceId());
        chatParticipant.setPlaceType(placeIdentifier.getPlaceType());
        chatParticipant.update(data, checkedIn, shouldUpdateLastUpdated, shouldSave);

        return chatParticipant;
    }

    public ChatParticipant(SQLiteOpenHelper dbHelper, Cursor cursor, boolean shouldCloseCursor) {
        super(dbHelper, cursor, shouldCloseCursor);
    }

    public ChatParticipant(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Most fields pass their current value as the optX default, so keys missing from the JSON
     * leave them unchanged. Global id, checked-in state, rank, activity and activity time are
     * overwritten on every call.
     */
    public void update(JSONObject data, boolean checkedIn, boolean shouldUpdateLastUpdated, boolean shouldSave) {
        PlaceIdentifier placeIdentifier = new PlaceIdentifier(
                data.optLong("place_id"),
                JSONUtil.optString(data, "place_type_alias"));
        // Tells whether the record describes this participant at the place already stored on the
        // object; it gates both the anonymous id and the blank-name rule below.
        boolean retrievedForSamePlace = getPlaceIdentifier().equals(placeIdentifier);

        // optLong has no fallback here, so a record without id sets the global id to 0.
        setGlobalId(data.optLong("id"));

        //ANYWHERE place does not have anonymous ids
        String invalidAnonymousId = getValidAnonymousId();

        // Update anonymousId only if they are the same place. Otherwise, keep the current valid id.
        setAnonymousId(retrievedForSamePlace ?
                JSONUtil.optString(data, "anonymous_id", invalidAnonymousId) :
                invalidAnonymousId);

        setEmail(JSONUtil.optString(data, "email", getEmail()));
        setPhoneNumber(JSONUtil.optString(data, "phone_number", getPhoneNumber()));
        setEntityType(data.optLong("entity_type", getEntityType()));
        setImageUrl(JSONUtil.optString(data, "image", getImageUrl()));
        setExpertiseId(data.optLong("expertise_id", getExpertiseId()));
        setExpertiseName(JSONUtil.optString(data, "expertise_name", getExpertiseName()));
        setGender(data.optInt("gender", getGender()));
        // relationship_exists arrives as an int. The current boolean becomes 1 or 0 as the
        // default, and only the value 1 gives true.
        setPersonalRelationshipExists(data.optInt("relationship_exists",
                doesPersonalRelationshipExist() ? 1 : 0) == 1);
        // Both flags must be stored before the name logic below, because
        // needsVisitorNameConversion reads the personal relationship and their flag; moving them
        // after assignName would judge the name on stale values.
        setMyFlag(data.optInt("my_flag", getMyFlag()));
        setTheirFlag(data.optInt("their_flag", getTheirFlag()));

        // With no name key the current name is reused; either way it is trimmed before any check.
        String nameFromServer = JSONUtil.optString(data, "name", getName()).trim();


        //If retrieved for different place and name is numeric, treat as empty
        boolean shouldAssignEmptyName = !retrievedForSamePlace && needsVisitorNameConversion(nameFromServer);
        // Example: a record from another place with name "42", no personal relationship and
        // their_flag 4 gives 4 & 3 = 0, so, if NumberUtil.isNumber accepts "42", the name is
        // stored as empty. With their_flag 1 the name "42" is kept.
        assignName(shouldAssignEmptyName ? "" : nameFromServer);

        boolean isCheckedIn = checkedIn;
        setCheckedIn(isCheckedIn);
        // isCheckedIn() reads the value set just above and getName() the name just assigned, so
        // only a participant who is not checked in and has an empty name gets RANK_LOWEST.
        setRank(!isCheckedIn() && getName().isEmpty() ? RANK_LOWEST : RANK_HIGHEST);
        // When not checked in, active is forced off and its timestamp set to 0. When checked in
        // without active_last_updated, optDouble yields NaN.
        setActive(isCheckedIn && data.optInt("active", 0) == 1);
        setActiveLastUpdated(isCheckedIn ? data.optDouble("active_last_updated") : 0);

        //Set last updated only if requested
        if (!data.isNull("date_updated") && shouldUpdateLastUpdated) {
            setLastUpdated(data.optDouble("date_updated"));
        }
        setMyRelationshipState(data.optInt("my_state", getMyRelationshipState()));
        setTheirRelationshipState(data.optInt("their_state",
                getTheirRelationshipState()));

        // Runs last so a save covers every field set above.
        save(shouldSave);
    }


    /**
     * The anonymous id is the empty string at any place PlaceHelper.isAnywherePlaceIdentifier
     * accepts, so there the name and friendly name become empty.
     */
    public void anonymizeName() {
        setAnonymousId(getValidAnonymousId());
        assignName(getAnonymousId());
    }

    /**
     * The name is stored exactly as given, while the friendly form is trimmed and may be wrapped
     * in the visitor_id string.
     */
    public void assignName(String name) {
        setName(name);
        assignUserFriendlyName(name);
    }

    /**
     * Returns the two_dashes string when there is no usable anonymous id, otherwise the id
     * formatted into visitor_id.
     */
    public String getUserFriendlyAnonymousId() {
        if (TextUtils.isEmpty(getValidAnonymousId())) {
            return Application.get().getString(R.string.two_dashes);
        }

        return Application.get().getString(
                R.string.visitor_id, getValidAnonymousId());
    }

    private String getValidAnonymousId() {
        return PlaceHelper.isAnywherePlaceIdentifier(getPlaceIdentifier()) ?
                "" : getAnonymousId();
    }

    /**
     * Trims before formatting, so " 7 " and "7" give the same friendly name.
     */
    private void assignUserFriendlyName(String name) {
        setUserFriendlyName(needsVisitorNameConversion(name) ?
                Application.get().getString(R.string.visitor_id, name.trim()) :
                name.trim());
    }

    /**
     * True only for a name NumberUtil.isNumber accepts after trimming, with no personal
     * relationship and with bits 0 and 1 of their flag clear. For example, their_flag 2 gives 2 &
     * 3 = 2 and blocks the conversion.
     */
    private boolean needsVisitorNameConversion(String nameToCheck) {
        return NumberUtil.isNumber(nameToCheck.trim()) && !doesPersonalRelationshipExist()
                && (getTheirFlag() & 3) == 0;
    }

    public int getMyRelationshipState() {
        return mMyRelationshipState;
    }

    public void setMyRelationshipState(int relationshipState) {
        mMyRelationshipState = relationshipState;
    }

    public int getTheirRelationshipState() {
        return mTheirRealtionshipState;
    }

    public void setTheirRelationshipState(int theirRealtionshipState) {
        mTheirRealtionshipState = theirRealtionshipState;
    }

    /**
     * Accepts the signed-in entity, a personal relationship or any positive their flag. knowsName
     * accepts only bits 0 and 1, so their_flag 4 passes here but not there.
     */
    public boolean doesAnyRelationshipExist() {
        return getGlobalId() == AccountManager.getInstance().getEntityId()
                || doesPersonalRelationshipExist()
                || getTheirFlag() > 0;
    }

    public boolean knowsName() {
        return getGlobalId() == AccountManager.getInstance().getEntityId()
                || doesPersonalRelationshipExist()
                || (getTheirFlag() & 3) > 0;
    }

    public PlaceIdentifier getPlaceIdentifier() {
        return new PlaceIdentifier(getPlaceId(), getPlaceType());
    }

    /**
     * True when the entity type equals one of three Constants ids: retail, corporate or news.
     */
    public static boolean isBusiness(ChatParticipant chatParticipant) {
        return chatParticipant.getEntityType() == Constants.ENTITY_TYPE_RETAIL_ID
                || chatParticipant.getEntityType() == Constants.ENTITY_TYPE_CORPORATE_ID
                || chatParticipant.getEntityType() == Constants.ENTITY_TYPE_NEWS_ID;
    }

    /**
     * Matches the keyword within tempCheckIn's place. It selects every column plus the computed
     * real_name and anonymous_id_integer, using the default ordering of the lower-level overload
     * and an optional row limit.
     */
    public static Cursor getAllMatchingParticipantsCursor(String keyword,
                                                          boolean isCheckedIn,
                                                          boolean showSelf,
                                                          boolean shouldShowExpertise,
                                                          boolean shouldShowLegacyFlags,
                                                          TempCheckIn tempCheckIn,
                                                          Integer limitToShow) {
        String whereClause = createMatchingParticipantWhereClause(keyword,
                isCheckedIn,
                showSelf,
                shouldShowExpertise,
                shouldShowLegacyFlags,
                tempCheckIn);

        return getAllMatchingParticipantsCursor(TextUtils.join(", ", ALL_COLUMN_NAMES),
                "chat_participant",
                whereClause,
                null,
                limitToShow);
    }

    /**
     * Default ordering example: anonymous participants all get real_name "Visitor", so they sit
     * together, ordered by the integer cast of their anonymous id. That places "9" before "10",
     * where a text sort would put "10" first. The signed-in entity, and anyone with a personal
     * relationship or their-flag bit 0 or 1, keep their own name.
     */
    public static Cursor getAllMatchingParticipantsCursor(String textToSelect,
                                                          String tableToQuery,
                                                          String whereClause,
                                                          String orderBy,
                                                          Integer limitToShow) {
        //By default sort by display name, then by the numeric value of the anonymous id
        String sql = String.format(Locale.US, "select %1$s, " +
                        "(CASE WHEN (%2$s & %3$d) = 0 AND %4$s = 0 AND %5$s != %6$d THEN \"Visitor\" ELSE %7$s END) as real_name, " +
                        "cast(%8$s as INTEGER) as anonymous_id_integer from %9$s %10$s order by %11$s %12$s",
                textToSelect,
                "their_flag", 3,
                "personal_relationship_exists",
                "global_id", AccountManager.getInstance().getEntityId(),
                "name",
                "anonymous_id",
                tableToQuery,
                whereClause == null ? "" : "where " + whereClause,
                orderBy == null ? "real_name COLLATE NOCASE, anonymous_id_integer ASC" : orderBy,
                limitToShow != null ? "limit " + limitToShow : "");

        // The cursor is returned open and already moved to its first row, so the caller closes it.
        // With no matching rows there is nothing to read.
        Cursor cursor = DatabaseManager.getInstance().getReadableDatabase().rawQuery(sql, null);
        cursor.moveToFirst();

        return cursor;
    }

    /**
     * Example for keyword "12": user_friendly_name is matched against the escaped keyword, and
     * since the letter group is empty, name LIKE '%12%' is added too.
     */
    public static String createMatchingParticipantWhereClause(
            String keywordParam,
            boolean checkedInParticipantsOnly,
            boolean showSelf,
            boolean shouldShowExpertise,
            boolean shouldShowLegacyFlags,
            TempCheckIn tempCheckIn) {

        // likeEscapeString gets the backslash as escape character, and its result is spliced into
        // the SQL rather than bound.
        String whereClause = String.format(Locale.US, "%s LIKE %s ",
                "user_friendly_name", DatabaseHelper.likeEscapeString(keywordParam, '\\'));

        //If the keyword looks like a visitor id, also match the numeric part against the name
        if (Pattern.compile("^([a-zA-Z]*)\\s*(\\d+)$").matcher(keywordParam).matches()){
            // Splits the keyword into a leading run of ASCII letters and a trailing run of digits,
            // with optional whitespace between; only the digit group reaches the quoted LIKE
            // literal below.
            Pattern r = Pattern.compile("^([a-zA-Z]*)\\s*(\\d+)$");
            Matcher m = r.matcher(keywordParam);

            // The visitor_id resource formatted with an empty argument, lowercased and trimmed,
            // must start with the typed letters; an empty letter group always passes.
            String visitorIdText = Application.get().getString(R.string.visitor_id, "").toLowerCase(Locale.getDefault()).trim();
            if( m.matches() && visitorIdText.startsWith(keywordParam.substring(m.start(1), m.end(1)).toLowerCase(Locale.getDefault()))  ) {
                whereClause += String.format(" OR %s LIKE '%s'", "name",
                        "%" + keywordParam.substring(m.start(2), m.end(2)) + "%");
            }

        }

        //Include expertise information if necessary
        whereClause = shouldShowExpertise ? (whereClause + String.format(" OR %s LIKE %s ",
                "expertise_name", DatabaseHelper.likeEscapeString(keywordParam, '\\')))
                : whereClause;

        // Wrapping the earlier OR terms in parentheses keeps the place filter on every
        // alternative; without them a name or expertise match from any place would satisfy the
        // clause. The place type is quoted with sqlEscapeString because the clause ends up in raw
        // SQL.
        whereClause = String.format(Locale.US, "%1$s = %2$d AND %3$s = %4$s AND (%5$s)",
                "place_id", tempCheckIn.mPlaceId,
                "place_type", DatabaseUtils.sqlEscapeString(tempCheckIn.mPlaceType),
                whereClause); //Only return participants from the checkin location
        // The conditions from here on are joined with AND, so they only narrow the result.
        whereClause += checkedInParticipantsOnly ? String.format(Locale.US, " AND %s = 1",
                "checked_in") : "";
        whereClause += showSelf ? "" :
                String.format(Locale.US, " AND %1$s != %2$d",
                        "global_id",
                        AccountManager.getInstance().getEntityId());


        //Restrict to participants with a personal relationship or with flag 1 or 2 set
        whereClause += shouldShowLegacyFlags ? String.format(Locale.US, " AND (%1$s = 1 OR (%2$s & (%3$d|%4$d)) > 0)",
                "personal_relationship_exists",
                "their_flag",
                1,
                2) : "";

        return whereClause;
    }


    /**
     * Returns null when no row matches; with several matching rows only the first is read. The
     * object is built with shouldCloseCursor false, and the cursor is closed here afterwards.
     */
    public static ChatParticipant findOneByGlobalId(
            SQLiteOpenHelper dbHelper,
            long globalId,
            PlaceIdentifier placeIdentifier) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("chat_participant", ALL_COLUMN_NAMES,
                String.format(Locale.US, "%s = %d AND %s = %d AND %s = ?",
                        "global_id",
                        globalId,
                        "place_id",
                        placeIdentifier.getPlaceId(),
                        "place_type"),
                new String[] { placeIdentifier.getPlaceType() }, null, null, null
        );
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        ChatParticipant chatParticipant = new ChatParticipant(dbHelper, cursor, false);
        cursor.close();
        return chatParticipant;
    }

    /**
     * Collects this global id's rows at every place, one object per row; an empty list comes back
     * when none match.
     */
    public static List<ChatParticipant> findAllChatParticipantsByGlobalId(
            SQLiteOpenHelper dbHelper,
            long globalId) {
        List<ChatParticipant> cpaList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("chat_participant", ALL_COLUMN_NAMES,
                "global_id = " + globalId,
                null, null, null, null
        );
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return cpaList;
        }

        while (!cursor.isAfterLast()) {
            ChatParticipant chatParticipant = new ChatParticipant(dbHelper, cursor, false);
            cpaList.add(chatParticipant);
            cursor.moveToNext();
        }

        cursor.close();
        return cpaList;
    }

    /**
     * Like findOneByGlobalId but limited to checked_in = 1 and run on the DatabaseManager
     * singleton; returns null for a null identifier or no match.
     */
    public static ChatParticipant findCheckedInParticipant(
            long globalId,
            PlaceIdentifier placeIdentifier) {
        if (placeIdentifier == null)
            return null;

        DatabaseManager dbManager = DatabaseManager.getInstance();
        Cursor cursor = dbManager.getReadableDatabase().query("chat_participant",
                ALL_COLUMN_NAMES,
                String.format(Locale.US, "%s = %d AND %s = %d AND %s = ? AND %s = 1",
                        "global_id",
                        globalId,
                        "place_id",
                        placeIdentifier.getPlaceId(),
                        "place_type",
                        "checked_in"),
                new String[] { placeIdentifier.getPlaceType() }, null, null, null);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        ChatParticipant chatParticipant = new ChatParticipant(dbManager, cursor, false);
        cursor.close();
        return chatParticipant;
    }

    /**
     * The ids become an IN list through convertListToSQLList. sortOrder goes straight to the
     * query, so null leaves the row order to SQLite.
     */
    public static List<ChatParticipant> findCheckedInParticipantsByGlobalIds(
            List<Long> globalIds,
            PlaceIdentifier placeIdentifier,
            String sortOrder) {
        List<ChatParticipant> participants = new ArrayList<>();

        DatabaseManager dbManager = DatabaseManager.getInstance();
        Cursor cursor = dbManager.getReadableDatabase().query("chat_participant",
                ALL_COLUMN_NAMES,
                String.format(Locale.US, "%s IN (%s) AND %s = %d AND %s = ? AND %s = 1",
                        "global_id",
                        convertListToSQLList(globalIds),
                        "place_id",
                        placeIdentifier.getPlaceId(),
                        "place_type",
                        "checked_in"),
                new String[] { placeIdentifier.getPlaceType() }, null, null, sortOrder);
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return participants;
        }

        while (!cursor.isAfterLast()) {
            ChatParticipant chatParticipant = new ChatParticipant(dbManager, cursor, false);
            participants.add(chatParticipant);
            cursor.moveToNext();
        }

        cursor.close();
        return participants;
    }

    /**
     * Rows arrive in ascending global id. A later row with the same global id would replace the
     * earlier one in the map.
     */
    public static Map<Long, ChatParticipant> createParticipantsMapByGlobalIds(
            SQLiteOpenHelper dbHelper,
            Set<Long> participantGlobalIds,
            PlaceIdentifier updatePlaceIdentifier) {
        Map<Long, ChatParticipant> participantMap = new HashMap<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("chat_participant",
                ALL_COLUMN_NAMES,
                String.format(Locale.US, "%s IN (%s) AND %s = %d AND %s = ?",
                        "global_id",
                        convertCollectionToSQLList(participantGlobalIds),
                        "place_id",
                        updatePlaceIdentifier.getPlaceId(),
                        "place_type"),
                new String[] { updatePlaceIdentifier.getPlaceType() }, null, null, "global_id ASC");
        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return participantMap;
        }

        while (!cursor.isAfterLast()) {
            ChatParticipant chatParticipant = new ChatParticipant(dbHelper, cursor, false);
            participantMap.put(chatParticipant.getGlobalId(), chatParticipant);
            cursor.moveToNext();
        }

        cursor.close();
        return participantMap;
    }

    /**
     * Reads only last_updated, sorted descending with limit 1, giving the newest value at the
     * place, or 0 when the place has no rows.
     */
    public static double retrieveMostRecentLastUpdate(PlaceIdentifier placeIdentifier) {
        SQLiteDatabase db = DatabaseManager.getInstance().getReadableDatabase();
        Cursor cursor = db.query("chat_participant",
                new String[] { "last_updated" },
                String.format(Locale.US, "%s = %d AND %s = ?",
                        "place_id",
                        placeIdentifier.getPlaceId(),
                        "place_type"),
                new String[] { placeIdentifier.getPlaceType() }, null, null, "last_updated DESC", "1");

        cursor.moveToFirst();

        double lastUpdated = 0;

        if (!cursor.isAfterLast())
            lastUpdated = cursor.getDouble(cursor.getColumnIndex("last_updated"));

        cursor.close();
        return lastUpdated;
    }

    /**
     * getCount takes only a where clause, so the place type is quoted with sqlEscapeString instead
     * of bound; only checked-in rows count.
     */
    public static long retrieveParticipantCount(PlaceIdentifier placeIdentifier) {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        String whereClause = String.format(Locale.US, "%s = %d AND %s = %s AND %s = 1",
                "place_id",
                placeIdentifier.getPlaceId(),
                "place_type",
                DatabaseUtils.sqlEscapeString(placeIdentifier.getPlaceType()),
                "checked_in");

        return getCount(dbManager, whereClause);
    }

    public static boolean isParticipantPresent(long participantGlobalId,
                                               PlaceIdentifier placeIdentifier) {
        String whereClause = String.format(Locale.US, "%s = %d AND %s = %d AND %s = %s AND %s = 1",
                "global_id",
                participantGlobalId,
                "place_id",
                placeIdentifier.getPlaceId(),
                "place_type",
                DatabaseUtils.sqlEscapeString(placeIdentifier.getPlaceType()),
                "checked_in");

        return getCount(DatabaseManager.getInstance(), whereClause) > 0;
    }
}
