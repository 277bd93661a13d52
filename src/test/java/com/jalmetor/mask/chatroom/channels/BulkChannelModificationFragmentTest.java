/*
 * Drives the two channel lists that the chatroom drawer opens: the channels Ada made, and the
 * channels she was invited to or belongs to. The server is seeded with one channel of hers and one
 * of Bob's that invites her. Each step slides a row open, taps its left or right button, and then
 * polls the server for the resulting subscription state. The helpers row, tapButton and state are
 * package-visible so other tests in the package can reuse them.
 */
package com.jalmetor.mask.chatroom.channels;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.chatroom.menu.Menus;
import com.jalmetor.mask.objects.TempChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My channels and Channel memberships, opened from the chatroom drawer menu. */
@RunWith(RobolectricTestRunner.class)
public class BulkChannelModificationFragmentTest {
    // The drawer rows "My channels" and "Channel memberships" of a chatroom.
    private static final int MY_CHANNELS = 101;
    private static final int CHANNEL_MEMBERSHIPS = 102;

    /**
     * The main activity kept for the whole test; the drawer screens are opened from it.
     */
    private MainActivity mMain;

    /** The row on screen that shows the name, once it is there. */
    static View row(ListView list, String name) {
        Backend.waitFor(() -> Chatrooms.findText(list, name) != null);
        // Converts the list position of the matching text view to a child index by subtracting the
        // first visible position.
        return list.getChildAt(list.getPositionForView(Chatrooms.findText(list, name)) - list.getFirstVisiblePosition());
    }

    /** Once the row shows no change in progress, slides it open and taps one of its buttons. */
    static void tapButton(ListView list, String name, int button) {
        // Waits until neither progress indicator is shown, since a change still in progress could
        // take the tap or hide the buttons.
        Backend.waitFor(() -> !row(list, name).findViewById(R.id.progress_left).isShown()
                && !row(list, name).findViewById(R.id.progress_right).isShown());
        View row = row(list, name);
        // Taps the main row only when the right-hand buttons are not already showing, since a
        // second tap might close them again.
        if (!((com.jalmetor.library.core.views.RowStack) row.findViewById(R.id.row)).isRightRowShowing()) {
            row.findViewById(R.id.main_row).performClick();
        }
        Backend.waitFor(() -> row.findViewById(button).isShown());
        row.findViewById(button).performClick();
    }

    /** The subscription state the server holds for the user, or -1 once the channel is gone. */
    static int state(String token, long channel) {
        // The field is looked up with optJSONObject, so a reply without a channel object gives -1
        // instead of an exception.
        JSONObject json = Backend.call("GET", "api/chatrooms/channels/" + channel, token, null).optJSONObject("channel");
        return json == null ? -1 : json.optInt("subscription_state");
    }

    @Test
    public void sheEditsAndDeletesHerChannelAndDeclinesJoinsAndLeavesAnother() {
        Chatrooms.debug();
        // Ada's id is kept so that Bob's channel can invite her.
        long ada = Backend.signIn("ada@example.com", "Ada");
        Backend.verify("ada@example.com");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        Chatrooms.checkIntoSupport();
        long mine = Chatrooms.channel(adaToken, "Mine", 1, null);
        long invite = Chatrooms.channel(bob, "Invite", 1, null, ada);
        Chatrooms.tourSeen();

        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> mMain.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomFragment chatroom = (ChatroomFragment) mMain.getFragmentManager().findFragmentById(R.id.middle_container);
        View channels = chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container).getView();
        // The invitation must have reached the app's channel list before the memberships screen is
        // opened.
        Backend.waitFor(() -> Chatrooms.findText(channels, "Invite") != null);

        // My channels: edit opens the editor on the channel; delete removes it on the server.
        FragmentContainerChildActivity mineScreen = Menus.open(mMain, MY_CHANNELS);
        ListView created = mineScreen.findViewById(android.R.id.list);
        // On her own channel, the left button opens the editor and the right button deletes.
        tapButton(created, "Mine", R.id.bttn_left);
        Intent edit = shadowOf(mineScreen).getNextStartedActivity();
        assertEquals(ModifyChannelActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is given the channel to prefill, and its id must be that of her channel.
        assertEquals(mine, ((TempChannel) edit.getParcelableExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA")).mId);
        tapButton(created, "Mine", R.id.bttn_right);
        Chatrooms.dialog(mineScreen.getFragmentManager(), "DeleteChannelConfirmation").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The channel is gone from the server before the row is expected to leave the list.
        Backend.waitFor(() -> state(adaToken, mine) == -1);
        Backend.waitFor(() -> Chatrooms.findText(created, "Mine") == null);

        // Channel memberships: decline Bob's invitation, then join and leave his channel.
        FragmentContainerChildActivity joinedScreen = Menus.open(mMain, CHANNEL_MEMBERSHIPS);
        ListView joined = joinedScreen.findViewById(android.R.id.list);
        // On a pending invitation the left button declines, and the server state drops to 0.
        tapButton(joined, "Invite", R.id.bttn_left);
        Backend.waitFor(() -> state(adaToken, invite) == 0);
        // The same right button first joins; the state the server reports after joining is 2.
        tapButton(joined, "Invite", R.id.bttn_right);
        Backend.waitFor(() -> state(adaToken, invite) == 2);
        // After joining, the right button changes to Leave, so the test waits for that label
        // before tapping it again.
        Backend.waitFor(() -> Chatrooms.findText(row(joined, "Invite"), joinedScreen.getString(R.string.leave_capitalized)) != null);
        tapButton(joined, "Invite", R.id.bttn_right);
        Backend.waitFor(() -> state(adaToken, invite) == 0);
    }
}
