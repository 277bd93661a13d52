/*
 * Keeps the app-wide selected channel for the chat screen and decides when to ask the server for
 * channel lists. It stores the time of the last channel fetch for each place identifier: 0.0 makes
 * the next fetch a full one, any other value makes it incremental, and the empty identifier stands
 * for location-based nearby channels. configureForChat registers for application messages,
 * restores the persisted selection and sends a full fetch; handleMessage then reacts to location,
 * place, check-in and refresh messages until standby unregisters. Selection changes are written to
 * preferences and broadcast only when TempChannel reports noteworthy changes.
 */
package com.jalmetor.mask.chatroom.channels;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;
import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomContentCoordinator;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.writers.ChannelQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.guide.WalkthroughManager;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.CollectionsUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatroomChannelCoordinator implements ApplicationMessageHandler {
    /**
     * Created eagerly when the class loads, so Application.get() must already return a usable
     * instance, because the constructor reads a string resource.
     */
    private static ChatroomChannelCoordinator ourInstance = new ChatroomChannelCoordinator();

    /**
     * Sentinel channel with id AbstractChannelId.NONE that stands for nothing selected; it is both
     * the default channel and the initial selection.
     */
    private final TempChannel mNoneSelectedChannel;

    private TempChannel mSelectedChannel;
    /**
     * Keyed by place identifier; entries are added as places are seen and pruned by
     * resetTransientChatroomFetchTimes.
     */
    private Map<PlaceIdentifier, Double> mLastChatroomChannelFetchTimes;

    /**
     * Used for nearby fetches and as the reference point for the movement threshold in
     * handleMessage; it changes only when that threshold is crossed.
     */
    private LatLng mCurrentLocation;
    private PlaceIdentifier mCurrentPlaceIdentifier;

    private DatabaseManager mDbManager;

    public static ChatroomChannelCoordinator getInstance() {
        return ourInstance;
    }

    private ChatroomChannelCoordinator() {
        mNoneSelectedChannel = new TempChannel(AbstractChannelId.NONE.getValue(),
                1,
                Application.get().getString(R.string.none_selected_title));
        mSelectedChannel = mNoneSelectedChannel;

        initFetchTimes();
    }

    private void initFetchTimes() {
        mLastChatroomChannelFetchTimes = new HashMap<>();
        resetAllChatroomFetchTimes();
    }

    private void resetAllChatroomFetchTimes() {
        mLastChatroomChannelFetchTimes.clear();
        // Each full reset keeps an entry for the empty identifier, so nearby channels are part of
        // the multi-place fetch.
        mLastChatroomChannelFetchTimes.put(PlaceIdentifier.createEmptyIdentifier(), 0.0);

        if (PlaceHelper.isAnywherePlaceAvailable()) {
            mLastChatroomChannelFetchTimes.put(PlaceHelper.getAnywhereIdentifier(false), 0.0);
        }
    }

    /**
     * Adds the anywhere entry once that place has loaded, without overwriting a fetch time already
     * recorded for it.
     */
    private void addAnywhereChatroomChannelFetchTimeIfNeeded() {
        PlaceIdentifier anywhere = PlaceHelper.getAnywhereIdentifier(false);
        if (!PlaceHelper.isEmpty(anywhere) &&
                !mLastChatroomChannelFetchTimes.containsKey(anywhere)) {
            mLastChatroomChannelFetchTimes.put(anywhere, 0.0);
        }
    }

    public void configureForChat() {
        // The handler stays registered until standby, so message-driven refreshes start only after
        // this call.
        ApplicationMessageCenter.getInstance().addHandlerAsync(this);

        mDbManager = DatabaseManager.getInstance();

        mCurrentLocation = LocationUpdater.getInstance().getCurrentLatLngOrZero();
        mCurrentPlaceIdentifier =
                PlaceHelper.getSelectedPlaceIdentifier(true);

        // Times are reset before the fetch below, which requests full lists because sendClear is
        // true.
        resetAllChatroomFetchTimes();
        retrieveSelectedChannelAndValidate();

        performFetchChannelsRequest(true, true);
    }

    public void standby() {
        ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
    }

    private void retrieveSelectedChannelAndValidate() {
        if (PlaceHelper.isEmpty(mCurrentPlaceIdentifier)) {
            setSelectedChannel(getDefaultChannel());
        } else {
            TempChannel serializedChannel = deserializeChannel();
            // A stored channel is kept only if it parses, is not the NONE sentinel and belongs to
            // the current place; anything else falls back to the default.
            if (serializedChannel == null || !isRealChannel(serializedChannel) ||
                    !serializedChannel.getPlaceIdentifier().equals(mCurrentPlaceIdentifier)) {
                serializedChannel = getDefaultChannel();
            }
            setSelectedChannel(serializedChannel);
        }
    }

    public void setSelectedChannelSafely(TempChannel tempChannel) {
        // Selection requests are ignored while the main tooltip walkthrough is active.
        if (!WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP,
                true)) {
            setSelectedChannel(tempChannel);
        }
    }

    public void setSelectedChannel(TempChannel tempChannel) {
        TempChannel priorSelectedChannel = mSelectedChannel;
        mSelectedChannel = tempChannel;

        // Nothing is saved or broadcast without noteworthy changes. The message carries the prior
        // channel, and this class also handles MSG_CHANNEL_CHANGE, refetching when the default is
        // now selected.
        if (TempChannel.doNoteworthyChangesExist(mSelectedChannel, priorSelectedChannel)) {
            serializeChannel(mSelectedChannel);
            ApplicationMessageCenter.getInstance().sendLocalMessage(
                    Message.obtain(null, Constants.MSG_CHANNEL_CHANGE,
                            priorSelectedChannel));
        }
    }

    public TempChannel getSelectedChannel() {
        return mSelectedChannel;
    }

    public boolean isDefaultChannelSelected() {
        // Relies on TempChannel.equals, so a channel counts as the default when it equals the NONE
        // sentinel.
        return mSelectedChannel.equals(getDefaultChannel());
    }

    public TempChannel getDefaultChannel() {
        return mNoneSelectedChannel;
    }

    public void forceDefaultChannel() {
        setSelectedChannel(getDefaultChannel());
    }

    public boolean isRealChannelSelected() {
        return isRealChannel(mSelectedChannel);
    }

    public boolean isRealChannel(TempChannel channel) {
        // A channel is real exactly when its id differs from the sentinel value 0.
        return channel.mId != AbstractChannelId.NONE.getValue();
    }

    public boolean isPrivateMessageSelected() {
        return mSelectedChannel.mChannelType == Constants.ChannelType.PRIVATE_MESSAGING;
    }

    private void serializeChannel(TempChannel tempChannel) {
        // apply() writes the preference asynchronously; deserializeChannel reads it back on the
        // next configureForChat.
        Application.get().getPreferences()
                .edit()
                .putString("channel_selected", tempChannel.toJSONString())
                .apply();
    }

    private TempChannel deserializeChannel() {
        SharedPreferences prefs = Application.get().getPreferences();
        String serializedChannel = prefs.getString("channel_selected", null);
        // Stays null when nothing is stored or the JSON cannot be parsed, which
        // retrieveSelectedChannelAndValidate treats as no saved selection.
        TempChannel channel = null;
        if (serializedChannel != null) {
            try {
                channel = new TempChannel(new JSONObject(serializedChannel));
            } catch (JSONException e) {}
        }
        return channel;
    }

    public void updateNearbyChannelsLastFetchTime(double timeExclusive) {
        // The nearby fetch time is recorded only when no places are available.
        if (!PlaceHelper.arePlacesAvailable()) {
            mLastChatroomChannelFetchTimes.put(PlaceIdentifier.createEmptyIdentifier(),
                    Double.valueOf(timeExclusive));
        }
    }

    public void updateChatroomChannelsLastFetchTime(PlaceIdentifier placeId, double timeExclusive) {
        // Times for places that PlaceHelper.isHere rejects are not recorded.
        if (PlaceHelper.isHere(placeId)) {
            mLastChatroomChannelFetchTimes.put(placeId, Double.valueOf(timeExclusive));
        }
    }

    private void resetTransientChatroomFetchTimes() {
        PlaceIdentifier anywhere = PlaceHelper.getAnywhereIdentifier(false);
        // iterator.remove drops entries while walking the key set without a
        // ConcurrentModificationException; put on an existing key does not change the map's
        // structure.
        Iterator<PlaceIdentifier> iterator = mLastChatroomChannelFetchTimes.keySet().iterator();
        while (iterator.hasNext()) {
            PlaceIdentifier placeId = iterator.next();
            if (placeId.isEmpty()) {
                mLastChatroomChannelFetchTimes.put(placeId, 0.0);
            } else if (placeId.equals(anywhere)) {
                // The anywhere entry keeps its fetch time
            } else {
                iterator.remove();
            }
        }

        // Each place the user is currently at gets a fresh 0.0 entry, so the multi-place fetch
        // that follows asks for full lists there.
        for (TempCheckIn checkIn : PlaceHelper.getAllCurrentPlaces(true)) {
            mLastChatroomChannelFetchTimes.put(checkIn.getIdentifier(), 0.0);
        }
    }

    public void fetchRelevantChannels() {
        // Fetches only the current place, incrementally when a fetch time is stored for it.
        performFetchChannelsRequest(false, false);
    }

    private void performFetchChannelsRequest(boolean sendClear, boolean checkForMovedToPlacesAndAddToQueue) {
        performFetchChannelsRequest(sendClear, checkForMovedToPlacesAndAddToQueue, null);
    }

    private void performFetchChannelsRequest(boolean sendClear, boolean checkForMovedToPlacesAndAddToQueue,
                                             Set<PlaceIdentifier> soughtSearches) {
        // Clearing first zeroes the stored times, so every request below is a full fetch.
        if (sendClear) {
            resetTransientChatroomFetchTimes();
        }

        // fetch specific place request
        performFetchChannelsRequest(mCurrentPlaceIdentifier, sendClear, soughtSearches);

        //fetch all the chatroom channel times stored for other locations
        if (checkForMovedToPlacesAndAddToQueue) {
            // Every other stored place is fetched as well; the empty nearby entry is skipped
            // whenever places are available.
            for (PlaceIdentifier placeId : mLastChatroomChannelFetchTimes.keySet()) {
                if (placeId.equals(mCurrentPlaceIdentifier)) {
                    continue;
                }

                if (placeId.isEmpty() && PlaceHelper.arePlacesAvailable()) {
                    continue;
                }

                performFetchChannelsRequest(placeId, sendClear, soughtSearches);
            }
        }
    }

    private void performFetchChannelsRequest(PlaceIdentifier placeId, boolean sendClear, Set<PlaceIdentifier> soughtSearches) {
        // soughtSearches lists places to leave out; callers pass the anywhere identifier so it is
        // not fetched.
        if (!CollectionsUtil.isEmpty(soughtSearches) && soughtSearches.contains(placeId)) {
            return;
        }

        // Places missing from the map read as 0.0 and get a full fetch. Example: sendClear false
        // with a stored 1500.0 sends {1500.0, -1}; sendClear true, or a stored 0.0, sends no
        // constraint.
        double lastFetchTime = CollectionsUtil.getValue(mLastChatroomChannelFetchTimes, placeId, 0.0);
        double[] timeConstraint = null;
        if (!sendClear && lastFetchTime != 0.0) {
            // Only ask for channels changed since the last fetch
            timeConstraint = new double[] {lastFetchTime, -1};
        }

        // The empty identifier fetches nearby channels around mCurrentLocation; any other
        // identifier fetches that chatroom's channels.
        if (placeId.isEmpty()) {
            ChannelRetrofitClient.getInstance().fetchNearbyChannels(
                    mCurrentLocation, timeConstraint, null);
        } else {
            ChannelRetrofitClient.getInstance().fetchChatroomChannels(
                    placeId, timeConstraint, null);
        }
    }

    private void performFetchChannelRequest(long channelId) {
        // Only a successful response can change the selection, and only when it is the selected
        // channel with noteworthy changes; failures are ignored.
        ChannelRetrofitClient.getInstance().fetchChannel(channelId,  true,
                new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
                    @Override
                    public void onSuccess(TempChannel response) {
                        updateSelectedChannelIfSignificantChanges(response);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorString, JSONObject errorBody) {}
                });
    }

    private void updateChannelsForCheckInStatusChange(TempCheckIn checkIn) {
        // A null check-in removes every check-in-bound chatroom channel, otherwise only those of
        // that check-in's place; notifyTables(true) asks for table change notifications when the
        // query runs.
        QueryTask.Builder checkInClearQuery = QueryTask.build(
                        checkIn == null ?
                                ChannelQueries.Delete::removeAllCheckinableChatroomChannels
                : () -> ChannelQueries.Delete.removeCheckinableChatroomChannels(
                                checkIn.getIdentifier())).notifyTables(true);

        checkInClearQuery.run();

        // The selected place may have changed with the check-in, so it is read again before
        // fetching.
        mCurrentPlaceIdentifier =
                PlaceHelper.getSelectedPlaceIdentifier(true);

        // Do not fetch anywhere
        performFetchChannelsRequest(true, true,
                PlaceHelper.isAnywherePlaceAvailable() ?
                        Collections.singleton(PlaceHelper.getAnywhereIdentifier(false)) :
                        null);

        // The selection survives only when the current place is the anywhere place; otherwise it
        // resets to the default.
        if (!PlaceHelper.isAnywherePlaceIdentifier(mCurrentPlaceIdentifier)) {
            setSelectedChannel(getDefaultChannel());
        }
    }

    public void handleChannelChange(TempChannel channel) {
        updateSelectedChannelIfSignificantChanges(channel);
    }

    public void handleDirectMessageChange(Set<Long> modifiedDMCreatorRecipientPairs) {
        // The set is compared with the selected channel's recipient id; the channel is reloaded
        // from the database and applied only if the row still exists.
        if (modifiedDMCreatorRecipientPairs.contains(mSelectedChannel.mRecipientId)) {
            Channel channel = Channel.findDirectMessage(mDbManager, mSelectedChannel.mRecipientId,
                    mSelectedChannel.getPlaceIdentifier());
            if (channel != null) {
                updateSelectedChannelIfSignificantChanges(new TempChannel(channel));
            }
        }
    }

    public void handleChannelDeletion(long channelId) {
        ChatroomContentCoordinator.getInstance().clearChannelUpdateTimes(channelId);
        // Update times are cleared for every deleted channel, but the selection falls back to the
        // default only when the deleted channel was the selected one.
        if (channelId == mSelectedChannel.mId) {
            forceDefaultChannel();
        }
    }

    public void handleEntityBlock(long entityId) {
        if (entityId == mSelectedChannel.mCreatorId ||
                entityId == mSelectedChannel.mRecipientId) {
            forceDefaultChannel();
        }
    }

    public void handleChannelLastOpenedTimeChange(long channelId) {
        ChannelRetrofitClient.getInstance().updateViewedTime(channelId, null);
    }

    private void updateSelectedChannelIfSignificantChanges(TempChannel newChannelData) {
        // Data for a channel not equal to the selection never replaces it; equal data replaces it
        // only when it carries noteworthy changes.
        if (mSelectedChannel.equals(newChannelData) &&
                TempChannel.doNoteworthyChangesExist(mSelectedChannel, newChannelData)) {
            setSelectedChannel(newChannelData);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case Constants.MSG_LOCATION_CHANGED: {
                // distanceBetween writes the distance in metres into locations[0].
                float[] locations = new float[1];
                LatLng currentLocation = LocationUpdater.getInstance().getCurrentLatLngOrZero();
                Location.distanceBetween(currentLocation.latitude, currentLocation.longitude,
                        mCurrentLocation.latitude, mCurrentLocation.longitude, locations);
                // Half a mile, in metres
                if (locations[0] >= 804.6719970703125) {
                    // The stored point moves only after crossing the threshold, so small steps add
                    // up: 500 m and then 400 m more in the same direction is 900 m from the stored
                    // point and triggers a refresh.
                    mCurrentLocation = currentLocation;
                    // Only the no-places case depends on location; it sends a full fetch that
                    // skips the anywhere place.
                    if (!PlaceHelper.arePlacesAvailable()) {
                        performFetchChannelsRequest(true, true,
                                PlaceHelper.isAnywherePlaceAvailable() ?
                                        Collections.singleton(PlaceHelper.getAnywhereIdentifier(false)) :
                                        null
                        );
                    }
                }
                break;
            }
            case Constants.ApplicationMessage.PLACE_SELECTION_CHANGE: {
                mCurrentPlaceIdentifier =
                        PlaceHelper.getSelectedPlaceIdentifier(true);
                // Incremental fetch for the newly selected place, sent before the selection is
                // updated.
                performFetchChannelsRequest(false, false);

                // msg.obj carries the proposed channel; it is kept only if it belongs to the new
                // place, otherwise the default is selected.
                TempChannel selectedChannel = (TempChannel) msg.obj;
                setSelectedChannel(selectedChannel == null ||
                        !selectedChannel.getPlaceIdentifier().equals(mCurrentPlaceIdentifier) ?
                        getDefaultChannel() : selectedChannel);

                break;
            }
            case Constants.MSG_REFRESH_CHAT:
            case Constants.MSG_REVEAL:
            case Constants.ApplicationMessage.APPLICATION_FOREGROUNDED:
            case Constants.MSG_CHANNEL_CHANGE: {
                // These messages refresh the lists only while the default channel is selected.
                if (isDefaultChannelSelected()) {
                    performFetchChannelsRequest(false, false);
                }
                break;
            }
            case Constants.ApplicationMessage.CHECKIN_STATUS_CHANGE: {
                updateChannelsForCheckInStatusChange((TempCheckIn) msg.obj);
                break;
            }
            case Constants.MSG_REFRESH_CHANNEL: {
                // msg.obj must be a boxed Long channel id; the cast unboxes it.
                performFetchChannelRequest((long) msg.obj);
                break;
            }
            case Constants.ApplicationMessage.CHECKIN_ANYWHERE_LOADED: {
                addAnywhereChatroomChannelFetchTimeIfNeeded();
                break;
            }
        }
    }

    /**
     * NONE's value 0 is the id of the sentinel channel and the value isRealChannel tests against.
     */
    enum AbstractChannelId {
        NONE(0L);

        private long mValue;
        AbstractChannelId(long value) {
               mValue = value;
        }

        public long getValue() {
            return mValue;
        }
    }
}
