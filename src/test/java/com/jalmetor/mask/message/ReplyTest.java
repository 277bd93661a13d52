package com.jalmetor.mask.message;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class ReplyTest {

    @Test
    public void aReplyMentionsTheSenderAndQuotesTheMessage() throws Exception {
        Chat chat = Chat.prepare("Lobby");
        long question = chat.bobPosts("Who is up for chess?").getLong("id");
        chat.launch();
        View view = chat.messaging.getView();
        EditText field = view.findViewById(R.id.input);

        // A long press on Bob's message mentions him; its reply option quotes it.
        View row = chat.rowShowing("Who is up for chess?").findViewById(R.id.row);
        row.performLongClick();
        // trim drops the space after the mention, so the first character is "@" and the rest is
        // the sender's shown name, which is compared with the quote header below.
        String mention = field.getText().toString().trim();
        assertEquals('@', mention.charAt(0));
        // The row is tapped before findVisible looks up the reply button on it. The long press by
        // itself only inserts the mention.
        row.performClick();
        Chat.findVisible(chat.rowShowing("Who is up for chess?"), R.id.bttn_reply).performClick();
        assertEquals("Who is up for chess?", ((TextView) view.findViewById(R.id.reference_message_container).findViewById(R.id.content)).getText().toString());
        assertEquals(mention.substring(1), ((TextView) view.findViewById(R.id.sender_name)).getText().toString());

        Chat.type(field, "me!");
        view.findViewById(R.id.bttn_send).performClick();
        Backend.waitFor(() -> !Chat.rows("select global_id from anonymous_post_item where transfer_status in (1, 2) and content like ?", "% me!").isEmpty());
        JSONArray messages = chat.bobFetchesMessages();
        JSONObject reply = messages.getJSONObject(messages.length() - 1);
        // The typed "me!" follows the mention, so the stored content is the link, one space, then
        // the text.
        assertEquals("@mask://" + chat.bobId + " me!", reply.getString("content"));
        assertEquals(question, reply.getLong("reference_message_id"));
        assertEquals(String.valueOf(chat.bobId), reply.getString("recipient_ids"));
    }
}
