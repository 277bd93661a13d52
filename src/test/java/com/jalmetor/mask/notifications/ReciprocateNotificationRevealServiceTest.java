/*
 * Checks that the action on a reveal notification, run through
 * ReciprocateNotificationRevealService, has three effects: Bob's fetch of the place now returns
 * Ada's flag, Bob's chat_participant row gets my_flag 1, and the reveal notification is no longer
 * posted. The two-person room comes from ChatroomPushTest.Room, and the service is started with
 * the intent taken from the notification. Each effect is polled with Backend.waitFor because the
 * service finishes its work asynchronously.
 */
package com.jalmetor.mask.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.message.Chat;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReciprocateNotificationRevealServiceTest {

    @Test
    public void reciprocatingARevealShowsAdasNameToBob() throws Exception {
        ChatroomPushTest.Room room = ChatroomPushTest.Room.enter("ada.back@example.com", "bob.back@example.com");
        room.load();
        Notification reveal = room.reveal(1);

        // The PendingIntent is never fired; the Robolectric shadow returns the intent it wraps, so
        // the service gets exactly the extras the notification's first action carries.
        Intent reciprocate = shadowOf(reveal.actions[0].actionIntent).getSavedIntent();
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(ReciprocateNotificationRevealService.class, reciprocate).create().startCommand(0, 1);

        // Bob now sees Ada's name at the place; her device records the reveal and drops the notification.
        Backend.waitFor(() -> adaAsBobSeesHer(room) == 1);
        Backend.waitFor(() -> "1".equals(Chat.rows("select my_flag from chat_participant where global_id = ?", room.bobId).get(0).get(0)));
        Backend.waitFor(() -> room.posted(NotificationManager.TYPE_NOTIF_NEW_REVEAL) == null);
    }

    /** The flag Ada has revealed to Bob, from the place's visitors as Bob fetches them. */
    private static int adaAsBobSeesHer(ChatroomPushTest.Room room) {
        JSONArray visitors = Backend.call("GET", "api/chatrooms/content?update_type=2&place_id=" + Chatrooms.SUPPORT + "&place_type=" + Chatrooms.GENERATED,
                room.bob, null).optJSONArray("visitors");
        // The null check ends the loop at once when the response has no "visitors" array.
        for (int i = 0; visitors != null && i < visitors.length(); i++) {
            if (visitors.optJSONObject(i).optLong("id") == room.ada) {
                return visitors.optJSONObject(i).optInt("their_flag");
            }
        }
        // -1 covers both a missing list and Ada being absent, and it never equals the 1 the test
        // waits for.
        return -1;
    }
}
