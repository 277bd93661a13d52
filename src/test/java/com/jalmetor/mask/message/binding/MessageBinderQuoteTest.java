package com.jalmetor.mask.message.binding;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.message.Chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageBinderQuoteTest {

    /**
     * A quote area waiting on a fetch is rebound to another message whose quote is in the local
     * cache (as ViewMessageActivity binds one). The late fetch must not overwrite the new quote.
     */
    @Test
    public void aQuoteFromTheLocalCacheIsNotOverwrittenByAnEarlierFetch() throws Exception {
        Chat chat = Chat.prepare("Lobby");
        long first = chat.bobPosts("first", null).getLong("id");
        long second = chat.bobPosts("second", first).getLong("id");
        long third = chat.bobPosts("third", second).getLong("id");
        chat.launch();
        Backend.waitFor(() -> Chat.rows("select global_id from anonymous_post_item where global_id = ?", first).size() == 1);

        MessageBinder binder = new MessageBinder(chat.main, true);
        View header = View.inflate(chat.main, R.layout.view_message_header, null);
        View container = header.findViewById(R.id.ref_message_container);
        TextView content = container.findViewById(R.id.ref_message_content);
        boolean[] fetched = {false};

        // "third" quotes "second", which is fetched; before it arrives the area shows "second",
        // which quotes "first", from the local cache.
        binder.configureLoadingReferenceMessage(third, second, false, container, container.findViewById(R.id.ref_message_attachment),
                container.findViewById(R.id.ref_message_video_icon), container.findViewById(R.id.ref_message_sender_name),
                container.findViewById(R.id.ref_message_content_container), content,
                container.findViewById(R.id.ref_message_status_progress), (message, hidden) -> fetched[0] = true);
        binder.configureLoadingReferenceMessage(second, first, true, container, container.findViewById(R.id.ref_message_attachment),
                container.findViewById(R.id.ref_message_video_icon), container.findViewById(R.id.ref_message_sender_name),
                container.findViewById(R.id.ref_message_content_container), content,
                container.findViewById(R.id.ref_message_status_progress), null);
        assertEquals("first", content.getText().toString());

        Backend.waitFor(() -> fetched[0]);
        assertEquals("first", content.getText().toString());
    }
}
