/*
 * Writes name, flag and relationship-state changes to rows of the anonymous_post_item_recipient
 * table, selected by global_id and sometimes narrowed to one place by place_id and place_type.
 * Each method builds either ContentValues plus a WHERE string or a whole UPDATE statement, and
 * runs it on DatabaseManager's writable database. Each method returns the table names
 * anonymous_post_item, anonymous_post_item_recipient and channel as changed, or an empty set. The
 * update() based methods return those names only when at least one row changed, while the
 * CASE-statement method returns them whenever it runs its statement. Four of the six methods leave
 * out the signed-in account's own entity id; updateSelf is the path that writes that account's
 * row.
 */
package com.jalmetor.mask.database.writers;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItemRecipient;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.util.CollectionsUtil;
import com.jalmetor.mask.util.LogWriter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state; the nested Update class groups static writers that callers run one at a time.
 */
public class AnonymousPostItemRecipientQueries {

    public static class Update {

        public static Set<String> updateRecipientsForNewRelationship(Set<Long> entityIds, int myRelationshipState, int theirFlag, String theirName){
            // Copied so that removing the current account's id does not alter the set the caller
            // passed in.
            entityIds = new HashSet<>(entityIds);
            entityIds.remove(AccountManager.getInstance().getEntityId());
            // When only the current account was passed, nothing is written and no tables are
            // reported.
            if (entityIds.isEmpty()) {
                return new HashSet<>();
            }

            ContentValues cv = new ContentValues();
            cv.put("name", theirName);
            cv.put("their_flag", theirFlag);
            cv.put("my_relationship_state", myRelationshipState);
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            String where = String.format("%s IN (%s)", "global_id", AnonymousPostItemRecipient.convertCollectionToSQLList(entityIds));
            // No place filter is added, so every place's row for each listed entity gets the same
            // name, flag and state.
            int affectedRows = databaseManager.getWritableDatabase().update("anonymous_post_item_recipient", cv, where, null);
            return affectedRows > 0 ? new HashSet<>(Arrays.asList("anonymous_post_item", "anonymous_post_item_recipient", "channel")) : new HashSet<String>();


        }
        /**
         * Builds one UPDATE over all of entityId's rows in which name is chosen per place: there
         * is one WHEN per map entry, and the ELSE branch gives contactName, or the current name
         * when contactName is null. their_flag and my_relationship_state come from the entity
         * taken in the first loop pass and are written at every place. Example: map {(12,'x') →
         * "Ann"} and a null contactName give name = CASE WHEN place_id = 12 AND place_type = 'x'
         * THEN 'Ann' ELSE name END.
         */
        public static Set<String> updateRecipientsForPotentialNameChange(long entityId, Map<PlaceIdentifier, TempAnonymousEntity> placeIdentifierTempRecipientMap  ,
                                                                         String contactName) {

            // The current account's rows are left alone, and an empty map would leave the CASE
            // with no WHEN branch and no entity to take flags from.
            if (entityId == AccountManager.getInstance().getEntityId() || CollectionsUtil.isEmpty(placeIdentifierTempRecipientMap)) {
                return new HashSet<>();
            }
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            // Build the CASE statement used in the query below
            String caseStatement = String.format(Locale.US, "%s = CASE", "name");
            StringBuilder sBuilder = new StringBuilder(caseStatement);

            TempAnonymousEntity tempAnonymousEntityToUse = null;

            for (PlaceIdentifier placeIdentifier : placeIdentifierTempRecipientMap.keySet()) {
                TempAnonymousEntity tempAnonymousEntity = placeIdentifierTempRecipientMap.get(placeIdentifier);

                // Keeps the entity from the first pass, so iteration order of the map decides
                // whose flags are applied to all places.
                tempAnonymousEntityToUse = tempAnonymousEntityToUse != null ? tempAnonymousEntityToUse : tempAnonymousEntity;

                // Add this place to the CASE statement
                caseStatement = String.format(Locale.US, " WHEN %s = %d AND %s = '%s' THEN ",  "place_id", placeIdentifier.getPlaceId(), "place_type", placeIdentifier.getPlaceType());
                sBuilder.append(caseStatement);

                // The name is spliced into SQL text rather than bound, so sqlEscapeString quotes
                // it and doubles any single quotes.
                sBuilder.append(DatabaseUtils.sqlEscapeString(tempAnonymousEntity.mName));
            }

            // Handle the ELSE case of the CASE statement
            caseStatement = String.format(Locale.US, " ELSE %s END", contactName == null ? "name" : DatabaseUtils.sqlEscapeString(contactName));
            // A null contactName puts the column itself in the ELSE branch, so places missing from
            // the map keep their current name.
            sBuilder.append(caseStatement);

            // Build the rest of the query
            caseStatement = String.format(Locale.US, "%s = %d, %s = %d",
                    "their_flag", tempAnonymousEntityToUse.mTheirFlag,
                    "my_relationship_state", tempAnonymousEntityToUse.mMyRelationshipState);
            // Place narrowing happens only inside the CASE; the WHERE matches entityId at every
            // place.
            String query = String.format(Locale.US, "UPDATE %s SET %s, %s WHERE %s = %d",
                    "anonymous_post_item_recipient", sBuilder, caseStatement, "global_id", entityId);
            LogWriter.writeLog("DATABASE_TEST", "AnonymousPostItemRecipientQueries query: " + query);
            // execSQL reports no row count, so the three tables are returned even if no row
            // matched entityId.
            databaseManager.getWritableDatabase().execSQL(query);
            return new HashSet<String>(Arrays.asList("anonymous_post_item", "anonymous_post_item_recipient", "channel"));
        }


        /**
         * Same writes as updateRecipientsForNewRelationship, but the WHERE also matches place_id
         * and place_type, so each entity's rows at other places keep their values.
         */
        public static Set<String> updateRecipientsForCheckIn(Set<Long> entityIds, TempAnonymousEntity tempRecipient, PlaceIdentifier placeIdentifier){
            entityIds = new HashSet<>(entityIds);

            entityIds.remove(AccountManager.getInstance().getEntityId());
            if (entityIds.isEmpty()) {
                return new HashSet<>();
            }

            ContentValues cv = new ContentValues();
            cv.put("name", tempRecipient.mName);
            cv.put("my_relationship_state", tempRecipient.mMyRelationshipState);
            cv.put("their_flag", tempRecipient.mTheirFlag);
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            String where = String.format(Locale.US, "%s IN (%s) AND %s = %d AND %s = '%s'",
                    "global_id", AnonymousPostItemRecipient.convertCollectionToSQLList(entityIds),
                    "place_id", placeIdentifier.getPlaceId(),
                    "place_type", placeIdentifier.getPlaceType());
            int affectedRows = databaseManager.getWritableDatabase().update("anonymous_post_item_recipient", cv, where, null);
            return affectedRows > 0 ? new HashSet<>(Arrays.asList("anonymous_post_item", "anonymous_post_item_recipient", "channel")) : new HashSet<String>();
        }


        /**
         * Sets name to an empty string on recipient rows other than the current account's row that
         * have a digit in the name, bit 8 clear in my_relationship_state and both bits of 3 clear
         * in their_flag. A null placeIdToUse spans every place. placeIdFilter is caller-supplied
         * SQL joined with AND; both sides are parenthesised so that an OR inside it cannot widen
         * the match.
         */
        public static Set<String> updateRecipientsForCheckOut(PlaceIdentifier placeIdToUse, String placeIdFilter) {
            DatabaseManager databaseManager = DatabaseManager.getInstance();

            // The space on the null branch keeps tokens apart, e.g. own id 5 gives "global_id != 5
            // AND (my_relationship_state & 8) = 0 AND ...".
            String placeFilter =
                    placeIdToUse == null ? " " : String.format(Locale.US, " AND %s = %d AND %s = '%s' ", "place_id", placeIdToUse.getPlaceId(), "place_type", placeIdToUse.getPlaceType());

            ContentValues colsToChange = new ContentValues();
            colsToChange.put("name", "");
            // The glob pattern '*[0-9]*' matches any name containing at least one digit.
            String query = String.format(Locale.US, "%s != %d%sAND (%s & %d) = 0 AND (%s & %d) = 0 AND %s glob '%s'",
                    "global_id", AccountManager.getInstance().getEntityId(), placeFilter, "my_relationship_state", 8, "their_flag",
                    3, "name", "*[0-9]*");
            if (placeIdFilter != null) {
                query = String.format("(%s) AND (%s)", query, placeIdFilter);
            }
            int affectedRows = databaseManager.getWritableDatabase().update("anonymous_post_item_recipient", colsToChange, query, null);
            return affectedRows > 0 ? new HashSet<>(Arrays.asList("anonymous_post_item", "anonymous_post_item_recipient", "channel")) : new HashSet<String>();
        }

        /**
         * Trims the name and writes it to the current account's own rows at every place through
         * the shared id-list update.
         */
        public static Set<String> updateSelf(String name) {
            ContentValues cv = new ContentValues();
            cv.put("name", name.trim());
            return updateRecipientsForArbitraryChanges(Collections.singleton(AccountManager.getInstance().getEntityId()), cv);
        }

        /**
         * Applies the given values to the recipients with the given ids.
         */
        static Set<String> updateRecipientsForArbitraryChanges(Set<Long> recipientIds, ContentValues cv) {
            DatabaseManager databaseManager = DatabaseManager.getInstance();

            // Matches every place's row for each listed id; unlike the other writers there is no
            // current-account exclusion and no empty-set check.
            String where = String.format("%s IN (%s)", "global_id", AnonymousPostItemRecipient.convertCollectionToSQLList(recipientIds));
            int affectedRows = databaseManager.getWritableDatabase().update("anonymous_post_item_recipient", cv, where, null);
            return affectedRows > 0 ? new HashSet<>(Arrays.asList("anonymous_post_item", "anonymous_post_item_recipient", "channel")) : new HashSet<String>();
        }
    }
}
