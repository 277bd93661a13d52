/*
 * Drives the channel list inside the main activity's chatroom fragment through one long scenario:
 * help dialog choices, unread counts after a trip to the background, the row's mute button, the
 * floating button's sheet, search against the server, the place switcher popup and the
 * walkthrough. Every step reuses the same activity, fragment references and server state, so the
 * order matters. The mute step depends on the notification setting of 1 stored before launch. The
 * switcher step records the support place's name while support is still selected so that it can
 * pick that place again later. Each check either waits for a condition or consumes the next
 * started activity.
 */
package com.jalmetor.mask.chatroom.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.chatroom.channels.selectors.DirectMessageSelectorActivity;
import com.jalmetor.mask.guide.FaqActivity;
import com.jalmetor.mask.guide.WalkthroughManager;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.settings.SettingsListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChannelsListFragmentTest {

    @Test
    public void theChannelListServesRowsMuteSheetSearchHelpAndPlaces() throws Exception {
        Chatrooms.debug();
        Backend.signIn("ada@example.com", "Ada");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        long lobby = Chatrooms.channel(bob, "Lobby", 1, null);
        Backend.call("PUT", "api/places/checkin/support", adaToken, new JSONObject());
        Backend.call("PUT", "api/chatrooms/channels/" + lobby + "/subscriptions", adaToken, new JSONObject());
        // Stored on the server before the activity starts, so the row shows its mute button. After
        // the dialog is confirmed, the test waits for the setting to become 2.
        Backend.call("PUT", "api/chatrooms/channels/" + lobby + "/notification_settings", adaToken, new JSONObject().put("notification_setting", 1));
        Chatrooms.tourSeen();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The chatroom fragment appears asynchronously; every later lookup through chatroom, list
        // and toolbar depends on this wait.
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        ChannelsListFragment list = (ChannelsListFragment) chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container);
        Toolbar toolbar = main.findViewById(R.id.toolbar);

        // Help, "check into support": the support chatroom's channels come in.
        list.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.help));
        // HelpDialog items are picked by index. The indices used in this test (2, 1, 3, 0) are
        // tied to the dialog's item order, so reordering the items changes what each step does.
        Chatrooms.pick(Chatrooms.dialog(list.getFragmentManager(), "HelpDialog"), 2);
        Backend.waitFor(() -> Chatrooms.findText(list.mListView, "Lobby") != null);

        // Two messages come while the app is in the background: the row counts them when it is back.
        controller.pause().stop();
        // Both messages are sent while the activity is stopped; the count is only checked after
        // start and resume.
        Chatrooms.send(bob, lobby, "first");
        Chatrooms.send(bob, lobby, "second");
        controller.start().resume();

        // The row: two unread messages, and a mute button that turns notifications back on.
        View row = list.mListView.getChildAt(list.mListView.getPositionForView(Chatrooms.findText(list.mListView, "Lobby")));
        // The row view is captured once, and the wait is for its counter to read "2", one for each
        // message sent above.
        Backend.waitFor(() -> "2".contentEquals(((TextView) row.findViewById(R.id.message_count)).getText()));
        assertEquals(View.VISIBLE, row.findViewById(R.id.bttn_mute).getVisibility());
        row.findViewById(R.id.bttn_mute).performClick();
        Chatrooms.dialog(list.getFragmentManager(), "EnableChannelNotificationDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reads the setting back as the signed-in user, so the check covers the server and not
        // only the dialog.
        Backend.waitFor(() -> Backend.call("GET", "api/chatrooms/channels/" + lobby, adaToken, null)
                .optJSONObject("channel").optInt("notification_setting") == 2);

        // The other help items: location settings, the FAQ.
        list.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.help));
        Chatrooms.pick(Chatrooms.dialog(list.getFragmentManager(), "HelpDialog"), 1);
        // getNextStartedActivity consumes the recorded intent, so each assertion sees only the
        // activity started by the step just before it.
        assertEquals(SettingsListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.help));
        Chatrooms.pick(Chatrooms.dialog(list.getFragmentManager(), "HelpDialog"), 3);
        assertEquals(FaqActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The floating button's sheet starts a channel or a direct message.
        View fab = list.getView().findViewById(R.id.action_button);
        Backend.waitFor(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.create_channel_action_sheet).getVisibility());
        list.getView().findViewById(R.id.bttn_start_channel).performClick();
        assertEquals(ModifyChannelActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The sheet button started an activity, and the floating button has to be visible again
        // before it can open the sheet a second time.
        Backend.waitFor(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        list.getView().findViewById(R.id.bttn_start_direct_message).performClick();
        assertEquals(DirectMessageSelectorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Search finds a channel her phone has not fetched yet, on the server, and opens it.
        Chatrooms.channel(bob, "Garden", 1, null);
        // The channel is created on the server after the list has loaded. The wait covers the
        // search item, its action view and its query hint, since expanding or querying before they
        // exist would fail.
        Backend.waitFor(() -> toolbar.getMenu().findItem(R.id.search) != null && toolbar.getMenu().findItem(R.id.search).getActionView() != null
                && ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).getQueryHint() != null);
        MenuItem search = toolbar.getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("gar", false);
        // Results appear in a child fragment of the list, not in mListView.
        ListView results = list.getChildFragmentManager().findFragmentById(R.id.search_results_container).getView().findViewById(android.R.id.list);
        Chatrooms.tapRow(results, "Garden");
        Backend.waitFor(() -> chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) != null);
        // Opening the result makes it the coordinator's selected channel. Going back must unhide
        // the list before the toolbar is used again.
        assertEquals("Garden", ChatroomChannelCoordinator.getInstance().getSelectedChannel().mUserFriendlyName);
        chatroom.handleBackButtonPressed();
        Backend.waitFor(() -> !list.isHidden());

        // The place switcher: the toolbar opens it, and "Anywhere" selects the anywhere place.
        String support = PlaceHelper.getSelectedPlace().mPlaceName;
        // The support place name was recorded just above, while support was still selected, so the
        // second popup can pick it by its text.
        toolbar.performClick();
        // The popup is reached through the application shadow's latest popup window, because it is
        // not part of the activity's view tree.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        Chatrooms.tapInAdapter(popup.getContentView().findViewById(android.R.id.list), main.getString(R.string.anywhere_title));
        Backend.waitFor(PlaceHelper::isAnywherePlaceSelected);
        // Picking the support chatroom in it goes back there.
        toolbar.performClick();
        Chatrooms.tapInAdapter(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(android.R.id.list), support);
        // Both conditions are needed: the place id must be the support id and the anywhere flag
        // must be cleared.
        Backend.waitFor(() -> PlaceHelper.getSelectedPlace().mPlaceId == Chatrooms.SUPPORT && !PlaceHelper.isAnywherePlaceSelected());

        // Help, "walkthrough": the tour starts again.
        list.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.help));
        Chatrooms.pick(Chatrooms.dialog(list.getFragmentManager(), "HelpDialog"), 0);
        Backend.waitFor(() -> WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP));
    }
}
