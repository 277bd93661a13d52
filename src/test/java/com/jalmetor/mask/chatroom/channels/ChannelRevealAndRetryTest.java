/*
 * Opens Bob's Lobby channel as Ada and checks three flows against the server. Ignoring Bob's
 * reveal removes it, and the server stops serving it to her. Revealing her first name through the
 * reveal dialog puts a reveal line in the channel for Bob. A message sent while she is checked out
 * on the server shows a retry control, and retry sends it once she is checked back in. Everything
 * is set up on the server before the app checks in, so the app's first fetch already holds the
 * subscription, Bob's message and his reveal. The seen helper reads the channel with Bob's token
 * to confirm what he is served.
 */
package com.jalmetor.mask.chatroom.channels;

import static org.junit.Assert.assertEquals;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.Chatrooms;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The single test reuses one open channel fragment for all three flows, so their order matters:
 * each step acts on the list as the step before left it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelRevealAndRetryTest {

    /** Whether the other user sees, in the channel, a message from the sender with the type and content. */
    private static boolean seen(String token, long channel, long sender, int type, String content) {
        // Uses update_type=1 with the given token, so the messages checked are the ones that user
        // is served; a match needs sender, message type and content all equal.
        JSONArray messages = Backend.call("GET", "api/chatrooms/channels/" + channel + "/content?update_type=1", token, null).optJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message.optLong("sender_id") == sender && message.optInt("message_type") == type && message.optString("content").equals(content)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void revealsAreMadeAndIgnoredAndAFailedSendIsRetried() throws Exception {
        Chatrooms.debug();
        long ada = Backend.signIn("ada@example.com", "Ada");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        long bobId = Chatrooms.idOf(bob);
        long lobby = Chatrooms.channel(bob, "Lobby", 1, null);
        // She joins on the server before the app checks her in, so the app's first fetch holds it
        // (a join from elsewhere reaches the app as a push, which no test sends here).
        Backend.call("PUT", "api/places/checkin/support", adaToken, new JSONObject());
        Backend.call("PUT", "api/chatrooms/channels/" + lobby + "/subscriptions", adaToken, new JSONObject());
        Chatrooms.checkIntoSupport();
        Chatrooms.send(bob, lobby, "hi");
        // The revelation carries the Lobby channel id, so it appears inside that channel as the
        // message_type 1 row the test looks for below.
        Backend.call("PUT", "api/contacts/" + ada + "/revelations/", bob, new JSONObject().put("place_id", Chatrooms.SUPPORT)
                .put("place_type", Chatrooms.GENERATED).put("flag", 1).put("channel_id", lobby));
        Chatrooms.tourSeen();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        ChannelsListFragment list = (ChannelsListFragment) chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container);
        Chatrooms.tapRow(list.mListView, "Lobby");
        Backend.waitFor(() -> chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) != null);
        ChannelFragment channel = (ChannelFragment) chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container);
        ListView messages = channel.getView().findViewById(android.R.id.list);

        // Bob's reveal comes with "ignore": ignoring takes it away, here and on the server.
        View reveal = Chatrooms.messageItemWhere(messages, row -> Chatrooms.intOf(row, "message_type") == 1);
        // The row's position gives the adapter item, which is a Cursor, so the message's server id
        // can be read from its global_id column and checked directly on the server.
        android.database.Cursor revealRow = (android.database.Cursor) messages.getItemAtPosition(messages.getPositionForView(reveal));
        long revealId = revealRow.getLong(revealRow.getColumnIndexOrThrow("global_id"));
        reveal.findViewById(R.id.ignore).performClick();
        // A 204 means the server now has no content to give Ada for that message; polling covers
        // the time the ignore request needs.
        Backend.waitFor(() -> Backend.call("GET", "api/chatrooms/messages/" + revealId, adaToken, null).optInt("http_status") == 204);

        // She reveals her first name to Bob: he sees the reveal line in the channel.
        Chatrooms.messageOption(messages, "hi", R.id.bttn_reveal);
        // The dialog is found by tag, and the test then waits until its image has a width, so the
        // clicks below act on a dialog that has been laid out.
        Backend.waitFor(() -> channel.getChildFragmentManager().findFragmentByTag("RevealInformationDialog") != null);
        View dialog = ((DialogFragment) channel.getChildFragmentManager().findFragmentByTag("RevealInformationDialog")).getDialog().getWindow().getDecorView();
        Backend.waitFor(() -> dialog.findViewById(R.id.image).getWidth() > 0);
        // Chooses the first name as the detail to reveal.
        dialog.findViewById(R.id.first_name_container).performClick();
        // Two presses of the positive button, with one pass of waitFor between them, complete the
        // reveal. Bob should then be served a type 1 message from Ada.
        dialog.findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(() -> true);
        dialog.findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(() -> seen(bob, lobby, ada, 1, ""));

        // A message refused by the server (she was checked out there) fails; once she is back,
        // retry sends it.
        Backend.call("PUT", "api/places/checkout", adaToken, new JSONObject());
        ((EditText) channel.getView().findViewById(R.id.input)).setText("try again");
        // She is checked out only on the server, so the app still sends and the server refuses;
        // the failed row then shows a visible retry button.
        channel.getView().findViewById(R.id.bttn_send).performClick();
        Backend.waitFor(() -> Chatrooms.messageItem(messages, "try again").findViewById(R.id.retry).getVisibility() == View.VISIBLE);
        // Checking back in on the server before pressing retry lets the resent message through;
        // Bob then gets it as a type 0 message with the same text.
        Backend.call("PUT", "api/places/checkin/support", adaToken, new JSONObject());
        Chatrooms.messageItem(messages, "try again").findViewById(R.id.retry).performClick();
        Backend.waitFor(() -> seen(bob, lobby, ada, 0, "try again"));
        // After the failure and the retry, the selected channel is still Lobby, whose creator is
        // Bob.
        assertEquals(bobId, ChatroomChannelCoordinator.getInstance().getSelectedChannel().mCreatorId);
    }
}
