/*
 * Inserts or updates channel records from a JSON array and links each one to its last message.
 * Existing channels are loaded in one batch by their "id" values. The caller-supplied last-message
 * ids are loaded as post items and keyed by their channel id. New channels take that message's
 * global id, while existing channels switch only when the fetched message is newer. "channel" is
 * always reported as updated.
 */
package com.jalmetor.mask.database.parsers;

import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.objects.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelParser {

    private JSONArray mChannelJsonArray;

    /**
     * Contains the ids of the last messages in each channel in mChannelJsonArray.
     */
    private Set<Long> mLastChannelMessageIds;

    public ChannelParser(JSONArray channelJsonArray, Set<Long> lastChannelMessageIds) {
        mChannelJsonArray = channelJsonArray;
        mLastChannelMessageIds = lastChannelMessageIds;
    }

    public Set<String> parseChannels() {
        List<Long> channelIdList = new ArrayList<>();
        int channelCount = mChannelJsonArray.length();
        for(int i = 0; i < channelCount; i++) {
            JSONObject channelInfoJson = mChannelJsonArray.optJSONObject(i);
            channelIdList.add(channelInfoJson.optLong("id"));
        }

        DatabaseManager databaseManager = DatabaseManager.getInstance();
        // One query fetches all known channels so the loop below can decide between create and
        // update.
        Map<Long, Channel> channelMap = Channel.createChannelsMapByGlobalIds(databaseManager, channelIdList, "global_id ASC");

        // Keyed by each post item's channel id rather than its own id, so the loop can look it up
        // with the channel's "id".
        Map<Long, AnonymousPostItem> channelLastPostMap = createChannelToLastMessageMap();

        channelCount = mChannelJsonArray.length();
        for(int i = 0; i < channelCount; i++) {
            JSONObject channelInfoJson = mChannelJsonArray.optJSONObject(i);

            Channel channel = channelMap.get(channelInfoJson.optLong("id"));
            AnonymousPostItem postItem = channelLastPostMap.get(channelInfoJson.optLong("id"));
            if(channel == null) {
                Channel.createNewChannel(databaseManager,
                                         channelInfoJson,
                                         (postItem == null) ? null : Long.valueOf(postItem.getGlobalId()),
                                         false);
            } else {
                // A channel with no last message counts as time 0, so any fetched message wins.
                // Example: with a stored date of 50, a fetched date of 70 switches the id, while
                // 40 keeps the current id.
                double oldLastMessageTime = ((channel.getLastMessage() == null) ? 0 : channel.getLastMessage().getDate());
                channel.update(channelInfoJson,
                               (postItem != null && postItem.getDate() > oldLastMessageTime) ? postItem.getGlobalId() : channel.getLastMessageId(),
                               false);
            }
        }

        Set<String> dataTablesUpdated = new HashSet<>();
        // Added unconditionally, even when the array is empty.
        dataTablesUpdated.add("channel");
        return dataTablesUpdated;
    }

    private Map<Long, AnonymousPostItem> createChannelToLastMessageMap() {
        List<AnonymousPostItem> postItemList =
            AnonymousPostItem.findAnonymousPostItemsByGlobalIds(DatabaseManager.getInstance(),
                                                        mLastChannelMessageIds,
                                                        "global_id ASC");

        Map<Long, AnonymousPostItem> channelToPostItemMap = new HashMap<>();
        for(AnonymousPostItem postItem : postItemList) {
            // If two items share a channel id, the one later in the ascending global_id order
            // overwrites the earlier.
            channelToPostItemMap.put(postItem.getChannelId(), postItem);
        }
        return channelToPostItemMap;
    }
}
