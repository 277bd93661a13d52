/*
 * Channel rows are built either from server JSON through update or from cursor rows, where joined
 * last-message and draft-message columns may be read under column prefixes. The last and draft
 * messages are loaded lazily and cached, and the cache flag is cleared whenever the matching id
 * changes. validateMessage drops any message whose channel id differs from this channel's global
 * id. The static query methods build SQL by formatting values straight into the statement text and
 * return cursors already moved to the first row, leaving closing to the caller. The find methods
 * close their own cursors.
 */
package com.jalmetor.mask.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseHelper;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.base.BaseChannel;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.net.TransferStatus;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Channel extends BaseChannel {
    /**
     * The same prefix is passed to convertToSelectColumns when building the joined SELECT and to
     * AnonymousPostItem's cursor constructor when reading it back, so the two must stay identical.
     */
    public static String COLUMN_PREFIX_LAST_MESSAGE = "last_message_";
    public static String COLUMN_PREFIX_DRAFT_MESSAGE = "draft_message_";

    private AnonymousPostItem mLastMessage;
    /**
     * Separates "not yet looked up" from "looked up and absent", so a channel with no last message
     * does not query the database on every getLastMessage call.
     */
    private boolean mLastMessageAlreadyFetched;
    private AnonymousPostItem mDraftMessage;
    private boolean mDraftMessageAlreadyFetched;

    /**
     * The channel is created empty and then filled by update, so every JSON fallback value comes
     * from a blank Channel's defaults; saveOnUpdate is handed on to save.
     */
    public static Channel createNewChannel(SQLiteOpenHelper helper, JSONObject data, Long initialLastMessageId, boolean saveOnUpdate) {
        Channel channel = new Channel(helper);
        channel.update(data, initialLastMessageId, saveOnUpdate);
        return channel;
    }

    public Channel(SQLiteOpenHelper helper) {
        super(helper);
    }

    public Channel(SQLiteOpenHelper helper, Cursor cursor, boolean emptyNulls) {
        super(helper, cursor, emptyNulls);
    }
    /**
     * Passes hasCheckExistence as true, so the message columns are read only when the row's
     * message id is above zero.
     */
    public Channel(SQLiteOpenHelper helper, Cursor cursor, boolean emptyNulls, boolean hasLastMessage, boolean hasDraftMessage) {
        this(helper, cursor, emptyNulls, hasLastMessage, hasDraftMessage, true);
    }

    /**
     * When either message flag is true, the cursor must include that message's columns under the
     * matching prefix, as built by the joined queries below.
     */
    public Channel(SQLiteOpenHelper helper, Cursor cursor, boolean emptyNulls, boolean hasLastMessage, boolean hasDraftMessage, boolean hasCheckExistence) {
        super(helper, cursor, emptyNulls);
        if (hasLastMessage) {
            populateLastMessage(cursor, COLUMN_PREFIX_LAST_MESSAGE, hasCheckExistence);
        }
        if (hasDraftMessage) {
            populateDraftMessage(cursor, COLUMN_PREFIX_DRAFT_MESSAGE, hasCheckExistence);
        }
    }

    /**
     * Most fields fall back to their current value, so a missing key keeps the old value. image,
     * purpose, passcode_validated, subscription_state and active fall back to empty or 0 instead,
     * so a missing key resets them. A missing id sets the global id to 0.
     */
    public void update(JSONObject data, Long initialLastMessageId, boolean saveOnUpdate) {
        setGlobalId(data.optLong("id"));
        setChannelType(data.optInt("type", getChannelType()));
        setAccessType(data.optInt("access_type", getAccessType()));
        setPlaceId(data.optLong("place_id", getPlaceId()));
        setPlaceType(JSONUtil.optString(data, "place_type_alias", getPlaceType()));
        setPlaceName(JSONUtil.optString(data, "place_name", getPlaceName()));
        setPasscodeValidated(data.optInt("passcode_validated", 0) == 1);
        setName(JSONUtil.optString(data, "name", getName()));
        if (getChannelType() == Constants.ChannelType.PRIVATE_MESSAGING) {
            // The bit with value 8 of my_state is passed in as the recipient flag; their_flag
            // defaults to 0 when absent.
            assignUserFriendlyName((data.optInt("my_state") & 8) > 0, data.optInt("their_flag"));
        }
        else {
            setUserFriendlyName(getName());
        }
        setImage(JSONUtil.optString(data, "image", ""));
        setPurpose(JSONUtil.optString(data, "purpose", ""));
        setGuidelineFlag(data.optInt("guideline_flag", getGuidelineFlag()));
        setTotalSubscribers(data.optInt("subscriber_count", getTotalSubscribers()));
        setCreatorId(data.optLong("creator_id", getCreatorId()));
        setRecipientId(data.optLong("recipient_id", getRecipientId()));
        setNearbyMinLatitude(data.optDouble("nearby_min_latitude", getNearbyMinLatitude()));
        setNearbyMinLongitude(data.optDouble("nearby_min_longitude", getNearbyMinLongitude()));
        setNearbyMaxLatitude(data.optDouble("nearby_max_latitude", getNearbyMaxLatitude()));
        setNearbyMaxLongitude(data.optDouble("nearby_max_longitude", getNearbyMaxLongitude()));
        setWorldwide(data.optInt("worldwide", isWorldwide() ? 1 : 0) == 1);
        setSubscriptionState(data.optInt("subscription_state", 0));
        setNotificationSetting(data.optInt("notification_setting", getNotificationSetting()));
        // The last viewed time is set only while it is still negative. It becomes the current time
        // if the server reports last_viewed above 0, if the channel is STANDARD, or if the current
        // entity created it; otherwise it becomes 0. For example, a private channel made by
        // someone else with last_viewed 0 gets 0.
        if (getLastViewedTime() < 0) {
            setLastViewedTime(data.optLong("last_viewed") > 0 || getChannelType() == Constants.ChannelType.STANDARD || getCreatorId() == AccountManager.getInstance().getEntityId() ? System.currentTimeMillis() : 0);
        }
        setActive(data.optInt("active", 0) == 1);
        // JSONObject.optDouble without a fallback yields NaN when the key is missing.
        setActiveLastUpdated(data.optDouble("active_last_updated"));
        // A null id keeps the stored last message id. Going through the overridden setter clears
        // the cached message when the id really changes.
        setLastMessageId(initialLastMessageId == null ? getLastMessageId() : initialLastMessageId);
        save(saveOnUpdate);
    }

    private void populateLastMessage(Cursor cursor, String columnPrefix, boolean hasCheckExistense) {
        // Only populate the message if we have it
        // Messy way to check but avoids instantiating a new object
        if (!hasCheckExistense || cursor.getLong(cursor.getColumnIndex("last_message_id")) > 0) {
            mLastMessage = validateMessage(new AnonymousPostItem(getDatabaseManager(), cursor, false, columnPrefix));
        }
        // The flag is set even when nothing was read, so a later getLastMessage trusts this result
        // and does not run its own lookup.
        mLastMessageAlreadyFetched = true;
    }

    private void populateDraftMessage(Cursor cursor, String columnPrefix, boolean hasCheckExistense) {
        // Only populate the message if we have it
        // Messy way to check but avoids instantiating a new object
        if (!hasCheckExistense || cursor.getLong(cursor.getColumnIndex("draft_message_id")) > 0) {
            mDraftMessage = validateMessage((new AnonymousPostItem(getDatabaseManager(), cursor, false, columnPrefix)));
        }
        // Set even when no draft was read, so getDraftMessage will not fall back to a database
        // lookup.
        mDraftMessageAlreadyFetched = true;
    }

    private void assignUserFriendlyName(boolean isLoggedInUserRecipient, int theirFlag) {
        boolean shouldBeAnonymous = usingAnonymousIdForName(isLoggedInUserRecipient, theirFlag);
        // The name is trimmed in both branches, and in the anonymous case it fills the visitor_id
        // string resource.
        setUserFriendlyName(shouldBeAnonymous ? Application.get().getString(R.string.visitor_id, getName().trim()) : getName().trim());
    }

    // A numeric name is shown as a visitor id unless we are the recipient or either of the two lowest flags is set
    private boolean usingAnonymousIdForName(boolean isLoggedInUserRecipient, int theirFlag) {
        // Example: the name " 1234 " trims to "1234", which is numeric; with the recipient flag
        // false and theirFlag 4, 4 & 3 is 0, so the visitor id is used. With theirFlag 2 the real
        // name is kept.
        return NumberUtil.isNumber(getName().trim()) && !isLoggedInUserRecipient && ((theirFlag & 3) == 0);
    }

    public PlaceIdentifier getPlaceIdentifier() {
        return new PlaceIdentifier(this.getPlaceId(), this.getPlaceType());
    }

    public AnonymousPostItem getLastMessage() {
        if (!mLastMessageAlreadyFetched) {
            // The message is looked up by its global id and is passed through validateMessage, so
            // a message stored under another channel is cached as null.
            mLastMessage = validateMessage(AnonymousPostItem.findOneByGlobalId(getDatabaseManager(), getLastMessageId()));
            mLastMessageAlreadyFetched = true;
        }
        return mLastMessage;
    }

    @Override
    public void setLastMessageId(long lastMessageId) {
        // The cache is cleared only on a real change, so setting the same id again keeps the
        // already-loaded message.
        if (getLastMessageId() != lastMessageId) {
            mLastMessageAlreadyFetched = false;
        }
        super.setLastMessageId(lastMessageId);
    }

    @Override
    public void setDraftMessageId(long draftMessageId) {
        // Mirrors setLastMessageId: getDraftMessage refetches only after the id actually changes.
        if (getDraftMessageId() != draftMessageId) {
            mDraftMessageAlreadyFetched = false;
        }
        super.setDraftMessageId(draftMessageId);
    }

    public AnonymousPostItem getDraftMessage() {
        if (!mDraftMessageAlreadyFetched) {
            mDraftMessage = validateMessage(AnonymousPostItem.findOneByGlobalId(getDatabaseManager(), getDraftMessageId()));
            mDraftMessageAlreadyFetched = true;
        }
        return mDraftMessage;
    }

    // Validate before returning to use
    public AnonymousPostItem validateMessage(AnonymousPostItem possibleMessage) {
        // A null message is returned as null, and so is a message whose channel id does not match
        // this channel's global id.
        return (possibleMessage == null || possibleMessage.getChannelId() != getGlobalId()) ? null : possibleMessage;
    }

    /**
     * Selects channels with subscription_state 2 whose nearby bounding box contains the point or
     * that are marked worldwide, sorted by name case-insensitively and then by global_id so that
     * ties keep a stable order.
     */
    public static Cursor getAllChatroomChannelsOfInterestCursor(LatLng latLng) {
        PlaceIdentifier anyWhereIdentifier = PlaceHelper.getAnywhereIdentifier(false);
        // Rows must differ from the "anywhere" place in id or type, which excludes only rows
        // matching both. When that identifier is empty, no filter is added.
        String anywherePlaceIdentifierConstraint = PlaceHelper.isEmpty(anyWhereIdentifier) ? "" : String.format(Locale.US, " AND (%s != %d OR %s != '%s')", "place_id", anyWhereIdentifier.getPlaceId(), "place_type", anyWhereIdentifier.getPlaceType());
        // %f in Locale.US writes six decimals with a dot. For example, latitude 40.5 gives
        // "nearby_min_latitude <= 40.500000 AND nearby_max_latitude >= 40.500000".
        Cursor channelsCursor = DatabaseManager.getInstance().getReadableDatabase().query("channel", ALL_COLUMN_NAMES, String.format(Locale.US, "((%1$s <= %2$f AND %3$s >= %4$f AND %5$s <= %6$f AND %7$s >= %8$f) OR %9$s == 1) AND %10$s = %11$d%12$s", "nearby_min_latitude", latLng.latitude, "nearby_max_latitude", latLng.latitude, "nearby_min_longitude", latLng.longitude, "nearby_max_longitude", latLng.longitude, "worldwide", "subscription_state", 2, anywherePlaceIdentifierConstraint), null, null, null, String.format(Locale.US, "%s COLLATE NOCASE ASC, %s ASC", "user_friendly_name", "global_id"));
        channelsCursor.moveToFirst();
        return channelsCursor;
    }

    public static Cursor getAllChatroomChannelsOfInterestCursor(TempCheckIn checkIn, boolean validateOnly) {
        // The channel columns are unprefixed. The last message comes from anonymous_post_item with
        // the last-message prefix, and the draft comes from the same table, aliased
        // draft_post_item, with the draft prefix.
        String selectColumns = convertToSelectColumns(ALL_COLUMN_NAMES, "channel", "") + ", " + convertToSelectColumns(AnonymousPostItem.ALL_COLUMN_NAMES, "anonymous_post_item", COLUMN_PREFIX_LAST_MESSAGE) + ", " +convertToSelectColumns(AnonymousPostItem.ALL_COLUMN_NAMES, "draft_post_item", COLUMN_PREFIX_DRAFT_MESSAGE);
        // channel_message_date takes the draft date unless it is null or older than the last
        // message date, where a null last date counts as 0. Examples: last 200 and draft 150 give
        // 200; last 100 and draft 150 give 150; a null draft gives the last date.
        selectColumns += String.format(Locale.US, ", CASE WHEN %s.%s IS NULL OR IFNULL(%s.%s, 0) > %s.%s THEN %s.%s ELSE %s.%s END AS %s", "draft_post_item", "date", "anonymous_post_item", "date", "draft_post_item", "date", "anonymous_post_item", "date", "draft_post_item", "date", "channel_message_date");
        // With validateOnly, channels in state 1 are included as well as state 2.
        String subscriptionConstraint = validateOnly ?
                String.format(Locale.US, "(%s.%s = %d OR %s.%s = %d)", "channel", "subscription_state", 1, "channel", "subscription_state", 2) :
                String.format(Locale.US, "%s.%s = %d", "channel", "subscription_state", 2);
        // The draft join matches only a draft row in this channel whose transfer_status is the
        // draft status. Rows are ordered by subscription_state ascending, so state 1 comes before
        // state 2, then by newest channel_message_date (null as 0), then by global_id descending.
        Cursor channelCursor = DatabaseManager.getInstance().getReadableDatabase().rawQuery(
                String.format(
                        Locale.US,
                        "SELECT %s FROM %s LEFT JOIN %s ON (%s=%s.%s) LEFT JOIN %s AS %s ON (%s=%s.%s AND %s.%s=%s.%s AND %s.%s=%d) WHERE %s.%s = %d AND %s.%s = '%s' AND %s ORDER BY %s.%s ASC, IFNULL(%s, 0) DESC, %s.%s DESC",
                        selectColumns,
                        "channel",
                        "anonymous_post_item",
                        "last_message_id",
                        "anonymous_post_item",
                        "global_id",
                        "anonymous_post_item",
                        "draft_post_item",
                        "draft_message_id",
                        "draft_post_item",
                        "global_id",
                        "draft_post_item",
                        "channel_id",
                        "channel",
                        "global_id",
                        "draft_post_item",
                        "transfer_status",
                        TransferStatus.STATUS_DRAFT.getValue(),
                        "channel",
                        "place_id",
                        PlaceHelper.getPlaceIdForChat(checkIn),
                        "channel",
                        "place_type",
                        PlaceHelper.getPlaceTypeForChat(checkIn),
                        subscriptionConstraint,
                        "channel",
                        "subscription_state",
                        "channel_message_date",
                        "channel",
                        "global_id"
                ),
                null
        );
        channelCursor.moveToFirst();
        return channelCursor;
    }

    public static Cursor getTopTenMostPopularChannelsCursor(TempCheckIn checkIn) {
        // Only channels with a non-empty user_friendly_name at the chat place are considered. The
        // ten with the most subscribers are returned, and ties are broken by name and then
        // global_id.
        Cursor channelsCursor = DatabaseManager.getInstance().getReadableDatabase().query(
                "channel",
                ALL_COLUMN_NAMES,
                String.format(Locale.US, "%s = %d AND %s = '%s' AND %s != ''", "place_id", PlaceHelper.getPlaceIdForChat(checkIn), "place_type", PlaceHelper.getPlaceTypeForChat(checkIn), "user_friendly_name"),
                null,
                null,
                null,
                String.format(Locale.US, "%s DESC, %s COLLATE NOCASE ASC, %s ASC", "total_subscribers", "user_friendly_name", "global_id"),
                "10"
        );
        channelsCursor.moveToFirst();
        return channelsCursor;
    }

    public static Cursor getAllMatchingChannelsCursor(String query, TempCheckIn checkIn, boolean searchTagsAsWell, List<Integer> channelSubscriptionTypes, Integer limit) {
        // query must be non-null, since it is trimmed here.
        String strippedQuery = query.trim();
        String queryString = "user_friendly_name LIKE %s OR user_friendly_name LIKE %s";
        // "--".startsWith matches "", "-" and "--", so an empty query also brings in channels with
        // a blank name, which ChannelHelper shows as two dashes.
        if ("--".startsWith(strippedQuery) || "—".equals(strippedQuery)) {
            queryString += " OR user_friendly_name == ''";
        }
        // Four LIKE arguments are always passed to String.format below; when tags are not
        // searched, the two extra arguments are ignored by the formatter.
        if (searchTagsAsWell) {
            queryString += " OR purpose LIKE %s OR purpose LIKE %s";
        }
        String additionalChannelConstraint = "";
        // Each listed state is joined with OR. For example, [1, 2] adds " AND (subscription_state
        // = 1 OR subscription_state = 2)".
        if (!CollectionsUtil.isEmpty(channelSubscriptionTypes)) {
            String constraint = "";
            for (Integer channelSubscriptionType : channelSubscriptionTypes) {
                constraint += (constraint.isEmpty() ? "" : " OR ") + String.format(Locale.US, "%s = %d", "subscription_state", channelSubscriptionType);
            }
            additionalChannelConstraint = String.format(Locale.US, " AND (%s)", constraint);
        }
        Cursor channelSearchQuery = DatabaseManager.getInstance().getReadableDatabase().query(
                "channel",
                ALL_COLUMN_NAMES,
                String.format(
                        Locale.US,
                        "%s = %d AND %s = '%s' AND (" + queryString + ")" + additionalChannelConstraint,
                        "place_id",
                        PlaceHelper.getPlaceIdForChat(checkIn),
                        "place_type",
                        PlaceHelper.getPlaceTypeForChat(checkIn),
                        DatabaseHelper.likeEscapeString(strippedQuery, '\\', false, true),
                        DatabaseHelper.likeEscapeString(" " + strippedQuery, '\\'),
                        DatabaseHelper.likeEscapeString(strippedQuery, '\\', false, true),
                        DatabaseHelper.likeEscapeString(" " + strippedQuery, '\\')
                ),
                null,
                null,
                null,
                String.format(Locale.US, "%s COLLATE NOCASE ASC, %s ASC", "user_friendly_name", "global_id"),
                limit == null ? null : String.valueOf(limit)
        );
        channelSearchQuery.moveToFirst();
        return channelSearchQuery;
    }

    public static Cursor getMyChannelsCursor(String query, TempCheckIn checkIn) {
        // Only channels of type 1 created by the current entity at the chat place are included.
        String queryString = String.format(Locale.US, "%s = %d AND %s = '%s' AND %s = %d AND %s = %d", "place_id", PlaceHelper.getPlaceIdForChat(checkIn), "place_type", PlaceHelper.getPlaceTypeForChat(checkIn), "channel_type", 1, "creator_id", AccountManager.getInstance().getEntityId());
        // A blank query adds no name filter, so every such channel is listed.
        if (!TextUtils.isEmpty(query.trim())) {
            queryString += String.format(" AND %s LIKE %s", "user_friendly_name", DatabaseHelper.likeEscapeString(query.trim(), '\\', false, true));
        }
        Cursor channelSearchQuery = DatabaseManager.getInstance().getReadableDatabase().query(
                "channel",
                ALL_COLUMN_NAMES,
                queryString,
                null,
                null,
                null,
                String.format(Locale.US, "%s COLLATE NOCASE ASC, %s ASC", "user_friendly_name", "global_id")
        );
        channelSearchQuery.moveToFirst();
        return channelSearchQuery;
    }

    public static Cursor getInvitedAndJoinedChannelsCursor(String query, TempCheckIn checkIn, List<Long> otherChannelIds) {
        // Channels of type 1 that the current entity did not create, and that are either in state
        // 1 or 2 or, when their access_type is not 3, have an id in otherChannelIds.
        String queryString = String.format(
                Locale.US,
                "%s = %d AND %s = '%s' AND %s = %d AND %s != %d AND (%s = %d OR %s = %d OR (%s != %d AND %s IN (" + convertListToSQLList(otherChannelIds) + ")))",
                "place_id",
                PlaceHelper.getPlaceIdForChat(checkIn),
                "place_type",
                PlaceHelper.getPlaceTypeForChat(checkIn),
                "channel_type",
                1,
                "creator_id",
                AccountManager.getInstance().getEntityId(),
                "subscription_state",
                1,
                "subscription_state",
                2,
                "access_type",
                3,
                "global_id"
        );
        if (!TextUtils.isEmpty(query.trim())) {
            queryString += String.format(
                    " AND %s LIKE %s",
                    "user_friendly_name",
                    DatabaseHelper.likeEscapeString(query.trim(), '\\', false, true)
            );
        }
        Cursor channelSearchQuery = DatabaseManager.getInstance().getReadableDatabase().query(
                "channel",
                ALL_COLUMN_NAMES,
                queryString,
                null,
                null,
                null,
                String.format(Locale.US, "%s COLLATE NOCASE ASC, %s ASC", "user_friendly_name", "global_id")
        );
        channelSearchQuery.moveToFirst();
        return channelSearchQuery;
    }

    /**
     * searchQuery is escaped without being trimmed, unlike the other search methods.
     */
    public static Cursor getMentionableChannelsCursor(String searchQuery, TempCheckIn checkIn, Integer limit) {
        // Type 1 channels qualify if their access_type is 3 and their state is 1 or 2, or if their
        // access_type is not 3 and their state is not 4.
        String queryString = String.format(
                Locale.US,
                "%s = %d AND %s = '%s' AND %s = %d AND ((%s = %d AND (%s = %d OR %s = %d)) OR (%s != %d AND %s != %d)) AND %s LIKE %s",
                "place_id",
                PlaceHelper.getPlaceIdForChat(checkIn),
                "place_type",
                PlaceHelper.getPlaceTypeForChat(checkIn),
                "channel_type",
                1,
                "access_type",
                3,
                "subscription_state",
                1,
                "subscription_state",
                2,
                "access_type",
                3,
                "subscription_state",
                4,
                "user_friendly_name",
                DatabaseHelper.likeEscapeString(searchQuery, '\\', false, true)
        );
        Cursor channelSearchQuery = DatabaseManager.getInstance().getReadableDatabase().query(
                "channel",
                ALL_COLUMN_NAMES,
                queryString,
                null,
                null,
                null,
                String.format(Locale.US, "%s COLLATE NOCASE ASC, %s ASC", "user_friendly_name", "global_id"),
                limit == null ? null : String.valueOf(limit)
        );
        channelSearchQuery.moveToFirst();
        return channelSearchQuery;
    }

    public static List<Channel> findChannelsByGlobalIds(SQLiteOpenHelper databaseHelper, List<Long> globalIds, String sortBy) {
        List<Channel> channels = new ArrayList<>();
        // A null sortBy sends no ORDER BY clause, so the row order is left to SQLite.
        Cursor channelCursor = databaseHelper.getReadableDatabase().query(
                "channel",
                ALL_COLUMN_NAMES,
                String.format("%s IN (" + Channel.convertListToSQLList(globalIds) + ")", "global_id"),
                null,
                null,
                null,
                sortBy
        );
        channelCursor.moveToFirst();
        // With no rows, the cursor is closed and an empty list is returned rather than null.
        if (channelCursor.isAfterLast()) {
            channelCursor.close();
            return channels;
        }

        while (!channelCursor.isAfterLast()) {
            // Rows are read without message columns, so each channel loads its last message lazily
            // on first use.
            channels.add(new Channel(databaseHelper, channelCursor, false));
            channelCursor.moveToNext();
        }
        channelCursor.close();
        return channels;
    }

    public static Map<Long, Channel> createChannelsMapByGlobalIds(SQLiteOpenHelper databaseHelper, List<Long> globalIds, String sortBy) {
        Map<Long, Channel> channels = new HashMap<>();
        Cursor cursor = databaseHelper.getReadableDatabase().query(
                "channel",
                ALL_COLUMN_NAMES,
                String.format("%s IN (" + Channel.convertListToSQLList(globalIds) + ")", "global_id"),
                null,
                null,
                null,
                sortBy
        );
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return channels;
        }

        while (!cursor.isAfterLast()) {
            Channel channel = new Channel(databaseHelper, cursor, false);
            // Channels are keyed by their global id; if two rows had the same id, the later row
            // would replace the earlier one.
            channels.put(channel.getGlobalId(), channel);
            cursor.moveToNext();
        }
        cursor.close();
        return channels;
    }

    public static Channel findChannel(SQLiteOpenHelper databaseHelper, long channelGlobalId, boolean withLastMessage) {
        Cursor channelSearchQuery;
        // Joins the last message so that it is filled in from the same row instead of by a second
        // lookup.
        if (withLastMessage) {
            String selectColumns = convertToSelectColumns(ALL_COLUMN_NAMES, "channel", "") + ", " + convertToSelectColumns(AnonymousPostItem.ALL_COLUMN_NAMES, "anonymous_post_item", COLUMN_PREFIX_LAST_MESSAGE);
            channelSearchQuery = databaseHelper.getReadableDatabase().rawQuery(String.format(Locale.US, "SELECT %s FROM %s LEFT JOIN %s ON (%s=%s.%s) WHERE %s.%s = %d", selectColumns, "channel", "anonymous_post_item", "last_message_id", "anonymous_post_item", "global_id", "channel", "global_id", channelGlobalId), null);
        }
        else {
            channelSearchQuery = databaseHelper.getReadableDatabase().query(
                    "channel",
                    Channel.ALL_COLUMN_NAMES,
                    String.format(Locale.US, "%s = %d", "global_id", channelGlobalId),
                    null,
                    null,
                    null,
                    null
            );
        }
        channelSearchQuery.moveToFirst();
        // Returns null when no channel has this global id; the cursor is closed on both paths.
        if (channelSearchQuery.isAfterLast()) {
            channelSearchQuery.close();
            return null;
        }

        // hasCheckExistence is true here, so a channel whose last_message_id is not above 0 keeps
        // a null message, and its flag still prevents a later lookup.
        Channel channel = new Channel(databaseHelper, channelSearchQuery, false, withLastMessage, false);
        channelSearchQuery.close();
        return channel;
    }

    public static Channel findDirectMessage(SQLiteOpenHelper databaseHelper, long recipientId, PlaceIdentifier placeIdentifier) {
        // No order is given, so if several channels share the recipient and place, whichever row
        // SQLite returns first is used.
        Cursor channelSearchQuery = databaseHelper.getReadableDatabase().query(
                "channel",
                Channel.ALL_COLUMN_NAMES,
                String.format(Locale.US, "%s = %d AND %s = %d AND %s = '%s'", "recipient_id", recipientId, "place_id", placeIdentifier.getPlaceId(), "place_type", placeIdentifier.getPlaceType()),
                null,
                null,
                null,
                null
        );
        channelSearchQuery.moveToFirst();
        if (channelSearchQuery.isAfterLast()) {
            channelSearchQuery.close();
            return null;
        }

        Channel channel = new Channel(databaseHelper, channelSearchQuery, false);
        channelSearchQuery.close();
        return channel;
    }

    public static double getMostRecentLastSubscriptionCountChangeTime(long channelId) {
        // The DESC order with LIMIT 1 keeps the largest value if more than one row matches.
        Cursor channelSearchQuery = DatabaseManager.getInstance().getReadableDatabase().query(
                "channel",
                new String[]{"last_subscription_count_change_time"},
                String.format(Locale.US, "%s = %d", "global_id", channelId),
                null,
                null,
                null,
                "last_subscription_count_change_time DESC",
                "1"
        );
        channelSearchQuery.moveToFirst();
        // Returns 0 when no channel has this id.
        double lastChannelSubscriptionCountChangeTime = channelSearchQuery.isAfterLast() ? 0 : channelSearchQuery.getDouble(channelSearchQuery.getColumnIndex("last_subscription_count_change_time"));
        channelSearchQuery.close();
        return lastChannelSubscriptionCountChangeTime;
    }
}
