/*
 * Persists fetched chatroom or channel content on one background HandlerThread, then posts
 * timestamp updates, table change notifications and the listener callback to the main thread.
 * persistContent needs startup to have created the thread and handler first; startup calls
 * shutdown, so a repeated call replaces the old thread. A null place identifier takes a
 * messages-only path. Otherwise the response is written only when it matches the requested place
 * and that place is the current one, in the order participants, read receipts, messages,
 * relationships. Listener results map key 1 to message ids and, on the place path, key 2 to
 * participant ids.
 */
package com.jalmetor.mask.chatroom;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.parsers.AnonymousPostItemParser;
import com.jalmetor.mask.database.parsers.ChatParticipantParser;
import com.jalmetor.mask.database.writers.AnonymousPostItemQueries;
import com.jalmetor.mask.database.writers.ChatParticipantQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.util.CollectionsUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton whose private constructor leaves the thread unset until startup is called.
 */
public class ChatroomContentWriter {

    private static final ChatroomContentWriter ourInstance = new ChatroomContentWriter();

    public static ChatroomContentWriter getInstance() {
        return ourInstance;
    }

    private HandlerThread mWriterThread;
    private Handler mHandler;

    private ChatroomContentWriter() {

    }

    /**
     * Quitting any earlier thread first keeps this class to one writer thread. HandlerThread.quit
     * drops tasks still queued on the old looper.
     */
    public void startup() {
        this.shutdown();

        mWriterThread = new HandlerThread("chatroom_content_writer");
        mWriterThread.start();
        mHandler = new Handler(mWriterThread.getLooper());
    }

    /**
     * Nulling mWriterThread makes a second shutdown a no-op.
     */
    public void shutdown() {
        if (mWriterThread != null) {
            mWriterThread.quit();
            mWriterThread = null;
        }
    }

    public void persistContent(JSONObject responseData, PlaceIdentifier identifier, Long channelId, ChatroomContentCoordinator.NewContentListener listener) {
        // Every write goes through the single writer looper, so responses are persisted off the
        // main thread in the order they were posted.
        mHandler.post(() -> performWrite(responseData, identifier, channelId, listener));
    }

    private void performWrite(JSONObject responseData, PlaceIdentifier identifier, Long channelId, ChatroomContentCoordinator.NewContentListener listener) {
        if (identifier == null) {
            writeChatroomContent(responseData, channelId, listener);
        } else {
            writeChatroomContent(responseData, identifier, channelId, listener);
        }
    }

    /**
     * On the messages-only path the parser gets a null channel and false. The query task notifies
     * table listeners itself through notifyTables(true), unlike the place path.
     */
    private void writeChatroomContent(JSONObject responseData, final Long channelId, ChatroomContentCoordinator.NewContentListener listener) {
        JSONArray messagesArray = responseData.optJSONArray("messages");
        if (messagesArray != null && messagesArray.length() > 0) {
            final AnonymousPostItemParser postItemParser = new AnonymousPostItemParser(messagesArray, null, false);
            QueryTask.build(() -> AnonymousPostItemQueries.Update.updateMessages(postItemParser))
                    .notifyTables(true)
                    .run();

            // Timestamp and listener updates are posted to the main thread after the write has run
            // on this thread. With no channel id, the location message time is keyed by the
            // response's lat and lon, which optDouble turns into NaN when they are absent.
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(() -> {
                if (channelId == null) {
                    ChatroomContentCoordinator.getInstance().updateLastLocationMessageTime(new LatLng(responseData.optDouble("lat"), responseData.optDouble("lon")));
                } else {
                    ChatroomContentCoordinator.getInstance().updateLastChannelMessageTime(channelId);
                }
                if (listener != null) {
                    SparseArray<Set<Long>> map = new SparseArray<>();
                    map.put(1, postItemParser.getParsedPostItemIds());
                    listener.onContentFetchCompleted(true, channelId, map);
                }
            });
        } else if (listener != null) {
            listener.onContentFetchCompleted(true, channelId, new SparseArray<>());
        }
    }

    private void writeChatroomContent(JSONObject responseData, PlaceIdentifier identifier, final Long channelId, ChatroomContentCoordinator.NewContentListener listener) {
        // The place is rebuilt from the response's place_id and place_type; optLong gives 0 for a
        // missing id.
        PlaceIdentifier placeIdentifier = new PlaceIdentifier(responseData.optLong("place_id"), JSONUtil.optString(responseData, "place_type"));
        //the parsed data might pertain to another location than the current one,
        //so only data for the current, requested location is written
        if (!PlaceHelper.isHere(placeIdentifier) || !placeIdentifier.equals(identifier)) {
            if (listener != null) {
                listener.onContentFetchCompleted(true, channelId, new SparseArray<>());
            }
            return;
        }

        // Order matters here: participant ids written first are passed to writeReadReceipts, so
        // receipts for those participants are not parsed a second time.
        Pair<Set<Long>, Integer> visitorsData = writeChatroomParticipants(responseData, identifier, channelId);
        Set<Long> readReceipts = writeReadReceipts(responseData, identifier, channelId, visitorsData.first);
        Set<Long> messageIds = writeChatroomMessages(responseData, identifier, channelId);
        Set<Long> relationshipIds = writeChatroomReveal(responseData);

        //data saving is done, update the screen after this completion
        Handler handler = new Handler(Looper.getMainLooper());
        // Each table is notified only when a write touched it. chat_participant needs participants
        // or relationships, channel_subscription needs receipts or major subscription changes, and
        // anonymous_post_item and channel need messages, participants or relationships.
        handler.post(() -> {
            if (visitorsData.first.size() > 0 || relationshipIds.size() > 0) {
                DatabaseManager.getInstance().notifyDataChangeListeners("chat_participant");
            }
            if (readReceipts.size() > 0 || visitorsData.second > 0) {
                DatabaseManager.getInstance().notifyDataChangeListeners("channel_subscription");
            }
            if (messageIds.size() > 0 || visitorsData.first.size() > 0 || relationshipIds.size() > 0) {
                DatabaseManager.getInstance().notifyDataChangeListeners("anonymous_post_item");
                DatabaseManager.getInstance().notifyDataChangeListeners("channel");
            }
            if (listener != null) {
                SparseArray<Set<Long>> map = new SparseArray<>();
                map.put(1, messageIds);
                map.put(2, visitorsData.first);
                listener.onContentFetchCompleted(true, channelId, map);
            }
        });
    }

    //parse and store the chat participants
    // returns a pair of internal ids for affected rows and the number of the major subscription changes
    private Pair<Set<Long>, Integer> writeChatroomParticipants(JSONObject responseData, final PlaceIdentifier identifier, final Long channelId) {
        // Former visitors are checked out in one query, using the newest date_updated among them
        // and that visitor's id. The comparison is strict, so on a tie the earlier entry wins.
        // Example: dates 5, 9, 9 pick the second entry.
        Set<Long> internalIds = new HashSet<>();
        JSONArray oldVisitorsArray = responseData.optJSONArray("former_visitors");
        if (!JSONUtil.isEmpty(oldVisitorsArray)) {
            final Set<Long> oldVisitorsIds = new HashSet<>();
            JSONObject lastUpdatedVisitor = null;
            for (int cntr = 0, sz = oldVisitorsArray.length(); cntr < sz; cntr++) {
                JSONObject visitorObj = oldVisitorsArray.optJSONObject(cntr);
                oldVisitorsIds.add(visitorObj.optLong("id"));
                if (lastUpdatedVisitor == null || visitorObj.optLong("date_updated") > lastUpdatedVisitor.optLong("date_updated")) {
                    lastUpdatedVisitor = visitorObj;
                }
            }

            final long oldVisitorLastUpdatedId = lastUpdatedVisitor.optLong("id");
            final long oldVisitorLastUpdatedDate = lastUpdatedVisitor.optLong("date_updated");
            QueryTask.build(() -> ChatParticipantQueries.Update.checkout(oldVisitorsIds, identifier, oldVisitorLastUpdatedId, oldVisitorLastUpdatedDate))
                    .run();

            internalIds.addAll(oldVisitorsIds);
        }

        // Place content lists participants under visitors and channel content lists them under
        // subscribers; the parser also receives the channel id.
        JSONArray visitorsArray = responseData.optJSONArray(channelId == null ? "visitors" : "subscribers");
        int majorSubscriptionChanges = 0;
        if (!JSONUtil.isEmpty(visitorsArray)) {
            final ChatParticipantParser participantParser = new ChatParticipantParser(visitorsArray, identifier, channelId);
            QueryTask.build(() -> ChatParticipantQueries.Update.updateParticipants(participantParser))
                    .run();

            internalIds.addAll(participantParser.getParsedParticipantIds());
            majorSubscriptionChanges = participantParser.getMajorSubscriptionChanges();
        }

        // The visitor or subscription time is advanced on the main thread only when at least one
        // participant id was affected.
        if (internalIds.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if (channelId == null) {
                    ChatroomContentCoordinator.getInstance().updateLastChatroomVisitorTime(identifier);
                } else {
                    ChatroomContentCoordinator.getInstance().updateLastChannelSubscriptionTime(channelId);
                }
            });
        }

        return Pair.create(internalIds, majorSubscriptionChanges);
    }

    //parse and store users that have read the channel messages
    private Set<Long> writeReadReceipts(final JSONObject responseData, final PlaceIdentifier identifier, final Long channelId, Set<Long> affectedChatParticipantIds) {
        Set<Long> internalIds = new HashSet<>();
        JSONArray readReceiptsArray = responseData.optJSONArray("read_receipts");
        if (!JSONUtil.isEmpty(readReceiptsArray)) {
            Set<Long> allRelevantParticipants = new HashSet<>();
            if (!CollectionsUtil.isEmpty(affectedChatParticipantIds)) {
                // The loop walks backwards so that remove(cntr) never shifts entries not yet
                // visited. Receipts from other participants are collected as the relevant ids
                // handed to the parser. When no participants were affected, the loop is skipped
                // and the parser gets an empty id set.
                for (int cntr = readReceiptsArray.length() - 1; cntr >= 0; cntr--) {
                    long currentReceiptParticipantId = readReceiptsArray.optJSONObject(cntr).optLong("id");
                    if (affectedChatParticipantIds.contains(currentReceiptParticipantId)) {
                        //this participant was already written above, so only its id is kept
                        readReceiptsArray.remove(cntr);
                        internalIds.add(currentReceiptParticipantId);
                    } else {
                        allRelevantParticipants.add(currentReceiptParticipantId);
                    }
                }
            }

            final ChatParticipantParser receiptsParser = new ChatParticipantParser(readReceiptsArray, identifier, channelId);
            receiptsParser.setParticipantIds(allRelevantParticipants);
            QueryTask.build(() -> ChatParticipantQueries.Update.updateParticipants(receiptsParser))
                    .run();

            internalIds.addAll(receiptsParser.getParsedParticipantIds());
            // The receipt time is posted only when some id was recorded, either from removed
            // entries or from the parser.
            if (internalIds.size() > 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    ChatroomContentCoordinator.getInstance().updateLastReadReceiptUpdatedTime(channelId);
                });
            }
        }
        return internalIds;
    }

    //parse and store new channel messages
    private Set<Long> writeChatroomMessages(JSONObject responseData, PlaceIdentifier identifier, final Long channelId) {
        JSONArray messagesArray = responseData.optJSONArray("messages");
        if (!JSONUtil.isEmpty(messagesArray)) {
            // Unlike the messages-only path, the parser gets the channel id and true. The task
            // runs without notifyTables, and table notification happens in the post at the end of
            // writeChatroomContent.
            final AnonymousPostItemParser postItemParser = new AnonymousPostItemParser(messagesArray, channelId, true);
            QueryTask.build(() -> AnonymousPostItemQueries.Update.updateMessages(postItemParser))
                    .run();

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if (channelId == null) {
                    ChatroomContentCoordinator.getInstance().updateLastChatroomMessageTime(identifier);
                } else {
                    ChatroomContentCoordinator.getInstance().updateLastChannelMessageTime(channelId);
                }
            });
            return postItemParser.getParsedPostItemIds();
        }
        // Returning an empty set lets the size checks in writeChatroomContent run without null
        // checks.
        return Collections.emptySet();
    }

    //parse and store the relationships updates
    private Set<Long> writeChatroomReveal(JSONObject responseData) {
        Set<Long> internalIds = new HashSet<>();
        JSONArray relationshipArray = responseData.optJSONArray("updated_relationships");
        // With no relationship entries, only the standalone last_relationship_update value is
        // forwarded, and it is skipped when that key is absent or JSON null.
        if (JSONUtil.isEmpty(relationshipArray)) {
            if (!responseData.isNull("last_relationship_update")) {
                double timeStamp = responseData.optDouble("last_relationship_update");
                new Handler(Looper.getMainLooper()).post(() -> ChatroomContentCoordinator.getInstance().updateLastRelationshipUpdateTime(timeStamp));
            }
        } else {
            // The query fills internalIds with the affected ids. The new time is read from the
            // array's last entry and forwarded only if positive; a missing value gives NaN from
            // optDouble, and NaN > 0 is false.
            QueryTask.build(() -> ChatParticipantQueries.Update.updateRelationships(relationshipArray, internalIds))
                    .run();

            double timeStamp = relationshipArray.optJSONObject(relationshipArray.length() - 1).optDouble("last_relationship_update");
            if (timeStamp > 0) {
                new Handler(Looper.getMainLooper()).post(() -> ChatroomContentCoordinator.getInstance().updateLastRelationshipUpdateTime(timeStamp));
            }
        }
        return internalIds;
    }

}
