/*
 * Checks friend-related pushes: an accepted request, a friend's check-in and the end of a
 * friendship. A cafe entity with a geofence is registered, and the app is launched into chat. The
 * Room is then filled in by hand from the signed-in account rather than through Room.enter. After
 * Ada's request is accepted on the server, each push is posted through contactEvent or the
 * chatters API and delivered. The resulting notifications, and finally the device's contact table,
 * are then checked.
 */
package com.jalmetor.mask.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.message.Chat;
import com.jalmetor.mask.net.DeviceRetrofitClient;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.net.ContactRetrofitClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendPushTest {

    @Test
    public void aFriendsAcceptanceAndCheckInNotifyAndTheirRemovalReachesTheDevice() throws Exception {
        // Ada and Bob at a cafe's site, where Ada's app has checked her in; Ada asks Bob to be friends.
        Backend.call("POST", "api/register", null, new JSONObject().put("email", "cafe@example.com").put("password", Backend.PASSWORD)
                .put("entity_type", 4).put("first_name", "Cafe").put("last_name", "Corner")
                .put("geofence_lat", 48.2).put("geofence_lon", 16.37).put("geofence_radius", 500));
        Chat.prepare("Lobby").launch();
        // Room.enter is not used, so there is no support check-in or Lobby channel, and
        // room.channel stays 0.
        ChatroomPushTest.Room room = new ChatroomPushTest.Room();
        room.ada = AccountManager.getInstance().getEntityId();
        room.adaToken = AccountManager.getInstance().getJsonWebToken();
        room.bob = Backend.tokenFor("bob@example.com", "Bob");
        room.bobId = Chatrooms.idOf(room.bob);
        room.service = Robolectric.buildService(FCMListenerService.class).create().get();
        Backend.await(handler -> DeviceRetrofitClient.getInstance().registerCloudMessagingDevice("token-a", handler));
        Backend.verify("ada@example.com");
        // Ada requests Bob's friendship and Bob accepts on the server; the matching push is sent
        // separately below.
        Backend.call("POST", "api/contacts/relationships/" + room.bobId, room.adaToken, new JSONObject());
        Backend.call("PUT", "api/contacts/relationships/" + room.ada + "/responses", room.bob, new JSONObject().put("response", true));

        // Bob accepts Ada's request: a new-friend notification.
        contactEvent(room, "accept");
        Notification accepted = room.awaitPosted(NotificationManager.TYPE_NOTIF_NEW_CONTACT);
        assertEquals("Bob Other is now your friend.", ChatroomPushTest.text(accepted));

        // With Bob among Ada's contacts, his check-in at her place is announced.
        Backend.await(ContactRetrofitClient.getInstance()::fetchContacts);
        // The place id and type in Bob's check-in are taken from the place the app has selected.
        TempCheckIn here = PlaceHelper.getSelectedPlace();
        Backend.call("POST", "api/notifications/chatters", room.bob, new JSONObject().put("update_type", 2).put("checked_in", true)
                .put("place_id", here.mPlaceId).put("place_type", here.mPlaceType));
        room.deliver();
        Notification checkIn = room.awaitPosted(NotificationManager.TYPE_NOTIF_NEW_PARTICIPANT);
        // Only the start of the text is fixed; the rest names the place.
        assertTrue(ChatroomPushTest.text(checkIn), ChatroomPushTest.text(checkIn).startsWith("Bob checked into"));

        // Bob ends the friendship: the device's contact is no longer a friend.
        Backend.call("PUT", "api/contacts/relationships/" + room.ada + "/terminations", room.bob, new JSONObject());
        contactEvent(room, "remove");
        // The query counts only rows with bit 8 set in my_relationship_state, so Bob's contact row
        // may remain as long as that bit is cleared.
        Backend.waitFor(() -> Chat.rows("select _id from contact where global_id = ? and (my_relationship_state & 8) > 0", room.bobId).isEmpty());
    }

    /**
     * Posts the contact event of the given type to Ada as Bob, then delivers the pushes.
     */
    private static void contactEvent(ChatroomPushTest.Room room, String type) throws Exception {
        Backend.call("POST", "api/notifications/contacts", room.bob, new JSONObject().put("recipient_id", room.ada).put("type", type));
        room.deliver();
    }
}
