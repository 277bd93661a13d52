/*
 * Process-wide singleton that keeps a Google Play services location connection, collects fused
 * location fixes and uploads them to the server. Connecting is asynchronous: onConnected registers
 * two-minute high-accuracy updates, delivered by PendingIntent to
 * LocationUpdaterBroadcastReceiver, then reads the last known fix and uploads it. A successful
 * upload updates check-in status and topic subscriptions, broadcasts MSG_LOCATION_CHANGED and may
 * post a request-city notification. Failed or suspended connections are retried after a delay on
 * the main looper, and an hourly alarm checks whether uploads have stalled. The cached permission
 * state decides whether updates start, and the resumed flag decides whether uploads are sent.
 */
package com.jalmetor.mask.location.updater;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.helper.PermissionHelper;
import com.jalmetor.mask.interfaces.PermissionChecker;
import com.jalmetor.mask.location.PlaceManager;
import com.jalmetor.mask.net.LocationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.notifications.FCMRegistrar;
import com.jalmetor.mask.notifications.NotificationManager;
import com.jalmetor.mask.util.LogWriter;

import org.json.JSONObject;

public class LocationUpdater implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static LocationUpdater getInstance() {
        return ourInstance;
    }
    /**
     * Created when the class is first loaded, using the application context; Application.get()
     * must already return it by then.
     */
    private static LocationUpdater ourInstance = new LocationUpdater(Application.get());

    private final static double DEFAULT_LOCATION_ACCURACY = 30; // meters

    /**
     * Guards reading and filling the cached fix and sending the upload request.
     */
    private final Object mLock = new Object();

    private final Context mContext;
    private final Handler mHandler;
    private final GoogleApiClient mGoogleClient;
    private final LocationRequest mLocationRequest;
    private final PendingIntent mBroadcastReceiverIntent;
    /**
     * Latest accepted fix; null until one arrives and again after stopping.
     */
    private Location mCurrLocation = null;

    /**
     * Gates uploads: while false, uploadLocation returns early and a successful response is
     * ignored.
     */
    private boolean mLocationUpdatingResumed;
    /**
     * Permission status snapshot read by every permission check; only
     * checkForAccessLocationPermissionChange refreshes it.
     */
    private int mAccessLocationPermission;
    /**
     * Reconnect delay in ms, doubled on each unresolvable failure and reset to 1000 on connect.
     */
    private long mCurrentBackoffTime = 1000;
    /**
     * Wall-clock ms of the last known upload, read by areLocationUpdatesFresh; a value of 0 counts
     * as stale.
     */
    private long mLastLocationUploadTime;

    /* **************************************************************** */
    /* ******************** Constructors / Init ************************* */
    /* **************************************************************** */

    private LocationUpdater(Context context) {
        mContext = context;
        mAccessLocationPermission = ContextCompat.checkSelfPermission(mContext,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Delayed reconnect attempts are posted here and run on the main thread.
        mHandler = new Handler(mContext.getMainLooper());
        mGoogleClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Both intervals are 120000 ms, so fixes arrive at most every two minutes.
        mLocationRequest = new LocationRequest()
                .setInterval(120000L)
                .setFastestInterval(120000L)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        Intent intent = new Intent(mContext, LocationUpdaterBroadcastReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any matching pending intent created earlier. The alarm
        // intents also use request code 2000 but target a different receiver, so they stay
        // distinct pending intents.
        mBroadcastReceiverIntent = PendingIntent
                .getBroadcast(mContext, 2000, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /* **************************************************************** */
    /* ************************* Permissions ************************** */
    /* **************************************************************** */

    public boolean isLocationPermissionGranted(){
        return mAccessLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    public void checkForAccessLocationPermissionChange(){
        // Compares the live status with the snapshot and acts only on a change: a new grant starts
        // updates, and a revocation stops them and clears the fix.
        int mAccessLocationPermissionCurrentStatus = ContextCompat.checkSelfPermission(Application.get(),
                android.Manifest.permission.ACCESS_FINE_LOCATION);

        if (mAccessLocationPermission != mAccessLocationPermissionCurrentStatus){
            mAccessLocationPermission = mAccessLocationPermissionCurrentStatus;

            if (isLocationPermissionGranted()) {
                startLocationUpdatesIfPossible();
            }
            else {
                stopLocationUpdates();
            }
        }
    }

    public void requestPermissionToAccessLocationIfNeeded(PermissionChecker context){
        if (!isLocationPermissionGranted()) {
            // After the user answers, the callback refreshes the snapshot and starts or stops
            // updates.
            context.checkForPermission(new PermissionHelper.PermissionRequestObject(android.Manifest.permission.ACCESS_FINE_LOCATION, null,
                    name -> checkForAccessLocationPermissionChange()));
        }
    }

    /* **************************************************************** */
    /* ************************* Location coordination ************************** */
    /* **************************************************************** */

    public void start(){
        // Starts connecting when permitted and then allows uploads; unlike resumeLocationUpdates,
        // it forces no immediate upload.
        startLocationUpdatesIfPossible();
        mLocationUpdatingResumed = true;
    }

    public void resumeLocationUpdates(){
        mLocationUpdatingResumed = true;
        // The flag is set first because an upload is dropped while it is false.
        forceUploadMostRecentLocation();
    }

    public void pauseLocationUpdates(){
        mLocationUpdatingResumed = false;
    }

    public boolean areUpdatesAllowed(){
        return isLocationPermissionGranted() && isLocationProviderOn();
    }

    public boolean isLocationProviderOn(){
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            // A missing LOCATION_MODE setting counts as off.
            locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    private void startLocationUpdatesIfPossible(){
        // Runs only with permission: reloads the last upload time from preferences and reschedules
        // the status-check alarm. The connection itself completes later, in onConnected.
        if (requestConnectionAttempt()){
            mLastLocationUploadTime = Application.get().getPreferences().getLong("location_last_uploaded", 0);
            scheduleLocationUpdateStatusChecks();
        }
    }

    private void stopLocationUpdates(){
        // removeLocationUpdates needs a connected client, so it is skipped otherwise.
        if (mGoogleClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleClient, mBroadcastReceiverIntent);
        }
        // Drops pending delayed reconnects, so none can reconnect after stopping.
        mHandler.removeCallbacksAndMessages(null);
        mGoogleClient.disconnect();
        // Null bypasses the mock check, so the fix is cleared. The zeroed upload time makes
        // updates count as stale.
        setCurrentLocation(null);
        mLastLocationUploadTime = 0;
        cancelLocationUpdateStatusChecks();
    }

    public void standby(){
        stopLocationUpdates();
    }

    private boolean requestConnectionAttempt(){
        // Returns true whenever permission is granted, even while the connection is still pending.
        if (isLocationPermissionGranted()) {
            if (!mGoogleClient.isConnected()){
                mGoogleClient.connect();
            }
            return true;
        }
        else {
            return false;
        }
    }

    public boolean requestReconnect(){
        if (isLocationPermissionGranted()) {
            // reconnect disconnects and connects again, even when already connected.
            mGoogleClient.reconnect();
            return true;
        }
        else {
            return false;
        }
    }

    public void refreshLastLocationUploadTime(long timestamp){
        // Keeps the latest time only: with 5000 stored, 3000 is ignored and 7000 replaces it.
        if (timestamp > mLastLocationUploadTime){
            mLastLocationUploadTime = timestamp;
        }
    }

    public boolean areLocationUpdatesFresh(){
        // 1000*60*30 = 1,800,000 ms; an upload time of 0 always counts as stale.
        return System.currentTimeMillis() - mLastLocationUploadTime < 1000 * 60 * 30; // 30 minutes
    }

    public boolean isLocationUploadDisrupted(){
        // Disrupted when the last upload is over 30 minutes old or the client is not fully
        // connected, including while it is still connecting.
        return !areLocationUpdatesFresh()
                || (mGoogleClient.isConnecting() || !mGoogleClient.isConnected())
                ;
    }

    private void scheduleLocationUpdateStatusChecks(){
        // Any earlier alarm is cancelled first. The first check comes about 15 minutes from now
        // and later ones about hourly; inexact timing lets the system batch them, and the wakeup
        // type wakes the device.
        cancelLocationUpdateStatusChecks();
        Intent alarm = new Intent(Application.get(), StatusCheckLocationUpdaterBroadcastReceiver.class);
        PendingIntent recurringAlarm = PendingIntent
                .getBroadcast(Application.get(), 2000,
                        alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) Application.get().getSystemService(Context.ALARM_SERVICE);
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 60 * 15, 1000 * 60 * 60, recurringAlarm);
    }

    private void cancelLocationUpdateStatusChecks(){
        Intent alarm = new Intent(Application.get(), StatusCheckLocationUpdaterBroadcastReceiver.class);
        // Same receiver and request code as the scheduled alarm, so AlarmManager.cancel matches
        // it.
        PendingIntent recurringAlarm = PendingIntent.getBroadcast(Application.get(), 2000,
                alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) Application.get().getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(recurringAlarm);
    }

    /* **************************************************************** */
    /* ************************* Uploading location ********************* */
    /* **************************************************************** */

    void setCurrentLocation(Location loc){
        // Null is always accepted so callers can clear the fix; a rejected mock fix leaves the
        // previous fix in place.
        if (loc != null && !LogWriter.isDebugging() && loc.isFromMockProvider()){
            return; // mock locations are only accepted while debugging
        }
        mCurrLocation = loc;
    }

    public Location getCurrentLocation() {
        synchronized (mLock) {
            Location loc = null;
            // Without a connection or permission, null is returned even if a fix is cached.
            if (!mGoogleClient.isConnected() || !isLocationPermissionGranted()) {
                // not connected
                return loc;
            }

            loc = mCurrLocation;
            if (loc == null) {
                // With no cached fix, the fused provider's last known location fills the cache and
                // is uploaded right away. Java locks are reentrant, so uploadLocation's own
                // synchronized block on mLock doesn't block here.
                setCurrentLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleClient));
                loc = mCurrLocation;

                if (loc != null) {
                    uploadLocation();
                }
            }
            return loc;
        }
    }

    public LatLng getCurrentLatLng(){
        Location currLoc = getCurrentLocation();
        return (currLoc == null) ? null :
                new LatLng(currLoc.getLatitude(), currLoc.getLongitude());
    }

    public LatLng getCurrentLatLngOrZero(){
        LatLng latLng = getCurrentLatLng();
        // Falls back to (0, 0) when no fix is available.
        return (latLng == null) ? new LatLng(0, 0) : latLng;
    }

    public LatLng getCurrentLatLng(LatLng defaultLatLng){
        LatLng latLng = getCurrentLatLng();
        return (latLng == null) ? defaultLatLng : latLng;
    }

    public boolean forceUploadMostRecentLocation(){
        // Returns false without permission or with system location off; otherwise it returns true,
        // even when the upload must wait for a connection.
        if (!areUpdatesAllowed()){
            return false;
        }

        // When connected, takes the last known fix and uploads it. When neither connected nor
        // connecting, starts a connection, and onConnected uploads later.
        if (mGoogleClient.isConnected()){
            setCurrentLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleClient));
            uploadLocation();
        }
        else if (!mGoogleClient.isConnecting()){
            startLocationUpdatesIfPossible();
        }
        return true;
    }

    public void uploadLocation(){
        // With no fix, the place check runs even while updates are paused, because the flag is
        // read only afterwards.
        if (mCurrLocation == null){
            PlaceManager.getInstance().checkOutOfWalkthroughPlace();
            return;
        }

        synchronized(mLock) {
            if (!mLocationUpdatingResumed) {
                return;
            }

            // Provider label: the GPS provider gives GPS; otherwise an accuracy under 150 m gives
            // WIFI, and anything else gives CELL. A fused fix at 40 m is WIFI; one at 200 m or
            // without accuracy is CELL.
            String provider
                    = (mCurrLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) ? "GPS"
                    : (mCurrLocation.hasAccuracy() && mCurrLocation.getAccuracy() < 150) ? "WIFI"
                    : "CELL";
            // A fix without accuracy is sent with the 30 m default.
            LocationRetrofitClient.getInstance().updateLocation(mCurrLocation.getLatitude(),
                    mCurrLocation.getLongitude(), (mCurrLocation.hasAccuracy()) ?
                            mCurrLocation.getAccuracy() : DEFAULT_LOCATION_ACCURACY,
                    provider, new RetrofitResponseHandlers.JSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // The response arrives later; if updates were paused in the meantime,
                            // it is ignored.
                            if (!mLocationUpdatingResumed){
                                return;
                            }

                            JSONObject locationInfo = response.optJSONObject("location_info");
                            PlaceManager.getInstance().saveCheckInStatus(locationInfo, true);

                            FCMRegistrar.updateTopicSubscriptionFromLocationUpdate(locationInfo);

                            ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.MSG_LOCATION_CHANGED));

                            // Not checked in means checked_into is null and checkin_list is empty.
                            boolean notCheckedIn = locationInfo.isNull("checked_into") && JSONUtil.isEmpty(locationInfo.optJSONArray("checkin_list"));
                            // -1 marks a preference never written. A missing last_checkin makes
                            // the elapsed time huge, so it never blocks the notification.
                            long lastSentTime = Application.get().getPreferences().getLong("request_city_last_sent", -1);
                            long lastCheckinTime = Application.get().getPreferences().getLong("last_checkin", -1);

                            // the first time only the timestamp is recorded, no notification is shown
                            if (lastSentTime == -1
                                    || (notCheckedIn
                                        && !Application.get().isApplicationInForeground()
                                        && System.currentTimeMillis() - lastCheckinTime >= 129600000L
                                        && System.currentTimeMillis() - lastSentTime >= 129600000L
                                        && NotificationManager.get().createRequestCityNotification())
                                    )
                            {
                                // 129600000 ms is 36 hours. Apart from the first time, &&
                                // short-circuits, so the notification is created only when every
                                // earlier condition holds. The send time is then recorded only if
                                // createRequestCityNotification returns true.
                                Application.get().getPreferences().
                                        edit().
                                        putLong("request_city_last_sent", System.currentTimeMillis()).
                                        apply();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                            // A failed upload triggers the same place check as a missing fix.
                            PlaceManager.getInstance().checkOutOfWalkthroughPlace();
                        }
                    }
            );
        }
    }

    /* **************************************************************** */
    /* ************************* GoogleApiClient callbacks ************** */
    /* **************************************************************** */

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()){
            // Resolvable failures are sent to the message center with the ConnectionResult
            // attached, and no retry is scheduled here.
            ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.MSG_RESOLVE_CONNECTION_FAILURE, connectionResult));
        }
        else {
            if (Application.get().isApplicationVisible()) {
                Toast.makeText(Application.get(), R.string.error_google_play_connection, Toast.LENGTH_LONG).show();
            }
            // The delay doubles before each retry, so retries come after 2 s, 4 s, 8 s and so on.
            // From the tenth failure on, the delay stays at the cap of 1024*1000 ms.
            mCurrentBackoffTime = Math.min(mCurrentBackoffTime*2, 1024*1000);
            attemptDelayedConnection(mCurrentBackoffTime);
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        if (isLocationPermissionGranted()) {
            // Fixes go to the receiver's pending intent, not to this class directly; the backoff
            // resets after a successful connect.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleClient, mLocationRequest, mBroadcastReceiverIntent);
            mCurrentBackoffTime = 1000;
            // Fills the cache from the last known fix if it is empty; the cached fix is then
            // uploaded.
            getCurrentLocation();
            uploadLocation();
        }
        else {
            // If permission was lost by the time of connecting, everything is torn down instead of
            // registering updates.
            stopLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Retries after the current delay without doubling it, unless a connection is already
        // under way.
        if (!mGoogleClient.isConnecting()){
            attemptDelayedConnection(mCurrentBackoffTime);
        }
    }

    private void attemptDelayedConnection(long backoff){
        // Posted on the main-looper handler, so stopLocationUpdates can cancel it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestConnectionAttempt();
            }
        }, backoff);
    }

}
