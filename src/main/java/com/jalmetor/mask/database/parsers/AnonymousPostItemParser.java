/*
 * Stores a JSON array of post items in the local database and moves the channel's last message
 * forward when any parsed post is newer. parseMessages first builds the recipient map through
 * parseRecipientMapFromJSON and collects every "id" into mPostItemIds. It then loads the existing
 * items in one batch query. Each entry is then created or updated, and the method returns the
 * names of the tables it touched. mPostItemIds stays null until parseMessages runs, so
 * getParsedPostItemIds is only meaningful after it.
 */
package com.jalmetor.mask.database.parsers;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.objects.AnonymousPostItemRecipient;
import com.jalmetor.mask.database.objects.AnonymousPostItemRecipientHelper;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.net.TransferStatus;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnonymousPostItemParser {

    private JSONArray mPostItemJsonArray;

    private Long mChannelId;

    /**
     * When true, the place of the first message is used to narrow the recipient lookup in
     * parseRecipientListFromJSON.
     */
    private boolean mMessagesFromSamePlace;

    private Set<Long> mPostItemIds;

    public AnonymousPostItemParser(JSONArray postItemJsonArray, Long channelId, boolean messagesFromSamePlace) {
        mPostItemJsonArray = postItemJsonArray;
        mChannelId = channelId;
        mMessagesFromSamePlace = messagesFromSamePlace;
    }

    public Set<String> parseMessages() {
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        // channel stays null when no channel id was given or the lookup finds nothing, and the
        // newest-message tracking below then never assigns anything.
        Channel channel = (mChannelId == null) ? null : Channel.findChannel(databaseManager, mChannelId, true);
        AnonymousPostItem oldLastMessage = (channel == null) ? null : channel.getLastMessage();

        // Recipients are resolved before any post is created or updated, so both paths receive the
        // same map.
        Map<Long, List<AnonymousPostItemRecipient>> recipientMap = parseRecipientMapFromJSON();

        mPostItemIds = new HashSet<>();
        int messageCount = mPostItemJsonArray.length();
        for(int i = 0; i < messageCount; i++) {
            JSONObject messageJson = mPostItemJsonArray.optJSONObject(i);
            // optLong yields 0 for a missing "id", and repeated ids collapse into one set entry.
            mPostItemIds.add(messageJson.optLong("id"));
        }

        // A single query keyed by global id replaces one lookup per message.
        Map<Long, AnonymousPostItem> postItemMap =
            AnonymousPostItem.createAnonymousPostItemsMapByGlobalIds(databaseManager, mPostItemIds, "global_id ASC");


        // Seeding with the stored last message means only a strictly later date can replace it.
        AnonymousPostItem latestPostItem = oldLastMessage;
        int messagesParsed = 0;
        int postItemCount = mPostItemJsonArray.length();
        for(int i = 0; i < postItemCount; i++) {
            JSONObject messageJson = mPostItemJsonArray.optJSONObject(i);

            AnonymousPostItem postItem = postItemMap.get(messageJson.optLong("id"));
            // An unknown entry with a non-null "deleted_on" is skipped entirely: nothing is
            // created and it is not counted.
            if (postItem == null) {
                // if we haven't received this message yet, make sure it isn't a deleted message
                if(messageJson.isNull("deleted_on")) {
                    postItem =
                        AnonymousPostItem.createNewAnonymousPostItem(databaseManager, messageJson, recipientMap, false);
                    messagesParsed++;
                }
            } else {
                // if we already have the post item on record, just update it with the new information
                postItem.setTransferStatus(TransferStatus.STATUS_VALIDATED.getValue());
                // Known items are marked validated before the JSON is applied, so every update
                // ends in the validated state.
                postItem.update(messageJson, recipientMap, false);
                messagesParsed++;
            }

            // check to see if this is the newest message, and if so, remember it
            if(postItem != null &&
               channel != null &&
                (latestPostItem == null ||
                 postItem.getDate() > latestPostItem.getDate())) {
                // Example: stored last message dated 100 and parsed posts dated 90 and 120 leave
                // the 120 post as latest, while an equal date of 100 would not replace it.
                latestPostItem = postItem;
            }
        }

        Set<String> updatedDataTables = new HashSet<>();
        // messagesParsed counts both creations and updates.
        if(messagesParsed > 0) {
            updatedDataTables.add("anonymous_post_item");
        }
        // The recipient table is reported whenever any recipient was found, even if no post
        // changed.
        if(recipientMap.size() > 0) {
            updatedDataTables.add("anonymous_post_item_recipient");
        }

        // if any of the messages were newer than this channel's latest message, add that data to the channel
        if(latestPostItem != null &&
                latestPostItem != oldLastMessage) {
            // latestPostItem can only differ from oldLastMessage if it was assigned in the loop,
            // which requires a non-null channel, so channel is set here.
            channel.setLastMessageId(latestPostItem.getGlobalId());

            // if this channel was selected, update the last viewed time for this channel
            if(ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId == channel.getGlobalId()) {
                // For the currently selected channel, the last viewed time is moved to the new
                // message's date.
                channel.setLastViewedTime(latestPostItem.getDate());
            }

            // Both setters are persisted with a single save.
            channel.save(false);
            updatedDataTables.add("channel");
        }

        return updatedDataTables;
    }

    public Set<Long> getParsedPostItemIds() {
        return mPostItemIds;
    }

    public List<AnonymousPostItemRecipient> parseRecipientListFromJSON() {
        DatabaseManager databaseManager = DatabaseManager.getInstance();

        Set<Long> recipientIds = new HashSet<>();
        int postItemCount = mPostItemJsonArray.length();
        PlaceIdentifier placeIdentifier = null;
        for(int i = 0; i < postItemCount; i++) {
            JSONObject optItemJSON = mPostItemJsonArray.optJSONObject(i);

            // if recipients can only belong to one place, just grab the place data from one message
            if(mMessagesFromSamePlace && placeIdentifier == null) {
                // Missing place fields default to 0 and an empty alias.
                placeIdentifier =
                    new PlaceIdentifier(optItemJSON.optLong("place_id", 0), JSONUtil.optString(optItemJSON, "place_type_alias", ""));
            }

            // The place is read before this check, so an entry without recipient data can still
            // supply the place.
            if (optItemJSON.isNull("recipient_ids") ||
                optItemJSON.isNull("recipients_info")) {
                continue;
            }

            String recipientIdsString = JSONUtil.optString(optItemJSON, "recipient_ids");
            // "4,9" yields ids 4 and 9. Long.valueOf throws NumberFormatException on any part that
            // is not a plain number, such as one with spaces.
            String[] recipientIdArray = recipientIdsString.split(",");
            for(String recipientId : recipientIdArray) {
                recipientIds.add(Long.valueOf(recipientId));
            }
        }

        List<AnonymousPostItemRecipient> recipientList;

        if(placeIdentifier == null) {
            // Without a place identifier, recipients are matched by global id alone.
            recipientList = AnonymousPostItemRecipient.findManyWithGlobalIds(databaseManager, recipientIds);
        } else {
            recipientList = AnonymousPostItemRecipient.findManyWithGlobalIds(databaseManager, recipientIds, placeIdentifier);
        }

        return recipientList;
    }

    public Map<Long, List<AnonymousPostItemRecipient>> parseRecipientMapFromJSON() {
        List<AnonymousPostItemRecipient> recipientList = parseRecipientListFromJSON();
        // Each call reruns the recipient query; the helper's grouping is what parseMessages hands
        // to every created or updated post.
        return AnonymousPostItemRecipientHelper.createRecipientIdMap(recipientList);
    }
}
