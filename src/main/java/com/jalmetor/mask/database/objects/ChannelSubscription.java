/*
 * Reads and writes rows of the channel_subscription table, each tying a subscriber id to a channel
 * id at a place id and place type, with a read receipt value and its update time. Instances are
 * filled from a Cursor or through setters and persisted by the inherited save. The static helpers
 * query the table directly or join it to chat_participant on subscriber, place id and place type,
 * then hand back a cursor, a map, a list, a single number or callback invocations. Cursors
 * returned to callers stay open, so the caller must close them.
 */
package com.jalmetor.mask.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.base.BaseChannelSubscription;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Persisted row type whose column list ALL_COLUMN_NAMES, conversion helpers and getCount come from
 * the base class; the join helpers below reuse that column list to alias subscription columns.
 */
public class ChannelSubscription extends BaseChannelSubscription {
    /**
     * Codes returned by retrieveChannelPresence: 0 means the joined participant row is checked in,
     * 1 means it exists but is checked out, 2 means no joined row exists.
     */
    public static final int PRESENCE_HERE = 0;
    public static final int PRESENCE_NON_MEMBER = 2;
    public static final int PRESENCE_CHECKED_OUT = 1;

    public ChannelSubscription(final SQLiteOpenHelper sqlHelper) {
        super(sqlHelper);
    }

    public ChannelSubscription(final SQLiteOpenHelper sqlHelper, final Cursor cursor, boolean retrieveAlias) {
        super(sqlHelper, cursor, retrieveAlias);
    }

    /**
     * Builds a fresh PlaceIdentifier on each call from the stored place id and type, so later
     * changes to it do not write back to this row.
     */
    public PlaceIdentifier getPlaceIdentifier() {
        return new PlaceIdentifier(getPlaceId(), getPlaceType());
    }

    /**
     * The placeIdentifier must be non-null because it is dereferenced before saving; notifyChange
     * is passed straight through to save.
     */
    public static ChannelSubscription createNewChannelSubscription(final SQLiteOpenHelper sqlHelper,
                                                                   final long subscriberId,
                                                                   final long channelId,
                                                                   final PlaceIdentifier placeIdentifier,
                                                                   final long subscriptionUpdated,
                                                                   final double readReceipt,
                                                                   final double readReceiptUpdated,
                                                                   final boolean notifyChange) {
        final ChannelSubscription channelSubscription = new ChannelSubscription(sqlHelper);

        channelSubscription.setSubscriberId(subscriberId);
        channelSubscription.setChannelId(channelId);
        channelSubscription.setPlaceId(placeIdentifier.getPlaceId());
        channelSubscription.setPlaceType(placeIdentifier.getPlaceType());
        channelSubscription.setSubscriptionUpdated(subscriptionUpdated);
        channelSubscription.setReadReceipt(readReceipt);
        channelSubscription.setReadReceiptUpdated(readReceiptUpdated);

        // The row is saved before it is returned, so callers receive an already persisted object.
        channelSubscription.save(notifyChange);

        return channelSubscription;
    }

    /*
    Public static utility methods
     */
    public static Map<Long, ChannelSubscription> createChannelSubscriptionsMapByGlobalIds(final SQLiteOpenHelper sqlHelper,
                                                                                          final Set<Long> globalIds,
                                                                                          final long channelId) {
        // 1) Create result map
        final Map<Long, ChannelSubscription> resultChannelSubscriptionsMap = new HashMap<>();

        // 2) Query database to get corresponding subscriptions
        final Cursor channelSubscriptionCursor = sqlHelper.getReadableDatabase().query(
                "channel_subscription",
                ALL_COLUMN_NAMES,
                String.format(Locale.US, "%s IN (%s) AND %s = %d",
                        "subscriber_id",
                        convertCollectionToSQLList(globalIds),
                        "channel_id",
                        channelId),
                null,
                null,
                null,
                "subscriber_id ASC");

        // On an empty result moveToFirst fails and isAfterLast is true, so the cursor is closed
        // and the empty map is returned.
        channelSubscriptionCursor.moveToFirst();
        if (channelSubscriptionCursor.isAfterLast()) {
            channelSubscriptionCursor.close();
            return resultChannelSubscriptionsMap;
        }

        // 3) Construct map result
        while (!channelSubscriptionCursor.isAfterLast()) {
            final ChannelSubscription newChannelSubscription = new ChannelSubscription(
                    sqlHelper, channelSubscriptionCursor, false);
            // The map is keyed by subscriber id, so if two rows share a subscriber id for this
            // channel, the one read later replaces the earlier one.
            resultChannelSubscriptionsMap.put(newChannelSubscription.getSubscriberId(), newChannelSubscription);
            channelSubscriptionCursor.moveToNext();
        }
        channelSubscriptionCursor.close();

        return resultChannelSubscriptionsMap;
    }

    /**
     * @param channelId   The channel you want to query subscribers from
     * @return            The Cursor corresponding to that query.
     */
    public static Cursor findSubscriptions(final long channelId) {
        // Uses the DatabaseManager singleton rather than a passed helper, unlike
        // createChannelSubscriptionsMapByGlobalIds.
        final Cursor channelSubscriptionCursor = DatabaseManager.getInstance().getReadableDatabase().query(
                "channel_subscription",
                ALL_COLUMN_NAMES,
                String.format(Locale.US, "%s = %d", "channel_id", channelId),
                null,
                null,
                null,
                "subscriber_id ASC");

        // The cursor is returned positioned on its first row and left open; the caller must check
        // isAfterLast and close it.
        channelSubscriptionCursor.moveToFirst();
        return channelSubscriptionCursor;
    }

    public static Cursor findMatchingSubscriptions(final String filteredString,
                                                   final boolean displayAnonymousFriendRequests,
                                                   final boolean displayStrangerRequests,
                                                   final boolean displayAnonymousStrangers,
                                                   final boolean displayBlockedUsers,
                                                   final TempCheckIn checkIn,
                                                   final TempChannel channel,
                                                   final Integer limit) {
        // Every subscription column is selected under a "channel_" prefix, so channel_place_id and
        // channel_subscriber_id cannot clash with chat_participant columns of the same name in the
        // join.
        final String channelPrefix = "channel_";
        final String channelSubscriptionColumnString = convertToSelectColumns(ALL_COLUMN_NAMES,
                "channel_subscription", channelPrefix);

        // The join keeps a participant row only when its global id, place id and place type all
        // equal those of a subscription, so a participant at a different place than the
        // subscription is left out.
        final String channelSubscriptionJoin = String.format(Locale.US,
                "%s JOIN (SELECT %s FROM %s) as channel_alias ON (%s=channel_alias.%s AND %s=channel_alias.%s AND %s=channel_alias.%s)",
                "chat_participant", channelSubscriptionColumnString, "channel_subscription",
                "global_id", channelPrefix + "subscriber_id",
                "place_id", channelPrefix + "place_id",
                "place_type", channelPrefix + "place_type");


        // The channel filter is combined with the participant match clause wrapped in parentheses,
        // so any OR inside that clause cannot escape the channel restriction; channel must be
        // non-null since its mId is read.
        final String channelSelectionCriteria = String.format(Locale.US, "%s=%d AND (%s)",
                channelPrefix + "channel_id", channel.mId,
                ChatParticipant.createMatchingParticipantWhereClause(filteredString, displayAnonymousFriendRequests,
                        displayStrangerRequests, displayAnonymousStrangers, displayBlockedUsers, checkIn));

        // The subscriber list in Anywhere does not need to be sorted by check-in
        final String orderByCheckInString = PlaceHelper.isAnywherePlaceIdentifier(channel.getPlaceIdentifier()) ?
                "personal_relationship_exists DESC, " :
                String.format(Locale.US, "%s DESC, %s ASC, ", "checked_in",
                        "rank");

        // For a non-Anywhere channel the full ordering is "checked_in DESC, rank ASC, real_name
        // COLLATE NOCASE, anonymous_id_integer ASC", while Anywhere sorts by
        // personal_relationship_exists first; the cursor is returned unmoved and open.
        final Cursor allCheckedInSubscribersQuery = ChatParticipant.getAllMatchingParticipantsCursor(
                TextUtils.join(", ", ChatParticipant.ALL_COLUMN_NAMES), channelSubscriptionJoin,
                channelSelectionCriteria, orderByCheckInString + "real_name COLLATE NOCASE, anonymous_id_integer ASC",
                limit);
        return allCheckedInSubscribersQuery;
    }

    /**
     * This is a utility method to retrieve all checked-in
     * subscribers using a subscribers queries through a JOIN.
     */
    public static List<ChatParticipant> findCheckedInSubscribers(final long channelId,
                                                                 final List<Long> subscribersGlobalIds,
                                                                 final String orderCriteria) {
        final List<ChatParticipant> allCheckedInSubscribers = new ArrayList<>();

        final String channelPrefix = "channel_";
        final String channelSubscriptionColumnString = convertToSelectColumns(ALL_COLUMN_NAMES,
                "channel_subscription", channelPrefix);

        // Same prefixed subquery join as findMatchingSubscriptions, matching participants to
        // subscriptions on id, place id and place type.
        final String channelSubscriptionJoin = String.format(Locale.US,
                "%s JOIN (SELECT %s FROM %s) as channel_alias ON (%s=channel_alias.%s AND %s=channel_alias.%s AND %s=channel_alias.%s)",
                "chat_participant", channelSubscriptionColumnString, "channel_subscription",
                "global_id", channelPrefix + "subscriber_id",
                "place_id", channelPrefix + "place_id",
                "place_type", channelPrefix + "place_type");

        // Query the given subscribers who are checked in.
        final Cursor allCheckedInSubscribersQuery = ChatParticipant.getAllMatchingParticipantsCursor(
                TextUtils.join(", ", ChatParticipant.ALL_COLUMN_NAMES),
                channelSubscriptionJoin,
                String.format(Locale.US, "%s=%d AND %s IN (%s) AND %s = %d",
                        channelPrefix + "channel_id",
                        channelId,
                        "global_id",
                        convertListToSQLList(subscribersGlobalIds),
                        "checked_in",
                        1),
                orderCriteria,
                null);

        // An empty result closes the cursor and returns the empty list; otherwise each row becomes
        // a ChatParticipant in the order given by orderCriteria, with no row limit.
        allCheckedInSubscribersQuery.moveToFirst();

        if (allCheckedInSubscribersQuery.isAfterLast()) {
            allCheckedInSubscribersQuery.close();
            return allCheckedInSubscribers;
        }

        while (!allCheckedInSubscribersQuery.isAfterLast()) {
            // Participants are built against the DatabaseManager singleton, and the cursor is
            // closed once every row has been read.
            final ChatParticipant chatParticipant = new ChatParticipant(
                    DatabaseManager.getInstance(), allCheckedInSubscribersQuery, false);
            allCheckedInSubscribers.add(chatParticipant);
            allCheckedInSubscribersQuery.moveToNext();
        }

        allCheckedInSubscribersQuery.close();

        return allCheckedInSubscribers;
    }

    public static void parseReadReceiptCursor(final long channelId,
                                              final Function2<Double, ChatParticipant, Unit> callback) {
        final String channelPrefix = "channel_";
        // The read receipt is added to the select list under its prefixed alias so it can be read
        // by name next to the participant columns.
        final String channelReadReceiptColumnAlias = channelPrefix + "read_receipt";

        final String channelSubscriptionColumnString = convertToSelectColumns(ALL_COLUMN_NAMES,
                "channel_subscription", channelPrefix);

        final String channelSubscriptionJoin = String.format(Locale.US,
                "%s JOIN (SELECT %s FROM %s) as channel_alias ON (%s=channel_alias.%s AND %s=channel_alias.%s AND %s=channel_alias.%s)",
                "chat_participant", channelSubscriptionColumnString, "channel_subscription",
                "global_id", channelPrefix + "subscriber_id",
                "place_id", channelPrefix + "place_id",
                "place_type", channelPrefix + "place_type");

        // The current account's own subscription is excluded, and only rows whose read receipt is
        // above zero are kept, so subscribers with a zero receipt never reach the callback.
        final long currentUserGlobalId = AccountManager.getInstance().getEntityId();
        // Query ChatParticipants who the current user has read receipt from.
        final Cursor personalReadReceiptSubscribers = ChatParticipant.getAllMatchingParticipantsCursor(
                String.format(Locale.US, "%s, %s", TextUtils.join(", ", ChatParticipant.ALL_COLUMN_NAMES), channelReadReceiptColumnAlias),
                channelSubscriptionJoin,
                String.format(Locale.US, "%s=%d AND %s != %d AND %s > 0",
                        channelPrefix + "channel_id",
                        channelId,
                        channelPrefix + "subscriber_id",
                        currentUserGlobalId,
                        channelPrefix + "read_receipt"),
                null,
                null);

        personalReadReceiptSubscribers.moveToFirst();

        if (personalReadReceiptSubscribers.isAfterLast()) {
            personalReadReceiptSubscribers.close();
            return;
        }

        while (!personalReadReceiptSubscribers.isAfterLast()) {
            // The receipt is read by its alias column index before the row is turned into a
            // ChatParticipant; the callback runs once per row in the database's unspecified order,
            // since no ordering is given.
            double subscriberReadReceipt = personalReadReceiptSubscribers.getDouble(
                    personalReadReceiptSubscribers.getColumnIndex(channelReadReceiptColumnAlias));
            ChatParticipant chatParticipant = new ChatParticipant(DatabaseManager.getInstance(), personalReadReceiptSubscribers, false);
            callback.invoke(subscriberReadReceipt, chatParticipant);
            personalReadReceiptSubscribers.moveToNext();
        }

        // Closed here after every row has been handed to the callback; the callback's return value
        // is ignored.
        personalReadReceiptSubscribers.close();
    }

    /**
     * Retrieves the total number of subscribers in a given channel
     * @param channelId  The channel identifier
     * @return  number of subscribers
     */
    public static long retrieveMemberCount(final long channelId) {
        // Counts rows through the inherited getCount using only a channel_id condition, so every
        // subscriber of the channel counts regardless of check-in state.
        return getCount(DatabaseManager.getInstance(), String.format(
                    Locale.US, "%s = %d",
                    "channel_id", channelId));
    }

    /**
     * Retrieves the current user's personal read receipt to a given channel
     * @param channelId   The channel identifier
     * @return            current user's personal read receipt to the channel
     */
    public static double retrievePersonalReadReceipt(final long channelId) {
        // Looks up the current account's own subscription to this channel, limited to one row.
        final Cursor mambaReadSubscriptionCursor = DatabaseManager.getInstance().getReadableDatabase().query(
                "channel_subscription",
                new String[] { "read_receipt" },
                String.format(Locale.US, "%s = %d AND %s = %d",
                        "subscriber_id",
                        AccountManager.getInstance().getEntityId(),
                        "channel_id",
                        channelId),
                null,
                null,
                null,
                null,
                "1");

        mambaReadSubscriptionCursor.moveToFirst();

        // Defaults to 0 when the current account has no subscription row, which is the same value
        // as a stored receipt of zero.
        double currentUserReadReceipt = 0f;
        if (!mambaReadSubscriptionCursor.isAfterLast()) {
            currentUserReadReceipt = mambaReadSubscriptionCursor.getDouble(
                    mambaReadSubscriptionCursor.getColumnIndex("read_receipt"));
        }
        mambaReadSubscriptionCursor.close();

        return currentUserReadReceipt;
    }


    /**
     * Retrieves the latest read receipt time stamp
     * from local database given a channel
     * @param channelId  The channel identifier
     * @return the latest read receipt time stamp
     */
    public static double retrieveMostRecentReadReceiptUpdatedTime(final long channelId) {
        // Sorting read_receipt_updated descending with a limit of "1" yields the largest update
        // time in the channel, for example rows 10.5 and 12.0 give 12.0.
        final Cursor mambaReadSubscriptionUpdatedTimeCursor = DatabaseManager.getInstance().getReadableDatabase().query(
                "channel_subscription",
                new String[] { "read_receipt_updated" },
                String.format(Locale.US, "%s = %d",
                        "channel_id",
                        channelId),
                null,
                null,
                null,
                "read_receipt_updated DESC",
                "1");

        mambaReadSubscriptionUpdatedTimeCursor.moveToFirst();

        // Returns 0 when the channel has no subscription rows.
        double latestReadReceiptTime = 0f;
        if (!mambaReadSubscriptionUpdatedTimeCursor.isAfterLast()) {
            latestReadReceiptTime = mambaReadSubscriptionUpdatedTimeCursor.getDouble(
                    mambaReadSubscriptionUpdatedTimeCursor.getColumnIndex("read_receipt_updated"));
        }
        mambaReadSubscriptionUpdatedTimeCursor.close();

        return latestReadReceiptTime;
    }

    /**
     * Method to retrieve whether subscriber is currently at the
     * channel place, currently checked out of the place, or never checked in.
     * @param channelId       the channel
     * @param subscriberId    the subscriber
     * @return one of PRESENCE_HERE, PRESENCE_CHECKED_OUT, or PRESENCE_NON_MEMBER
     */
    public static @ChannelPresence int retrieveChannelPresence(final long subscriberId, final long channelId) {
        // The WHERE names subscriber_id and channel_id unqualified; both resolve to
        // channel_subscription columns, and the join also requires the participant's place to
        // equal the subscription's place.
        final String rawSubscriberSubscriptionQuery = String.format(Locale.US,
                "SELECT %s.%s FROM %s JOIN %s ON (%s.%s = %s.%s AND %s.%s = %s.%s AND %s.%s = %s.%s) WHERE %s = %d AND %s = %d",
                "chat_participant", "checked_in",
                "chat_participant",
                "channel_subscription",
                "chat_participant", "global_id",
                "channel_subscription", "subscriber_id",
                "chat_participant", "place_id",
                "channel_subscription", "place_id",
                "chat_participant", "place_type",
                "channel_subscription", "place_type",
                "subscriber_id", subscriberId,
                "channel_id", channelId);

        // Only the first joined row is examined, and only its checked_in column is selected.
        final Cursor cursor = DatabaseManager.getInstance().getReadableDatabase().rawQuery(rawSubscriberSubscriptionQuery, null);

        cursor.moveToFirst();

        // Subscriber is never there
        if (cursor.isAfterLast()) {
            cursor.close();
            return PRESENCE_NON_MEMBER;
        }

        // Subscriber has checked participant record
        final int isCheckedIn = cursor.getInt(cursor.getColumnIndex("checked_in"));
        // checked_in of 0 gives PRESENCE_CHECKED_OUT; any other value, such as 1, falls through to
        // PRESENCE_HERE.
        if (isCheckedIn == 0) {
            cursor.close();
            return PRESENCE_CHECKED_OUT;
        }

        // The cursor is closed on every return path before the code is returned.
        cursor.close();
        return PRESENCE_HERE;
    }

    /* ChannelPresence annotation */
    private @interface ChannelPresence {
    }
}
