/*
 * Checks the group chat memberships screen reached from the drawer: one invitation is declined,
 * and another is accepted and then left after a confirmation dialog. The row, state and tapButton
 * helpers come from BulkChannelModificationFragmentTest. Each tap is followed by a wait on the
 * server's subscription state for the signed-in user and then on the row leaving the list. Both
 * chats are created by the other user at place 1 before the activity starts.
 */
package com.jalmetor.mask.chatroom.channels;

import static com.jalmetor.mask.chatroom.channels.BulkChannelModificationFragmentTest.row;
import static com.jalmetor.mask.chatroom.channels.BulkChannelModificationFragmentTest.state;
import static com.jalmetor.mask.chatroom.channels.BulkChannelModificationFragmentTest.tapButton;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.chatroom.menu.Menus;
import com.jalmetor.mask.location.PlaceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Group chats are private: leaving one asks first, and a declined or left one drops out of her list. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatSubscriptionsFragmentTest {
    // The drawer row "Group chat memberships" of the anywhere place.
    private static final int GROUP_CHAT_MEMBERSHIPS = 102;

    /**
     * Kept in a field and set at the start of the test.
     */
    private MainActivity mMain;

    @Test
    public void sheDeclinesOneGroupChatAndLeavesAnotherAfterConfirming() throws Exception {
        Chatrooms.debug();
        long ada = Backend.signIn("ada@example.com", "Ada");
        Backend.verify("ada@example.com");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        Chatrooms.checkIntoSupport();
        long theirs = groupChat(bob, "Theirs", ada);
        long others = groupChat(bob, "Others", ada);
        Chatrooms.tourSeen();

        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> mMain.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        // The group chats are created at place id 1, which groupChat's comment calls the anywhere
        // place. The wait below needs both names in the channel list before the drawer is used.
        PlaceHelper.selectAnywherePlaceIfPossible();
        ChatroomFragment chatroom = (ChatroomFragment) mMain.getFragmentManager().findFragmentById(R.id.middle_container);
        View channels = chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container).getView();
        Backend.waitFor(() -> Chatrooms.findText(channels, "Others") != null && Chatrooms.findText(channels, "Theirs") != null);

        FragmentContainerChildActivity screen = Menus.open(mMain, GROUP_CHAT_MEMBERSHIPS);
        ListView joined = screen.findViewById(android.R.id.list);
        // Left button on the first chat; the server state must reach -1 and only then does the
        // test expect the row to be gone.
        tapButton(joined, "Theirs", R.id.bttn_left);
        Backend.waitFor(() -> state(adaToken, theirs) == -1);
        Backend.waitFor(() -> Chatrooms.findText(joined, "Theirs") == null);

        // The right button is tapped twice. The first tap moves the chat to state 2, after which
        // the same button shows the leave label. The second tap opens the LeavePrivateChannel
        // dialog, and only its positive button leads to state -1.
        tapButton(joined, "Others", R.id.bttn_right);
        Backend.waitFor(() -> state(adaToken, others) == 2);
        Backend.waitFor(() -> Chatrooms.findText(row(joined, "Others"), screen.getString(R.string.leave_capitalized)) != null);
        tapButton(joined, "Others", R.id.bttn_right);
        Chatrooms.dialog(screen.getFragmentManager(), "LeavePrivateChannel").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> state(adaToken, others) == -1);
        Backend.waitFor(() -> Chatrooms.findText(joined, "Others") == null);
    }

    /** A group chat at the anywhere place, by the token's user, inviting the person. */
    private static long groupChat(String token, String name, long invited) throws Exception {
        // Posts to the standard channels endpoint with access_type 3 and a one-element invitee
        // array. It returns the new channel's id, and getJSONObject throws if the response has no
        // channel object.
        return Backend.call("POST", "api/chatrooms/channels/standard", token, new JSONObject().put("place_id", 1)
                .put("place_type", Chatrooms.GENERATED).put("name", name).put("access_type", 3)
                .put("invited_entity_ids", new org.json.JSONArray().put(invited))).getJSONObject("channel").getLong("id");
    }
}
