package com.jalmetor.mask.chatroom.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.widget.ListView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.Chatrooms;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelMessageOptionsTest {

    @Test
    public void aChannelsMessagesLoadPageBackAndTakeTheirOptions() throws Exception {
        Chatrooms.debug();
        long ada = Backend.signIn("ada@example.com", "Ada");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        String carl = Chatrooms.otherAtSupport("carl@example.com", "Carl");
        long lobby = Chatrooms.channel(bob, "Lobby", 1, null);
        // She joins and the messages are sent on the server before the app checks her in, so the
        // app's first fetch holds them (a join from elsewhere reaches the app as a push).
        Backend.call("PUT", "api/places/checkin/support", adaToken, new JSONObject());
        Backend.call("PUT", "api/chatrooms/channels/" + lobby + "/subscriptions", adaToken, new JSONObject());
        for (int i = 1; i <= 35; i++) {
            Chatrooms.send(bob, lobby, "m" + i);
        }
        long mine = Chatrooms.send(adaToken, lobby, "mine").getLong("id");
        Chatrooms.send(carl, lobby, "from carl");
        long hello = Chatrooms.send(bob, lobby, "hello from bob").getLong("id");
        Chatrooms.checkIntoSupport();
        Chatrooms.tourSeen();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        ChannelsListFragment list = (ChannelsListFragment) chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container);
        Chatrooms.tapRow(list.mListView, "Lobby");
        Backend.waitFor(() -> chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) != null);
        ChannelFragment channel = (ChannelFragment) chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container);
        ListView messages = channel.getView().findViewById(android.R.id.list);

        // The newest messages load; scrolling to the top pages back to the oldest (the first load
        // holds only the newest page).
        Chatrooms.messageItem(messages, "hello from bob");
        // Each round scrolls down and back to the top, so every page's top is reached anew.
        int[] round = {0};
        Backend.waitFor(() -> {
            messages.setSelection(round[0]++ % 2 == 0 ? 0 : messages.getCount() - 1);
            return Chatrooms.hasMessage(messages, "m1");
        });

        // Like: the sender's message shows the vote on the server.
        Chatrooms.messageItem(messages, "hello from bob").findViewById(R.id.heart).performClick();
        Backend.waitFor(() -> Backend.call("GET", "api/chatrooms/messages/" + hello, bob, null).optJSONArray("voters").length() == 1);

        // Hide and report take the message out of the list, and the server keeps it from her.
        Chatrooms.messageOption(messages, "m35", R.id.bttn_hide);
        Chatrooms.dialog(channel.getChildFragmentManager(), "MessageRemovalDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> !Chatrooms.hasMessage(messages, "m35"));
        Chatrooms.messageOption(messages, "m34", R.id.bttn_report);
        Chatrooms.dialog(channel.getChildFragmentManager(), "MessageRemovalDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> !Chatrooms.hasMessage(messages, "m34"));
        assertEquals(204, Backend.call("GET", "api/chatrooms/messages/" + (hello - 4), adaToken, null).getInt("http_status"));

        // Delete her own message, for everyone.
        Chatrooms.messageOption(messages, "mine", R.id.bttn_delete);
        Chatrooms.dialog(channel.getChildFragmentManager(), "DeleteMessageConfirmation").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> !Chatrooms.hasMessage(messages, "mine"));
        assertEquals(204, Backend.call("GET", "api/chatrooms/messages/" + mine, bob, null).getInt("http_status"));

        // Block the sender: he can no longer start a conversation with her.
        JSONObject toAda = new JSONObject().put("place_id", Chatrooms.SUPPORT).put("place_type", Chatrooms.GENERATED).put("recipient_id", ada);
        Chatrooms.messageOption(messages, "from carl", R.id.bttn_block);
        Chatrooms.dialog(channel.getChildFragmentManager(), "MessageRemovalDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> Backend.call("POST", "api/chatrooms/channels/conversation", carl, toAda).optInt("http_status") == 403);

        // Direct message the sender: the conversation is made and opened. She is back at the
        // newest message first, with the scroll hint gone: a hint still sliding in reads the
        // list's last row when it lands, and the new conversation's list has none.
        messages.setSelection(messages.getCount() - 1);
        Backend.waitFor(() -> !channel.getView().findViewById(R.id.content_scroll_hint_bubble).isShown());
        Chatrooms.messageOption(messages, "hello from bob", R.id.bttn_chat);
        Backend.waitFor(() -> ChatroomChannelCoordinator.getInstance().getSelectedChannel().mChannelType == 2);
        assertEquals(59, Backend.call("POST", "api/chatrooms/channels/conversation", bob, toAda).getInt("error_code"));
    }
}
