/*
 * Fetches chatroom and channel content from the server in increments, for the place the user has
 * selected or, when there is no place, for the device's coordinates. Per-place and per-channel
 * FetchInfo records hold the newest message, participant and read-receipt timestamps. These become
 * paging parameters, so each request asks only for what changed, while the relationship timestamp
 * is shared and kept in shared preferences. configureForChat records the location and place, seeds
 * the records and registers for application messages, and standby clears the records and
 * unregisters. handleMessage turns place, location, check-in, contact, channel and lifecycle
 * messages into fetches, which reach the network client through fetchContent or
 * fetchNearbyMessages; successful responses go to ChatroomContentWriter and failed place fetches
 * go to the retry manager.
 */
package com.jalmetor.mask.chatroom;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Message;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.objects.ChannelSubscription;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.writers.ChatParticipantQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.net.CommunicationRetrofitClient;
import com.jalmetor.mask.net.RequestRetryRunnable;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.LogWriter;
import com.jalmetor.mask.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Singleton holding both timestamp maps and receiving application messages; the unchecked
 * suppression covers the casts of message.obj to maps in handleMessage.
 */
@SuppressWarnings("unchecked")
public class ChatroomContentCoordinator implements ApplicationMessageHandler {

    /**
     * Retry budget put into a RetryToken when a caller asks for retries; callers that do not ask
     * get a token of zero.
     */
    private static final int ALLOWED_RETRY_COUNT = 2;

    /**
     * Bit flags sent as update_type and tested with bitwise AND. For example, UPDATE_MESSAGE |
     * UPDATE_REVEAL is 5: 5 & 1 enables message paging, 5 & 2 is 0 so participant paging is
     * skipped, and 5 & 4 adds the relationship parameter.
     */
    public static final int UPDATE_MESSAGE = 1;
    public static final int UPDATE_PARTICIPANT = 1 << 1;
    public static final int UPDATE_REVEAL = 1 << 2;
    /**
     * Combines all three flags, giving 7.
     */
    public static final int UPDATE_ALL = UPDATE_MESSAGE | UPDATE_PARTICIPANT | UPDATE_REVEAL;

    /**
     * Created eagerly when the class loads, so the constructor runs once and the maps exist before
     * any caller reaches getInstance.
     */
    private static ChatroomContentCoordinator ourInstance = new ChatroomContentCoordinator();
    private ChatroomContentCoordinatorRetryManager mRetryManager;
    /**
     * Source of the lat and lon parameters for place-less requests; only configureForChat and
     * handleMessage assign it, so configureForChat must run before any fetch for an empty place.
     */
    private LatLng mCurrentLocation;
    /**
     * Null until configureForChat runs; null and empty identifiers both route fetches to the
     * nearby-messages endpoint.
     */
    private PlaceIdentifier mCurrentPlaceIdentifier;
    /**
     * Holds an entry for the empty identifier, which tracks nearby messages, one for the anywhere
     * place when it exists, and one per place currently available for check-in.
     */
    private Map<PlaceIdentifier, FetchInfo> mChatroomLastUpdatedMap;
    /**
     * Each entry remembers the place its channel belongs to, which is what
     * resetTransientChannelLastUpdatedTimes uses to decide which entries to keep.
     */
    private Map<Long, FetchInfo> mChannelLastUpdatedMap;

    public static ChatroomContentCoordinator getInstance() {
        return ourInstance;
    }

    private ChatroomContentCoordinator() {
        mRetryManager = ChatroomContentCoordinatorRetryManager.getInstance();
        initLastUpdatedMaps();
    }

    private void initLastUpdatedMaps() {
        mChatroomLastUpdatedMap = new HashMap<>();
        resetAllChatroomLastUpdatedTimes();

        mChannelLastUpdatedMap = new HashMap<>();
    }

    /**
     * Drops every place entry and rebuilds the baseline: a zeroed entry for the empty identifier
     * and, only when PlaceHelper reports an anywhere place, a zeroed entry for it.
     */
    private void resetAllChatroomLastUpdatedTimes() {
        mChatroomLastUpdatedMap.clear();
        PlaceIdentifier empty = PlaceIdentifier.createEmptyIdentifier();
        mChatroomLastUpdatedMap.put(empty, new FetchInfo(empty, null));
        PlaceIdentifier anywhere = PlaceHelper.getAnywhereIdentifier(false);
        if (!PlaceHelper.isEmpty(anywhere)) {
            mChatroomLastUpdatedMap.put(anywhere, new FetchInfo(anywhere, null));
        }
    }

    /**
     * Adds the anywhere entry only when it is missing, so timestamps already gathered for it
     * survive repeated loads.
     */
    private void addAnywhereChatroomLastUpdatedTimeIfNeeded() {
        PlaceIdentifier anywhere = PlaceHelper.getAnywhereIdentifier(false);
        if (!PlaceHelper.isEmpty(anywhere) && !mChatroomLastUpdatedMap.containsKey(anywhere)) {
            mChatroomLastUpdatedMap.put(anywhere, new FetchInfo(anywhere, null));
        }
    }

    /**
     * Must run before chat fetches: it captures the location and place that later requests are
     * built from, prunes stored visitors, rebuilds the transient timestamp records and seeds the
     * selected channel.
     */
    public void configureForChat() {
        mCurrentLocation = LocationUpdater.getInstance().getCurrentLatLngOrZero();
        mCurrentPlaceIdentifier = PlaceHelper.getSelectedPlaceIdentifier(true);
        // clean up the old chat participants that are no longer there
        PlaceIdentifier firstAvailablePlace = PlaceHelper.getFirstAvailablePlaceIdentifier(true);
        QueryTask.Builder queryTask;
        // With no place available every check-in visitor is deleted; otherwise the delete is
        // limited by firstAvailablePlace.
        if (PlaceHelper.isEmpty(firstAvailablePlace)) {
            queryTask = QueryTask.build(ChatParticipantQueries.Delete::removeAllCheckinableVisitors);
        } else {
            queryTask = QueryTask.build(
                    () -> ChatParticipantQueries.Delete.removeNonChatroomVisitors(firstAvailablePlace));
        }
        // The delete runs asynchronously, so the resets and seeding below do not wait for it to
        // finish.
        queryTask.async(true).notifyTables(true).run();

        resetTransientChatroomLastUpdatedTimes();
        resetTransientChannelLastUpdatedTimes();

        createSelectedChannelLastUpdatedRecordIfNeeded();

        // Registration comes last, so messages are handled only after the current place and
        // timestamp records have been set up.
        ApplicationMessageCenter.getInstance().addHandlerAsync(this);
    }

    /**
     * Returns the maps to the state the constructor gives them and stops message delivery until
     * configureForChat runs again.
     */
    public void standby() {
        resetAllChatroomLastUpdatedTimes();
        mChannelLastUpdatedMap.clear();

        ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
    }

    /**
     * Keeps the empty-identifier entry but zeroes it, keeps the anywhere entry untouched, removes
     * every other place, then adds a fresh entry for each current check-in place.
     */
    private void resetTransientChatroomLastUpdatedTimes() {
        PlaceIdentifier anywhere = PlaceHelper.getAnywhereIdentifier(false);
        Iterator<PlaceIdentifier> iterator = mChatroomLastUpdatedMap.keySet().iterator();
        while (iterator.hasNext()) {
            PlaceIdentifier identifier = iterator.next();
            // The empty entry is zeroed rather than removed, so the next nearby fetch sends no
            // message_time_range and fetches messages again.
            if (identifier.isEmpty()) {
                mChatroomLastUpdatedMap.get(identifier).reset();
            } else if (!identifier.equals(anywhere)) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the key set.
                iterator.remove();
            }
        }
        // reset a map entry for each place available to check into
        for (TempCheckIn place : PlaceHelper.getAllCurrentPlaces(true)) {
            // Message and read-receipt times start at 0, so the first fetch pulls the whole
            // message history. The participant time is read from stored participants, so only
            // visitors changed since then are requested.
            mChatroomLastUpdatedMap.put(place.getIdentifier(),
                    new FetchInfo(place.getIdentifier(), null, 0D,
                            ChatParticipant.retrieveMostRecentLastUpdate(place.getIdentifier()), 0D));
        }
    }

    /**
     * Keeps only channel entries whose recorded place equals the anywhere identifier; entries for
     * every other place are discarded.
     */
    private void resetTransientChannelLastUpdatedTimes() {
        PlaceIdentifier anywhere = PlaceHelper.getAnywhereIdentifier(false);
        Iterator<Long> iterator = mChannelLastUpdatedMap.keySet().iterator();
        while (iterator.hasNext()) {
            Long channelId = iterator.next();
            FetchInfo fetchInfo = mChannelLastUpdatedMap.get(channelId);
            if (!fetchInfo.mPlaceIdentifier.equals(anywhere)) {
                iterator.remove();
            }
        }
    }

    /**
     * Seeds timestamps only when a real channel is selected, it belongs to the current place, and
     * it has no entry yet. The three update calls below do nothing without an entry, so the entry
     * must be created first.
     */
    private void createSelectedChannelLastUpdatedRecordIfNeeded() {
        if (mCurrentPlaceIdentifier == null) {
            return;
        }
        TempChannel currentChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();

        if (!ChatroomChannelCoordinator.getInstance().isRealChannelSelected() ||
                !mCurrentPlaceIdentifier.equals(currentChannel.getPlaceIdentifier()) ||
                mChannelLastUpdatedMap.get(currentChannel.mId) != null) {
            return;
        }
        createChannelLastUpdatedEntryIfNeeded(currentChannel.mId, currentChannel.getPlaceIdentifier());
        updateLastChannelMessageTime(currentChannel.mId);
        updateLastChannelSubscriptionTime(currentChannel.mId);
        updateLastReadReceiptUpdatedTime(currentChannel.mId);
    }

    /**
     * Stores the newest stored nearby-message time under the empty identifier, re-creating that
     * entry if it is missing.
     */
    public void updateLastLocationMessageTime(LatLng currentLocation) {
        PlaceIdentifier identifier = PlaceIdentifier.createEmptyIdentifier();
        FetchInfo fetchInfo = mChatroomLastUpdatedMap.get(identifier);
        if (fetchInfo == null) {
            fetchInfo = new FetchInfo(identifier, null);
            mChatroomLastUpdatedMap.put(identifier, fetchInfo);
        }
        fetchInfo.mLastMessageFetchTime = AnonymousPostItem.retrieveMostRecentLastUpdatedTime(currentLocation);
    }

    /**
     * Ignores places that are not here, so the map never gains entries for places the user cannot
     * see.
     */
    public void updateLastChatroomMessageTime(PlaceIdentifier identifier) {
        if (!PlaceHelper.isHere(identifier)) {
            return;
        }
        FetchInfo fetchInfo = mChatroomLastUpdatedMap.get(identifier);
        if (fetchInfo == null) {
            fetchInfo = new FetchInfo(identifier, null);
            mChatroomLastUpdatedMap.put(identifier, fetchInfo);
        }
        fetchInfo.mLastMessageFetchTime = AnonymousPostItem.retrieveMostRecentLastUpdatedTime(identifier);
    }

    /**
     * Returns 0 for an unknown place; fetch builders treat 0 as no lower bound and leave out
     * message_time_range.
     */
    public double getLastChatroomMessageTime(PlaceIdentifier identifier) {
        FetchInfo fetchInfo = mChatroomLastUpdatedMap.get(identifier);
        return fetchInfo == null ? 0D : fetchInfo.mLastMessageFetchTime;
    }

    public void updateLastChatroomVisitorTime(PlaceIdentifier identifier) {
        if (!PlaceHelper.isHere(identifier)) { // do not create a fetch info entry for irrelevant place
            return;
        }
        FetchInfo fetchInfo = mChatroomLastUpdatedMap.get(identifier);
        if (fetchInfo == null) {
            fetchInfo = new FetchInfo(identifier, null);
            mChatroomLastUpdatedMap.put(identifier, fetchInfo);
        }
        fetchInfo.mLastParticipantFetchTime = ChatParticipant.retrieveMostRecentLastUpdate(identifier);
    }

    private double getLastChatroomVisitorTime(PlaceIdentifier identifier) {
        FetchInfo fetchInfo = mChatroomLastUpdatedMap.get(identifier);
        return fetchInfo == null ? 0D : fetchInfo.mLastParticipantFetchTime;
    }

    /**
     * Persisted through shared preferences under a single key, so one relationship timestamp
     * serves every place and channel and outlives the process.
     */
    void updateLastRelationshipUpdateTime(double timestamp) {
        SharedPreferences.Editor editor = Application.get().getPreferences().edit();
        SharedPreferencesUtil.putDouble(editor, "relationships_last_updated",
                timestamp).apply();
    }

    /**
     * Defaults to 0 before any update has been saved, and that 0 is still sent as
     * last_relationship_update.
     */
    private double getLastRelationshipUpdateTime() {
        return SharedPreferencesUtil.getDouble(Application.get().getPreferences(),
                "relationships_last_updated", 0D);
    }

    /**
     * Leaves an existing entry untouched, so its timestamps are not lost when a fetch repeats.
     */
    private void createChannelLastUpdatedEntryIfNeeded(long channelId, PlaceIdentifier identifier) {
        if (!mChannelLastUpdatedMap.containsKey(channelId)) {
            mChannelLastUpdatedMap.put(channelId, new FetchInfo(identifier, channelId));
        }
    }

    /**
     * Does nothing when the channel has no entry; the entry has to come from
     * createChannelLastUpdatedEntryIfNeeded first.
     */
    void updateLastChannelMessageTime(long channelId) {
        FetchInfo fetchInfo = mChannelLastUpdatedMap.get(channelId);
        if (fetchInfo != null) {
            fetchInfo.mLastMessageFetchTime = AnonymousPostItem.retrieveMostRecentLastUpdatedTime(channelId);
        }
    }

    private double getLastChannelMessageTime(long channelId) {
        FetchInfo fetchInfo = mChannelLastUpdatedMap.get(channelId);
        return fetchInfo == null ? 0D : fetchInfo.mLastMessageFetchTime;
    }

    void updateLastChannelSubscriptionTime(long channelId) {
        updateLastChannelSubscriptionTime(channelId,
                Channel.getMostRecentLastSubscriptionCountChangeTime(channelId));
    }

    /**
     * The subscription-change time is stored in the shared participant slot of FetchInfo.
     */
    private void updateLastChannelSubscriptionTime(long channelId, double updatedTime) {
        FetchInfo fetchInfo = mChannelLastUpdatedMap.get(channelId);
        if (fetchInfo != null) {
            fetchInfo.mLastParticipantFetchTime = updatedTime;
        }
    }

    /**
     * Loads lazily: a stored 0, or a missing entry, triggers a query of Channel. The result is
     * cached only when an entry exists, because the two-argument update ignores channels without
     * one.
     */
    private double getLastChannelSubscriptionTime(long channelId) {
        FetchInfo fetchInfo = mChannelLastUpdatedMap.get(channelId);
        double value = fetchInfo == null ? 0 : fetchInfo.mLastParticipantFetchTime;
        if (value == 0) {
            value = Channel.getMostRecentLastSubscriptionCountChangeTime(channelId);
            updateLastChannelSubscriptionTime(channelId, value);
        }
        return value;
    }

    void updateLastReadReceiptUpdatedTime(long channelId) {
        FetchInfo fetchInfo = mChannelLastUpdatedMap.get(channelId);
        if (fetchInfo != null) {
            fetchInfo.mLastReadReceiptUpdatedTime = ChannelSubscription.retrieveMostRecentReadReceiptUpdatedTime(channelId);
        }
    }

    /**
     * Without an entry it queries ChannelSubscription directly and caches nothing; with an entry
     * holding 0 it refreshes the cache first.
     */
    private double getLastReadReceiptUpdatedTime(long channelId) {
        FetchInfo fetchInfo = mChannelLastUpdatedMap.get(channelId);
        if (fetchInfo == null) {
            return ChannelSubscription.retrieveMostRecentReadReceiptUpdatedTime(channelId);
        }
        if (fetchInfo.mLastReadReceiptUpdatedTime == 0) {
            updateLastReadReceiptUpdatedTime(channelId);
        }
        // Read again from the map because updateLastReadReceiptUpdatedTime writes into that same
        // entry.
        return mChannelLastUpdatedMap.get(channelId).mLastReadReceiptUpdatedTime;
    }

    /**
     * Forgetting the entry makes the next fetch for this channel start without paging bounds.
     */
    public void clearChannelUpdateTimes(long channelId) {
        mChannelLastUpdatedMap.remove(channelId);
    }

    /**
     * Refreshes every kind of content for the current place; retry true gives the request a budget
     * of ALLOWED_RETRY_COUNT and false gives 0.
     */
    public void fetchRelevantChatroomContent(boolean retry) {
        fetchRelevantChatroomContent(mCurrentPlaceIdentifier, UPDATE_ALL, false, retry);
    }

    /**
     * Empty places go to the nearby endpoint, which ignores updateID, clearIdAfterFetch and retry.
     */
    private void fetchRelevantChatroomContent(PlaceIdentifier placeIdentifier, int updateID,
                                              boolean clearIdAfterFetch, boolean retry) {
        if (PlaceHelper.isEmpty(placeIdentifier)) {
            fetchNewNearbyMessages(null);
        } else {
            fetchNewChatroomContent(placeIdentifier, updateID, clearIdAfterFetch,
                    null, new RequestRetryRunnable.RetryToken(retry ? ALLOWED_RETRY_COUNT : 0));
        }
    }

    private void fetchRelevantChannelContent(long channelId) {
        fetchRelevantChannelContent(mCurrentPlaceIdentifier, channelId, UPDATE_ALL);
    }

    /**
     * Unlike the chatroom path, channel fetches for a place always carry a retry budget of
     * ALLOWED_RETRY_COUNT.
     */
    private void fetchRelevantChannelContent(PlaceIdentifier placeIdentifier, long channelId, int updateID) {
        if (PlaceHelper.isEmpty(placeIdentifier)) {
            fetchNewNearbyMessages(channelId);
        } else {
            fetchNewChannelContent(placeIdentifier, channelId, updateID, null,
                    new RequestRetryRunnable.RetryToken(ALLOWED_RETRY_COUNT));
        }
    }

    /**
     * Builds incremental parameters from the stored timestamps, then sends them through
     * fetchContent; additionalParams may override the place keys.
     */
    private void fetchNewChatroomContent(PlaceIdentifier placeIdentifier, int updateID,
                                         boolean clearIdAfterFetch, Map<String, Object> additionalParams,
                                         RequestRetryRunnable.RetryToken retryToken) {
        // Returns without a request when there is no place, because place fetches need place_id
        // and place_type.
        if (PlaceHelper.isEmpty(placeIdentifier)) {
            return;
        }
        Map<String, Object> params = generateContentFetchParams(placeIdentifier);
        if (additionalParams != null) {
            params.putAll(additionalParams);
        }

        // Message paging params
        double since = getLastChatroomMessageTime(placeIdentifier);
        // For example, a stored time of 1500.0 with UPDATE_ALL sends message_time_range {1500.0,
        // -1}; a time of 0 sends no range.
        if ((updateID & UPDATE_MESSAGE) > 0 && since > 0) {
            params.put("message_time_range", new double[]{ since, -1 });
        }

        // Visitor paging params
        double lastChatroomVisitorTime = getLastChatroomVisitorTime(placeIdentifier);
        // clearIdAfterFetch suppresses last_visitor_update, so the response carries the full
        // visitor list rather than only changes.
        if (!clearIdAfterFetch && (updateID & UPDATE_PARTICIPANT) > 0 && lastChatroomVisitorTime > 0) {
            params.put("last_visitor_update", lastChatroomVisitorTime);
        }

        if ((updateID & UPDATE_REVEAL) > 0) {
            params.put("last_relationship_update", getLastRelationshipUpdateTime());
        }

        fetchContent(placeIdentifier, updateID, null, clearIdAfterFetch, params, retryToken);
    }

    /**
     * Callers route empty places elsewhere, so placeIdentifier is expected to be a real place
     * here.
     */
    private void fetchNewChannelContent(PlaceIdentifier placeIdentifier, long channelId, int updateID,
                                        Map<String, Object> additionalParams, RequestRetryRunnable.RetryToken retryToken) {
        Map<String, Object> params = generateContentFetchParams(placeIdentifier);
        if (additionalParams != null) {
            params.putAll(additionalParams);
        }

        // Message paging params
        double lastChannelMessageTime = getLastChannelMessageTime(channelId);
        if ((updateID & UPDATE_MESSAGE) > 0 && lastChannelMessageTime > 0) {
            params.put("message_time_range", new double[]{ lastChannelMessageTime, -1 });
        }

        // Participant (Subscriptions or Read Receipts) paging params
        if ((updateID & UPDATE_PARTICIPANT) > 0) {
            // Uses the lazily loaded subscription time, so a fresh entry is filled from Channel
            // before the request is built.
            double lastChannelSubscriberTime = getLastChannelSubscriptionTime(channelId);
            if (lastChannelSubscriberTime > 0) {
                params.put("last_subscriber_update", lastChannelSubscriberTime);
            }
            // Sent whenever participants are requested, even when the value is 0.
            params.put("last_read_receipt_update", getLastReadReceiptUpdatedTime(channelId));
        }

        if ((updateID & UPDATE_REVEAL) > 0) {
            params.put("last_relationship_update", getLastRelationshipUpdateTime());
        }

        // make sure the channel has a fetch info entry
        createChannelLastUpdatedEntryIfNeeded(channelId, placeIdentifier);
        // The entry is created only after the parameters are built, so a first fetch for a new
        // channel sends no message_time_range.
        fetchContent(placeIdentifier, updateID, channelId, false, params, retryToken);
    }

    /**
     * Pages backwards: the range {0, before} asks for messages older than before, and no FetchInfo
     * timestamp is read or changed.
     */
    public void fetchOlderChannelMessages(long channelId, double before, boolean retry,
                                          NewContentListener newContentListener) {
        Map<String, Object> params = generateContentFetchParams(mCurrentPlaceIdentifier);
        params.put("message_time_range", new double[]{0, before});
        if (PlaceHelper.isEmpty(mCurrentPlaceIdentifier)) {
            fetchNearbyMessages(channelId, params, newContentListener);
        } else {
            fetchContent(mCurrentPlaceIdentifier, UPDATE_MESSAGE, channelId, false,
                    params, new RequestRetryRunnable.RetryToken(retry ? ALLOWED_RETRY_COUNT : 0),
                    newContentListener);
        }
    }

    /**
     * Convenience overload with no listener.
     */
    void fetchContent(PlaceIdentifier relevantPlace, int updateIds, Long channelId,
                      boolean clearParticipantUpdateTimesAndReadReceiptTimes, Map<String, Object> params,
                      RequestRetryRunnable.RetryToken retryToken) {
        fetchContent(relevantPlace, updateIds, channelId, clearParticipantUpdateTimesAndReadReceiptTimes,
                params, retryToken, null);
    }

    /**
     * Fetches any updated data for the given update flags.
     *
     * @param relevantPlace      The place to get its chatroom data for.
     * @param updateIds          The update flags to fetch data for.
     * @param channelId          The id of the channel for which data will be fetched.
     * @param params             The parameters necessary for the call.
     * @param newContentListener The listener that will be called when the fetch completes.
     */
    void fetchContent(final PlaceIdentifier relevantPlace, final int updateIds, final Long channelId,
                      boolean clearParticipantUpdateTimesAndReadReceiptTimes, Map<String, Object> params,
                      final RequestRetryRunnable.RetryToken retryToken, final NewContentListener newContentListener) {
        // Callers may pass null to get just the place or location keys.
        if (params == null) {
            params = generateContentFetchParams(relevantPlace);
        }
        // The flags travel with the request so the server knows which content types to return.
        params.put("update_type", updateIds);
        final Map<String, Object> finalParams = params;
        final boolean finalClearParticipants = clearParticipantUpdateTimesAndReadReceiptTimes;
        // channelId may be null, which requests chatroom-level content rather than one channel's
        // content.
        CommunicationRetrofitClient.getInstance().refreshChatroomContent(channelId, params,
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        LogWriter.writeLog("RETRY_CHECK", "Call for " + retryToken.getTag() + " was successful");
                        // The token is marked complete before the response is processed.
                        mRetryManager.markContentCallAsComplete(retryToken);
                        // The place is read from the response instead of relevantPlace, so content
                        // is stored under the place the server answered for.
                        PlaceIdentifier identifier = new PlaceIdentifier(
                                object.optLong("place_id"),
                                JSONUtil.optString(object, "place_type"));
                        // A response for a place that is no longer here is not persisted; the
                        // listener is still told the fetch succeeded, with an empty set of new
                        // members.
                        if (PlaceHelper.isHere(identifier)) {
                            ChatroomContentWriter.getInstance().persistContent(
                                    object, identifier, channelId, newContentListener);
                        } else if (newContentListener != null) {
                            newContentListener.onContentFetchCompleted(true, channelId, new SparseArray<>());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseMessage, JSONObject errorObject) {
                        // Failure hands the listener a null member set.
                        if (newContentListener != null) {
                            newContentListener.onContentFetchCompleted(false, channelId, null);
                        }

                        mRetryManager.markContentCallAsComplete(retryToken);
                        // The retry manager receives the same parameters and token, so a retried
                        // request repeats the same paging window.
                        mRetryManager.scheduleRetry(relevantPlace, updateIds, channelId, finalClearParticipants,
                                finalParams, retryToken);
                    }
                });
    }

    /**
     * Pages from the empty-identifier time for chatroom messages, or from the channel's own entry
     * when channelId is given.
     */
    private void fetchNewNearbyMessages(final Long channelId) {
        Map<String, Object> params = generateContentFetchParams(null);

        // add time range if the request is only for new messages
        if (channelId == null) {
            double since = getLastChatroomMessageTime(PlaceIdentifier.createEmptyIdentifier());
            if (since > 0) {
                params.put("message_time_range", new double[]{ since, -1 });
            }
        } else {
            // The channel entry records the empty identifier, so
            // resetTransientChannelLastUpdatedTimes drops it unless that identifier equals
            // anywhere.
            createChannelLastUpdatedEntryIfNeeded(channelId, PlaceIdentifier.createEmptyIdentifier());

            double lastUpdatedTime = getLastChannelMessageTime(channelId);
            if (lastUpdatedTime > 0) {
                params.put("message_time_range", new double[]{ lastUpdatedTime, -1 });
            }
        }

        // No listener is passed, so callers learn of new content only through what
        // ChatroomContentWriter does.
        fetchNearbyMessages(channelId, params, null);
    }

    /**
     * Sends lat and lon rather than a place; unlike fetchContent, a failure here schedules no
     * retry.
     */
    private void fetchNearbyMessages(final Long channelId, Map<String, Object> params,
                                     final NewContentListener listener) {
        if (params == null) {
            params = generateContentFetchParams(null);
        }
        CommunicationRetrofitClient.getInstance().fetchNearbyMessages(channelId, params,
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        // Nearby results are stored only while no check-in places are available;
                        // otherwise the listener gets success with an empty member set and nothing
                        // is written.
                        if (!PlaceHelper.arePlacesAvailable()) {
                            ChatroomContentWriter.getInstance().persistContent(object,
                                    null, channelId, listener);
                        } else if (listener != null) {
                            listener.onContentFetchCompleted(true, channelId, new SparseArray<>());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseMessage, JSONObject errorObject) {
                        if (listener != null) {
                            listener.onContentFetchCompleted(false, channelId, null);
                        }
                    }
                });
    }

    /**
     * Returns a mutable HashMap so callers can add paging keys. An empty or null place uses
     * mCurrentLocation, and any other place uses its id and type.
     */
    private HashMap<String, Object> generateContentFetchParams(PlaceIdentifier placeIdentifier) {
        HashMap<String, Object> params = new HashMap<>();
        if (PlaceHelper.isEmpty(placeIdentifier)) {
            params.put("lat", mCurrentLocation.latitude);
            params.put("lon", mCurrentLocation.longitude);
        } else {
            params.put("place_id", placeIdentifier.getPlaceId());
            params.put("place_type", placeIdentifier.getPlaceType());
        }
        return params;
    }

    @Override
    public void handleMessage(Message message) {
        // Each branch refreshes content in response to one kind of application event; message
        // types not listed are ignored.
        switch (message.what) {
            // The place selection changed, so location and place are re-read and everything for
            // the new place is fetched with retries.
            case Constants.ApplicationMessage.PLACE_SELECTION_CHANGE:
                mCurrentLocation = LocationUpdater.getInstance().getCurrentLatLngOrZero();
                mCurrentPlaceIdentifier = PlaceHelper.getSelectedPlaceIdentifier(true);
                fetchRelevantChatroomContent(mCurrentPlaceIdentifier, UPDATE_ALL, false, true);
                break;
            case Constants.MSG_LOCATION_CHANGED:
                // Location.distanceBetween writes the distance in meters into element 0 of this
                // array.
                float[] distanceBetween = new float[1];
                LatLng newLocation = LocationUpdater.getInstance().getCurrentLatLngOrZero();
                Location.distanceBetween(mCurrentLocation.latitude, mCurrentLocation.longitude,
                        newLocation.latitude, newLocation.longitude, distanceBetween);
                // half a mile in meters
                if (distanceBetween[0] >= 804.672f) {
                    // The stored location moves only when the threshold is crossed, so many small
                    // moves add up against the last stored point rather than resetting it.
                    mCurrentLocation = newLocation;
                    // Refetches nearby messages only in nearby mode, when no check-in places
                    // exist.
                    if (!PlaceHelper.arePlacesAvailable()) {
                        fetchNewNearbyMessages(null);
                    }
                }
                break;
            // A check-in change invalidates every visitor and transient timestamp, so these are
            // cleared before location and place are re-read.
            case Constants.ApplicationMessage.CHECKIN_STATUS_CHANGE: {
                QueryTask.build(ChatParticipantQueries.Delete::removeAllCheckinableVisitors)
                        .async(true).notifyTables(true).run();

                resetTransientChatroomLastUpdatedTimes();
                resetTransientChannelLastUpdatedTimes();
                mCurrentLocation = LocationUpdater.getInstance().getCurrentLatLngOrZero();
                mCurrentPlaceIdentifier = PlaceHelper.getSelectedPlaceIdentifier(true);
                // Fetches for the first available place rather than the selected one, passing
                // clearIdAfterFetch true so the full visitor list is requested.
                PlaceIdentifier placeToFetchNonChatInfo =
                        PlaceHelper.getPlaceIdentifier(PlaceHelper.getFirstAvailablePlace(), true);
                fetchRelevantChatroomContent(placeToFetchNonChatInfo, UPDATE_ALL, true, true);
                break;
            }
            case Constants.MSG_UPDATE_CONTACTS:
                // The extras map must carry contact_type as a String.
                Map<String, Object> extras = (Map<String, Object>) message.obj;
                String likeType = (String) extras.get("contact_type");
                // Only accept and remove, in any letter case, refetch messages and reveal data;
                // other contact types do nothing.
                if ("accept".equalsIgnoreCase(likeType) || "remove".equalsIgnoreCase(likeType)) {
                    fetchNewChatroomContent(mCurrentPlaceIdentifier, UPDATE_MESSAGE | UPDATE_REVEAL, false,
                            null, new RequestRetryRunnable.RetryToken(ALLOWED_RETRY_COUNT));
                }
                break;
            case Constants.MSG_REFRESH_CHAT: {
                extras = (Map<String, Object>) message.obj;
                PlaceIdentifier identifier = (PlaceIdentifier) extras.get("checkin_identifier");
                // A missing identifier, or one for a place that is not here, falls back to the
                // current place.
                if (identifier == null || !PlaceHelper.isHere(identifier)) {
                    identifier = mCurrentPlaceIdentifier;
                }
                if (extras.get("channel_id") == null) {
                    // update_type must be stored as an Integer and channel_id as a Long, or these
                    // unboxing casts throw ClassCastException.
                    fetchRelevantChatroomContent(identifier, (int) extras.get("update_type"), false, true);
                } else {
                    fetchRelevantChannelContent(identifier, (long) extras.get("channel_id"),
                            (int) extras.get("update_type"));
                }
                break;
            }
            // On return to the foreground the selected real channel is refreshed, or else the
            // whole chatroom.
            case Constants.ApplicationMessage.APPLICATION_FOREGROUNDED:
                if (ChatroomChannelCoordinator.getInstance().isRealChannelSelected()) {
                    fetchRelevantChannelContent(ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId);
                } else {
                    fetchRelevantChatroomContent(true);
                }
                break;
            case Constants.MSG_CHANNEL_CHANGE:
                // message.obj must be a TempChannel; a fetch happens only when it differs from the
                // channel now selected.
                if (!((TempChannel) message.obj).equals(
                        ChatroomChannelCoordinator.getInstance().getSelectedChannel())) {
                    if (ChatroomChannelCoordinator.getInstance().isRealChannelSelected()) {
                        fetchRelevantChannelContent(ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId);
                    } else {
                        fetchRelevantChatroomContent(true);
                    }
                }
                break;
            case Constants.MSG_REVEAL: {
                extras = (Map<String, Object>) message.obj;
                // Falls back to the current place in the same way as MSG_REFRESH_CHAT.
                PlaceIdentifier identifier = (PlaceIdentifier) extras.get("checkin_identifier");
                if (identifier == null || !PlaceHelper.isHere(identifier)) {
                    identifier = mCurrentPlaceIdentifier;
                }
                if (extras.get("channel_id") == null) {
                    // Chatroom reveals fetch only reveal data, while channel reveals also fetch
                    // messages (flags 5).
                    fetchNewChatroomContent(identifier, UPDATE_REVEAL, false,
                            null, new RequestRetryRunnable.RetryToken(ALLOWED_RETRY_COUNT));
                } else {
                    fetchNewChannelContent(identifier, (long) extras.get("channel_id"),
                            UPDATE_MESSAGE | UPDATE_REVEAL,
                            null, new RequestRetryRunnable.RetryToken(ALLOWED_RETRY_COUNT));
                }
                break;
            }
            case Constants.ApplicationMessage.CHECKIN_ANYWHERE_LOADED: {
                // Adds the anywhere entry once that place has loaded, keeping any timestamps
                // already gathered.
                addAnywhereChatroomLastUpdatedTimeIfNeeded();
                break;
            }
            case Constants.ApplicationMessage.APPLICATION_BACKGROUNDED: {
                // Backgrounding drops queued retries so no requests fire while the app is in the
                // background.
                mRetryManager.removeAllPendingRetries();
                break;
            }

        }
    }

    /**
     * Mutable timestamp record shared by both maps; chatroom entries leave mChannelId null and
     * channel entries set it.
     */
    private class FetchInfo {
        /**
         * Used by the channel reset to keep anywhere channels.
         */
        PlaceIdentifier mPlaceIdentifier;
        Long mChannelId;
        /**
         * Newest known message time; 0 means no lower bound on the next fetch.
         */
        double mLastMessageFetchTime;
        /**
         * Holds visitor times for chatrooms and subscription-change times for channels.
         */
        double mLastParticipantFetchTime;
        /**
         * Used only by channel entries.
         */
        double mLastReadReceiptUpdatedTime;

        FetchInfo(PlaceIdentifier placeIdentifier, Long channelId) {
            this(placeIdentifier, channelId, 0D, 0D, 0D);
        }

        FetchInfo(PlaceIdentifier placeIdentifier, Long channelId, double lastMessageFetchTime,
                  double lastParticipantFetchTime, double lastReadReceiptFetchTime) {
            mPlaceIdentifier = placeIdentifier;
            mChannelId = channelId;
            mLastMessageFetchTime = lastMessageFetchTime;
            mLastParticipantFetchTime = lastParticipantFetchTime;
            mLastReadReceiptUpdatedTime = lastReadReceiptFetchTime;
        }

        /**
         * Zeroes the timestamps but keeps the place and channel, so the entry stays in its map and
         * the next fetch runs without paging bounds.
         */
        void reset() {
            mLastMessageFetchTime = 0D;
            mLastParticipantFetchTime = 0D;
            mLastReadReceiptUpdatedTime = 0D;
        }
    }

    /**
     * Reports the end of a fetch; newMemberIds is null on failure and empty when the response was
     * not persisted.
     */
    public interface NewContentListener {
        void onContentFetchCompleted(boolean successful, Long channelId, SparseArray<Set<Long>> newMemberIds);
    }

}
