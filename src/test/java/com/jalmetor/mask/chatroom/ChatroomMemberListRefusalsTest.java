/*
 * Checks that the member list of a channel refuses three actions with a toast: messaging or
 * revealing to a member who has checked out, and adding as a friend a member who has revealed
 * nothing. The server is seeded first with three accounts subscribed to one channel, one of them
 * then checked out. The app is launched, the channel is opened and the member list is reached
 * through the drawer menu. The two helpers find a person's row by global id and tap one of its
 * options.
 */
package com.jalmetor.mask.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.chatroom.menu.Menus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The members of a channel: one who has checked out can't be messaged or revealed to, and no one
 * is added as a friend before revealing how to reach them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatroomMemberListRefusalsTest {
    // The drawer row "See members" of an open channel.
    private static final int SEE_MEMBERS = 10001;

    /** The row on screen of the person, once the list shows them. */
    private static View row(ListView list, long person) {
        // The adapter is searched by position, so the person can be found before the row is laid
        // out.
        ChatroomMemberAdapter adapter = (ChatroomMemberAdapter) list.getAdapter();
        // A one-element array, so the lambda can write the position it finds.
        int[] position = {-1};
        Backend.waitFor(() -> {
            // The loop does not stop at a match, so if the id appears twice the last position
            // wins.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.retrieveChatParticipant(i).getGlobalId() == person) {
                    position[0] = i;
                }
            }
            // The row must also be on screen (no further down than the last visible position)
            // before getChildAt can return it.
            return position[0] >= 0 && position[0] <= list.getLastVisiblePosition();
        });
        // ListView children are numbered from the first visible position, so adapter position 7
        // with first visible 5 is child 2.
        return list.getChildAt(position[0] - list.getFirstVisiblePosition());
    }

    /** Opens the person's row (unless open) and taps one of its options; returns the toast. */
    private static String option(ListView list, long person, int option) {
        // The row is looked up again on each use, since the list may rebind its children between
        // taps.
        if (!row(list, person).findViewById(R.id.message_options).isShown()) {
            row(list, person).findViewById(R.id.row).performClick();
        }
        // Tapping the row opens its options, which may not be shown at once.
        Backend.waitFor(() -> row(list, person).findViewById(option).isShown());
        row(list, person).findViewById(option).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aCheckedOutMemberCantBeMessagedOrRevealedToNorAnUnrevealedOneAdded() throws Exception {
        // Turns on verbose server logs and sends the app's log to standard output.
        Chatrooms.debug();
        Backend.signIn("ada@example.com", "Ada");
        Backend.verify("ada@example.com");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        String carl = Chatrooms.otherAtSupport("carl@example.com", "Carl");
        long bobId = Chatrooms.idOf(bob);
        long carlId = Chatrooms.idOf(carl);
        Chatrooms.checkIntoSupport();
        long ours = Chatrooms.channel(adaToken, "Ours", 1, null);
        // Both others subscribe to Ada's channel so that they appear in its member list.
        Backend.call("PUT", "api/chatrooms/channels/" + ours + "/subscriptions", bob, new JSONObject());
        Backend.call("PUT", "api/chatrooms/channels/" + ours + "/subscriptions", carl, new JSONObject());
        // Bob checks out only after subscribing, and the first two refusals depend on this.
        Backend.call("PUT", "api/places/checkout", bob, new JSONObject());
        Chatrooms.tourSeen();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        Chatrooms.tapRow(chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container)
                .getView().findViewById(android.R.id.list), "Ours");
        Backend.waitFor(() -> chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) != null);
        // The drawer row opens a separate screen that holds the member list.
        FragmentContainerChildActivity screen = Menus.open(main, SEE_MEMBERS);
        ListView list = screen.findViewById(android.R.id.list);

        assertEquals(screen.getString(R.string.error_could_not_direct_message_checked_out_user), option(list, bobId, R.id.bttn_chat));
        assertEquals(screen.getString(R.string.error_could_not_reveal_information_to_checked_out_user), option(list, bobId, R.id.bttn_reveal));
        // Carl has revealed neither a phone number nor an email, so adding him is refused.
        assertEquals(screen.getString(R.string.this_user_must_reveal_their_phone_number_or_email_before_you_can_add_them),
                option(list, carlId, R.id.bttn_friend));
        // The refusals only show toasts: the member screen stays open.
        assertFalse(screen.isFinishing());
    }
}
