/*
 * Checks that declining a contact request from its notification leaves the two people unfriended
 * and removes the notification. Bob sends Ada a request and a contact push, which is delivered so
 * that the request notification appears. The saved intent of the notification's second action then
 * runs through ContactRequestResponseService. The test waits for the declined toast before it
 * checks the server and the notification shade.
 */
package com.jalmetor.mask.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.Chatrooms;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactRequestResponseServiceTest {

    @Test
    public void decliningARequestLeavesNoFriendshipAndClearsTheNotification() throws Exception {
        ChatroomPushTest.Room room = ChatroomPushTest.Room.enter("ada.decline@example.com", "bob.decline@example.com");
        Backend.call("POST", "api/contacts/relationships/" + room.ada, room.bob, new JSONObject());
        Backend.call("POST", "api/notifications/contacts", room.bob, new JSONObject().put("recipient_id", room.ada).put("type", "request"));
        room.deliver();
        Notification request = room.awaitPosted(NotificationManager.TYPE_NOTIF_CONTACT_REQUEST);

        // Decline, from the notification's second action.
        Intent decline = shadowOf(request.actions[1].actionIntent).getSavedIntent();
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, as the system would
        // when it starts the service.
        Robolectric.buildService(ContactRequestResponseService.class, decline).create().startCommand(0, 1);

        Backend.waitFor(() -> Application.get().getString(R.string.contact_declined).equals(ShadowToast.getTextOfLatestToast()));
        // friendState returns Bob's my_state for Ada, or 0 if she is not in his list; masking with
        // 8 leaves only that bit, which must be clear.
        assertEquals(0, FCMListenerServiceTest.friendState(room.bob, room.ada) & 8);
        assertEquals(null, room.posted(NotificationManager.TYPE_NOTIF_CONTACT_REQUEST));
    }
}
