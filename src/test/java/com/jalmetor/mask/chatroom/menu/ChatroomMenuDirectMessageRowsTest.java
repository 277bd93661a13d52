/*
 * Opens a direct message that Bob starts with Ada and works through its drawer rows: the profile
 * and reveal dialogs, archive and restore, mute and unmute, and blocking. Each change is checked
 * by polling the conversation on the server as Ada. The steps depend on order, since each one acts
 * on the menu the previous step left.
 */
package com.jalmetor.mask.chatroom.menu;

import static org.junit.Assert.assertNull;

import android.content.DialogInterface;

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

/** The drawer menu of an open direct message. */
@RunWith(RobolectricTestRunner.class)
public class ChatroomMenuDirectMessageRowsTest {

    /**
     * The conversation as Ada sees it, or null when the response has no channel object. The final
     * assertion relies on that null after blocking.
     */
    private static JSONObject conversation(String token, long id) {
        return Backend.call("GET", "api/chatrooms/channels/" + id, token, null).optJSONObject("channel");
    }

    @Test
    public void theDirectMessageMenuShowsRevealsArchivesMutesAndBlocks() throws Exception {
        Chatrooms.debug();
        long ada = Backend.signIn("ada@example.com", "Ada");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        Chatrooms.checkIntoSupport();
        // Bob creates the conversation at the support place, with Ada as recipient, before the
        // main screen is built. Its id is what the server checks read.
        long dm = Backend.call("POST", "api/chatrooms/channels/conversation", bob, new JSONObject().put("place_id", Chatrooms.SUPPORT)
                .put("place_type", Chatrooms.GENERATED).put("recipient_id", ada)).getJSONObject("conversation").getLong("id");
        Chatrooms.tourSeen();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        ChatroomMenuFragment menu = Menus.of(main);
        // The conversation row is chosen by its channel_type value, not by a name.
        Chatrooms.tapRowWhere(chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container)
                .getView().findViewById(android.R.id.list), row -> Chatrooms.intOf(row, "channel_type") == 2);
        // Waits for the channel fragment so the menu taps below act on the open conversation.
        Backend.waitFor(() -> chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) != null);

        // Bob's card, and revealing to him.
        Menus.tap(menu, DirectMessageMenuAdapter.ID_VIEW_PROFILE);
        // Both rows open dialogs, which are found by tag and dismissed so that the next tap
        // reaches the menu.
        Chatrooms.shown(main.getFragmentManager(), "ProfileDialog").dismiss();
        Menus.tap(menu, DirectMessageMenuAdapter.ID_REVEAL_INFORMATION);
        Chatrooms.shown(main.getFragmentManager(), "RevealInformationDialog").dismiss();

        // Archive and restore.
        Menus.tap(menu, DirectMessageMenuAdapter.ID_ARCHIVE_CONVERSATION);
        // Archiving moves the subscription state to 3, and restoring brings it back to 2.
        Backend.waitFor(() -> conversation(adaToken, dm).optInt("subscription_state") == 3);
        Menus.tap(menu, DirectMessageMenuAdapter.ID_RESTORE_CONVERSATION);
        Backend.waitFor(() -> conversation(adaToken, dm).optInt("subscription_state") == 2);
        // Waits until the archive row shows again before moving on to mute.
        Backend.waitFor(() -> Menus.shows(menu, DirectMessageMenuAdapter.ID_ARCHIVE_CONVERSATION));

        // Mute and unmute.
        Menus.tap(menu, DirectMessageMenuAdapter.ID_MUTE_CONVERSATION);
        // Muting sets notification_setting to 1 and unmuting sets it to 2. The unmute row must
        // appear in the rebuilt menu first.
        Backend.waitFor(() -> conversation(adaToken, dm).optInt("notification_setting") == 1);
        Backend.waitFor(() -> Menus.shows(menu, DirectMessageMenuAdapter.ID_UNMUTE_CONVERSATION));
        Menus.tap(menu, DirectMessageMenuAdapter.ID_UNMUTE_CONVERSATION);
        Backend.waitFor(() -> conversation(adaToken, dm).optInt("notification_setting") == 2);

        // Block: Bob can no longer write to her, and the conversation leaves her lists.
        Menus.tap(menu, DirectMessageMenuAdapter.ID_BLOCK_USER);
        Chatrooms.dialog(main.getFragmentManager(), "BlockUserDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The message Bob tries to send once he is blocked.
        JSONObject hello = new JSONObject().put("channel_id", dm).put("content", "hello");
        // Polls until Bob's post is refused with status 403, so the block has reached the server
        // before the conversation is checked.
        Backend.waitFor(() -> Backend.call("POST", "api/chatrooms/messages", bob, hello).optInt("http_status") == 403);
        assertNull(conversation(adaToken, dm));
    }
}
