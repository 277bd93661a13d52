/*
 * Deletes and updates rows of the channel table and returns the names of the tables that changed.
 * Deletes select rows by place, by creator or recipient, by global id or by negative id. Several
 * of them also remove messages through AnonymousPostItemQueries via QueryTask, and some wrap both
 * steps in one transaction on the writable database. Updates use one of three paths: they parse
 * server JSON (messages first, then channels given the parsed message ids), they load Channel
 * objects and save them, or they issue ContentValues updates and CASE-based UPDATE statements. The
 * CASE-based statements give each place of a direct message its own name, image and activity
 * values.
 */
package com.jalmetor.mask.database.writers;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.parsers.AnonymousPostItemParser;
import com.jalmetor.mask.database.parsers.ChannelParser;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.util.CollectionsUtil;
import com.jalmetor.mask.util.LogWriter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class ChannelQueries {

    public static class Delete {

        /**
         * Deletes channels at placeIdToKeep unless that place equals the identifier from
         * PlaceHelper.getAnywhereIdentifier(true), then deletes draft messages for the place. Both
         * deletes run in one transaction.
         */
        public static Set<String> removeCheckinableChatroomChannels(PlaceIdentifier placeIdToKeep) {
            Set<String> changedTables = new HashSet<>();
            DatabaseManager databaseManager = DatabaseManager.getInstance();

            SQLiteDatabase db = databaseManager.getWritableDatabase();
            db.beginTransaction();
            try {

                PlaceIdentifier walkthroughPlaceIdentifier = PlaceHelper.getAnywhereIdentifier(true);
                // Mixes concatenation and formatting. Example: place (4,'a') with anywhere
                // identifier (9,'w') gives place_id = 4 AND place_type = 'a' AND (place_id != 9 OR
                // place_type != 'w'); if placeIdToKeep were (9,'w') no row could match.
                int affectedRows = deleteWhere(databaseManager, String.format(Locale.US,
                        "%s = %d AND %s = '%s' AND (%s != " + walkthroughPlaceIdentifier.getPlaceId() + " OR %s != '" + walkthroughPlaceIdentifier.getPlaceType() + "')",
                        "place_id", placeIdToKeep.getPlaceId(), "place_type", placeIdToKeep.getPlaceType(), "place_id", "place_type"));
                if (affectedRows > 0) {
                    changedTables.add("channel");
                }
                // Draft messages are deleted whether or not any channel row was removed, and their
                // table names are merged into the result.
                changedTables.addAll(QueryTask.build(() -> AnonymousPostItemQueries.Delete.deleteDraftMessagesFromCheckinableChatroom(placeIdToKeep)).run());


                // Reached only when both steps finished without throwing; otherwise endTransaction
                // rolls back both deletes.
                db.setTransactionSuccessful();
            }finally {
                db.endTransaction();
            }


            return changedTables;
        }

        /**
         * Runs without a transaction. It deletes every channel not at the identifier from
         * getAnywhereIdentifier(false), or every channel when PlaceHelper.isEmpty reports that
         * identifier empty, because SQLiteDatabase.delete with a null where removes all rows. It
         * then deletes draft messages with a null place.
         */
        public static Set<String> removeAllCheckinableChatroomChannels() {
            PlaceIdentifier walkthroughPlaceIdentifier = PlaceHelper.getAnywhereIdentifier(false);
            // The OR means a row survives only when both its place_id and place_type equal the
            // anywhere identifier's.
            String queryTemplate = PlaceHelper.isEmpty(walkthroughPlaceIdentifier) ? null : "%s != %d OR %s != '%s'";
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            String query = queryTemplate != null ? String.format(Locale.US, queryTemplate, "place_id", walkthroughPlaceIdentifier.getPlaceId(), "place_type", walkthroughPlaceIdentifier.getPlaceType()) : null;
            int affectedRows = deleteWhere(databaseManager, query);
            Set<String> tables = new HashSet<>();
            if (affectedRows > 0) {
                tables.add("channel");
            }
            tables.addAll(QueryTask.build(() -> AnonymousPostItemQueries.Delete.deleteDraftMessagesFromCheckinableChatroom(null)).run());

            return tables;
        }


        /**
         * Deletes the channel and, through AnonymousPostItemQueries.Delete.deleteFromChannel, its
         * messages in one transaction, so a throw from either step leaves both tables as they
         * were.
         */
        public static Set<String> deleteChannel(long channelGlobalId){
            Set<String> changedTables = new HashSet<>();
            DatabaseManager databaseManager = DatabaseManager.getInstance();

            SQLiteDatabase db = databaseManager.getWritableDatabase();
            db.beginTransaction();
            try {

                int affectedRows = deleteWhere(databaseManager, "global_id = " + channelGlobalId);
                if (affectedRows > 0) {
                    changedTables.add("channel");
                }
                changedTables.addAll(QueryTask.build(() -> AnonymousPostItemQueries.Delete.deleteFromChannel(channelGlobalId)).run());


                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }

            return changedTables;
        }

        /**
         * Removes every channel the account created or receives; unlike deleteChannel it opens no
         * transaction and does not touch messages.
         */
        public static Set<String> purgeAllChannels(long accountId) {
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            String query = String.format(Locale.US, "%s = %d OR %s = %d", "creator_id", accountId, "recipient_id", accountId);
            int affectedRows = deleteWhere(databaseManager, query);
            Set<String> changedTables = new HashSet<>();
            if (affectedRows > 0) {
                changedTables.add("channel");
            }

            return changedTables;
        }

        public static Set<String> deleteAllWalkthroughChannels() {
            DatabaseManager databaseManager = DatabaseManager.getInstance();

            SQLiteDatabase db = databaseManager.getWritableDatabase();

            // Removes only rows whose global_id is negative; rows with id 0 or above stay.
            int affectedRows = db.delete("channel", "global_id < 0", null);
            Set<String> changedTables = new HashSet<>();
            if (affectedRows > 0) {
                changedTables.add("channel");
            }
            return changedTables;
        }

        /**
         * Returns the number of deleted channel rows; a null where deletes every row.
         */
        private static int deleteWhere(SQLiteOpenHelper helper, String where) {
            SQLiteDatabase db = helper.getWritableDatabase();
            return db.delete("channel", where, null);
        }
    }

    public static class Update {

        /**
         * Channels-only call: an empty message array and wasPinned false go to the full overload.
         */
        public static Set<String> updateChannels(JSONArray channels) {
            return updateChannels(channels, new JSONArray(), false);
        }

        /**
         * Messages are parsed first because ChannelParser is handed parser.getParsedPostItemIds().
         * Both parsers run inside this transaction, so a throw from either rolls back the whole
         * batch.
         */
        public static Set<String> updateChannels(JSONArray channels, JSONArray anonymousPostItems, boolean wasPinned){
            Set<String> changedTables = new HashSet<>();
            DatabaseManager databaseManager = DatabaseManager.getInstance();

            SQLiteDatabase db = databaseManager.getWritableDatabase();
            db.beginTransaction();
            try {
                AnonymousPostItemParser parser = new AnonymousPostItemParser(anonymousPostItems, null, wasPinned);
                changedTables.addAll(parser.parseMessages());

                ChannelParser channelParser = new ChannelParser(channels, parser.getParsedPostItemIds());
                changedTables.addAll(channelParser.parseChannels());
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            return changedTables;
        }

        /**
         * Moves the channel's last-viewed time forward to its last message's date, or to now when
         * it has no last message. A channel missing from the database gives an empty set.
         */
        public static Set<String> updateChannelLastViewedTime(long channelGlobalId) {
            Set<String> changedTables = new HashSet<>();
            final DatabaseManager databaseManager = DatabaseManager.getInstance();

            // Verify that the channel exists in our db.
            Channel obj = Channel.findChannel(databaseManager, channelGlobalId, true);

            if (obj == null) {
                return Collections.emptySet();
            }

            // Example: stored 1000 and last message dated 1500 gives 1500; the check below then
            // saves it, while a stored 2000 would stay, so the time never moves backwards.
            double lastViewed = obj.getLastMessage() == null ? System.currentTimeMillis() : obj.getLastMessage().getDate();

            // Update the channel's last viewed time to its last message time, or now if it has no messages.
            if (obj.getLastViewedTime() < lastViewed) {
                obj.setLastViewedTime(lastViewed);
                obj.save(false);
                changedTables.add("channel");
            }

            return changedTables;
        }

        /**
         * Writes newTime only when it is more than 2000 past the stored value. Example: stored
         * 10000 and newTime 11500 differ by 1500, so no row matches and an empty set is returned;
         * newTime 12500 is written.
         */
        public static Set<String> updateLastSubsciptionChangeTime(long channelId, long newTime) {
            ContentValues cv = new ContentValues();
            cv.put("last_subscription_count_change_time", newTime);

            String where = String.format(Locale.US, "%s = %d AND %d - %s > 2000", "global_id", channelId, newTime, "last_subscription_count_change_time");
            int affectedRows = DatabaseManager.getInstance().getWritableDatabase().update("channel", cv, where, null);

            Set<String> changedTables = new HashSet<>();
            if (affectedRows > 0) {
                changedTables.add("channel");
            }
            return changedTables;
        }

        /**
         * where is raw SQL from the caller; a null where resets the column to 0 on every channel.
         */
        public static Set<String> clearLastSubscriptionChangeTime(String where) {
            ContentValues cv = new ContentValues();
            cv.put("last_subscription_count_change_time", 0);

            int affectedRows = DatabaseManager.getInstance().getWritableDatabase().update("channel", cv, where, null);

            Set<String> changedTables = new HashSet<>();
            if (affectedRows > 0) {
                changedTables.add("channel");
            }
            return changedTables;
        }

        /**
         * Sets name, user_friendly_name and image on the recipient's direct-message channels.
         */
        public static Set<String> updateDirectMessage(long directMessageRecipientId,
                                                      PlaceIdentifier placeIdentifier,
                                                      TempAnonymousEntity tempAnonymousEntity) {
            // A name that is empty after trimming throws before anything is written.
            if (tempAnonymousEntity.mName.trim().isEmpty()) {
                throw new IllegalArgumentException("updateDirectMessage() cannot be called with a blank name");
            }

            ContentValues cv = new ContentValues();
            String name = tempAnonymousEntity.mName.trim();
            cv.put("name", name);

            String userFriendlyName = tempAnonymousEntity.getUserFriendlyName();
            cv.put("user_friendly_name", userFriendlyName);

            // A null or empty image is stored as an empty string, not null.
            String image = TextUtils.isEmpty(tempAnonymousEntity.mImage) ? "" : tempAnonymousEntity.mImage;
            cv.put("image", image);

            String where = String.format(Locale.US, "%s = %d", "recipient_id", directMessageRecipientId);
            // Without a place, or with a non-numeric name, the change applies to the recipient's
            // channels at every place.
            if (placeIdentifier != null && NumberUtil.isNumber(name)) {
                // If their name is just a number then we're changing the name associated with the current place only.
                where += String.format(Locale.US, " AND %s = %d AND %s = '%s'", "place_id", placeIdentifier.getPlaceId(),
                        "place_type", placeIdentifier.getPlaceType());
            }

            int affectedRows = DatabaseManager.getInstance().getWritableDatabase().update("channel", cv, where, null);

            Set<String> changedTables = new HashSet<>();
            if (affectedRows > 0) {
                changedTables.add("channel");
            }
            return changedTables;
        }

        /**
         * Builds one UPDATE over all of the recipient's channels that picks name,
         * user_friendly_name and image per place from the map. Places missing from the map get
         * anywhereName and anywhereImage, or keep their values when those are null. active and
         * active_last_updated get the same per-place CASE only when staticNamesChanged is true. An
         * empty map returns an empty set before any SQL is built.
         */
        public static Set<String> updateDirectMessage(long directMessageRecipientId,
                                                      Map<PlaceIdentifier, TempAnonymousEntity> placeIdentifierTempRecipientMap,
                                                      boolean staticNamesChanged,
                                                      String anywhereName,
                                                      String anywhereImage) {
            if (CollectionsUtil.isEmpty(placeIdentifierTempRecipientMap)) {
                return new HashSet<>();
            }

            // Build the CASE statement used in the query below
            String caseStatement = String.format(Locale.US, "%s = CASE", "name");
            StringBuilder nameBuilder = new StringBuilder(caseStatement);
            caseStatement = String.format(Locale.US, "%s = CASE", "user_friendly_name");
            StringBuilder userFriendlyNameBuilder = new StringBuilder(caseStatement);
            caseStatement = String.format(Locale.US, "%s = CASE", "image");
            StringBuilder imageBuilder = new StringBuilder(caseStatement);
            caseStatement = String.format(Locale.US, "%s = CASE", "active");
            StringBuilder isActiveBuilder = new StringBuilder(caseStatement);
            caseStatement = String.format(Locale.US, "%s = CASE", "active_last_updated");
            StringBuilder activeLastUpdatedBuilder = new StringBuilder(caseStatement);

            for (PlaceIdentifier placeIdentifier : placeIdentifierTempRecipientMap.keySet()) {
                TempAnonymousEntity tempAnonymousEntity = placeIdentifierTempRecipientMap.get(placeIdentifier);
                    String theirName = tempAnonymousEntity.mName.trim();
                    String theirUserFriendlyName = tempAnonymousEntity.getUserFriendlyName();

                    // Add this place to the CASE statement
                    caseStatement = String.format(Locale.US, " WHEN %s = %d AND %s = '%s' THEN ",  "place_id", placeIdentifier.getPlaceId(), "place_type", placeIdentifier.getPlaceType());
                    nameBuilder.append(caseStatement);
                    // Text values are quoted by sqlEscapeString because they are spliced into SQL
                    // rather than bound.
                    nameBuilder.append(DatabaseUtils.sqlEscapeString(theirName));
                    userFriendlyNameBuilder.append(caseStatement);
                    userFriendlyNameBuilder.append(DatabaseUtils.sqlEscapeString(theirUserFriendlyName));
                    imageBuilder.append(caseStatement);
                    imageBuilder.append(DatabaseUtils.sqlEscapeString(TextUtils.isEmpty(tempAnonymousEntity.mImage) ? "" : tempAnonymousEntity.mImage));
                    isActiveBuilder.append(caseStatement);
                    // The boolean is written as 1 or 0, and mActiveLastUpdated is appended
                    // unquoted as a number.
                    isActiveBuilder.append(tempAnonymousEntity.mActive ? 1 : 0);
                    activeLastUpdatedBuilder.append(caseStatement);
                    activeLastUpdatedBuilder.append(tempAnonymousEntity.mActiveLastUpdated);
            }

            // Handle the ELSE case of the CASE statement
            caseStatement = String.format(Locale.US, " ELSE %s END", anywhereName == null ? "name" : DatabaseUtils.sqlEscapeString(anywhereName));
            nameBuilder.append(caseStatement);

            // user_friendly_name falls back to anywhereName as well, so unlisted places get the
            // same text in both columns.
            caseStatement = String.format(Locale.US, " ELSE %s END", anywhereName != null ? DatabaseUtils.sqlEscapeString(anywhereName) : "user_friendly_name");
            userFriendlyNameBuilder.append(caseStatement);

            caseStatement = String.format(Locale.US, " ELSE %s END", anywhereImage != null ? DatabaseUtils.sqlEscapeString(anywhereImage) : "image");
            imageBuilder.append(caseStatement);

            // There is no anywhere value for the activity columns, so unlisted places keep their
            // current values.
            caseStatement = String.format(Locale.US, " ELSE %s END", "active");
            isActiveBuilder.append(caseStatement);
            caseStatement = String.format(Locale.US, " ELSE %s END", "active_last_updated");
            activeLastUpdatedBuilder.append(caseStatement);

            String caseStatementsForOtherColumns = "";
            if(staticNamesChanged) {
                // We only modify these columns if the static names changed
                caseStatementsForOtherColumns = String.format(Locale.US, ", %s, %s", isActiveBuilder, activeLastUpdatedBuilder);
            }

            // Build the rest of the query
            String query = String.format(Locale.US, "UPDATE %s SET %s, %s, %s%s WHERE %s = %d",
                    "channel", nameBuilder, userFriendlyNameBuilder, imageBuilder, caseStatementsForOtherColumns, "recipient_id", directMessageRecipientId);

            // Example: map {(3,'p') → "Bob"}, staticNamesChanged false and null anywhere values
            // give UPDATE channel SET name = CASE WHEN place_id = 3 AND place_type = 'p' THEN
            // 'Bob' ELSE name END, user_friendly_name = CASE ..., image = CASE ... WHERE
            // recipient_id = 7.
            LogWriter.writeLog("DATABASE_TEST", "ChannelQueries query: " + query);
            // execSQL reports no row count, so channel is returned as changed even when no row
            // matched.
            DatabaseManager.getInstance().getWritableDatabase().execSQL(query);
            return new HashSet<>(Collections.singletonList("channel"));
        }

        /**
         * Blanks name and user_friendly_name for the listed recipients' channels, narrowed to one
         * place when placeIdentifier is given. With forceNumericNames the image is blanked too and
         * every matching row is cleared; otherwise only rows whose name contains a digit are
         * cleared and the image is kept.
         */
        public static Set<String> removeDirectMessageNames(Set<Long> directMessageIdsToBlank,
                                                    PlaceIdentifier placeIdentifier,
                                                    boolean forceNumericNames){
            String where = String.format("%s IN (%s)", "recipient_id", Channel.convertCollectionToSQLList(directMessageIdsToBlank));
            if (placeIdentifier != null) {
                where += String.format(Locale.US, " AND (%s = %d AND %s = '%s')", "place_id", placeIdentifier.getPlaceId(), "place_type", placeIdentifier.getPlaceType());
            }

            ContentValues cv = new ContentValues();
            cv.put("name","");
            cv.put("user_friendly_name", "");
            if (forceNumericNames) {
                cv.put("image", "");
            } else {
                where += String.format(Locale.US, " AND %s glob '%s'", "name", "*[0-9]*");
            }
            int affectedRows = DatabaseManager.getInstance().getWritableDatabase().update("channel", cv, where, null);

            Set<String> changedTables = new HashSet<>();
            if (affectedRows > 0) {
                changedTables.add("channel");
            }
            return changedTables;
        }

        /**
         * Points each found channel's last message id at the result of findLastAnonymousPostItem,
         * or -1 when it has none, and saves it.
         */
        public static Set<String> updateChannelsLastMessage(List<Long> channelGlobalIds) {
            DatabaseManager dbManager = DatabaseManager.getInstance();
            List<Channel> channels = Channel.findChannelsByGlobalIds(dbManager, channelGlobalIds, "global_id ASC");
            for (Channel channel : channels) {
                AnonymousPostItem anonymousPostItem = AnonymousPostItem.findLastAnonymousPostItem(dbManager, channel.getGlobalId());
                channel.setLastMessageId(anonymousPostItem == null ? -1 : anonymousPostItem.getGlobalId());
                channel.save(false);
            }

            // Reports channel changed whenever any channel was found, even if no id actually
            // changed.
            return channels.isEmpty() ? new HashSet<>() : new HashSet<>(Collections.singletonList("channel"));
        }


        public static Set<String> updateChannelDraftMessage(long channelId, Long pendingMessageId) {
            ContentValues cv = new ContentValues();
            // A null pendingMessageId stores -1 in draft_message_id.
            cv.put("draft_message_id", pendingMessageId == null ? -1 : pendingMessageId);
            String where = String.format(Locale.US, "%s = %d", "global_id", channelId);
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            int affectedRows = databaseManager.getWritableDatabase().update("channel", cv, where, null);

            return affectedRows > 0 ? Collections.singleton("channel") : new HashSet<>();
        }

    }
}
