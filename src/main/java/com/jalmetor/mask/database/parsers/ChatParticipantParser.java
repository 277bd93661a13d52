/*
 * Stores chat participants from a JSON array and pushes their name and relationship data into
 * direct-message channels, post senders and post recipients. parseChatParticipants uses the
 * check-in path when no channel id is set and the channel path otherwise. The channel path also
 * adds, refreshes or deletes channel subscriptions. Participant ids come either from
 * setParticipantIds called beforehand or from the array's "id" fields. Both paths return the names
 * of the touched tables. The channel path also counts subscription additions and removals, which
 * getMajorSubscriptionChanges reports.
 */
package com.jalmetor.mask.database.parsers;

import android.text.TextUtils;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.ChannelSubscription;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.writers.AnonymousPostItemQueries;
import com.jalmetor.mask.database.writers.AnonymousPostItemRecipientQueries;
import com.jalmetor.mask.database.writers.ChannelQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.util.CollectionsUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatParticipantParser {

    private JSONArray mParticipantJsonArray;

    /**
     * Scopes participant and subscription lookups as well as every chatroom propagation query.
     */
    private PlaceIdentifier mPlaceIdentifier;

    private Long mChannelId;

    private Set<Long> mParticipantIds;

    /**
     * Only ever incremented, so it accumulates across calls on the same instance.
     */
    private int mSubscriptionAdditionsAndRemovals;

    public ChatParticipantParser(JSONArray participantJsonArray, PlaceIdentifier placeIdentifier, Long channelId) {
        mParticipantJsonArray = participantJsonArray;
        mPlaceIdentifier = placeIdentifier;
        mChannelId = channelId;
    }

    /**
     * Takes effect only if called before parseChatParticipants. Ids in the array but not in this
     * set are not batch-loaded, so they take the create path.
     */
    public void setParticipantIds(Set<Long> participantIds) {
        mParticipantIds = participantIds;
    }

    private void parseParticipantIds() {
        // The array is scanned only when no ids were preset or the preset set is empty.
        if(CollectionsUtil.isEmpty(mParticipantIds)) {
            mParticipantIds = new HashSet<>();
            int participantCount = mParticipantJsonArray.length();
            for(int i = 0; i < participantCount; i++) {
                JSONObject participantJson = mParticipantJsonArray.optJSONObject(i);
                mParticipantIds.add(participantJson.optLong("id"));
            }
        }
    }

    public Set<String> parseChatParticipants() {
        if (mChannelId == null) {
            // A null channel id selects the check-in path.
            return parseForCheckIn();
        } else {
            return parseForChannel();
        }
    }

    private Set<String> parseForCheckIn() {
        parseParticipantIds();

        DatabaseManager databaseManager = DatabaseManager.getInstance();
        // One batch lookup, limited to the place, decides between create and update.
        Map<Long, ChatParticipant> participantMap =
                ChatParticipant.createParticipantsMapByGlobalIds(databaseManager, mParticipantIds, mPlaceIdentifier);

        Set<String> updatedDataTables = new HashSet<>();
        int participantCount = mParticipantJsonArray.length();
        for(int i = 0; i < participantCount; i++) {
            JSONObject participantJson = mParticipantJsonArray.optJSONObject(i);
            ChatParticipant participant = participantMap.get(participantJson.optLong("id"));
            if(participant == null) {
                // The check-in path passes true for the second argument regardless of the JSON
                // "checked_in" value, unlike the channel path.
                participant = ChatParticipant.createNewChatParticipant(databaseManager, participantJson, mPlaceIdentifier, true, true, false);
            } else {
                participant.update(participantJson, true, true, false);
            }
            // Added on every iteration, but the set keeps a single entry; an empty array returns
            // an empty set.
            updatedDataTables.add("chat_participant");

            // Propagation runs for every row on this path.
            updatedDataTables.addAll(updateChatroomForParticipant(participant));
        }
        return updatedDataTables;
    }

    private Set<String> parseForChannel() {
        parseParticipantIds();

        DatabaseManager databaseManager = DatabaseManager.getInstance();
        Map<Long, ChatParticipant> participantMap =
                ChatParticipant.createParticipantsMapByGlobalIds(databaseManager, mParticipantIds, mPlaceIdentifier);

        Map<Long, ChannelSubscription> subscriptionMap =
                ChannelSubscription.createChannelSubscriptionsMapByGlobalIds(databaseManager, mParticipantIds, mChannelId);

        // tables touched by this parse, so the UI can re-retrieve the channel subscribers
        Set<String> updatedDataTables = new HashSet<>();

        // Tracks the largest "subscription_state_updated"; optLong gives 0 when the field is
        // missing.
        long lastChatSubsciptionUpdateDate = 0;

        int participantCount = mParticipantJsonArray.length();
        for(int i = 0; i < participantCount; i++) {
            JSONObject participantJson = mParticipantJsonArray.optJSONObject(i);

            long subscriptionUpdatedDate = participantJson.optLong("subscription_state_updated");

            ChannelSubscription subscription = subscriptionMap.get(participantJson.optLong("id"));
            ChatParticipant participant = participantMap.get(participantJson.optLong("id"));
            // The both-exist branch either refreshes or deletes; the other branch only acts on a
            // subscribed state.
            if(subscription != null && participant != null) {
                participant.update(participantJson, participantJson.optInt("checked_in") == 1, true, false);
                // Read receipts are kept only when the participant has a relationship, otherwise
                // they are stored as 0.
                double readReceipt = (participant.doesAnyRelationshipExist()) ? participantJson.optDouble("read_receipt") : 0;
                double readReceiptUpdated = (participant.doesAnyRelationshipExist()) ? participantJson.optDouble("read_receipt_updated") : 0;

                // subscription state 2 means subscribed
                if(participantJson.optInt("subscription_state") == Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED) {
                    // user has subscribed or resubscribed
                    subscription.setSubscriptionUpdated(subscriptionUpdatedDate);
                    // The update date and receipts are refreshed; this does not count as a major
                    // change.
                    subscription.setReadReceipt(readReceipt);
                    subscription.setReadReceiptUpdated(readReceiptUpdated);
                    subscription.save(false);
                } else {
                    // user has unsubscribed
                    subscription.delete(false);
                    // A removal counts toward getMajorSubscriptionChanges.
                    mSubscriptionAdditionsAndRemovals++;
                }
            }
            else if(participantJson.optInt("subscription_state") == Constants.CHANNEL_SUBSCRIPTION_STATE_SUBSCRIBED) {
                // user has subscribed or resubscribed and we don't have an entry for them
                if (participant == null) {
                    // Reached when a subscribed row lacks a stored subscription, a stored
                    // participant, or both; any missing record is created.
                    participant =
                            ChatParticipant.createNewChatParticipant(databaseManager,
                                    participantJson,
                                    mPlaceIdentifier,
                                    (participantJson.optInt("checked_in") == 1),
                                    true,
                                    false);
                } else {
                    participant.update(participantJson, (participantJson.optInt("checked_in") == 1), true, false);
                }
                double readReceipt = (participant.doesAnyRelationshipExist()) ? participantJson.optDouble("read_receipt") : 0;
                double readReceiptUpdated = (participant.doesAnyRelationshipExist()) ? participantJson.optDouble("read_receipt_updated") : 0;

                if(subscription == null) {
                    // A newly created subscription counts as an addition.
                    ChannelSubscription.createNewChannelSubscription(databaseManager,
                            participant.getGlobalId(),
                            mChannelId,
                            mPlaceIdentifier,
                            subscriptionUpdatedDate,
                            readReceipt,
                            readReceiptUpdated,
                            false);
                    mSubscriptionAdditionsAndRemovals++;
                } else {
                    // Reached when the subscription existed but the participant did not, so only
                    // the participant is new.
                    subscription.setSubscriptionUpdated(subscriptionUpdatedDate);
                    subscription.setReadReceipt(readReceipt);
                    subscription.setReadReceiptUpdated(readReceiptUpdated);
                    subscription.save(false);
                }
            }

            // Reported for every row, even when an unsubscribed row without both records stored
            // nothing.
            updatedDataTables.add("chat_participant");
            updatedDataTables.add("channel_subscription");

            if(participant != null) {
                // A stored participant is propagated even when its row was not applied, using its
                // existing data.
                updatedDataTables.addAll(updateChatroomForParticipant(participant));
            }

            if(subscriptionUpdatedDate > lastChatSubsciptionUpdateDate) {
                // Example: dates 300, 0 and 500 leave 500 as the value written below.
                lastChatSubsciptionUpdateDate = subscriptionUpdatedDate;
            }
        }

        // store the date of the most recent subscription change for this channel
        if(lastChatSubsciptionUpdateDate > 0) {
            // A final copy is needed because the lambda cannot capture the reassigned local.
            final long finalLastChatSubsciptionUpdateDate = lastChatSubsciptionUpdateDate;
            // Written only when at least one row carried a positive date.
            QueryTask.build(() ->
                    ChannelQueries.Update.updateLastSubsciptionChangeTime(
                                    mChannelId,
                                    finalLastChatSubsciptionUpdateDate))
                    .run();
        }

        return updatedDataTables;
    }

    private Set<String> updateChatroomForParticipant(ChatParticipant participant) {
        // The snapshot taken here is what every query lambda below reads.
        TempAnonymousEntity tempParticipant = new TempAnonymousEntity(participant);

        // check the chat name.  If it has been deleted, we may need to remove the name from the direct messages
        Set<String> updatedDataTables = new HashSet<>();
        // A blank name after trimming removes the name from direct messages, passing the negated
        // relationship flag; otherwise the direct message is updated from the snapshot.
        if(TextUtils.isEmpty(tempParticipant.mName.trim())) {
            updatedDataTables.addAll(QueryTask.build(() -> ChannelQueries.Update.removeDirectMessageNames(
                                            Collections.singleton(tempParticipant.mId),
                                            mPlaceIdentifier,
                                            !tempParticipant.mRelationshipExists))
                                            .run());
        } else {
            updatedDataTables.addAll(QueryTask.build(() ->
                            ChannelQueries.Update.updateDirectMessage(tempParticipant.mId, mPlaceIdentifier, tempParticipant))
                            .run());
        }

        // Post items sent by this one participant within the place get the snapshot's sender data.
        updatedDataTables.addAll(
            QueryTask.build(() ->
                            AnonymousPostItemQueries.Update.updateSenderForCheckIn(
                                                Collections.singleton(tempParticipant.mId),
                                                tempParticipant,
                                                mPlaceIdentifier))
                    .run());

        // Recipient entries for this participant within the place get the same snapshot data.
        updatedDataTables.addAll(
                QueryTask.build(() ->
                        AnonymousPostItemRecipientQueries.Update.updateRecipientsForCheckIn(
                                Collections.singleton(tempParticipant.mId),
                                tempParticipant,
                                mPlaceIdentifier))
                        .run());

        // Returns the union of the table names reported by each query.
        return updatedDataTables;
    }

    public Set<Long> getParsedParticipantIds() {
        // Returns the preset or derived ids, or null if neither the setter nor a parse has run.
        return mParticipantIds;
    }

    public int getMajorSubscriptionChanges() {
        // Counts subscription creations and deletions on the channel path since construction.
        return mSubscriptionAdditionsAndRemovals;
    }
}
