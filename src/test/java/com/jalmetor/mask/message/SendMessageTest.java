/*
 * Sends a text message and follows it to the server and to another member. The send button tracks
 * the input: blank text disables it, and the counter shows 180 minus the length. So 180 characters
 * read "0", while 181 read "-1" and turn the button off. After sending, the field is cleared and
 * the local row becomes one row under the server's id in the opened channel. bobListens collects
 * the nudges the other member receives, and that member's fetch then finds the same message.
 */
package com.jalmetor.mask.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.BlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

    @Test
    public void aTextMessageIsSentAndAnotherMemberIsNudged() throws Exception {
        Chat chat = Chat.open("Lobby");
        BlockingQueue<String> bobsNudges = chat.bobListens();
        View view = chat.messaging.getView();
        EditText field = view.findViewById(R.id.input);
        TextView counter = view.findViewById(R.id.character_counter);
        View send = view.findViewById(R.id.bttn_send);

        // Empty or blank text can't be sent; the counter counts down from 180 and 181 is too many.
        assertFalse(send.isEnabled());
        field.setText("   ");
        assertFalse(send.isEnabled());
        field.setText("x".repeat(181));
        assertEquals("-1", counter.getText().toString());
        assertFalse(send.isEnabled());
        field.setText("x".repeat(180));
        assertEquals("0", counter.getText().toString());
        assertTrue(send.isEnabled());

        field.setText("Hello from Ada");
        send.performClick();
        // The field is empty right after the click, before the server has answered.
        assertEquals("", field.getText().toString());

        // The temporary row becomes the server's message: one row, under the server's id, sent.
        Backend.waitFor(() -> !Chat.rows("select global_id from anonymous_post_item where content = ? and transfer_status in (1, 2)",
                "Hello from Ada").isEmpty());
        List<List<String>> rows = Chat.rows("select global_id, channel_id, transfer_status from anonymous_post_item where content = ?", "Hello from Ada");
        // Exactly one row shows that the temporary row did not remain beside the server's copy.
        assertEquals(1, rows.size());

        // Bob's device is nudged over MQTT, and his fetch then finds the message under that id.
        Backend.waitFor(() -> !bobsNudges.isEmpty());
        JSONArray messages = chat.bobFetchesMessages();
        JSONObject last = messages.getJSONObject(messages.length() - 1);
        assertEquals("Hello from Ada", last.getString("content"));
        // Matching the fetched message's id against global_id ties the local row to the server's
        // message.
        assertEquals(last.getString("id"), rows.get(0).get(0));
        assertEquals(String.valueOf(chat.channelId), rows.get(0).get(1));
    }
}
