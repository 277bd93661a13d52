/*
 * Drives contact pushes through FCMListenerService from start to finish. Ada signs in and
 * registers the device token "token-a", so the stub server records pushes for it. Bob sends a
 * contact request, and deliverPushes replays the recorded pushes into the service. The request
 * notification is then accepted through its first action, and the test polls the server until the
 * friendship shows. An introduction push follows, and its notification is read by id through
 * awaitNotification.
 */
package com.jalmetor.mask.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.net.DeviceRetrofitClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FCMListenerServiceTest {

    @Test
    public void contactRequestsAndIntroductionsShowTheirNotificationsAndARequestIsAcceptedFromIt() throws Exception {
        long me = Backend.signIn("ada.push@example.com", "Ada");
        // The token registered here is the one deliverPushes reads pushes for.
        Backend.await(handler -> DeviceRetrofitClient.getInstance().registerCloudMessagingDevice("token-a", handler));
        String bob = Backend.tokenFor("bob.push@example.com", "Bob");
        FCMListenerService service = Robolectric.buildService(FCMListenerService.class).create().get();

        // Bob's account is verified before he sends the request.
        Backend.verify("bob.push@example.com");
        Backend.call("POST", "api/contacts/relationships/" + me, bob, new JSONObject());
        Backend.call("POST", "api/notifications/contacts", bob, new JSONObject().put("recipient_id", me).put("type", "request"));
        deliverPushes(service);
        Notification request = awaitNotification(NotificationManager.TYPE_NOTIF_CONTACT_REQUEST);
        assertEquals("Bob Other sent you a friend request.", request.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The request notification offers two actions; index 0 is used here to accept, and
        // ContactRequestResponseServiceTest uses index 1 to decline.
        assertEquals(2, request.actions.length);

        // Accept, from the notification's first action.
        Intent accept = shadowOf(request.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(ContactRequestResponseService.class, accept).create().startCommand(0, 1);
        // The wait ends only when Bob's my_state for Ada is exactly 8, not merely when that bit is
        // set.
        Backend.waitFor(() -> friendState(bob, me) == 8);

        // introductees maps Ada's id, as a string, to an array of two ids, 7 and 8; the text below
        // counts them as "2 people".
        Backend.call("POST", "api/notifications/introductions", bob, new JSONObject()
                .put("introductees", new JSONObject().put(String.valueOf(me), new JSONArray().put(7).put(8))));
        deliverPushes(service);
        Notification introduction = awaitNotification(NotificationManager.TYPE_NOTIF_CONTACT_INTRODUCTION);
        assertEquals("Bob Other introduced you to 2 people.", introduction.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NotificationManager.convertToChannelId(NotificationManager.TYPE_NOTIF_CONTACT_INTRODUCTION), introduction.getChannelId());
    }

    /**
     * Index of the next recorded push to hand to the service; it is static, so it carries across
     * every deliverPushes call in this class, and nothing here resets it.
     */
    private static int sDelivered;

    /**
     * Scans the contacts of the token's owner for the other id and returns that entry's my_state.
     * It returns 0 when the list is missing or the id is absent, so callers can mask the result
     * without a null check.
     */
    static int friendState(String token, long other) {
        JSONArray contacts = Backend.call("GET", "api/contacts", token, null).optJSONArray("contacts");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            if (contacts.optJSONObject(i).optLong("id") == other) {
                return contacts.optJSONObject(i).optInt("my_state");
            }
        }
        return 0;
    }


    /** The host's part: hands the service each push the server recorded for this device since the last call. */
    static void deliverPushes(FCMListenerService service) {
        List<Map<String, String>> pushes = StubServer.pushesFor("token-a");
        // Starting at sDelivered skips pushes already handed over. For example, if the first call
        // delivers one push, sDelivered becomes 1, and a later list of three pushes delivers only
        // indexes 1 and 2.
        for (; sDelivered < pushes.size(); sDelivered++) {
            service.onMessageReceived(new RemoteMessage(null, pushes.get(sDelivered)));
        }
    }

    /**
     * The notification type constant doubles as the notification id; the method polls the shadow
     * manager until a notification with that id exists.
     */
    static Notification awaitNotification(int id) {
        android.app.NotificationManager manager = (android.app.NotificationManager) Application.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Backend.waitFor(() -> shadowOf(manager).getNotification(id) != null);
        Notification notification = shadowOf(manager).getNotification(id);
        assertNotNull(notification);
        return notification;
    }
}
