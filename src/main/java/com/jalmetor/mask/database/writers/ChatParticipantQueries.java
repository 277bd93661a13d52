/*
 * Writes to the chat_participant table and keeps dependent subscription, channel and
 * anonymous-post data in step with it. Every public method returns the set of table names it
 * changed, for callers to act on. Delete methods remove participants by place or by id, then pass
 * the same filter to follow-up operations in other query classes. Update methods apply parsed or
 * JSON participant data, flag bits, the current account's profile and check-outs. Follow-ups go
 * through QueryTask with default options, so they run synchronously on the calling thread while
 * the caller's transaction is still open, without table notifications. Several methods post
 * coordinator or message-center work to the main looper once their transaction has ended.
 */
package com.jalmetor.mask.database.writers;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.parsers.ChatParticipantParser;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.CollectionsUtil;
import com.jalmetor.mask.util.LogWriter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatParticipantQueries {
    /**
     * Log tag used when participant parsing fails in updateParticipants.
     */
    private static String TAG = ChatParticipantQueries.class.getName();

    /**
     * Removal operations; each returns changed table names instead of notifying listeners itself.
     */
    public static class Delete {
        /**
         * Deletes participants whose place is neither the given place nor the anywhere place, then
         * applies the same filter to subscriptions, channel subscription times, anonymous post
         * sender names and recipients. Everything runs before setTransactionSuccessful, so an
         * exception from any step rolls back the participant delete and propagates.
         */
        public static Set<String> removeNonChatroomVisitors(final PlaceIdentifier placeIdentifier) {
            Set<String> changedTables = new HashSet<>();
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            SQLiteDatabase database = databaseManager.getWritableDatabase();

            database.beginTransaction();
            try {
                final PlaceIdentifier anywherePlace = PlaceHelper.getAnywhereIdentifier(true);

                // For place 42 of type venue and an anywhere place 7 of type any, this yields
                // (place_id != 42 OR place_type != 'venue') AND (place_id != 7 OR place_type !=
                // 'any'), so rows at either place survive. The anywhere values are concatenated
                // into the format text, while the given place goes through placeholders.
                final String whereClauseFormat = "(%s != %d OR %s != '%s') "
                        + "AND (%s != " + anywherePlace.getPlaceId() + " OR %s != '" + anywherePlace.getPlaceType() + "')";
                String whereClause = String.format(Locale.US, whereClauseFormat,
                        "place_id", placeIdentifier.getPlaceId(),
                        "place_type", placeIdentifier.getPlaceType(),
                        "place_id", "place_type");

                // Only a positive row count marks chat_participant as changed.
                int rowsDeleted = deleteWhere(databaseManager, whereClause);
                if (rowsDeleted > 0) {
                    changedTables.add("chat_participant");
                }

                // The anonymous Callable can only capture the final whereClauseFormat and
                // placeIdentifier, so it rebuilds the same clause string rather than reusing
                // whereClause.
                changedTables.addAll(QueryTask.build(new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() {
                        return ChannelSubscriptionQueries.Delete.deleteSubscription(String.format(Locale.US, whereClauseFormat,
                                "place_id", placeIdentifier.getPlaceId(),
                                "place_type", placeIdentifier.getPlaceType(),
                                "place_id", "place_type"));
                    }
                }).run());

                changedTables.addAll(QueryTask.build(new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() {
                        return ChannelQueries.Update.clearLastSubscriptionChangeTime(String.format(Locale.US, whereClauseFormat,
                                "place_id", placeIdentifier.getPlaceId(),
                                "place_type", placeIdentifier.getPlaceType(),
                                "place_id", "place_type"));
                    }
                }).run());

                changedTables.addAll(QueryTask.build(new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() {
                        // null is passed as the place here, whereas checkout passes the
                        // checked-out place.
                        return AnonymousPostItemQueries.Update.updateSenderNamesForCheckOut(null,
                                String.format(Locale.US, whereClauseFormat,
                                        "place_id", placeIdentifier.getPlaceId(),
                                        "place_type", placeIdentifier.getPlaceType(),
                                        "place_id", "place_type"));
                    }
                }).run());

                changedTables.addAll(QueryTask.build(new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() {
                        return AnonymousPostItemRecipientQueries.Update.updateRecipientsForCheckOut(null,
                                String.format(Locale.US, whereClauseFormat,
                                        "place_id", placeIdentifier.getPlaceId(),
                                        "place_type", placeIdentifier.getPlaceType(),
                                        "place_id", "place_type"));
                    }
                }).run());

                // Without this call, endTransaction in the finally block rolls the transaction
                // back.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

            return changedTables;
        }

        /**
         * Deletes every participant outside the anywhere place, which is looked up with false,
         * unlike removeNonChatroomVisitors. The same filter goes to the four follow-up operations,
         * all in one transaction.
         */
        public static Set<String> removeAllCheckinableVisitors() {
            Set<String> changedTables = new HashSet<>();
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            SQLiteDatabase database = databaseManager.getWritableDatabase();

            database.beginTransaction();
            try {
                final PlaceIdentifier anywherePlace = PlaceHelper.getAnywhereIdentifier(false);

                String whereClauseFormat = null;
                // If the anywhere place is empty the clause stays null, so SQLiteDatabase.delete
                // removes every chat_participant row and the follow-ups receive null too.
                // Otherwise, for anywhere id 7 of type any, the clause is place_id != 7 OR
                // place_type != 'any'.
                if (!PlaceHelper.isEmpty(anywherePlace)) {
                    whereClauseFormat = "%s != " + anywherePlace.getPlaceId() + " OR %s != '" + anywherePlace.getPlaceType() + "'";
                }
                String whereClause = whereClauseFormat == null ? null : String.format(Locale.US, whereClauseFormat,
                        "place_id",
                        "place_type"
                );

                int rowsDeleted = deleteWhere(databaseManager, whereClause);
                if (rowsDeleted > 0) {
                    changedTables.add("chat_participant");
                }

                // whereClauseFormat is assigned twice, so it cannot be captured by the anonymous
                // classes; this final copy can.
                final String fWhereClauseFormat = whereClauseFormat;
                changedTables.addAll(QueryTask.build(new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() {
                        return ChannelSubscriptionQueries.Delete.deleteSubscription(fWhereClauseFormat == null ? null : String.format(Locale.US, fWhereClauseFormat,
                                "place_id",
                                "place_type"
                        ));
                    }
                }).run());

                changedTables.addAll(QueryTask.build(new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() {
                        return ChannelQueries.Update.clearLastSubscriptionChangeTime(fWhereClauseFormat == null ? null : String.format(Locale.US, fWhereClauseFormat,
                                "place_id",
                                "place_type"
                        ));
                    }
                }).run());

                changedTables.addAll(QueryTask.build(new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() {
                        return AnonymousPostItemQueries.Update.updateSenderNamesForCheckOut(null,
                                fWhereClauseFormat == null ? null : String.format(Locale.US, fWhereClauseFormat,
                                        "place_id",
                                        "place_type"
                        ));
                    }
                }).run());

                changedTables.addAll(QueryTask.build(new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() {
                        return AnonymousPostItemRecipientQueries.Update.updateRecipientsForCheckOut(null,
                                fWhereClauseFormat == null ? null : String.format(Locale.US, fWhereClauseFormat,
                                        "place_id",
                                        "place_type"
                        ));
                    }
                }).run());

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

            return changedTables;
        }

        /**
         * Deletes every chat_participant row for the global id, at any place, then every channel
         * subscription whose subscriber_id is that id. No transaction wraps the two steps, so the
         * first delete stays even if the second one throws.
         */
        public static Set<String> blockParticipant(long globalId) {
            Set<String> changedTables = new HashSet<>();
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            String whereClause = String.format(Locale.US, "%s = %d",
                    "global_id",
                    globalId
            );

            int rowsDeleted = deleteWhere(databaseManager, whereClause);
            if (rowsDeleted > 0) {
                changedTables.add("chat_participant");
            }
            final long fGlobalId = globalId;
            changedTables.addAll(QueryTask.build(() -> ChannelSubscriptionQueries.Delete.deleteSubscription(String.format(Locale.US, "%s = %d",
                    "subscriber_id",
                    fGlobalId
            ))).run());

            return changedTables;
        }

        /**
         * Runs a raw delete on chat_participant with no bound arguments and returns
         * SQLiteDatabase.delete's row count. A null clause removes all rows.
         */
        private static int deleteWhere(SQLiteOpenHelper sqLiteOpenHelper, String whereClause) {
            SQLiteDatabase database = sqLiteOpenHelper.getWritableDatabase();
            return database.delete("chat_participant", whereClause, null);
        }    }

    /**
     * Write operations that either change rows in place or delegate the write to a parser.
     */
    public static class Update {
        /**
         * Lets the parser write participants inside one transaction and returns the tables it
         * reports. Any exception is logged and swallowed: the transaction rolls back and an empty
         * set comes back, because addAll never ran.
         */
        public static Set<String> updateParticipants(final ChatParticipantParser parser) {
            Set<String> changedTables = new HashSet<>();

            SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            boolean parsed = false;
            try {
                changedTables.addAll(parser.parseChatParticipants());
                sqLiteDatabase.setTransactionSuccessful();
                parsed = true;
            } catch (Exception ex) {
                LogWriter.writeLog(Log.ERROR, TAG, "Error while parsing participants: " + ex);
            } finally {
                sqLiteDatabase.endTransaction();
                // The coordinator hears about parsed ids only after a successful commit. The call
                // is posted, so it runs later on the main thread, after endTransaction.
                if (parsed && parser.getParsedParticipantIds() != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        ChatroomChannelCoordinator.getInstance().handleDirectMessageChange(parser.getParsedParticipantIds());
                    });
                }
            }

            return changedTables;
        }

        /**
         * Sets the revealFlag bits with one raw UPDATE and no transaction. For my_flag 1 and
         * revealFlag 4 the new value is 1|4 = 5. chat_participant is reported as changed even when
         * no id matches.
         */
        public static Set<String> updateChatParticipantsWithMyRevealFlag(Set<Long> chatParticipantIds, int revealFlag) {
            SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().getWritableDatabase();
            //NOTE: the bit flag operation will turn on the bit provided rather than setting them all
            String updateStatement = String.format(Locale.US, "update %s SET %s = %s|%d WHERE %s IN (%s)",
                    "chat_participant",
                    "my_flag", "my_flag", revealFlag,
                    "global_id", ChatParticipant.convertCollectionToSQLList(chatParticipantIds)
            );
            sqLiteDatabase.execSQL(updateStatement);
            return new HashSet<>(Collections.singletonList("chat_participant"));
        }

        /**
         * Applies each JSON relationship record to every stored participant sharing its global id,
         * inside one transaction. The resulting name and image then go into direct-message
         * channels, anonymous posts and recipients. The caller's
         * relationshipsUpdatedParticipantIds receives each record id and is the same set later
         * handed to the coordinator, not a copy. chat_participant is always reported as changed.
         */
        public static Set<String> updateRelationships(JSONArray relationships, Set<Long> relationshipsUpdatedParticipantIds) {
            Set<String> changedTables = new HashSet<>(Collections.singletonList("chat_participant"));
            Set<Long> newFlagsParticipantIds = new HashSet<>();

            final Handler handler = new Handler(Looper.getMainLooper());
            final DatabaseManager instance = DatabaseManager.getInstance();
            SQLiteDatabase sqLiteDatabase = instance.getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            // Becomes true when, for any record, the first stored row's gender differs from the
            // record. Only that first row is compared.
            boolean shouldPostGenderChange = false;
            try {
                int relationshipsSize = relationships.length();
                for (int i = 0; i < relationshipsSize; i++) {
                    JSONObject relationship = relationships.optJSONObject(i);
                    final TempAnonymousEntity tempEntity = new TempAnonymousEntity(relationship);
                    // The id is added before any lookup, so ids with no stored participant are
                    // still passed to the coordinator.
                    relationshipsUpdatedParticipantIds.add(tempEntity.mId);

                    // The record's own place goes in first, so at that place its data wins over
                    // stored rows.
                    Map<PlaceIdentifier, TempAnonymousEntity> accessibleDMs = new HashMap<>();
                    if (!tempEntity.getPlaceIdentifier().isEmpty()) {
                        accessibleDMs.put(tempEntity.getPlaceIdentifier(), tempEntity);
                    }

                    List<ChatParticipant> tempChatParticipants = ChatParticipant.findAllChatParticipantsByGlobalId(instance, tempEntity.mId);
                    if (!CollectionsUtil.isEmpty(tempChatParticipants)) {
                        shouldPostGenderChange |= tempChatParticipants.get(0).getGender() != tempEntity.mGender;
                        for (ChatParticipant chatParticipant : tempChatParticipants) {
                            int oldFlags = chatParticipant.getTheirFlag();
                            // Read receipts need refreshing when their_flag goes from 0 to
                            // non-zero, when bit 4 differs, or when the relationship flag flips.
                            // Example: old 5 and new 1 give 5^1 = 4, and 4 & 4 > 0, so the id is
                            // added. Old 3 and new 1 give 2 & 4 = 0, which adds nothing unless the
                            // relationship changed.
                            if (oldFlags == 0 && tempEntity.mTheirFlag > 0) {
                                newFlagsParticipantIds.add(chatParticipant.getGlobalId());
                            } else if (((oldFlags ^ tempEntity.mTheirFlag) & 4) > 0 ||
                                    chatParticipant.doesPersonalRelationshipExist() != tempEntity.mRelationshipExists) {
                                newFlagsParticipantIds.add(chatParticipant.getGlobalId());
                            }
                            // The same JSON record updates each stored row, passing that row's
                            // current checked-in state back in.
                            chatParticipant.update(relationship, chatParticipant.isCheckedIn(), false, false);
                            // Stored rows only fill places not already in the map.
                            if (!accessibleDMs.containsKey(chatParticipant.getPlaceIdentifier())) {
                                accessibleDMs.put(chatParticipant.getPlaceIdentifier(), new TempAnonymousEntity(chatParticipant));
                            }
                        }
                    }

                    // These three helpers run synchronously once per record, each with that
                    // record's map.
                    changedTables.addAll(QueryTask.build(() -> ChannelQueries.Update.updateDirectMessage(tempEntity.mId, accessibleDMs,
                            true, tempEntity.getNonVisitorName(), tempEntity.mImage)).run());

                    changedTables.addAll(QueryTask.build(() -> AnonymousPostItemQueries.Update.updateAnonymousPostsForReveal(tempEntity.mId,
                            accessibleDMs, tempEntity.getNonVisitorName(), tempEntity.mImage)).run());

                    changedTables.addAll(QueryTask.build(() -> AnonymousPostItemRecipientQueries.Update.updateRecipientsForPotentialNameChange(tempEntity.mId,
                            accessibleDMs, tempEntity.mName)).run());
                }

                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                sqLiteDatabase.endTransaction();
                // Posted in finally, so the coordinator is notified even if the loop threw. It
                // reads the caller's set when the post runs on the main thread.
                handler.post(() -> ChatroomChannelCoordinator.getInstance().handleDirectMessageChange(relationshipsUpdatedParticipantIds));
            }

            final boolean fShouldPostGenderChange = shouldPostGenderChange;
            // These posts only happen when the try block completed normally; an exception leaves
            // the method before this point.
            if (fShouldPostGenderChange) {
                handler.post(() -> ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.MSG_REFRESH_CHATROOM_INFO)));
            }

            if (newFlagsParticipantIds.size() > 0) {
                // The ids travel as the Message obj of FORCE_REFRESH_READ_RECEIPTS.
                handler.post(() -> ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.ApplicationMessage.FORCE_REFRESH_READ_RECEIPTS, newFlagsParticipantIds)));
            }

            return changedTables;
        }

        /**
         * Writes the current account's profile into its own row, found by AccountManager's entity
         * id. A null image, phone number or expertise is stored as an empty string or -1, while
         * email is put as is. name and user_friendly_name both get the trimmed full name.
         */
        public static Set<String> updateSelf(TempEntity myself) {
            Set<String> changedTables = new HashSet<>();
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            SQLiteDatabase database = databaseManager.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("name", myself.getFullName().trim());
            values.put("user_friendly_name", myself.getFullName().trim());
            values.put("image_url", myself.mImage == null ? "" : myself.mImage);
            values.put("email", myself.mEmail);
            values.put("phone_number", myself.mPhoneNumber == null ? "" : myself.mPhoneNumber);
            values.put("expertise_id", myself.mExpertise == null ? -1L : myself.mExpertise.mId);
            values.put("expertise_name", myself.mExpertise == null ? "" : myself.mExpertise.mName);
            values.put("gender", myself.mGender);

            boolean rowChanged =
                    database.update(
                            "chat_participant", values,
                            String.format(Locale.US, "%s = %d",
                                    "global_id",
                                    AccountManager.getInstance().getEntityId()
                            ),
                            null
                    ) > 0;

            // chat_participant is reported only when a row matched, so nothing is signalled if the
            // account has no participant row.
            if (rowChanged) {
                changedTables.add("chat_participant");
            }
            return changedTables;
        }

        /**
         * Checks the listed users out of one place in a transaction, blanks the names of some of
         * them, and updates posts, recipients and direct-message names for them. chat_participant
         * is always reported. The coordinator is posted the ids in finally, even when a step
         * throws.
         */
        public static Set<String> checkout(Set<Long> checkedOutUserIds, PlaceIdentifier placeIdentifier, long accountId, long messageTime) {
            Set<String> changedTables = new HashSet<>(Collections.singletonList("chat_participant"));
            SQLiteDatabase database = DatabaseManager.getInstance().getWritableDatabase();

            database.beginTransaction();
            try {
                String idList = ChatParticipant.convertCollectionToSQLList(checkedOutUserIds);
                // Clears checked_in for the listed users at this place. last_updated changes only
                // on the row whose global_id equals accountId. Example: ids 5 and 9, accountId 9
                // and messageTime 1000 leave both rows with checked_in 0; row 9 gets last_updated
                // 1000 and row 5 keeps its value.
                database.execSQL(String.format(Locale.US, "update %s SET %s = 0, %s = CASE WHEN %s = %d THEN %d ELSE %s END WHERE %s IN (%s) AND %s = %d AND %s = '%s'",
                        "chat_participant",
                        "checked_in",
                        "last_updated", "global_id", accountId, messageTime, "last_updated",
                        "global_id", idList,
                        "place_id", placeIdentifier.getPlaceId(),
                        "place_type", placeIdentifier.getPlaceType()
                ));

                // Blanks the names and sets the lowest rank only where
                // personal_relationship_exists is 0, neither of the two low bits of their_flag is
                // set, and name contains a digit per glob *[0-9]*. Example: their_flag 4 gives 4 &
                // 3 = 0 and qualifies; their_flag 2 gives 2 and is left alone.
                ContentValues values = new ContentValues();
                values.put("name", "");
                values.put("anonymous_id", "");
                values.put("user_friendly_name", "");
                values.put("rank", ChatParticipant.RANK_LOWEST);

                database.update(
                        "chat_participant", values,
                        String.format(Locale.US,
                                "%s IN (%s) AND %s = %d AND %s = '%s' AND %s = 0 AND (%s & %d) = 0 AND %s glob '%s'",
                                "global_id", idList,
                                "place_id", placeIdentifier.getPlaceId(),
                                "place_type", placeIdentifier.getPlaceType(),
                                "personal_relationship_exists", "their_flag", 3, "name", "*[0-9]*"
                        ),
                        null);

                // Unlike the delete paths, these pass the place itself and filter on the
                // checked-out ids through sender_id or global_id.
                changedTables.addAll(QueryTask.build(() -> AnonymousPostItemQueries.Update.updateSenderNamesForCheckOut(placeIdentifier,
                        String.format(Locale.US, "%s IN (%s)", "sender_id", idList))).run());
                changedTables.addAll(QueryTask.build(() -> AnonymousPostItemRecipientQueries.Update.updateRecipientsForCheckOut(placeIdentifier,
                        String.format(Locale.US, "%s IN (%s)", "global_id", idList))).run());
                changedTables.addAll(QueryTask.build(() -> ChannelQueries.Update.removeDirectMessageNames(checkedOutUserIds, placeIdentifier, false)).run());
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                new Handler(Looper.getMainLooper()).post(
                        () -> ChatroomChannelCoordinator.getInstance().handleDirectMessageChange(checkedOutUserIds)
                );
            }

            return changedTables;
        }    }
}
