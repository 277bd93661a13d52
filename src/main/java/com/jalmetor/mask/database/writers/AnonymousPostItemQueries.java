/*
 * Deletes and updates rows of the anonymous_post_item table through the shared DatabaseManager,
 * using static methods grouped into the nested Delete and Update classes. Most methods build a
 * WHERE clause or a full UPDATE statement by string formatting, run it on the writable database
 * and return a set of table names to report, which callers merge. Several methods add "channel" to
 * that set, or run a channel update through QueryTask and merge its result. The methods that
 * rewrite sender name and profile fields skip the signed-in account's entity id from
 * AccountManager, except updateOwnAnonymousPosts, which targets only that id.
 */
package com.jalmetor.mask.database.writers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.objects.AnonymousPostItemRecipientHelper;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.parsers.AnonymousPostItemParser;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.net.TransferStatus;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.OpenGraphObject;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.CollectionsUtil;
import com.jalmetor.mask.util.LogWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state. Each static method in Delete and Update fetches the database from
 * DatabaseManager.getInstance() on every call.
 */
public class AnonymousPostItemQueries {
    /**
     * Delete methods report "anonymous_post_item" only when at least one row was removed, plus any
     * tables returned by follow-up channel updates.
     */
    public static class Delete {
        public static Set<String> deleteTransferringAndFailedAndTemporaryPosts(boolean deleteTemporary) {
            // Matches rows whose status is either STATUS_TRANSFERRING or STATUS_FAILED. Locale.US
            // keeps the formatted numbers in ASCII digits.
            String where = String.format(Locale.US, "%s = %d OR %s = %d",
                    "transfer_status", TransferStatus.STATUS_TRANSFERRING.getValue(),
                    "transfer_status", TransferStatus.STATUS_FAILED.getValue());
            // The added clause is joined with OR, so rows with a negative global_id are removed
            // whatever their status; for example, a sent row with global_id -3 matches.
            if (deleteTemporary) {
                where += String.format(Locale.US, " OR %s < 0", "global_id");
            }

            int count = deleteWhere(DatabaseManager.getInstance(), where);
            // Only the post table is reported, and no channel row is touched here.
            return count > 0 ? new HashSet<>(Collections.singletonList("anonymous_post_item")) : new HashSet<>();
        }

        public static Set<String> deleteFromChannel (long channelId) {
            // Removes every post of the channel, whatever its transfer status.
            String where = String.format(Locale.US, "%s = %d", "channel_id", channelId);
            int count = deleteWhere(DatabaseManager.getInstance(), where);
            Set<String> updatedTables = new HashSet<>();
            if (count > 0) {
                updatedTables.add("anonymous_post_item");
            }

            return updatedTables;
        }
    
        /**
         * Removes only the channel's STATUS_DRAFT rows, leaving sent, failed and transferring
         * posts in place.
         */
        public static Set<String> deleteDraftMessages(long channelId, boolean shouldUpdateChannelDraft) {
            String where = String.format(Locale.US, "%s = %d AND %s = %d",
                    "channel_id", channelId,
                    "transfer_status", TransferStatus.STATUS_DRAFT.getValue());

            int count = deleteWhere(DatabaseManager.getInstance(), where);
            Set<String> updatedTables = new HashSet<>();
            if (count > 0) {
                updatedTables.add("anonymous_post_item");
            }

            if (shouldUpdateChannelDraft) {
                // Passing null clears the draft message id stored on the channel.
                // createDraftMessage passes false because it writes a new draft id right
                // afterwards.
                updatedTables.addAll(QueryTask.build(() -> ChannelQueries.Update.updateChannelDraftMessage(channelId, null)).run());
            }

            return updatedTables;
        }

        /**
         * Deletes drafts across chatrooms, but never at the place PlaceHelper returns as the
         * anywhere identifier.
         */
        public static Set<String> deleteDraftMessagesFromCheckinableChatroom(PlaceIdentifier exceptPlaceIdentifier) {
            String where = String.format(Locale.US, "%s = %d",
                    "transfer_status", TransferStatus.STATUS_DRAFT.getValue());

            // A draft at the anywhere place is kept only when both its place_id and place_type
            // equal that identifier, because the clause needs at least one of them to differ.
            PlaceIdentifier whatsAroundIdentifier = PlaceHelper.getAnywhereIdentifier(true);

            where += String.format(Locale.US, " AND (%s != %d OR %s != '%s')",
                    "place_id", whatsAroundIdentifier.getPlaceId(),
                    "place_type", whatsAroundIdentifier.getPlaceType());

            // When given, the clause is narrowed with AND to rows whose place_id and place_type
            // both equal exceptPlaceIdentifier, so only drafts at that place are deleted. With
            // null, drafts at every place other than the anywhere place are deleted.
            if (exceptPlaceIdentifier != null) {
                where += String.format(Locale.US, " AND (%s = %d AND %s = '%s')",
                        "place_id", exceptPlaceIdentifier.getPlaceId(),
                        "place_type", exceptPlaceIdentifier.getPlaceType());
            }

            int count = deleteWhere(DatabaseManager.getInstance(), where);
            Set<String> updatedTables = new HashSet<>();
            if (count > 0) {
                updatedTables.add("anonymous_post_item");
            }

            return updatedTables;
        }

        /**
         * Goes through the private delete helper, so the channels that held these posts get their
         * last message recomputed. The id list text comes from
         * AnonymousPostItem.convertCollectionToSQLList.
         */
        public static Set<String> deleteByGlobalIds(Set<Long> globalIds) {
            String where = String.format("%s IN (%s)", "global_id", AnonymousPostItem.convertCollectionToSQLList(globalIds));
            return delete(where);
        }

        /**
         * Matches posts the sender wrote and also every post in channels whose channel_creator_id
         * is that sender. Those channels' last messages are then refreshed.
         */
        public static Set<String> deleteAllBySender(long senderId) {
            String where = String.format(Locale.US, "%s = %d OR %s = %d",
                    "sender_id", senderId, "channel_creator_id", senderId);
            return delete(where);
        }

        /**
         * The channel ids must be read before the delete runs, because afterwards the matching
         * rows and their channel_id values are gone. The set removes duplicates, so a channel
         * holding five matching posts is refreshed once.
         */
        private static Set<String> delete(String where) {
            final Set<Long> updatedChannelIds = new HashSet<>();
            SQLiteDatabase db = DatabaseManager.getInstance().getReadableDatabase();
            Cursor cursor = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s", "channel_id", "anonymous_post_item", where), null);
            // On an empty result, moveToFirst leaves the cursor past the last row, so the loop
            // body never runs and no channel ids are collected.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                updatedChannelIds.add(cursor.getLong(cursor.getColumnIndex("channel_id")));
                cursor.moveToNext();
            }
            cursor.close();

            int count = deleteWhere(DatabaseManager.getInstance(), where);
            // The channel refresh runs even when no rows were deleted. Its returned set becomes
            // the result, and the post table is added to it.
            Set<String> updatedTables = QueryTask.build(() -> ChannelQueries.Update.updateChannelsLastMessage(new ArrayList<>(updatedChannelIds))).run();
            if (count > 0) {
                updatedTables.add("anonymous_post_item");
            }

            return updatedTables;
        }

        /**
         * Returns the number of rows SQLiteDatabase.delete removed, and callers report the table
         * only when that count is above zero. The WHERE text already contains every value, so no
         * bind arguments are passed.
         */
        private static int deleteWhere(SQLiteOpenHelper dbHelper, String where) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.delete("anonymous_post_item", where, null);
        }


    }

    /**
     * Update methods rewrite transfer state, drafts, link previews and sender profile fields of
     * stored posts, and each returns the table names it reports as changed.
     */
    public static class Update {
        /**
         * Replaces the channel's draft. The channel's existing drafts are deleted first without
         * clearing the channel pointer, a new local item is built with STATUS_DRAFT, and its
         * global id is written to the channel as the draft message id.
         */
        public static Set<String> createDraftMessage(TempCheckIn checkIn, TempChannel channelInfo, String message, List<AttachmentResource> imageAttachmentResources,
                                                     List<TempAnonymousEntity> recipients, Long openGraphId) {
            Set<String> updatedTables = new HashSet<>();
            // Deleting before creating keeps the channel's old drafts from staying beside the new
            // one. The delete's own result is discarded because the post table is reported
            // unconditionally below.
            Delete.deleteDraftMessages(channelInfo.mId, false);
            AnonymousPostItem createdItem = AnonymousPostItem.createLocalAnonymousPostItem(checkIn, channelInfo, message, imageAttachmentResources, recipients, openGraphId, TransferStatus.STATUS_DRAFT, false);
            updatedTables.add("anonymous_post_item");

            // Copied into a final local so the lambda passed to QueryTask can capture it.
            final long draftMessageId = createdItem.getGlobalId();
            updatedTables.addAll(QueryTask.build(() -> ChannelQueries.Update.updateChannelDraftMessage(channelInfo.mId, draftMessageId)).run());

            return updatedTables;
        }

        /**
         * Applies the server reply for a sent post. The local id and the server id from data's
         * "id" field are looked up together to learn whether the server's copy is already stored.
         * If neither id is found, an empty set is returned.
         */
        public static Set<String> finalizeTransfer(long oldGlobalId, JSONObject data, long channelId) {
            Set<String> updatedTables = new HashSet<>();

            DatabaseManager dbHelper = DatabaseManager.getInstance();
            long newGlobalId = data.optLong("id");
            Map<Long, AnonymousPostItem> items = AnonymousPostItem.createAnonymousPostItemsMapByGlobalIds(dbHelper, new HashSet<>(Arrays.asList(oldGlobalId, newGlobalId)), null);

            if (!items.isEmpty()) {
                if (items.containsKey(newGlobalId)) {
                    // The sent post is already stored under its server id, so the local copy is dropped
                    final AnonymousPostItem item = items.get(oldGlobalId);

                    // When no row remains under the old local id, nothing is deleted and an empty
                    // set is returned.
                    if (item != null) {
                        item.delete(false);
                        return Collections.singleton("anonymous_post_item");
                    }

                    return Collections.emptySet();
                }

                // Reaching this point means the map is not empty but has no entry under the server
                // id, so the entry under the old local id is the one to update.
                final AnonymousPostItem item = items.get(oldGlobalId);

                // The parser takes an array, so the single post object is wrapped in a one-element
                // JSONArray.
                JSONArray attachments = new JSONArray();
                attachments.put(data);

                AnonymousPostItemParser postParser = new AnonymousPostItemParser(attachments, channelId, true);
                // Recipients are parsed only when both recipient_ids and recipients_info are
                // present and non-null in data; otherwise update receives an empty recipient map.
                item.update(data,
                        data.isNull("recipient_ids") || data.isNull("recipients_info") ? new HashMap<>() : AnonymousPostItemRecipientHelper.createRecipientIdMap(postParser.parseRecipientListFromJSON()),
                        false);

                // Only a post still in STATUS_TRANSFERRING moves to STATUS_SENT, and any other
                // status left after update is kept.
                if (item.getTransferStatus() == TransferStatus.STATUS_TRANSFERRING.getValue()) {
                    item.setTransferStatus(TransferStatus.STATUS_SENT.getValue());
                }

                // The recipient table is reported too, because update was given a recipient map.
                updatedTables.addAll(Arrays.asList("anonymous_post_item", "anonymous_post_item_recipient"));

                item.save(false);

                // The channel's last message is replaced only when the channel has none or this
                // post is newer. For example, a post dated 1000 replaces a last message dated 900
                // but not one dated 1200. The last viewed time moves to the same date.
                Channel channel = Channel.findChannel(dbHelper, channelId, true);
                if (channel != null && (channel.getLastMessage() == null || item.getDate() > channel.getLastMessage().getDate())) {
                    channel.setLastMessageId(item.getGlobalId());
                    channel.setLastViewedTime(item.getDate());
                    updatedTables.add("channel");
                    channel.save(false);
                }
            }

            return updatedTables;
        }

        /**
         * Marks a post failed only if it is still STATUS_TRANSFERRING, so a post that is already
         * sent keeps its status. The item is saved whether or not its status changed, and the post
         * table is reported whenever the item exists.
         */
        public static Set<String> failTransfer(long globalId) {
            AnonymousPostItem item = AnonymousPostItem.findOneByGlobalId(DatabaseManager.getInstance(), globalId);

            if (item != null) {
                if (item.getTransferStatus() == TransferStatus.STATUS_TRANSFERRING.getValue()) {
                    item.setTransferStatus(TransferStatus.STATUS_FAILED.getValue());
                }

                item.save(false);
            }

            return item == null ? new HashSet<>() : new HashSet<String>(Collections.singletonList("anonymous_post_item"));
        }

        /**
         * Moves every STATUS_SENT row in all channels to STATUS_VALIDATED in one UPDATE, leaving
         * rows in other states untouched.
         */
        public static Set<String> validatePosts() {
            ContentValues values = new ContentValues();
            values.put("transfer_status", TransferStatus.STATUS_VALIDATED.getValue());

            SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
            int count = db.update(
                    "anonymous_post_item",
                    values,
                    String.format(Locale.US, "%s = %d", "transfer_status", TransferStatus.STATUS_SENT.getValue()),
                    null
            );

            return count > 0 ? new HashSet<>(Collections.singletonList("anonymous_post_item")) : new HashSet<>();
        }

        /**
         * A null openGraphObject is stored as an empty string rather than SQL NULL. The table is
         * reported only when a row matched and shouldNotifyListeners is true, so a false flag
         * gives an empty set even after a successful write.
         */
        public static Set<String> updateOpenGraphObject(long globalId, OpenGraphObject openGraphObject, boolean shouldNotifyListeners) {
            ContentValues values = new ContentValues();
            values.put("content_link_graph_object", openGraphObject == null ? "" : openGraphObject.toJSONString());

            SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
            int updateCount = db.update(
                    "anonymous_post_item",
                    values,
                    String.format(Locale.US, "%s = %d", "global_id", globalId),
                    null
            );

            return updateCount > 0 && shouldNotifyListeners ? new HashSet<String>(Collections.singletonList("anonymous_post_item")) : new HashSet<>();
        }

        /**
         * Sets reference_message_hidden on the row whose global_id equals messageId. If no row
         * matches, an empty set is returned.
         */
        public static Set<String> hideReferenceMessage(long messageId) {
            ContentValues values = new ContentValues();
            values.put("reference_message_hidden", true);

            SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
            int count = db.update(
                    "anonymous_post_item",
                    values,
                    String.format(Locale.US, "%s = %d", "global_id", messageId),
                    null
            );

            return count > 0 ? new HashSet<>(Collections.singletonList("anonymous_post_item")) : new HashSet<>();
        }

        /**
         * Runs parseMessages inside one transaction on the writable database.
         * setTransactionSuccessful is reached only if parsing returns normally. If parsing throws,
         * endTransaction in the finally block rolls back the writes made in the transaction, and
         * the exception propagates to the caller.
         */
        public static Set<String> updateMessages(AnonymousPostItemParser postItemParser) {
            Set<String> updatedTables = new HashSet<>();

            SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
            db.beginTransaction();
            try {
                updatedTables.addAll(postItemParser.parseMessages());
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            return updatedTables;
        }

        public static Set<String> updateSenderForCheckIn(Set<Long> senderIds, TempAnonymousEntity anonymousEntity, PlaceIdentifier placeIdentifier) {
            // The set is copied before the own id is removed, so the caller's set is not changed
            // and the signed-in account's posts are not rewritten here. For example, {7, 42} with
            // own id 42 becomes {7}, while {42} alone becomes empty and returns early.
            senderIds = new HashSet<>(senderIds);
            senderIds.remove(AccountManager.getInstance().getEntityId());
            
            if (senderIds.isEmpty()) {
                return new HashSet<>();
            }

            ContentValues values = new ContentValues();
            values.put("sender_name", anonymousEntity.mName);
            // Null or empty optional strings are stored as empty strings.
            values.put("image_url", TextUtils.isEmpty(anonymousEntity.mImage) ? "" : anonymousEntity.mImage);
            values.put("email", TextUtils.isEmpty(anonymousEntity.mEmail) ? "" : anonymousEntity.mEmail);
            values.put("phone_number", TextUtils.isEmpty(anonymousEntity.mPhoneNumber) ? "" : anonymousEntity.mPhoneNumber);
            values.put("gender", anonymousEntity.mGender);

            // expertise id will be -1 if it doesn't exist and expertise name will be empty string
            values.put("expertise_id", anonymousEntity.mExpertise == null ? -1L : anonymousEntity.mExpertise.mId);
            values.put("expertise_name", anonymousEntity.mExpertise == null ? "" : anonymousEntity.mExpertise.mName);

            values.put("my_relationship_state", anonymousEntity.mMyRelationshipState);
            values.put("their_relationship_state", anonymousEntity.mTheirRelationshipState);
            values.put("my_flag", anonymousEntity.mMyFlag);
            values.put("their_flag", anonymousEntity.mTheirFlag);

            // The update is limited to the given place, so the same senders' posts at other places
            // keep their values.
            String where = String.format(Locale.US, "%s IN (%s) AND %s = %d AND %s = '%s'",
                    "sender_id", AnonymousPostItem.convertCollectionToSQLList(senderIds),
                    "place_id", placeIdentifier.getPlaceId(),
                    "place_type", placeIdentifier.getPlaceType());

            SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
            int count = db.update("anonymous_post_item", values, where, null);

            // channel is reported alongside the post table whenever any row changed.
            return count > 0 ? new HashSet<>(Arrays.asList("anonymous_post_item", "channel")) : new HashSet<>();
        }

        public static Set<String> updateSenderNamesForCheckOut(PlaceIdentifier placeIdentifier, String senderIdSQLQuery) {
            // Clears sender names at checkout; a null placeIdentifier applies the update at every
            // place. placeWhere carries its own surrounding spaces, so with null the clause reads
            // "sender_id != 42 AND (my_relationship_state & 8) = 0 ...", and with a place it reads
            // "sender_id != 42 AND place_id = 5 AND place_type = 'x' AND (...".
            String placeWhere = placeIdentifier == null
                    ? " "
                    : String.format(Locale.US, " AND %s = %d AND %s = '%s' ",
                        "place_id", placeIdentifier.getPlaceId(),
                        "place_type", placeIdentifier.getPlaceType());

            ContentValues values = new ContentValues();
            values.put("sender_name", "");

            // Only names containing digits are cleared, and only where relationship bit 8 and flag bits 3 are unset
            String where = String.format(Locale.US, "%s != %d%sAND (%s & %d) = 0 AND (%s & %d) = 0 AND %s glob '%s'",
                    "sender_id", AccountManager.getInstance().getEntityId(),
                    placeWhere,
                    "my_relationship_state", 8,
                    "their_flag", 3,
                    "sender_name", "*[0-9]*");
            // The caller's clause is parenthesised and joined with AND, so an OR inside it cannot
            // widen the match beyond the conditions above.
            if (senderIdSQLQuery != null) {
                where = String.format("(%s) AND (%s)", where, senderIdSQLQuery);
            }

            SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
            int count = db.update("anonymous_post_item", values, where, null);

            return count > 0 ? new HashSet<>(Arrays.asList("anonymous_post_item", "channel")) : new HashSet<>();
        }

        /**
         * Rewrites all posts of one sender so each place in the map gets that place's name and
         * image, built as SQL CASE expressions. It returns early, without touching the database,
         * for the account's own id or an empty map.
         */
        public static Set<String> updateAnonymousPostsForReveal(long senderId, Map<PlaceIdentifier, TempAnonymousEntity> currentPlaceIdentifiersMap, String defaultSenderName, String defaultImageUrl) {
            if (senderId == AccountManager.getInstance().getEntityId() || CollectionsUtil.isEmpty(currentPlaceIdentifiersMap)) {
                return new HashSet<>();
            }

            StringBuilder nameCaseQuery = new StringBuilder(
                    String.format(Locale.US, "%s = CASE", "sender_name")
            );
            StringBuilder imageUrlCaseQuery = new StringBuilder(
                    String.format(Locale.US, "%s = CASE", "image_url")
            );

            // info ends up as the first map value the loop meets. It supplies email, phone,
            // gender, expertise, flag and relationship values for every place, so with several
            // places the values written depend on the map's iteration order.
            TempAnonymousEntity info = null;

            for (PlaceIdentifier placeIdentifier : currentPlaceIdentifiersMap.keySet()) {
                TempAnonymousEntity currentInfo = currentPlaceIdentifiersMap.get(placeIdentifier);
                if (info == null) {
                    info = currentInfo;
                }

                // Each entry adds one WHEN branch. For example, place 5 of type 'a' with name N
                // gives " WHEN place_id = 5 AND place_type = 'a' THEN 'N'".
                String placeIdentifierWhenQuery = String.format(Locale.US, " WHEN %s = %d AND %s = '%s' THEN ",
                        "place_id", placeIdentifier.getPlaceId(),
                        "place_type", placeIdentifier.getPlaceType());

                nameCaseQuery.append(placeIdentifierWhenQuery);
                // sqlEscapeString wraps the value in single quotes and doubles any single quote
                // inside it.
                nameCaseQuery.append(DatabaseUtils.sqlEscapeString(currentInfo.mName));

                imageUrlCaseQuery.append(placeIdentifierWhenQuery);
                imageUrlCaseQuery.append(DatabaseUtils.sqlEscapeString(TextUtils.isEmpty(currentInfo.mImage) ? "" : currentInfo.mImage));
            }

            // With a null default, the ELSE branch is the column itself, so posts at places not in
            // the map keep their current name and image. Otherwise those posts get the quoted
            // default.
            nameCaseQuery.append(String.format(Locale.US, " ELSE %s END", defaultSenderName == null ? "sender_name" : DatabaseUtils.sqlEscapeString(defaultSenderName)));
            imageUrlCaseQuery.append(String.format(Locale.US, " ELSE %s END", defaultImageUrl == null ? "image_url" : DatabaseUtils.sqlEscapeString(defaultImageUrl)));

            // The WHERE clause tests only sender_id, so the non-CASE columns are written to that
            // sender's posts at every place.
            String query = String.format(Locale.US, "UPDATE %s SET %s, %s, %s = %s, %s = %s, %s = %d, %s = %d, %s = %s, %s = %d, %s = %d, %s = %d WHERE %s = %d",
                    "anonymous_post_item",
                    nameCaseQuery,
                    imageUrlCaseQuery,
                    "email", DatabaseUtils.sqlEscapeString(TextUtils.isEmpty(info.mEmail) ? "" : info.mEmail),
                    "phone_number", DatabaseUtils.sqlEscapeString(TextUtils.isEmpty(info.mPhoneNumber) ? "" : info.mPhoneNumber),
                    "gender", info.mGender,
                    "expertise_id", info.mExpertise == null ? -1L : info.mExpertise.mId,
                    "expertise_name", DatabaseUtils.sqlEscapeString(info.mExpertise == null ? "" : String.valueOf(info.mExpertise.mName)),
                    "their_flag", info.mTheirFlag,
                    "my_relationship_state", info.mMyRelationshipState,
                    "their_relationship_state", info.mTheirRelationshipState,
                    "sender_id", senderId);

            LogWriter.writeLog("DATABASE_TEST", "AnonymousPostItemQueries query: " + query);

            // execSQL returns no row count, so both tables are reported unconditionally.
            DatabaseManager.getInstance().getWritableDatabase().execSQL(query);
            return new HashSet<>(Arrays.asList("anonymous_post_item", "channel"));
        }

        /**
         * Sets the revealFlag bits in my_flag with bitwise OR and keeps bits already set: my_flag
         * 1 with revealFlag 4 becomes 5, and running it again leaves 5. It does not skip the own
         * id, and it reports the post table without checking how many rows changed.
         */
        public static Set<String> updateAnonymousPostsWithMyRevealFlag(Set<Long> targetSenderIds, int revealFlag) {
            SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();

            String queryString = String.format(Locale.US, "update %s SET %s = %s|%d WHERE %s IN (%s)",
                    "anonymous_post_item",
                    "my_flag", "my_flag", revealFlag,
                    "sender_id", AnonymousPostItem.convertCollectionToSQLList(targetSenderIds));

            db.execSQL(queryString);

            return new HashSet<>(Collections.singletonList("anonymous_post_item"));
        }

        /**
         * Copies senderIds and drops the own entity id, as updateSenderForCheckIn does, then
         * writes name, image, phone, both flags and both relationship states to all of those
         * senders' posts at every place. Image and phone are stored as given, without turning null
         * into an empty string.
         */
        public static Set<String> updateAnonymousPostsForRelationshipChange(Set<Long> senderIds, TempAnonymousEntity senderInfo) {
            senderIds = new HashSet<>(senderIds);
            senderIds.remove(AccountManager.getInstance().getEntityId());

            if (senderIds.isEmpty()) {
                return new HashSet<>();
            }

            ContentValues values = new ContentValues();
            values.put("sender_name", senderInfo.mName);
            values.put("image_url", senderInfo.mImage);
            values.put("phone_number", senderInfo.mPhoneNumber);
            values.put("my_flag", senderInfo.mMyFlag);
            values.put("their_flag", senderInfo.mTheirFlag);
            values.put("my_relationship_state", senderInfo.mMyRelationshipState);
            values.put("their_relationship_state", senderInfo.mTheirRelationshipState);

            return updateAnonymousPostsForArbitraryChanges(senderIds, values);
        }

        /**
         * Place-aware form of the relationship update. It builds the same per-place name and image
         * CASE expressions as updateAnonymousPostsForReveal and also writes phone, both flags and
         * both relationship states, leaving email, gender and expertise unchanged. Values outside
         * the CASE expressions come from the first map value iterated.
         */
        public static Set<String> updateAnonymousPostsForRelationshipChange(long senderId, Map<PlaceIdentifier, TempAnonymousEntity> currentPlaceIdentifiersMap, String defaultSenderName, String defaultImageUrl) {
            if (senderId == AccountManager.getInstance().getEntityId() || CollectionsUtil.isEmpty(currentPlaceIdentifiersMap)) {
                return new HashSet<>();
            }

            StringBuilder nameCaseQuery = new StringBuilder(
                    String.format(Locale.US, "%s = CASE", "sender_name")
            );
            StringBuilder imageUrlCaseQuery = new StringBuilder(
                    String.format(Locale.US, "%s = CASE", "image_url")
            );

            TempAnonymousEntity info = null;

            for (PlaceIdentifier placeIdentifier : currentPlaceIdentifiersMap.keySet()) {
                TempAnonymousEntity currentInfo = currentPlaceIdentifiersMap.get(placeIdentifier);
                if (info == null) {
                    info = currentInfo;
                }

                String placeIdentifierWhenQuery = String.format(Locale.US, " WHEN %s = %d AND %s = '%s' THEN ",
                        "place_id", placeIdentifier.getPlaceId(),
                        "place_type", placeIdentifier.getPlaceType());

                nameCaseQuery.append(placeIdentifierWhenQuery);
                nameCaseQuery.append(DatabaseUtils.sqlEscapeString(currentInfo.mName));

                imageUrlCaseQuery.append(placeIdentifierWhenQuery);
                imageUrlCaseQuery.append(DatabaseUtils.sqlEscapeString(TextUtils.isEmpty(currentInfo.mImage) ? "" : currentInfo.mImage));
            }

            nameCaseQuery.append(String.format(Locale.US, " ELSE %s END", defaultSenderName == null ? "sender_name" : DatabaseUtils.sqlEscapeString(defaultSenderName)));
            imageUrlCaseQuery.append(String.format(Locale.US, " ELSE %s END", defaultImageUrl == null ? "image_url" : DatabaseUtils.sqlEscapeString(defaultImageUrl)));

            // my_flag is written here from info, whereas the reveal variant writes their_flag but
            // not my_flag.
            String query = String.format(Locale.US, "UPDATE %s SET %s, %s, %s = %s, %s = %d, %s = %d, %s = %d, %s = %d WHERE %s = %d",
                    "anonymous_post_item",
                    nameCaseQuery,
                    imageUrlCaseQuery,
                    "phone_number", DatabaseUtils.sqlEscapeString(TextUtils.isEmpty(info.mPhoneNumber) ? "" : info.mPhoneNumber),
                    "my_flag", info.mMyFlag,
                    "their_flag", info.mTheirFlag,
                    "my_relationship_state", info.mMyRelationshipState,
                    "their_relationship_state", info.mTheirRelationshipState,
                    "sender_id", senderId);

            LogWriter.writeLog("DATABASE_TEST", "AnonymousPostItemQueries query: " + query);

            DatabaseManager.getInstance().getWritableDatabase().execSQL(query);
            return new HashSet<>(Arrays.asList("anonymous_post_item", "channel"));
        }

        /**
         * Writes the signed-in account's profile onto its own posts, matched by the entity id from
         * AccountManager. The full name has leading and trailing spaces trimmed. Null image and
         * phone become empty strings while email is stored as given, and a missing expertise is
         * stored as id -1 with an empty name.
         */
        public static Set<String> updateOwnAnonymousPosts(TempEntity ownInfo) {
            ContentValues values = new ContentValues();
            values.put("sender_name", ownInfo.getFullName().trim());
            values.put("image_url", ownInfo.mImage == null ? "" : ownInfo.mImage);
            values.put("email", ownInfo.mEmail);
            values.put("phone_number", ownInfo.mPhoneNumber == null ? "" : ownInfo.mPhoneNumber);
            values.put("expertise_id", ownInfo.mExpertise == null ? -1L : ownInfo.mExpertise.mId);
            values.put("expertise_name", ownInfo.mExpertise == null ? "" : ownInfo.mExpertise.mName);
            values.put("gender", ownInfo.mGender);

            return updateAnonymousPostsForArbitraryChanges(Collections.singleton(AccountManager.getInstance().getEntityId()), values);
        }

        /**
         * Shared by the relationship and own-profile updates. It applies values to every post
         * whose sender_id is in senderIds, at all places, and reports both the post and channel
         * tables only when at least one row changed.
         */
        static Set<String> updateAnonymousPostsForArbitraryChanges(Set<Long> senderIds, ContentValues values) {
            SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();

            int count = db.update(
                    "anonymous_post_item",
                    values,
                    String.format("%s IN (%s)",
                            "sender_id", AnonymousPostItem.convertCollectionToSQLList(senderIds)),
                    null
            );

            return count > 0 ? new HashSet<>(Arrays.asList("anonymous_post_item", "channel")) : new HashSet<>();
        }

    }
}
