/*
 * Sets up a channel, created with the signed-in user's token, that three other members join after
 * revealing themselves to her. The test opens the channel in the main screen's chatroom and starts
 * the member list from the drawer row. On that screen it searches by name, then uses the row
 * options: profile, reveal, add as friend, block, remove and direct message. Each effect is
 * checked through the stub backend's API or through the activity that is started. The row helpers
 * find rows by their name text, and the isMember and revealSeen helpers read channel content from
 * the backend as a given user.
 */
package com.jalmetor.mask.chatroom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.chatroom.menu.Menus;
import com.jalmetor.mask.contacts.EnterContactInfoDialogActivity;
import com.jalmetor.mask.objects.TempChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The members of her channel, opened from the drawer menu of the open channel. */
@RunWith(RobolectricTestRunner.class)
public class ChatroomMemberListFragmentTest {
    // The drawer row "See members" of an open channel.
    private static final int SEE_MEMBERS = 10001;

    /** The row on screen that shows the name, once it is there. */
    private static View row(ListView list, String name) {
        // ListView children hold only the visible rows, so subtracting getFirstVisiblePosition
        // turns the adapter position into a child index. For example, adapter position 5 with
        // first visible position 3 gives child 2.
        Backend.waitFor(() -> Chatrooms.findText(list, name) != null);
        return list.getChildAt(list.getPositionForView(Chatrooms.findText(list, name)) - list.getFirstVisiblePosition());
    }

    /** Opens the person's row (unless open) and taps one of its options. */
    private static void option(ListView list, String name, int option) {
        // The row is clicked only when its options panel is hidden, so a row that is already open
        // is left as it is.
        if (!row(list, name).findViewById(R.id.message_options).isShown()) {
            row(list, name).findViewById(R.id.row).performClick();
        }
        // Each lookup calls row() again instead of keeping a view, so the option is found on
        // whatever row view the list currently shows for that name.
        Backend.waitFor(() -> row(list, name).findViewById(option).isShown());
        row(list, name).findViewById(option).performClick();
    }

    /** Whether the user sees, in the channel, a reveal from the sender. */
    private static boolean revealSeen(String token, long channel, long sender) {
        // Reads the channel content with update_type=1 using the viewer's token, and counts a
        // reveal as a message from the sender with message_type 1.
        JSONArray messages = Backend.call("GET", "api/chatrooms/channels/" + channel + "/content?update_type=1", token, null).optJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            if (messages.optJSONObject(i).optLong("sender_id") == sender && messages.optJSONObject(i).optInt("message_type") == 1) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMember(String token, long channel, long person) {
        // Subscribers come from update_type=2; if the array is missing, the null check in the loop
        // condition returns false, which counts as not a member.
        JSONArray subscribers = Backend.call("GET", "api/chatrooms/channels/" + channel + "/content?update_type=2", token, null).optJSONArray("subscribers");
        for (int i = 0; subscribers != null && i < subscribers.length(); i++) {
            if (subscribers.optJSONObject(i).optLong("id") == person) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sheFindsProfilesRevealsAddsBlocksRemovesAndMessagesMembers() throws Exception {
        Chatrooms.debug();
        long ada = Backend.signIn("ada@example.com", "Ada");
        Backend.verify("ada@example.com");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        String carl = Chatrooms.otherAtSupport("carl@example.com", "Carl");
        String dan = Chatrooms.otherAtSupport("dan@example.com", "Dan");
        // The members' ids are kept for the final recipient check and for the membership check
        // after the removal.
        long bobId = Chatrooms.idOf(bob);
        long danId = Chatrooms.idOf(dan);
        Chatrooms.checkIntoSupport();
        long ours = Chatrooms.channel(adaToken, "Ours", 1, null);
        for (String token : new String[]{bob, carl, dan}) {
            // Each other member subscribes to the new channel with its own token and an empty JSON
            // body.
            Backend.call("PUT", "api/chatrooms/channels/" + ours + "/subscriptions", token, new JSONObject());
        }
        // They have shown her their first names, and Bob his e-mail address too, so she can add him as a friend.
        for (String token : new String[]{bob, carl, dan}) {
            // token == bob compares references, which works here because the loop walks over the
            // very same String objects.
            Backend.call("PUT", "api/contacts/" + ada + "/revelations/", token, new JSONObject().put("place_id", Chatrooms.SUPPORT)
                    .put("place_type", Chatrooms.GENERATED).put("flag", token == bob ? 0x11 : 1).put("channel_id", ours));
        }
        Chatrooms.tourSeen();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        ListView channels = chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container)
                .getView().findViewById(android.R.id.list);
        // The member list is reached through the open channel's drawer, so the channel has to be
        // opened and its fragment attached first.
        Chatrooms.tapRow(channels, "Ours");
        Backend.waitFor(() -> chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) != null);

        // The drawer's "See members" row.
        ActivityController<FragmentContainerChildActivity> controller = Menus.start(main, SEE_MEMBERS);
        FragmentContainerChildActivity screen = controller.get();
        ChatroomMemberListFragment members = (ChatroomMemberListFragment) screen.getFragmentManager().findFragmentById(R.id.container);
        ListView list = screen.findViewById(android.R.id.list);
        row(list, "Bob");
        row(list, "Carl");

        // Search by name.
        Backend.waitFor(() -> ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search) != null);
        SearchView search = (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // The test waits for the fragment's current query and the hint to be set, so the search
        // view is set up before setQuery is called.
        Backend.waitFor(() -> members.getCurrentQuery() != null && search.getQueryHint() != null);
        // setQuery with submit false filters as the text changes; the wait checks that a
        // non-matching name drops out while the searched one stays.
        search.setQuery("Dan", false);
        Backend.waitFor(() -> Chatrooms.findText(list, "Bob") == null && Chatrooms.findText(list, "Dan") != null);
        // Clearing the query brings back the full list.
        search.setQuery("", false);
        row(list, "Bob");

        // Bob: his profile, her reveal to him, and adding him with the address he showed her.
        option(list, "Bob", R.id.bttn_profile);
        Chatrooms.shown(screen.getFragmentManager(), "ProfileDialog").dismiss();
        option(list, "Bob", R.id.bttn_reveal);
        View dialog = Chatrooms.shown(members.getChildFragmentManager(), "RevealInformationDialog").getDialog().getWindow().getDecorView();
        // A non-zero image width shows the dialog has been laid out before its views are clicked.
        Backend.waitFor(() -> dialog.findViewById(R.id.image).getWidth() > 0);
        dialog.findViewById(R.id.first_name_container).performClick();
        dialog.findViewById(R.id.bttn_positive).performClick();
        Backend.waitFor(() -> true);
        dialog.findViewById(R.id.bttn_positive).performClick();
        // She leaves the screen while the reveal is sent, and comes back once it is done.
        controller.pause().stop().saveInstanceState(new Bundle());
        Backend.waitFor(() -> revealSeen(bob, ours, ada)
                && members.getChildFragmentManager().findFragmentByTag("RevealInformationDialog") == null);
        controller.start().resume();
        option(list, "Bob", R.id.bttn_friend);
        // Adding a friend starts the contact-entry activity, filled in with the e-mail address the
        // member revealed.
        Intent friend = shadowOf(screen).getNextStartedActivity();
        assertEquals(EnterContactInfoDialogActivity.class.getName(), friend.getComponent().getClassName());
        assertEquals("bob@example.com", friend.getStringExtra("com.jalmetor.mask.EXTRA_EMAIL"));

        // Carl is blocked; Dan is removed from the channel.
        option(list, "Carl", R.id.bttn_block);
        Chatrooms.dialog(screen.getFragmentManager(), "DeleteChannelConfirmation").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Blocking is confirmed through the DeleteChannelConfirmation dialog; afterwards, a
        // relationship request from the blocked member to her gets HTTP 403.
        Backend.waitFor(() -> Backend.call("POST", "api/contacts/relationships/" + ada, carl, new JSONObject())
                .optInt("http_status") == 403);
        option(list, "Dan", R.id.bttn_remove);
        Chatrooms.dialog(screen.getFragmentManager(), "RemoveUserConfirmation").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Membership is checked with her token, so removal counts only once the backend's
        // subscriber list no longer has that member.
        Backend.waitFor(() -> !isMember(adaToken, ours, danId));

        // A direct message with Bob: the conversation opens in the chatroom.
        option(list, "Bob", R.id.bttn_chat);
        // Choosing chat finishes the member screen with RESULT_OK, and the coordinator's selected
        // channel becomes the conversation, of type 2, with that member as recipient.
        Backend.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        TempChannel conversation = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        assertEquals(2, conversation.mChannelType);
        assertEquals(bobId, conversation.mRecipientId);
    }
}
