/*
 * Marker type with no methods, passed to the application's register and unregister calls.
 */
package com.jalmetor.mask.notifications;

public interface NotificationAwareComponent {
}
