/*
 * Checks the direct message selector reached from the channel list's action sheet. When the other
 * user has already started a conversation the device has not fetched, choosing that person opens
 * his conversation instead of a new one. Choosing someone else creates a new conversation. The
 * server then answers that person's own request with error 59. startWith runs the whole flow, from
 * the floating button through the person pick and the save action, and returns once the selector
 * is finishing.
 */
package com.jalmetor.mask.chatroom.channels.selectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.objects.TempChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectMessageSelectorActivityTest {

    /** Opens the selector from the channel list's action sheet, picks the person and taps send. */
    private static DirectMessageSelectorActivity startWith(MainActivity main, long person) {
        // Assumes the chatroom fragment is already attached; the test waits for it before the
        // first call.
        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        android.view.View list = chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container).getView();
        Backend.waitFor(() -> list.findViewById(R.id.action_button).getVisibility() == android.view.View.VISIBLE);
        list.findViewById(R.id.action_button).performClick();
        list.findViewById(R.id.bttn_start_direct_message).performClick();
        // Robolectric only records the started intent, so the selector is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        DirectMessageSelectorActivity selector = Robolectric.buildActivity(DirectMessageSelectorActivity.class, intent).setup().get();

        ListView people = selector.findViewById(android.R.id.list);
        // Single-element array written by the lambda. The loop keeps the last matching row, and
        // the wait also needs that row to have a child view, because the click passes
        // getChildAt(position).
        int[] position = {-1};
        Backend.waitFor(() -> {
            for (int i = 0; i < people.getCount(); i++) {
                Cursor row = (Cursor) people.getItemAtPosition(i);
                if (row.getLong(row.getColumnIndexOrThrow("global_id")) == person) {
                    position[0] = i;
                }
            }
            return position[0] >= 0 && people.getChildCount() > position[0];
        });
        people.performItemClick(people.getChildAt(position[0]), position[0], people.getItemIdAtPosition(position[0]));
        ((Toolbar) selector.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.save, 0);
        // Returns only after the selector is finishing, so callers read the coordinator's selected
        // channel after the selector has acted.
        Backend.waitFor(selector::isFinishing);
        return selector;
    }

    @Test
    public void sheStartsADirectMessageAndReusesOneBobStarted() throws Exception {
        Chatrooms.debug();
        long ada = Backend.signIn("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        String carl = Chatrooms.otherAtSupport("carl@example.com", "Carl");
        long bobId = Chatrooms.idOf(bob);
        long carlId = Chatrooms.idOf(carl);
        Chatrooms.checkIntoSupport();
        Chatrooms.tourSeen();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);

        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        // The floating button must be visible before startWith first clicks it.
        Backend.waitFor(() -> chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container)
                .getView().findViewById(R.id.action_button).getVisibility() == android.view.View.VISIBLE);

        // Bob has just started a conversation with her, which her phone has not fetched: asking
        // for a new one gets error 59 with his, and opens it.
        JSONObject bobs = Backend.call("POST", "api/chatrooms/channels/conversation", bob, new JSONObject()
                .put("place_id", Chatrooms.SUPPORT).put("place_type", Chatrooms.GENERATED).put("recipient_id", ada)).getJSONObject("conversation");
        // The conversation exists only on the server at this point, so the matching selected id
        // shows that the selector took the existing conversation.
        startWith(main, bobId);
        assertEquals(bobs.getLong("id"), ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId);
        // Goes back to the list, so the second startWith finds the action sheet again.
        chatroom.handleBackButtonPressed();

        // A new conversation with Carl.
        startWith(main, carlId);
        // The coordinator's selected channel is now the conversation with the second person; its
        // type must be 2 and its id must differ from the first conversation.
        TempChannel withCarl = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        assertEquals(2, withCarl.mChannelType);
        assertTrue(withCarl.mId != bobs.getLong("id"));
        // The second person's own request for a conversation returns error 59, which shows that
        // the selector's conversation exists on the server.
        assertEquals(59, Backend.call("POST", "api/chatrooms/channels/conversation", carl, new JSONObject()
                .put("place_id", Chatrooms.SUPPORT).put("place_type", Chatrooms.GENERATED).put("recipient_id", ada)).getInt("error_code"));
    }
}
