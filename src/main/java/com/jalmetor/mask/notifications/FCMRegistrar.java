package com.jalmetor.mask.notifications;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Environment;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.net.DeviceRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.util.LogWriter;

import org.json.JSONObject;

/**
 * Utility methods for managing Firebase Cloud Messaging (FCM).
 */
public class FCMRegistrar {

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID or it was registered for a different app version.
     */
    public static String getRegistrationId(Context context) {
        // Returns "" both when nothing is stored and when the stored id belongs to another app
        // version, so callers treat both cases as needing registration.
        String registrationId = Application.get().getGCMRegistrationId();
        if (TextUtils.isEmpty(registrationId)) {
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = Application.get().getRegisteredAppVersion();
        int currentVersion = getAppVersion(context);
        // Any change in versionCode, whether up or down, invalidates the stored id.
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static void saveRegisteredToken(Context context, String token) {
        // The token and app version are saved together so getRegistrationId accepts the token
        // until the versionCode changes.
        Application.get().setGCMRegistrationId(token);
        Application.get().setRegisteredAppVersion(getAppVersion(context));
    }

    public static void deleteRegistrationFromServer(RetrofitResponseHandlers.JSONResponseHandler responseHandler) {
        DeviceRetrofitClient.getInstance().unregisterCloudMessagingDevice(responseHandler);
    }

    public static void updateTopicSubscriptionFromLocationUpdate(JSONObject response) {
        // Topic handling runs only in production builds and only for a logged-in account.
        if (!Environment.isProduction() || !AccountManager.getInstance().isLoggedIn()) {
            return;
        }

        // The city and site topics are kept in separate preference slots and updated
        // independently.
        parseAndUpdateTopicSubscription(response, "push_subscription_city_channel", "fcm_city_subscription_topic");
        parseAndUpdateTopicSubscription(response, "push_subscription_site_channel", "fcm_site_subscription_topic");
    }

    /**
     * Outcomes for each slot: a missing or JSON-null key unsubscribes and clears the stored topic;
     * an unchanged value does nothing; a different value unsubscribes the old topic, subscribes
     * the new one and stores it.
     */
    private static void parseAndUpdateTopicSubscription(JSONObject responseObject, String jsonKey, String preferenceKey) {
        String existingTopic = Application.get().getPreferences().getString(preferenceKey, null);

        if (!responseObject.isNull(jsonKey)) {
            String fcmTopicSubscriptionTopic = JSONUtil.optString(responseObject, jsonKey);
            if (!fcmTopicSubscriptionTopic.equals(existingTopic)) {
                if (existingTopic != null) {
                    LogWriter.writeLog(Log.INFO, "FIREBASE_LOG", "Unsubscribing from topic: " + existingTopic);
                    // The old topic is dropped before subscribing, so the device does not stay on
                    // both topics.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(existingTopic);
                }

                LogWriter.writeLog(Log.INFO, "FIREBASE_LOG", "Subscribing to topic: " + fcmTopicSubscriptionTopic);
                FirebaseMessaging.getInstance().subscribeToTopic(fcmTopicSubscriptionTopic);

                // need to save subscription data
                Application.get().getPreferences()
                        .edit()
                        .putString(preferenceKey, fcmTopicSubscriptionTopic)
                        .apply();
            }
        } else if (existingTopic != null) {
            // need to unsubscribe since we had a topic but the server changed it to null
            LogWriter.writeLog(Log.INFO, "FIREBASE_LOG", "Unsubscribing from topic: " + existingTopic);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(existingTopic);
            Application.get().getPreferences()
                    .edit()
                    .remove(preferenceKey)
                    .apply();
        }
    }

    /**
     * Restores the topic subscriptions stored in our preferences.
     */
    public static void subscribeToTopics() {
        // Unlike the location update path, this checks only the build and not the login state.
        // Topics are restored only when they are still stored in preferences.
        if (!Environment.isProduction()) {
            return;
        }

        String existingCityTopic = Application.get().getPreferences().getString("fcm_city_subscription_topic", null);
        if (existingCityTopic != null) {
            LogWriter.writeLog(Log.INFO, "FIREBASE_LOG", "Subscribing to city topic: " + existingCityTopic);
            FirebaseMessaging.getInstance().subscribeToTopic(existingCityTopic);
        }

        String existingSiteTopic = Application.get().getPreferences().getString("fcm_site_subscription_topic", null);
        if (existingSiteTopic != null) {
            LogWriter.writeLog(Log.INFO, "FIREBASE_LOG", "Subscribing to site topic: " + existingSiteTopic);
            FirebaseMessaging.getInstance().subscribeToTopic(existingSiteTopic);
        }
    }

    /**
     * Unsubscribes from the given topic if it is no longer one of the topics stored in our preferences.
     *
     * @param topic The topic to verify.
     */
    public static void verifyTopicSubscription(String topic) {
        // The topic is compared with both slots; a match in either slot keeps it. There is no
        // production check here.
        String existingCityTopic = Application.get().getPreferences().getString("fcm_city_subscription_topic", null);
        String existingSiteTopic = Application.get().getPreferences().getString("fcm_site_subscription_topic", null);
        boolean subscriptionIsStillValid = topic.equals(existingCityTopic) || topic.equals(existingSiteTopic);
        if (!subscriptionIsStillValid) {
            // The topic is no longer stored for the current user, so we should unsubscribe from it.
            LogWriter.writeLog(Log.INFO, "FIREBASE_LOG", "Unsubscribing from outdated topic: " + topic);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        } else {
            LogWriter.writeLog(Log.INFO, "FIREBASE_LOG", "This topic: " + topic + " is still valid");
        }
    }

    /**
     * Unsubscribes from the stored topics; does nothing in a non-production build.
     */
    public static void unsubscribeFromTopics() {
        // Removing the stored keys prevents a later subscribeToTopics from subscribing again.
        if (!Environment.isProduction()) {
            return;
        }

        String existingCityTopic = Application.get().getPreferences().getString("fcm_city_subscription_topic", null);
        if (existingCityTopic != null) {
            LogWriter.writeLog(Log.INFO, "FIREBASE_LOG", "Unsubscribing from topic: " + existingCityTopic);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(existingCityTopic);
            Application.get().getPreferences().edit().remove("fcm_city_subscription_topic").apply();
        }

        String existingSiteTopic = Application.get().getPreferences().getString("fcm_site_subscription_topic", null);
        if (existingSiteTopic != null) {
            LogWriter.writeLog(Log.INFO, "FIREBASE_LOG", "Unsubscribing from topic: " + existingSiteTopic);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(existingSiteTopic);
            Application.get().getPreferences().edit().remove("fcm_site_subscription_topic").apply();
        }
    }
}
