/*
 * String names and values that AnalyticsManager puts on Firebase events when a sponsored
 * notification is received or opened; the two parameter values tell tray opens apart from
 * notification opens.
 */
package com.jalmetor.mask.analytics;

public interface AnalyticsConstants {
    String EVENT_RECEIVED_SPONSORED_NOTIFICATION = "received_sponsored_notification";

    String CONTENT_TYPE_SPONSORED_NOTIFICATION = "sponsored_notification";

    String PARAMETER_VALUE_SPONSORED_NOTIFICATION_OPENED_FROM_TRAY = "sponsored_notification_opened_from_tray";
    String PARAMETER_VALUE_SPONSORED_NOTIFICATION_OPENED_FROM_NOTIFICATION = "sponsored_notification_opened_from_notifications";
}
