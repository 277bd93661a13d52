package com.jalmetor.mask.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.chatroom.ChatroomContentCoordinator;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.message.Chat;
import com.jalmetor.mask.net.DeviceRetrofitClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatroomPushTest {

    @Test
    public void aMessageAVoteAndARevealNotifyAndADeletedMessageLeavesTheDevice() throws Exception {
        Room room = Room.enter("ada.room@example.com", "bob.room@example.com");

        // Bob writes in the channel: a message notification in the place's chat.
        JSONObject hello = Chatrooms.send(room.bob, room.channel, "Hello from Bob");
        room.notifyChatters(new JSONObject().put("update_type", 1).put("message", hello).put("channel_name", "Lobby"));
        Notification message = room.awaitPosted(NotificationManager.TYPE_NOTIF_NEW_MESSAGE);
        assertTrue(text(message), text(message).contains("Hello from Bob"));

        // The chatroom loads (Bob as a participant, his message stored); Bob likes Ada's message.
        room.load();
        JSONObject mine = Chatrooms.send(room.adaToken, room.channel, "Ada's news");
        Backend.call("PUT", "api/chatrooms/messages/" + mine.getLong("id") + "/votes", room.bob, new JSONObject().put("id", room.bobId).put("value", 1));
        Backend.call("POST", "api/notifications/chatters/messages/votes", room.bob, new JSONObject().put("vote_info", new JSONObject()
                .put("message_id", mine.getLong("id")).put("message_sender_id", room.ada).put("voter_id", room.bobId).put("value", 1).put("edited", 0)));
        room.deliver();
        Notification vote = room.awaitPosted(NotificationManager.TYPE_NOTIF_MESSAGE_VOTE);
        assertTrue(text(vote), text(vote).contains("Ada's news"));

        // Bob reveals his name to Ada: a reveal notification offering to reciprocate.
        Notification reveal = room.reveal(1);
        assertEquals(1, reveal.actions.length);

        // Bob deletes his message: it leaves the device's store.
        long helloId = hello.getLong("id");
        Backend.waitFor(() -> !Chat.rows("select _id from anonymous_post_item where global_id = ?", helloId).isEmpty());
        Backend.call("DELETE", "api/chatrooms/messages/" + hello.getLong("id") + "?channel_id=" + room.channel, room.bob, null);
        Backend.call("POST", "api/notifications/chatters/messages/deletions", room.bob,
                new JSONObject().put("channel_id", room.channel).put("message_id", hello.getLong("id")));
        room.deliver();
        Backend.waitFor(() -> Chat.rows("select _id from anonymous_post_item where global_id = ?", helloId).isEmpty());
    }

    static String text(Notification notification) {
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? "" : text.toString();
    }

    /** Ada (the app's user) and Bob at the support place, in Bob's channel "Lobby"; pushes reach Ada's device. */
    static final class Room {
        long ada;
        String adaToken;
        String bob;
        long bobId;
        long channel;
        FCMListenerService service;
        int delivered;

        static Room enter(String adaEmail, String bobEmail) throws Exception {
            Room room = new Room();
            Chatrooms.tourSeen();
            room.ada = Backend.signIn(adaEmail, "Ada");
            room.adaToken = AccountManager.getInstance().getJsonWebToken();
            Backend.await(handler -> DeviceRetrofitClient.getInstance().registerCloudMessagingDevice("token-a", handler));
            Chatrooms.checkIntoSupport();
            room.bob = Chatrooms.otherAtSupport(bobEmail, "Bob");
            room.bobId = Chatrooms.idOf(room.bob);
            room.channel = Chatrooms.channel(room.bob, "Lobby", 1, null, room.ada);
            Backend.call("PUT", "api/chatrooms/channels/" + room.channel + "/subscriptions", room.adaToken, new JSONObject());
            room.service = Robolectric.buildService(FCMListenerService.class).create().get();
            return room;
        }

        /**
         * The chatroom's content as the app fetches it when the chat shows; then the chat is put
         * away, so a reveal's refetch doesn't race its notification.
         */
        void load() {
            ChatroomContentCoordinator.getInstance().configureForChat();
            ChatroomContentCoordinator.getInstance().fetchRelevantChatroomContent(false);
            Backend.waitFor(() -> !Chat.rows("select _id from chat_participant where global_id = ?", bobId).isEmpty());
            ChatroomContentCoordinator.getInstance().standby();
        }

        /** Bob tells the place's chatters about something (POST api/notifications/chatters), then the pushes arrive. */
        void notifyChatters(JSONObject body) throws Exception {
            Backend.call("POST", "api/notifications/chatters", bob, body.put("place_id", Chatrooms.SUPPORT).put("place_type", Chatrooms.GENERATED)
                    .put("channel_id", channel).put("ids", new JSONArray().put(ada)));
            deliver();
        }

        /** Bob reveals the flag's details to Ada, as the app's reveal does; returns the notification shown. */
        Notification reveal(int flag) throws Exception {
            Backend.call("PUT", "api/contacts/" + ada + "/revelations", bob, new JSONObject().put("flag", flag)
                    .put("place_id", Chatrooms.SUPPORT).put("place_type", Chatrooms.GENERATED));
            Backend.call("POST", "api/notifications/chatters", bob, new JSONObject().put("update_type", 4).put("flag", flag)
                    .put("place_id", Chatrooms.SUPPORT).put("place_type", Chatrooms.GENERATED).put("ids", new JSONArray().put(ada)));
            deliver();
            return awaitPosted(NotificationManager.TYPE_NOTIF_NEW_REVEAL);
        }

        /** The host's part: hands the service each push the server recorded for Ada's device since the last call. */
        void deliver() {
            java.util.List<java.util.Map<String, String>> pushes = server.StubServer.pushesFor("token-a");
            for (; delivered < pushes.size(); delivered++) {
                service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(null, pushes.get(delivered)));
            }
        }

        /** The notification of this type that is showing (any tag), once one with text is. */
        Notification awaitPosted(int type) {
            Backend.waitFor(() -> posted(type) != null);
            return posted(type);
        }

        /** The notification of this type with text that is showing (any tag, not a group's summary), or null. */
        Notification posted(int type) {
            android.app.NotificationManager manager = (android.app.NotificationManager) Application.get().getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = NotificationManager.convertToChannelId(type);
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if (channelId.equals(n.getChannelId()) && !text(n).isEmpty() && (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                    return n;
                }
            }
            return null;
        }
    }
}
