/*
 * Checks that a send into a channel the server no longer accepts leaves the local row at transfer
 * status 3 and shows the server's reason as a toast. The other member deletes the channel through
 * the backend before the send, so the refusal comes from the server and not from the app.
 */
package com.jalmetor.mask.message;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendFailureTest {

    @Test
    public void aRefusedMessageIsMarkedFailedAndTheServersReasonShown() throws Exception {
        Chat chat = Chat.open("Lobby");
        // Bob deletes the channel while Ada still has it open.
        Backend.call("DELETE", "api/chatrooms/channels/" + chat.channelId, chat.bobToken, null);

        ((EditText) chat.messaging.getView().findViewById(R.id.input)).setText("Anyone here?");
        chat.messaging.getView().findViewById(R.id.bttn_send).performClick();

        Backend.waitFor(() -> !Chat.rows("select global_id from anonymous_post_item where content = ? and transfer_status = 3", "Anyone here?").isEmpty());
        // The toast is waited for separately from the status change, because the two are observed
        // independently. Only once a toast exists is its text compared.
        Backend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You are not a member of this channel", ShadowToast.getTextOfLatestToast());
    }
}
