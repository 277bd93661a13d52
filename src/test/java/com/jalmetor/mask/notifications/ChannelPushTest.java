/*
 * Checks that channel pushes keep the device's channel table in step with the server and that a
 * channel invite shows a notification. Each step follows the same order: Bob changes the server
 * with a Backend call, an event is posted to the notifications API, room.deliver hands the
 * recorded pushes to FCMListenerService, and the test polls the device's channel row through
 * channel(). The steps run in sequence on one room: rename, unsubscribe from another device,
 * removal and deletion, then invite.
 */
package com.jalmetor.mask.notifications;

import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.message.Chat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelPushTest {

    @Test
    public void channelPushesInviteAndKeepTheDevicesChannelsCurrent() throws Exception {
        // Ada is signed in with a registered device, and Bob owns the Lobby channel that Ada is
        // subscribed to.
        ChatroomPushTest.Room room = ChatroomPushTest.Room.enter("ada.channels@example.com", "bob.channels@example.com");
        // Side and Third are two more of Bob's channels, each joined by Ada.
        long side = joined(room, "Side");
        long third = joined(room, "Third");
        // The coordinator is set up for chat and told to fetch, so that all three channels are on
        // the device before any event arrives.
        ChatroomChannelCoordinator.getInstance().configureForChat();
        ChatroomChannelCoordinator.getInstance().fetchRelevantChannels();
        Backend.waitFor(() -> channel(side) != null && channel(third) != null && channel(room.channel) != null);

        // Bob renames the Lobby: the device fetches it again.
        Backend.call("POST", "api/chatrooms/channels/" + room.channel, room.bob, new JSONObject().put("name", "Lounge"));
        // The updates event carries no subscriber, so channelEvent leaves subscriber_id out.
        channelEvent(room, "updates", room.channel, null);
        // Column 0 of the row is user_friendly_name.
        Backend.waitFor(() -> "Lounge".equals(channel(room.channel).get(0)));

        // Ada leaves the Lounge from another device: this one learns of it.
        Backend.call("PUT", "api/chatrooms/channels/" + room.channel + "/unsubscriptions", room.adaToken, new JSONObject());
        // The subscription notice is posted with Ada's own token and the device id
        // "another-phone", so the push this device receives describes a change made elsewhere.
        Backend.call("POST", "api/notifications/chatters/channels/subscriptions", room.adaToken, new JSONObject().put("channel_id", room.channel)
                .put("place_id", Chatrooms.SUPPORT).put("place_type", Chatrooms.GENERATED).put("device_id", "another-phone"));
        room.deliver();
        // Column 1 is subscription_state; the wait ends once it is no longer "2".
        Backend.waitFor(() -> !"2".equals(channel(room.channel).get(1)));
        // The change also started other fetches; a reply of theirs from before the next step
        // would bring back what it removes.
        Backend.settle();

        // Bob removes Ada from Side and deletes Third: both leave the device.
        Backend.call("PUT", "api/chatrooms/channels/" + side + "/removals", room.bob, new JSONObject().put("subscriber_id", room.ada));
        // A removal names the subscriber, so Ada's id goes into subscriber_id.
        channelEvent(room, "removals", side, room.ada);
        Backend.call("DELETE", "api/chatrooms/channels/" + third, room.bob, null);
        channelEvent(room, "deletions", third, null);
        // channel() returns null once no row exists for the global id.
        Backend.waitFor(() -> channel(side) == null && channel(third) == null);

        // Bob invites Ada to a new channel: an invitation notification.
        long invite = Chatrooms.channel(room.bob, "Garden", 1, null, room.ada);
        Backend.call("POST", "api/notifications/chatters/channels/invites", room.bob, new JSONObject().put("channel_id", invite)
                .put("channel_name", "Garden").put("channel_image", "").put("place_id", Chatrooms.SUPPORT).put("place_type", Chatrooms.GENERATED)
                .put("ids", new JSONArray().put(room.ada)));
        room.deliver();
        Notification invitation = room.awaitPosted(NotificationManager.TYPE_NOTIF_NEW_CHANNEL_INVITE);
        // The notification text is also the assertion message, so a failure shows what was posted.
        assertTrue(ChatroomPushTest.text(invitation), ChatroomPushTest.text(invitation).contains("Garden"));
    }

    /**
     * Bob creates the channel and Ada subscribes with her own token; the returned id is the
     * channel's global id.
     */
    private static long joined(ChatroomPushTest.Room room, String name) {
        long id = Chatrooms.channel(room.bob, name, 1, null, room.ada);
        Backend.call("PUT", "api/chatrooms/channels/" + id + "/subscriptions", room.adaToken, new JSONObject());
        return id;
    }

    /**
     * Builds the event body for the support place, adds subscriber_id only when one is given,
     * posts it as Bob to channels/<event>, and then delivers the pushes.
     */
    private static void channelEvent(ChatroomPushTest.Room room, String event, long channel, Long subscriber) throws Exception {
        JSONObject body = new JSONObject().put("channel_id", channel).put("place_id", Chatrooms.SUPPORT).put("place_type", Chatrooms.GENERATED);
        if (subscriber != null) {
            body.put("subscriber_id", subscriber);
        }
        Backend.call("POST", "api/notifications/chatters/channels/" + event, room.bob, body);
        room.deliver();
    }

    /** The device's row for the channel: name and subscription state, or null. */
    private static List<String> channel(long id) {
        // Chat.rows returns each row as a list of strings; only the first row is used.
        List<List<String>> rows = Chat.rows("select user_friendly_name, subscription_state from channel where global_id = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
