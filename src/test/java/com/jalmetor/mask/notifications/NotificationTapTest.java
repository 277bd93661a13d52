/*
 * Takes one signed-in user through each kind of push notification and checks where a tap on it
 * lands inside the one running MainActivity. Each case has the backend send a notification as Bob
 * and waits for the posted notification of the matching type. It then hands that notification's
 * content intent to onNewIntent and waits for the middle fragment or checks the next started
 * activity. All cases share the activity, the FCM service and the Room fields, so they must run in
 * this order. Each check reads what the earlier taps left behind; getNextStartedActivity takes the
 * oldest start not yet read.
 */
package com.jalmetor.mask.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Notification;
import android.content.Intent;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.chatroom.ChatroomContentCoordinator;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.ChatroomMemberListFragment;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.contacts.ContactsTabFragment;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.message.Chat;
import com.jalmetor.mask.message.ViewMessageActivity;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.DeviceRetrofitClient;
import com.jalmetor.mask.objects.TempCheckIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationTapTest {

    @Test
    public void eachNotificationsTapOpensItsPlaceInTheApp() throws Exception {
        // No browser offering custom tabs is installed on this device.
        shadowOf(Application.get()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        // Ada in the Lobby at a cafe's site, with Bob, who is her friend; Bob's other channel "Side".
        Backend.call("POST", "api/register", null, new JSONObject().put("email", "cafe.tap@example.com").put("password", Backend.PASSWORD)
                .put("entity_type", 4).put("first_name", "Cafe").put("last_name", "Corner")
                .put("geofence_lat", 48.2).put("geofence_lon", 16.37).put("geofence_radius", 500));
        // Chat sets up the Lobby and Side channels and launch starts MainActivity. Every tap below
        // goes to that same instance rather than to a freshly built activity.
        Chat chat = Chat.prepare("Lobby", "Side");
        chat.launch();
        MainActivity main = chat.main;
        // The Room is filled in by hand from the account Chat already signed in. Bob gets his own
        // token and id from the backend.
        ChatroomPushTest.Room room = new ChatroomPushTest.Room();
        room.ada = AccountManager.getInstance().getEntityId();
        room.adaToken = AccountManager.getInstance().getJsonWebToken();
        room.bob = Backend.tokenFor("bob@example.com", "Bob");
        room.bobId = Chatrooms.idOf(room.bob);
        // The test keeps this one service instance: deliver and the promotional push below both go
        // through it.
        room.service = Robolectric.buildService(FCMListenerService.class).create().get();
        // Registers a cloud messaging device token for Ada's session before any push is sent.
        Backend.await(handler -> DeviceRetrofitClient.getInstance().registerCloudMessagingDevice("token-a", handler));
        TempCheckIn here = PlaceHelper.getSelectedPlace();
        // Side's server id comes from the local channel table, matched by its shown name. The
        // first column of the first row is taken, so the lookup throws if no row matches.
        long side = Long.parseLong(Chat.rows("select global_id from channel where user_friendly_name = ?", "Side").get(0).get(0));
        Backend.verify("ada@example.com");
        // Ada asks Bob and Bob accepts. Fetching the contacts afterwards brings Bob into the local
        // contact list as a friend before any push arrives.
        Backend.call("POST", "api/contacts/relationships/" + room.bobId, room.adaToken, new JSONObject());
        Backend.call("PUT", "api/contacts/relationships/" + room.ada + "/responses", room.bob, new JSONObject().put("response", true));
        Backend.await(ContactRetrofitClient.getInstance()::fetchContacts);

        // A message in Side: the chatroom, with Side selected.
        JSONObject hello = Chatrooms.send(room.bob, side, "In Side");
        // update_type 1 carries the whole message and its channel, and ids names Ada as the one to
        // notify.
        push(room, "api/notifications/chatters", new JSONObject().put("update_type", 1).put("message", hello).put("channel_name", "Side")
                .put("channel_id", side).put("place_id", here.mPlaceId).put("place_type", here.mPlaceType).put("ids", new JSONArray().put(room.ada)));
        tap(main, room.awaitPosted(NotificationManager.TYPE_NOTIF_NEW_MESSAGE));
        // The tap has to select Side itself; matching the selected channel's mId against Side's
        // server id shows that.
        Backend.waitFor(() -> ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId == side);

        // A like of Ada's message: the notification list, and the message itself.
        JSONObject mine = Chatrooms.send(room.adaToken, side, "Ada's news");
        // message_sender_id is Ada, so this vote notifies her.
        push(room, "api/notifications/chatters/messages/votes", new JSONObject().put("vote_info", new JSONObject()
                .put("message_id", mine.getLong("id")).put("message_sender_id", room.ada).put("voter_id", room.bobId).put("value", 1).put("edited", 0)));
        tap(main, room.awaitPosted(NotificationManager.TYPE_NOTIF_MESSAGE_VOTE));
        Backend.waitFor(() -> middle(main) instanceof NotificationsViewerFragment);
        // The same tap that showed the list also started ViewMessageActivity, which this reads
        // back.
        assertEquals(ViewMessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Bob checks in: the chatroom's member list.
        push(room, "api/notifications/chatters", new JSONObject().put("update_type", 2).put("checked_in", true)
                .put("place_id", here.mPlaceId).put("place_type", here.mPlaceType));
        tap(main, room.awaitPosted(NotificationManager.TYPE_NOTIF_NEW_PARTICIPANT));
        Backend.waitFor(() -> middle(main) instanceof ChatroomFragment);
        Intent members = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentContainerChildActivity.class.getName(), members.getComponent().getClassName());
        // The member list opens in a child container activity, and the extra names the fragment
        // class it hosts.
        assertEquals(ChatroomMemberListFragment.class.getName(), members.getStringExtra("com.jalmetor.EXTRA_IDENTIFIER"));

        // A new friend: the contacts.
        push(room, "api/notifications/contacts", new JSONObject().put("recipient_id", room.ada).put("type", "accept"));
        // Bob's acceptance already happened above, so only the notification is sent here.
        tap(main, room.awaitPosted(NotificationManager.TYPE_NOTIF_NEW_CONTACT));
        Backend.waitFor(() -> middle(main) instanceof ContactsTabFragment);

        // An invitation to a channel: the place's chatroom, at its default channel.
        long garden = Backend.call("POST", "api/chatrooms/channels/standard", room.bob, new JSONObject().put("place_id", here.mPlaceId)
                .put("place_type", here.mPlaceType).put("name", "Garden").put("access_type", 1)
                .put("invited_entity_ids", new JSONArray().put(room.ada))).getJSONObject("channel").getLong("id");
        push(room, "api/notifications/chatters/channels/invites", new JSONObject().put("channel_id", garden).put("channel_name", "Garden")
                .put("channel_image", "").put("place_id", here.mPlaceId).put("place_type", here.mPlaceType).put("ids", new JSONArray().put(room.ada)));
        tap(main, room.awaitPosted(NotificationManager.TYPE_NOTIF_NEW_CHANNEL_INVITE));
        // The wait checks for the default channel, not Garden: the tap lands on the place's
        // chatroom at its default channel.
        Backend.waitFor(() -> middle(main) instanceof ChatroomFragment && ChatroomChannelCoordinator.getInstance().isDefaultChannelSelected());

        // An introduction: the contacts.
        Backend.call("POST", "api/notifications/introductions", room.bob, new JSONObject()
                .put("introductees", new JSONObject().put(String.valueOf(room.ada), new JSONArray().put(room.bobId))));
        // The introduction is sent with Backend.call rather than push(), so delivery has to be
        // triggered by hand here.
        room.deliver();
        tap(main, room.awaitPosted(NotificationManager.TYPE_NOTIF_CONTACT_INTRODUCTION));
        Backend.waitFor(() -> middle(main) instanceof ContactsTabFragment);

        // Bob reveals his name in Side: the chatroom, with Side selected. The chatroom's content is parked
        // meanwhile, so the reveal's refetch doesn't store the flag before the notification compares it.
        ChatroomContentCoordinator.getInstance().standby();
        // The reveal is stored on the server first; the push below only tells Ada about it.
        Backend.call("PUT", "api/contacts/" + room.ada + "/revelations", room.bob, new JSONObject().put("flag", 1)
                .put("place_id", here.mPlaceId).put("place_type", here.mPlaceType));
        push(room, "api/notifications/chatters", new JSONObject().put("update_type", 4).put("flag", 1).put("channel_id", side)
                .put("channel_name", "Side").put("place_id", here.mPlaceId).put("place_type", here.mPlaceType).put("ids", new JSONArray().put(room.ada)));
        Notification reveal = room.awaitPosted(NotificationManager.TYPE_NOTIF_NEW_REVEAL);
        // The chatroom's content is switched back on after the notification is posted and before
        // the tap, so the chatroom can show Side when the tap arrives.
        ChatroomContentCoordinator.getInstance().configureForChat();
        tap(main, reveal);
        Backend.waitFor(() -> middle(main) instanceof ChatroomFragment && ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId == side);

        // A promotional push: the notification list, and its link through the router.
        java.util.Map<String, String> promo = new java.util.HashMap<>();
        promo.put("title", "Spring sale");
        promo.put("body", "Half off today");
        promo.put("click_url", "https://shop.example/sale");
        // The promotion comes as topic data straight into the service, with no backend call.
        room.service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage("/topics/news", promo));
        tap(main, room.awaitPosted(NotificationManager.TYPE_NOTIF_MANUALLY_GENERATED));
        Backend.waitFor(() -> middle(main) instanceof NotificationsViewerFragment);
        // The tap both shows the notification list and starts the URL router activity.
        assertEquals(NotificationUrlRoutingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sends a notification as Bob, then delivers it, so awaitPosted has something to find.
     */
    private static void push(ChatroomPushTest.Room room, String path, JSONObject body) {
        Backend.call("POST", path, room.bob, body);
        room.deliver();
    }

    /** The host's part of a tap: the notification's intent reaches the running (single-top) MainActivity. */
    private static void tap(MainActivity main, Notification notification) {
        // getSavedIntent unwraps the PendingIntent. Calling onNewIntent directly stands in for the
        // system handing it to the running single-top activity.
        main.onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
    }

    /**
     * The fragment in the middle container is the one the checks above compare against.
     */
    private static Fragment middle(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.middle_container);
    }
}
