/*
 * Checks that a promotional topic message becomes a posted notification whose tap opens its link
 * in the browser. The message goes straight into FCMListenerService.onMessageReceived. The posted
 * notification is read back from the shadow NotificationManager, and its content intent must point
 * at MainActivity, marked as manually generated. A NotificationUrlRoutingActivity built with those
 * same extras must then start an ACTION_VIEW intent for click_url.
 */
package com.jalmetor.mask.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationUrlRoutingActivityTest {

    @Test
    public void aPromotionalPushOpensItsUrlWhenTapped() {
        Backend.signIn("promo@example.com", "Pam");
        // No browser offering custom tabs is installed on this device.
        shadowOf(Application.get()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        Map<String, String> data = new HashMap<>();
        data.put("title", "Spring sale");
        data.put("body", "Half off today");
        data.put("click_url", "https://shop.example/sale");
        Robolectric.buildService(FCMListenerService.class).create().get().onMessageReceived(new RemoteMessage("/topics/news", data));

        android.app.NotificationManager manager = (android.app.NotificationManager) Application.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until at least one notification is posted.
        Backend.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // The first posted notification is taken as the promotion.
        Notification promo = all.get(0);
        assertEquals("Half off today", promo.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap opens MainActivity as a manual notification, which hands its extras on to the
        // router (MainActivity's case 13). MainActivity itself is not started here: the chatroom it
        // shows first crashes once replaced (AnnouncementOverlayFragment, chatroom area).
        Intent tap = shadowOf(promo.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The -1 default makes a missing type extra fail the check.
        assertEquals(NotificationManager.TYPE_NOTIF_MANUALLY_GENERATED, tap.getIntExtra("com.jalmetor.EXTRA_NOTIFICATION_TYPE", -1));
        // Copies the tap's extras into the router's intent, as MainActivity would pass them on.
        Intent routing = new Intent(Application.get(), NotificationUrlRoutingActivity.class).putExtras(tap.getExtras());

        // setup runs the activity through create, start and resume, so the router acts on its
        // intent before the check.
        NotificationUrlRoutingActivity router = Robolectric.buildActivity(NotificationUrlRoutingActivity.class, routing).setup().get();
        Intent browser = shadowOf(router).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/sale", browser.getDataString());
    }
}
