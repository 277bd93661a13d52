/*
 * Checks that an unsent message survives closing a channel and comes back when it reopens. The
 * test types text with a picked mention, presses Back, and reads the stored draft row through
 * `Chat.rows`. It then reopens the channel and expects the same text in the input and the draft
 * row gone. Finally it sends the message and confirms that Bob receives the mention link.
 */
package com.jalmetor.mask.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.SuggestibleEditText;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DraftTest {

    @Test
    public void anUnsentMessageIsKeptWhenTheChannelClosesAndRestoredWhenItOpens() throws Exception {
        Chat chat = Chat.open("Lobby");
        SuggestibleEditText field = chat.messaging.getView().findViewById(R.id.input);
        Chat.type(field, "Later, @");
        // Polling until exactly one suggestion is listed makes index 0 in the next call a known
        // recipient.
        Backend.waitFor(() -> chat.messaging.mRecipientAdapter.getCount() == 1);
        Chat.pickSuggestion(field, 0);
        Chat.type(field, "maybe");
        // This is the displayed text, which is compared with the restored field's trimmed text
        // later.
        String typed = field.getText().toString();

        // Back closes the channel: its message area goes and the text is kept as a draft.
        chat.main.onBackPressed();
        // Both conditions must hold before asserting: the message container is gone and a row with
        // that status exists.
        Backend.waitFor(() -> chat.fragment(R.id.message_container) == null
                && !Chat.rows("select content from anonymous_post_item where transfer_status = 4").isEmpty());
        assertEquals("[[Later, @mask://" + chat.bobId + " maybe]]",
                Chat.rows("select content from anonymous_post_item where transfer_status = 4").toString());

        // Opening the channel again brings the text and its mention back, and the draft is used up.
        chat.tapChannel();
        SuggestibleEditText restored = chat.messaging.getView().findViewById(R.id.input);
        assertEquals(typed, restored.getText().toString().trim());
        Backend.waitFor(() -> Chat.rows("select content from anonymous_post_item where transfer_status = 4").isEmpty());
        chat.messaging.getView().findViewById(R.id.bttn_send).performClick();
        // The pattern "%maybe" matches content ending in "maybe", bound through the "?" argument.
        Backend.waitFor(() -> !Chat.rows("select global_id from anonymous_post_item where transfer_status in (1, 2) and content like ?", "%maybe").isEmpty());
        JSONArray messages = chat.bobFetchesMessages();
        // The newest message Bob fetches must still carry the mention link.
        assertTrue(messages.getJSONObject(messages.length() - 1).getString("content").contains("@mask://" + chat.bobId));
    }
}
