/*
 * Checks that photos sent one after another stay in their channel when the user follows a link to
 * another channel mid-send. Two photos are picked in Lobby, sent, and a link to Games is tapped at
 * once. The test then compares database rows, MQTT nudges that Bob's listeners collect per
 * channel, and the backend's message list. Every check must show the Lobby channel even though
 * Games is selected by then.
 */
package com.jalmetor.mask.message;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;


import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class ChannelSwitchWhileSendingTest {

    /**
     * Photos go out one message at a time, with pauses between them. Following a channel link
     * meanwhile must not move the later ones (their rows or their nudges) to the other channel.
     */
    @Test
    public void messagesSentBeforeAChannelSwitchStayInTheirChannel() throws Exception {
        Media media = Media.host();
        media.photo("one.png");
        media.photo("two.png");
        Chat chat = Chat.prepare("Lobby", "Games");
        long games = chat.otherChannels.get("Games");
        // The message carries a channel link naming Games' id, which the app turns into a tappable
        // span.
        chat.bobPosts("Over in #mask://channels?id=" + games + "&name=Games");
        chat.launch();
        // Both listeners connect before sending, so no nudge for either channel is missed.
        BlockingQueue<String> lobbyNudges = chat.bobListens();
        BlockingQueue<String> gamesNudges = chat.bobListens(games);

        chat.messaging.getView().findViewById(R.id.bttn_photo).performClick();
        GridView grid = chat.messaging.getView().findViewById(R.id.grid);
        // The grid must hold four entries before positions 2 and 3 are used.
        Backend.waitFor(() -> grid.getAdapter().getCount() == 4);
        // A long click on position 2 followed by a tap on position 3 is expected to select both
        // photos.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 0);
        grid.performItemClick(null, 3, 0);
        // The link's view is taken before send, while the row is known to be on screen.
        TypefacedTextView link = chat.rowShowing("Over in").findViewById(R.id.content);
        chat.messaging.getView().findViewById(R.id.bttn_send).performClick();
        // The link is tapped right after send, while the later photos are still queued.
        Chat.tapLink(link, "#Games");

        int[] started = {0};
        // The `started` array holds a running total, because each poll adds only the services it
        // ran; both rows must be in transfer status 1 or 2.
        Backend.waitFor(() -> (started[0] += media.runStartedServices()) == 2
                && Chat.rows("select global_id from anonymous_post_item where transfer_status in (1, 2) and attachment_type = 1").size() == 2);
        // Games is selected by now, so the checks below show the sends ignored the switch.
        assertEquals(games, ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId);
        Backend.waitFor(() -> lobbyNudges.size() == 2);
        // Games got no nudges, so no photo was announced there.
        assertEquals(0, gamesNudges.size());
        // Both photo rows keep Lobby's channel id.
        assertEquals("[[" + chat.channelId + "], [" + chat.channelId + "]]",
                Chat.rows("select channel_id from anonymous_post_item where attachment_type = 1").toString());
        JSONArray messages = chat.bobFetchesMessages();
        // The two newest messages on the server are both attachment type 1, the photo type used
        // when picking pictures.
        assertEquals(1, messages.getJSONObject(messages.length() - 1).getInt("attachment_type"));
        assertEquals(1, messages.getJSONObject(messages.length() - 2).getInt("attachment_type"));
    }
}
