/*
 * Checks joining two of Bob's channels from the chatroom: one needing only the join button and one
 * that first asks for a passcode. Each channel is found through the toolbar search and opened into
 * the chatroom's channel container. The three fields are set once the main activity is up and are
 * shared by open. After each join the server's subscription state for Ada is polled. Between the
 * two channels the back button returns to the channel list, so that the search can be used again.
 */
package com.jalmetor.mask.chatroom.channels;

import static org.junit.Assert.assertEquals;

import android.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.message.MessagingFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelJoiningTest {

    /**
     * The fields are set in the test before open is first called.
     */
    private MainActivity mMain;
    private ChatroomFragment mChatroom;
    private ChannelsListFragment mList;

    /** Finds the channel with the toolbar's search and opens it; returns its view. */
    private ChannelFragment open(String name) {
        Toolbar toolbar = mMain.findViewById(R.id.toolbar);
        // The search field is set up a moment after the menu is made: it then carries its hint.
        Backend.waitFor(() -> toolbar.getMenu().findItem(R.id.search) != null && toolbar.getMenu().findItem(R.id.search).getActionView() != null
                && ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).getQueryHint() != null);
        MenuItem search = toolbar.getMenu().findItem(R.id.search);
        // The search must be expanded before its query is set, or the results list may not be
        // shown.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(name, false);
        // The results are in a list inside a child fragment of the channel list, not in the
        // channel list itself.
        ListView results = mList.getChildFragmentManager().findFragmentById(R.id.search_results_container).getView().findViewById(android.R.id.list);
        Chatrooms.tapRow(results, name);
        Backend.waitFor(() -> mChatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) != null);
        // The opened channel replaces whatever the channel container held.
        return (ChannelFragment) mChatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container);
    }

    private static int state(String token, long channel) {
        // Unlike the state helper of the bulk-edit test, this one expects the channel to exist and
        // would throw if the reply lacked it.
        return Backend.call("GET", "api/chatrooms/channels/" + channel, token, null).optJSONObject("channel").optInt("subscription_state");
    }

    @Test
    public void sheJoinsAChannelAndAPasscodeChannel() throws Exception {
        Chatrooms.debug();
        Backend.signIn("ada@example.com", "Ada");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        // Both channels are Bob's; the second takes a different access type and the passcode 1234.
        long open = Chatrooms.channel(bob, "Open", 1, null);
        long vault = Chatrooms.channel(bob, "Vault", 2, "1234");
        // The app user checks in only after the channels exist at the support place.
        Chatrooms.checkIntoSupport();
        Chatrooms.tourSeen();

        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> mMain.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        mChatroom = (ChatroomFragment) mMain.getFragmentManager().findFragmentById(R.id.middle_container);
        mList = (ChannelsListFragment) mChatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container);

        // A public channel: the join bar offers the guidelines, and joining swaps in the message field.
        ChannelFragment channel = open("Open");
        // Before joining, the channel shows the subscribe bar instead of the message field.
        Backend.waitFor(() -> channel.getChildFragmentManager().findFragmentById(R.id.subscribe_container) instanceof SubscribeFragment);
        channel.getView().findViewById(R.id.bttn_view_guidelines).performClick();
        Backend.waitFor(() -> channel.getChildFragmentManager().findFragmentByTag("ViewGuidelinesDialog") != null);
        ((DialogFragment) channel.getChildFragmentManager().findFragmentByTag("ViewGuidelinesDialog")).dismiss();
        channel.getView().findViewById(R.id.bttn_join).performClick();
        Backend.waitFor(() -> state(adaToken, open) == 2);
        // Joining is done only once the message fragment is both present and visible.
        Backend.waitFor(() -> channel.getChildFragmentManager().findFragmentById(R.id.message_container) instanceof MessagingFragment
                && channel.getChildFragmentManager().findFragmentById(R.id.message_container).isVisible());
        mChatroom.handleBackButtonPressed();
        // The channel list must be shown again before the search is used a second time.
        Backend.waitFor(() -> !mList.isHidden());

        // A passcode channel asks for the passcode: a wrong one is refused, the right one lets her join.
        ChannelFragment vaultView = open("Vault");
        // Opening the passcode channel shows the passcode dialog without a tap.
        Backend.waitFor(() -> vaultView.getChildFragmentManager().findFragmentByTag("EnterPasscodeDialog") != null);
        DialogFragment passcodeDialog = (DialogFragment) vaultView.getChildFragmentManager().findFragmentByTag("EnterPasscodeDialog");
        EditText passcode = passcodeDialog.getDialog().findViewById(R.id.passcode);
        TextView error = passcodeDialog.getDialog().findViewById(R.id.error);
        // The dialog shows itself once the blurred backdrop is ready.
        Backend.waitFor(() -> ((View) passcodeDialog.getDialog().findViewById(R.id.background).getParent()).getVisibility() == View.VISIBLE);
        passcode.setText("0000");
        // Submits through the keyboard's done action instead of a button.
        passcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The wrong passcode leaves the dialog open and fills its error text.
        Backend.waitFor(() -> error.getText().length() > 0);
        passcode.setText("1234");
        passcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The right passcode closes the dialog, but she has not joined yet.
        Backend.waitFor(() -> vaultView.getChildFragmentManager().findFragmentByTag("EnterPasscodeDialog") == null);
        // Joining still needs the join button after the passcode is accepted.
        vaultView.getView().findViewById(R.id.bttn_join).performClick();
        Backend.waitFor(() -> state(adaToken, vault) == 2);
        // The channel coordinator's selected channel must be the passcode channel once she has
        // joined.
        assertEquals("Vault", ChatroomChannelCoordinator.getInstance().getSelectedChannel().mUserFriendlyName);
    }
}
