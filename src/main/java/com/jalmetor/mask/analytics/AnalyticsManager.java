/*
 * Singleton that sends sponsored-notification events to Firebase Analytics and also supplies
 * device identifiers and fixed app-launch data. The instance is built when the class loads and
 * takes FirebaseAnalytics from Application.get(), so the application object must exist by then.
 * Received and clicked events share one bundle layout, and clicks add a value telling whether the
 * notification was opened from the tray.
 */
package com.jalmetor.mask.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.objects.TempAppNotification;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Logs analytics events.
 */
public class AnalyticsManager {

    private static AnalyticsManager ourInstance = new AnalyticsManager();

    public static AnalyticsManager getInstance() {
        return ourInstance;
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Fallback item id built from title, content and click URL; for example, title "Big Sale",
     * content "Half off" and URL "u" give "id|Big_Sale|Half_off|u".
     */
    private static String DEFAULT_SPONSORED_CONTENT_IDENTIFIER_FORMAT = "id|%1$s|%2$s|%3$s";

    private AnalyticsManager() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(Application.get());
    }

    public String getDeviceId() {
        return FirebaseInstanceId.getInstance().getId();
    }

    public String getScopedDeviceId() {
        // Prefixes the Firebase instance id with the platform, as in "ANDROID:" followed by the
        // id.
        return String.format(Locale.US, "%s:%s", "ANDROID", getDeviceId());
    }

    /**
     * Returns a new map on each call holding constant platform, version and iteration values.
     */
    public Map<String, Object> createAppLaunchAnalytics() {
        Map<String, Object> map = new HashMap<>();
        map.put("platform_type", "ANDROID");
        map.put("app_version", String.format(Locale.US, "%s (%d)", "1.9.4", 34));
        map.put("app_iteration", 24);

        return map;
    }

    public void logSponsoredContentReceived(TempAppNotification appNotification) {
        final Bundle bundle = new Bundle();
        // A non-empty mAdditionalInfo is used as the id as it is; otherwise mTitle and mContent
        // must be non-null, since replace is called on them.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
                TextUtils.isEmpty(appNotification.mAdditionalInfo) ? String.format(DEFAULT_SPONSORED_CONTENT_IDENTIFIER_FORMAT,
                        appNotification.mTitle.replace(" ", "_"),
                        appNotification.mContent.replace(" ", "_"),
                        appNotification.mClickUrl) : appNotification.mAdditionalInfo);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, AnalyticsConstants.CONTENT_TYPE_SPONSORED_NOTIFICATION);
        // The name keeps its spaces, giving "Big Sale-(u)" for the example above.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.format("%1$s-(%2$s)", appNotification.mTitle, appNotification.mClickUrl));
        mFirebaseAnalytics.logEvent(AnalyticsConstants.EVENT_RECEIVED_SPONSORED_NOTIFICATION, bundle);
    }

    public void logSponsoredContentClicked(TempAppNotification appNotification, boolean openedFromTray) {
        final Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,
                TextUtils.isEmpty(appNotification.mAdditionalInfo) ? String.format(DEFAULT_SPONSORED_CONTENT_IDENTIFIER_FORMAT,
                        appNotification.mTitle.replace(" ", "_"),
                        appNotification.mContent.replace(" ", "_"),
                        appNotification.mClickUrl) : appNotification.mAdditionalInfo);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, AnalyticsConstants.CONTENT_TYPE_SPONSORED_NOTIFICATION);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.format("%1$s-(%2$s)", appNotification.mTitle, appNotification.mClickUrl));
        bundle.putString(FirebaseAnalytics.Param.VALUE, openedFromTray ? AnalyticsConstants.PARAMETER_VALUE_SPONSORED_NOTIFICATION_OPENED_FROM_TRAY
                : AnalyticsConstants.PARAMETER_VALUE_SPONSORED_NOTIFICATION_OPENED_FROM_NOTIFICATION);
        // Clicks are logged as Firebase's standard select-content event rather than a custom event
        // name.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
