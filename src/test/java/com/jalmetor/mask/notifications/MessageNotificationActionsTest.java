/*
 * Checks the message notification's dismissal and mute handling. Two messages from Bob are merged
 * into one messaging-style notification. dismiss acts out a swipe by cancelling the notification
 * and passing its delete intent to MessageNotificationDeletionBroadcastReceiver, after which the
 * next message must start a notification with only itself. The second action, mute, is then run
 * through MuteChannelService, and the test polls both the server's setting and the notification
 * shade.
 */
package com.jalmetor.mask.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.chatroom.Chatrooms;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationActionsTest {

    @Test
    public void aDismissedNotificationStartsAfreshAndMuteSilencesTheChannel() throws Exception {
        ChatroomPushTest.Room room = ChatroomPushTest.Room.enter("ada.mute@example.com", "bob.mute@example.com");

        // Two messages share one notification; once it is swiped away the next starts afresh.
        message(room, "First");
        room.awaitPosted(NotificationManager.TYPE_NOTIF_NEW_MESSAGE);
        message(room, "Second");
        // The second message may be added after the first notification is posted, so the test
        // waits for both lines.
        Backend.waitFor(() -> lines(room.posted(NotificationManager.TYPE_NOTIF_NEW_MESSAGE)).size() == 2);
        Notification shown = room.posted(NotificationManager.TYPE_NOTIF_NEW_MESSAGE);
        assertEquals(List.of("First", "Second"), lines(shown));
        dismiss(shown);
        message(room, "Third");
        Backend.waitFor(() -> lines(room.posted(NotificationManager.TYPE_NOTIF_NEW_MESSAGE)).contains("Third"));
        Notification third = room.posted(NotificationManager.TYPE_NOTIF_NEW_MESSAGE);
        // Only "Third" may appear, so the dismissal must have cleared the earlier lines.
        assertEquals(List.of("Third"), lines(third));

        // "Mute": the channel's notification setting is 1 on the server, and its notification goes.
        Intent mute = shadowOf(third.actions[1].actionIntent).getSavedIntent();
        Robolectric.buildService(MuteChannelService.class, mute).create().startCommand(0, 1);
        // The channel's notification_setting is read back from the server with Ada's token.
        Backend.waitFor(() -> Backend.call("GET", "api/chatrooms/channels/" + room.channel, room.adaToken, null)
                .optJSONObject("channel").optInt("notification_setting") == 1);
        Backend.waitFor(() -> room.posted(NotificationManager.TYPE_NOTIF_NEW_MESSAGE) == null);
    }

    private static void message(ChatroomPushTest.Room room, String text) throws Exception {
        // Bob sends the text to the Lobby, and then the chatters are notified of it with
        // update_type 1.
        JSONObject sent = Chatrooms.send(room.bob, room.channel, text);
        room.notifyChatters(new JSONObject().put("update_type", 1).put("message", sent).put("channel_name", "Lobby"));
    }

    /** The host's part of a swipe: the notification goes, and its delete intent is sent. */
    private static void dismiss(Notification notification) {
        // The delete intent is read before cancelling. Every active notification with the
        // new-message id that is not a group summary is cancelled by its tag and id, so any
        // summary stays. The receiver is then called directly with that intent.
        android.app.NotificationManager manager = (android.app.NotificationManager) Application.get().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Intent deleted = shadowOf(notification.deleteIntent).getSavedIntent();
        for (android.service.notification.StatusBarNotification active : manager.getActiveNotifications()) {
            if (active.getId() == NotificationManager.TYPE_NOTIF_NEW_MESSAGE && (active.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                manager.cancel(active.getTag(), active.getId());
            }
        }
        new MessageNotificationDeletionBroadcastReceiver().onReceive(Application.get(), deleted);
    }

    private static List<String> lines(Notification notification) {
        List<String> lines = new ArrayList<>();
        // A null notification, or one without a messaging style, gives an empty list; each message
        // text goes through String.valueOf, so a null text becomes "null".
        NotificationCompat.MessagingStyle style = notification == null ? null : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
        for (int i = 0; style != null && i < style.getMessages().size(); i++) {
            lines.add(String.valueOf(style.getMessages().get(i).getText()));
        }
        return lines;
    }
}
