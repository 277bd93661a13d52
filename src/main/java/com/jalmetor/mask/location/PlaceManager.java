/*
 * Keeps a singleton, in-memory view of the user's current check-in places, grouped by granularity
 * type and rebuilt from the local CheckIn table, and tracks which one is selected. Server check-in
 * responses come in through saveCheckInStatus. That method either updates or inserts a CheckIn and
 * adds it to the view, or removes the place being left and rebuilds the view, then broadcasts
 * status messages through ApplicationMessageCenter. The selection is stored as a (granularity key,
 * list index) pair and persisted to preferences as JSON, so the constructor can restore it when it
 * first loads places. A generated walkthrough place and an "anywhere" place fetched with retries
 * are handled alongside the real check-ins.
 */
package com.jalmetor.mask.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.Toast;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.CheckIn;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.database.writers.PlaceQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.guide.WalkthroughManager;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.net.LocationRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.notifications.NotificationManager;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceManager {

    /**
     * Built eagerly when the class is first loaded, so DatabaseManager and Application must
     * already be usable at that point, because the constructor reads both.
     */
    private static PlaceManager ourInstance = new PlaceManager(DatabaseManager.getInstance());

    public static PlaceManager getInstance() {
        return ourInstance;
    }

    private DatabaseManager mDbManager;
    /**
     * Keys are granularity types; SparseArray iterates keys in ascending order, so lower keys are
     * searched first by every lookup below. standby clears this map but never nulls it, so
     * addToCurrentPlaces and the getters can use it directly after construction.
     */
    private SparseArray<List<TempCheckIn>> mCurrentPlaces;
    private boolean mIsPerson;

    /**
     * first is the granularity key and second is the position in that key's list; it is only valid
     * until the next rebuild, so updateCurrentPlaces recomputes it.
     */
    private Pair<Integer, Integer> mSelectedPlaceIndex;
    private TempCheckIn mAnywherePlace;

    private PlaceManager(DatabaseManager dbManager) {
        mDbManager = dbManager;
        // Restores the persisted selection so the first rebuild can re-find it by equality among
        // the places loaded from the database.
        updateCurrentPlaces(deserializePlace());


        // Seeds last_checkin with the current time only when no value has been stored yet; later
        // check-ins overwrite it in checkInUser.
        if (Application.get().getPreferences().getLong("last_checkin", -1) == -1) {
            Application.get().getPreferences().edit().putLong("last_checkin", System.currentTimeMillis()).apply();
        }
    }

    public void configureForEntity() {
        Entity currentEntity = Entity.findOneByGlobalId(DatabaseManager.getInstance(), AccountManager.getInstance().getEntityId());
        // A missing entity row is treated as a person.
        mIsPerson = currentEntity == null || Entity.isPerson(currentEntity);

        configureAnywhere();
    }

    /**
     * Checks out on the server, then locally with force false, so no chatroom notification is
     * sent, and drops the in-memory places, selection and anywhere place.
     */
    public void standby() {
        LocationRetrofitClient.getInstance().checkout();
        checkOutEverywhere(false);
        if (mCurrentPlaces != null) mCurrentPlaces.clear();
        mSelectedPlaceIndex = null;
        mAnywherePlace = null;
    }


    public boolean isPerson() {
        return mIsPerson;
    }

    private void configureAnywhere() {
        // Uses the locally stored anywhere place right away, then asks the server for a fresh
        // copy, which replaces it on success.
        mAnywherePlace = TempCheckIn.convertToTempCheckIn(CheckIn.findAnywherePlace(mDbManager));
        fetchAnywherePlace(5, 1000);
    }

    /**
     * additionalAttempts counts the requests still allowed. Starting from (5, 1000), failures
     * schedule retries after 2000, 4000, 8000 and 16000 ms; the fifth failure schedules a call
     * with 0 attempts, which returns at once, so at most five requests are made.
     */
    private void fetchAnywherePlace(final int additionalAttempts, final long delay) {
        if (additionalAttempts == 0) {
            return;
        }

        LocationRetrofitClient.getInstance().fetchAnywherePlace(
                new RetrofitResponseHandlers.GenericResponseHandler<TempCheckIn>() {
                    @Override
                    public void onSuccess(TempCheckIn response) {
                        mAnywherePlace = response;
                        addToCurrentPlaces(mAnywherePlace, false);
                        ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.ApplicationMessage.CHECKIN_ANYWHERE_LOADED));
                    }

                    @Override
                    public void onFailure(int statusCode, String message, JSONObject errors) {
                        final int nextAttemptNum = additionalAttempts - 1;

                        // Exponential backoff, capped
                        final long nextDelay = Math.min(delay * 2, 512000 * 2);
                        // Retries are posted on the main looper, so they run on the main thread
                        // whichever thread delivered the failure.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fetchAnywherePlace(nextAttemptNum, nextDelay);
                            }
                        }, nextDelay);
                    }
                });
    }

    /**
     * Captures the first available place before and after the change so it can tell a move to
     * another place from an edit of the same place. Any exception, including a missing place_id or
     * type, is printed and the rest of the update is skipped.
     */
    private void checkInUser(JSONObject data, boolean locationChanged) {
        try {
            TempCheckIn oldFirstPlace = getFirstAvailablePlace();
            CheckIn newCheckIn = CheckIn.findByGlobalId(mDbManager, new PlaceIdentifier(data.getLong("place_id"), data.getString("type")));
            if (newCheckIn == null) {
                // Passing wasChangedLocally true suppresses checkOutIfCheckedIn's own status
                // message, because a single CHECKIN_STATUS_CHANGE is sent below instead.
                checkOutIfCheckedIn(oldFirstPlace, true, locationChanged);
                newCheckIn = CheckIn.createNewCheckIn(mDbManager, data, true, true);
                // The new place is auto-selected only when nothing is currently selected.
                addToCurrentPlaces(new TempCheckIn(newCheckIn), mSelectedPlaceIndex == null);

                long timeNotificationLastSent = Application.get().getPreferences().getLong("automatic_checkin_notification_last_sent", -1);
                long lastMinimized = Application.get().getPreferences().getLong("last_backgrounded", -1);

                // 259200000 ms = 3 days
                if (timeNotificationLastSent == -1 || (!Application.get().isApplicationInForeground() &&
                        System.currentTimeMillis() - lastMinimized >= 259200000L &&
                        System.currentTimeMillis() - timeNotificationLastSent >= 259200000L &&
                        NotificationManager.get().createAutomaticCheckInNotification())
                ) {
                    Application.get().getPreferences().edit().putLong(
                            "automatic_checkin_notification_last_sent", System.currentTimeMillis()).apply();
                }
            } else {
                newCheckIn.update(data, true, true);
                addToCurrentPlaces(new TempCheckIn(newCheckIn), mSelectedPlaceIndex == null);
            }

            TempCheckIn newFirstPlace = getFirstAvailablePlace();

            // A different first place means a move: the old place is broadcast, and chatters are
            // notified only on a location change into a chat-appropriate place, and not when
            // leaving the walkthrough place.
            if (!newFirstPlace.equals(oldFirstPlace)) {
                ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.ApplicationMessage.CHECKIN_STATUS_CHANGE, oldFirstPlace));

                if (locationChanged && PlaceHelper.isLocationChatAppropriate(newFirstPlace) &&
                        (oldFirstPlace == null ||
                        !oldFirstPlace.getIdentifier().equals(generateWalkthroughPlaceIdentifier()))) {

                    notifyLocationChattersOfCheckInStatus(true);
                }
            } else if (!newFirstPlace.isIdentical(oldFirstPlace)) {
                ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.MSG_CHECKIN_EDITED, newFirstPlace));
            }

            // commit writes synchronously, unlike the apply calls elsewhere in this class.
            Application.get().getPreferences().edit().putLong("last_checkin", System.currentTimeMillis()).commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void checkOutEverywhere(boolean force) {
        // Sends the status message for the place being left, then deletes every stored place on a
        // background task, which may finish after this method returns.
        checkOutIfCheckedIn(getFirstAvailablePlace(), false, force);
        QueryTask.build(() -> PlaceQueries.Delete.removeAllPlaces(true)).async(true).run();
    }

    /**
     * Does nothing unless the given place equals the current first available place, so a stale or
     * unrelated checkout is ignored.
     */
    public void checkOutIfCheckedIn(TempCheckIn placeToCheckOutOf, boolean wasChangedLocally, boolean force) {
        TempCheckIn currentPlace = getFirstAvailablePlace();
        if (placeToCheckOutOf != null && placeToCheckOutOf.equals(currentPlace)) {
            // Chatters are told of the checkout only when it is forced, the place suits location
            // chat, it is not the walkthrough place, and it is not a worldwide place created by
            // the current entity.
            if (force && PlaceHelper.isLocationChatAppropriate(currentPlace) &&
                    !currentPlace.getIdentifier().equals(generateWalkthroughPlaceIdentifier()) &&
                    !(currentPlace.mWorldwide && currentPlace.mCreatorId == AccountManager.getInstance().getEntityId())) {

                // Runs before the place is removed, because notifyLocationChattersOfCheckInStatus
                // reads the first available place at call time.
                notifyLocationChattersOfCheckInStatus(false);
            }

            // Unlike checkOutEverywhere, this delete is built without async(true), and the rebuild
            // on the next line reloads places from the database.
            QueryTask.build(() -> PlaceQueries.Delete.removePlace(currentPlace.getIdentifier())).run();

            updateCurrentPlaces();

            if (!wasChangedLocally) {
                ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.ApplicationMessage.CHECKIN_STATUS_CHANGE, currentPlace));
            }
        }
    }

    private void updateCurrentPlaces() {
        // Reads the selection before the rebuild clears mSelectedPlaceIndex, so it can be re-found
        // afterwards.
        TempCheckIn selectedPlace = getSelectedPlace();
        updateCurrentPlaces(selectedPlace);
    }

    private void updateCurrentPlaces(TempCheckIn selectedPlace) {
        if (mCurrentPlaces == null) {
            mCurrentPlaces = new SparseArray<>();
        } else {
            mCurrentPlaces.clear();
        }

        mSelectedPlaceIndex = null;

        SparseArray<List<CheckIn>> currentPlaces = CheckIn.findCurrentPlaces(mDbManager);
        int granularityCount = currentPlaces.size();
        for (int i = 0; i < granularityCount; i++) {
            Integer key = currentPlaces.keyAt(i);
            List<CheckIn> placesForGranularity = currentPlaces.get(key);

            List<TempCheckIn> tempPlacesForGranularity = new ArrayList<>();
            for (CheckIn checkIn : placesForGranularity) {
                TempCheckIn tempCheckIn = new TempCheckIn(checkIn);
                tempPlacesForGranularity.add(tempCheckIn);

                // The last equal match wins, and its index is its position in the freshly built
                // list.
                if (tempCheckIn.equals(selectedPlace)) {
                    mSelectedPlaceIndex = new Pair<>(key, tempPlacesForGranularity.size() - 1);
                }
            }

            mCurrentPlaces.put(key, tempPlacesForGranularity);
        }

        // If the previous selection no longer exists, the first checkinable place is picked. For
        // example, {1: [A not checkinable, B]} gives (1, 1).
        if (mSelectedPlaceIndex == null) {
            mSelectedPlaceIndex = createSelectedPlaceIndex();
        }
    }


    private void addToCurrentPlaces(TempCheckIn placeToAdd, boolean select) {
        List<TempCheckIn> tempPlacesForGranularity = mCurrentPlaces.get(placeToAdd.mGranularityType);

        if (tempPlacesForGranularity == null) {
            tempPlacesForGranularity = new ArrayList<>();
            mCurrentPlaces.put(placeToAdd.mGranularityType, tempPlacesForGranularity);
        }

        // Relies on TempCheckIn.equals to spot an existing entry; an equal entry is replaced only
        // when isIdentical reports different content, so unchanged places keep their object.
        int indexOfExistingPlace = tempPlacesForGranularity.indexOf(placeToAdd);
        if (indexOfExistingPlace == -1) {
            tempPlacesForGranularity.add(placeToAdd);
        } else if (!placeToAdd.isIdentical(tempPlacesForGranularity.get(indexOfExistingPlace))) {
            tempPlacesForGranularity.set(indexOfExistingPlace, placeToAdd);
        }

        // Passes true, so a PLACE_SELECTION_CHANGE message goes out if the selection actually
        // changes.
        if (select) selectPlace(placeToAdd, null, true);

    }

    /**
     * Returns null when no places exist for that granularity type.
     */
    List<TempCheckIn> getCurrentPlaces(int granularityType) {
        return mCurrentPlaces.get(granularityType);
    }


    /**
     * A non-null checked_into takes priority over checked_out. showStats only controls the
     * checkout announcement countdown, which stops at 0.
     */
    public void saveCheckInStatus(JSONObject checkInData, boolean showStats) {
        boolean checkedIn = !checkInData.isNull("checked_into");
        if (checkedIn) {
            boolean locationChanged = checkInData.optBoolean("checkin_changed");
            JSONObject checkedIntoData = checkInData.optJSONObject("checked_into");
            checkInUser(checkedIntoData, locationChanged);
        } else if (!checkInData.isNull("checked_out")) {
            TempCheckIn tempCheckOut = new TempCheckIn(checkInData.optJSONObject("checked_out"));
            checkOutIfCheckedIn(tempCheckOut, false, true);

            if (showStats) {
                int checkoutsLeft = Application.get().getPreferences().getInt("number_of_checkouts_until_announcement", 0);
                if (checkoutsLeft > 0) {
                    Application.get().getPreferences().edit().putInt("number_of_checkouts_until_announcement", checkoutsLeft - 1).apply();
                }
            }
        }

        // Runs after either branch. For example, if checked_out names place X but the first place
        // is Y, the earlier call ignores X and this call leaves Y without forcing a chat
        // notification.
        if (!checkedIn && getFirstAvailablePlace() != null) {
            // Not checked in anywhere, so leave the remaining place.
            checkOutIfCheckedIn(getFirstAvailablePlace(), false, false);
        }
    }

    /**
     * Replaces all stored places with a generated place (id -1, type GENERATED_LOCATION,
     * granularity 2) whose geofence is centred on its own coordinates with a 10000 radius. If
     * already checked into it, only the name is updated.
     */
    public void checkIntoWalkthroughPlace(final String placeName) {
        final TempCheckIn oldFirstPlace = getFirstAvailablePlace();
        final PlaceIdentifier wtIdentifier = generateWalkthroughPlaceIdentifier();

        if (oldFirstPlace == null || !oldFirstPlace.getIdentifier().equals(wtIdentifier)) {
            QueryTask.build(() -> PlaceQueries.Delete.removeAllPlaces(true)).run();

            CheckIn checkIn = new CheckIn(DatabaseManager.getInstance());

            checkIn.setPlaceId(wtIdentifier.getPlaceId());
            checkIn.setPlaceType(wtIdentifier.getPlaceType());

            checkIn.setPlaceName(placeName);
            checkIn.setLatitude(9.082);
            checkIn.setLongitude(8.6753);

            checkIn.setGeofenceLatitude(checkIn.getLatitude());
            checkIn.setGeofenceLongitude(checkIn.getLongitude());
            checkIn.setGeofenceRadius(10000.0);

            checkIn.setGranularityType(2);

            checkIn.save();

            updateCurrentPlaces();

            // Selected without a PLACE_SELECTION_CHANGE message; the CHECKIN_STATUS_CHANGE below
            // carries the previous first place instead.
            selectPlace(new TempCheckIn(checkIn), null, false);

            ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.ApplicationMessage.CHECKIN_STATUS_CHANGE, oldFirstPlace));
        } else if (!oldFirstPlace.mPlaceName.equals(placeName)) {
            CheckIn existingCheckIn = CheckIn.findByGlobalId(mDbManager, wtIdentifier);
            if (existingCheckIn != null) {
                existingCheckIn.setPlaceName(placeName);
                existingCheckIn.save();
                updateCurrentPlaces();
            }
            // The edit message is sent even if the stored row was not found, with whatever first
            // place is current.
            ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.MSG_CHECKIN_EDITED, getFirstAvailablePlace()));
        }
    }

    private PlaceIdentifier generateWalkthroughPlaceIdentifier() {
        return new PlaceIdentifier(-1L, "GENERATED_LOCATION");
    }

    /**
     * Acts only when the main tooltip walkthrough is not active or is being dismissed. Any first
     * place with a negative id counts as the walkthrough place here.
     */
    public void checkOutOfWalkthroughPlace() {
        if (!WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP) ||
                WalkthroughManager.getInstance().isDismissing()) {

            final TempCheckIn oldFirstPlace = getFirstAvailablePlace();
            if (oldFirstPlace != null && oldFirstPlace.mPlaceId < 0) {
                checkOutIfCheckedIn(oldFirstPlace, false, false);
            }
        }
    }

    /**
     * Same as the full overload with a progress dialog shown.
     */
    public void changeCheckInStatus(Context context, long placeId, String placeType, boolean checkIn, RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        changeCheckInStatus(context, placeId, placeType, checkIn, true, responseHandler);
    }

    public void changeCheckInStatus(Context context, long placeId, String placeType, boolean checkIn, boolean showProgress, final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        // Proceed with the online request.
        Location lastKnownLocation = LocationUpdater.getInstance().getCurrentLocation();
        // Without a known location a toast is shown and responseHandler is never called.
        if (lastKnownLocation == null) {
            // We don't have a last known location, so we can't check-in.
            Toast.makeText(context, R.string.current_location_unknown, Toast.LENGTH_LONG).show();
            return;
        } else {
            if (showProgress) {
                Application.get().showProgress(context, null, context.getString(checkIn ? R.string.progress_check_into_location : R.string.progress_check_out_location));
            }
            // The request sends the last known latitude, longitude and accuracy; both outcomes
            // hide the progress before handing back to responseHandler, which may be null.
            LocationRetrofitClient.getInstance().changeCheckInStatus(placeId, placeType, checkIn,
                    lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), lastKnownLocation.getAccuracy(),
                    new RetrofitResponseHandlers.JSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            onCheckInStatusChange(response, responseHandler);
                        }

                        @Override
                        public void onFailure(int statusCode, String message, JSONObject errors) {
                            Application.get().hideProgress();

                            if (responseHandler != null)
                                responseHandler.onFailure(statusCode, message, errors);
                        }
                    });
        }
    }

    /**
     * Needs no device location; the response goes through the same handling as a normal check-in
     * change.
     */
    public void checkIntoMaskSupport(final RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        LocationRetrofitClient.getInstance().checkIntoMaskSupport(new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                onCheckInStatusChange(response, responseHandler);
            }

            @Override
            public void onFailure(int statusCode, String message, JSONObject errors) {
                Application.get().hideProgress();

                if (responseHandler != null)
                    responseHandler.onFailure(statusCode, message, errors);
            }
        });
    }

    /**
     * saveCheckInStatus runs before hideProgress and onSuccess. If "location_info" is missing, the
     * progress is hidden and onFailure is called instead.
     */
    private void onCheckInStatusChange(JSONObject response, RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        try {
            // false keeps the checkout announcement countdown unchanged. The catch also covers
            // exceptions thrown inside saveCheckInStatus, which are reported as onFailure(0, null,
            // null).
            saveCheckInStatus(response.getJSONObject("location_info"), false);
        } catch (Exception ex) {
            Application.get().hideProgress();

            if (responseHandler != null)
                responseHandler.onFailure(0, null, null);
            return;
        }

        Application.get().hideProgress();

        if (responseHandler != null)
            responseHandler.onSuccess(response);
    }

    private void notifyLocationChattersOfCheckInStatus(boolean checkedIn) {
        // Sends whichever place is first available at call time, so callers must invoke it while
        // the relevant place is still in the map.
        NotificationRetrofitClient.getInstance().notifyChatroomOfCheckInStatus(getFirstAvailablePlace(), checkedIn);
    }

    /**
     * Returns the first checkinable place, searching granularity keys from lowest to highest, or
     * null when there is none.
     */
    TempCheckIn getFirstAvailablePlace() {
        int granularityCount = mCurrentPlaces.size();
        for (int i = 0; i < granularityCount; i++) {
            Integer key = mCurrentPlaces.keyAt(i);
            for (TempCheckIn checkIn : mCurrentPlaces.get(key)) {
                if (checkIn.mCheckinable) {
                    return checkIn;
                }
            }
        }

        return null;
    }

    /**
     * Like getFirstAvailablePlace, but limited to one granularity type; returns null if that type
     * is absent or has no checkinable place.
     */
    TempCheckIn getCurrentPlace(int granularityType) {
        List<TempCheckIn> placesForGranularity = mCurrentPlaces.get(granularityType);
        if (placesForGranularity != null) {
            for (TempCheckIn place : placesForGranularity) {
                if (place.mCheckinable) {
                    return place;
                }
            }
        }

        return null;
    }

    /**
     * Matches by identifier only, so places that are not checkinable can be returned too.
     */
    TempCheckIn getCurrentPlace(PlaceIdentifier placeIdentifier) {
        int granularityCount = mCurrentPlaces.size();

        for (int i = 0; i < granularityCount; i++) {
            Integer key = mCurrentPlaces.keyAt(i);
            List<TempCheckIn> placesForGranularity = mCurrentPlaces.get(key);

            for (TempCheckIn place : placesForGranularity) {
                if (placeIdentifier.equals(place.getIdentifier())) {
                    return place;
                }
            }
        }

        return null;
    }

    public TempCheckIn getAnywherePlace() {
        return mAnywherePlace;
    }


    /**
     * Returns the position of the first checkinable place in key order, or null so that nothing is
     * selected.
     */
    private Pair<Integer, Integer> createSelectedPlaceIndex() {
        int granularityCount = mCurrentPlaces.size();
        for (int i = 0; i < granularityCount; i++) {
            Integer key = mCurrentPlaces.keyAt(i);

            int placeIndex = 0;
            for (TempCheckIn tempCheckIn : mCurrentPlaces.get(key)) {
                if (tempCheckIn.mCheckinable) {
                    return new Pair<>(key, placeIndex);
                }

                placeIndex++;
            }
        }

        return null;
    }

    public boolean selectPlace(TempCheckIn place) {
        return selectPlace(place, null);
    }

    public boolean selectPlace(TempCheckIn place, TempChannel channel) {
        return selectPlace(place, channel, true);
    }

    private boolean selectPlace(TempCheckIn place, TempChannel notificationChannel, boolean sendNotification) {
        TempCheckIn prevSelectedPlace = getSelectedPlace();
        // Returns false at once when the requested place already equals the selection.
        if (PlaceHelper.areTempPlacesEqual(place, prevSelectedPlace)) return false;

        if (place == null) {
            mSelectedPlaceIndex = null;
        } else {
            List<TempCheckIn> placesForGranularityType = mCurrentPlaces.get(place.mGranularityType);
            int positionIndex = placesForGranularityType == null ? -1 : placesForGranularityType.indexOf(place);
            // A place not found in its granularity list leaves the selection unchanged, so the
            // method then returns false.
            if (positionIndex > -1) mSelectedPlaceIndex = new Pair<>(place.mGranularityType, positionIndex);
        }

        // Only a real change is persisted and, unless suppressed, broadcast with the optional
        // channel.
        if (!PlaceHelper.areTempPlacesEqual(prevSelectedPlace, getSelectedPlace())) {
            serializePlace(getSelectedPlace());

            if (sendNotification)
                ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.ApplicationMessage.PLACE_SELECTION_CHANGE, notificationChannel));

            return true;
        }

        return false;
    }

    TempCheckIn getSelectedPlace() {
        if (mSelectedPlaceIndex == null) return null;

        List<TempCheckIn> placesForGranularityType = mCurrentPlaces.get(mSelectedPlaceIndex.first);
        // Checks the stored index against the current list size, so a stale pair yields null
        // instead of an exception.
        return placesForGranularityType != null && mSelectedPlaceIndex.second < placesForGranularityType.size() ?
                placesForGranularityType.get(mSelectedPlaceIndex.second) : null;
    }

    void serializePlace(TempCheckIn place) {
        // A null selection is stored as an empty string, which deserializePlace reads back as no
        // selection.
        Application.get().getPreferences().edit().putString("checkin_selected", place == null ? "" : place.toJSONString()).apply();
    }

    TempCheckIn deserializePlace() {
        TempCheckIn place = null;

        SharedPreferences prefs = Application.get().getPreferences();
        // A missing or empty value, or JSON that fails to parse, results in null.
        String serializedPlace = prefs.getString("checkin_selected", null);

        try {
            if (!TextUtils.isEmpty(serializedPlace)) {
                place = new TempCheckIn(new JSONObject(serializedPlace));
            }
        } catch (JSONException e) {/* ignore */}


        return place;
    }
}
