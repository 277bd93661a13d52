/*
 * Checks that a channel's notification setting and the chatroom-wide preferences reach the server
 * through the app's screens. A channel with a set notification value is prepared on the server.
 * From its mute button the channel settings screen is opened and saved, then the chatroom
 * preferences are changed and saved. The mute button is then expected to offer a different dialog.
 * Last, a save made after the channel was deleted is shown to fail. The started intent is kept and
 * reused to build the settings screen twice, since the test framework records started activities
 * instead of launching them.
 */
package com.jalmetor.mask.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChannelNotificationSettingsActivity;
import com.jalmetor.mask.chatroom.channels.ChannelsListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatroomPreferencesActivityTest {

    /** The next of its own screens the activity starts (a permission request goes to the system instead). */
    private static Intent startedScreen(android.app.Activity activity) {
        // Filled from inside the lambda, hence an array.
        Intent[] started = {null};
        Backend.waitFor(() -> {
            Intent next;
            // Drains every queued intent until one names a component; those without one are
            // skipped by storing null and carrying on.
            while (started[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null) {
                started[0] = next.getComponent() == null ? null : next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** The mute button of the channel list's row that shows the text, once it is there. */
    private static View muteButton(ChannelsListFragment list, String text) {
        // The list may not have loaded the channel yet.
        Backend.waitFor(() -> Chatrooms.findText(list.getView(), text) != null);
        View row = (View) Chatrooms.findText(list.getView(), text).getParent();
        // Climbs from the matching text view until reaching an ancestor whose subtree holds the
        // mute button, then returns that button.
        while (row.findViewById(R.id.bttn_mute) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.bttn_mute);
    }

    @Test
    public void channelNotificationsAndChatroomPreferencesAreSavedOnTheServer() throws Exception {
        Backend.signIn("ada@example.com", "Ada");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        long lobby = Chatrooms.channel(bob, "Lobby", 1, null);
        // Ada checks in on the server here, so that she can subscribe and set the channel's
        // notifications before the app starts.
        Backend.call("PUT", "api/places/checkin/support", adaToken, new JSONObject());
        Backend.call("PUT", "api/chatrooms/channels/" + lobby + "/subscriptions", adaToken, new JSONObject());
        // The channel is given setting 1 before launch; the settings screen is later expected to
        // open with the muted option checked.
        Backend.call("PUT", "api/chatrooms/channels/" + lobby + "/notification_settings", adaToken, new JSONObject().put("notification_setting", 1));
        // Ada also checks in through the app's own client, so that the app selects the support
        // place.
        Chatrooms.checkIntoSupport();
        Chatrooms.tourSeen();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        ChannelsListFragment list = (ChannelsListFragment) chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container);

        // The muted channel's mute button, then "view settings": the channel's settings open on "muted".
        muteButton(list, "Lobby").performClick();
        // The neutral button of this dialog is the one that leads to the channel's settings
        // screen.
        Chatrooms.dialog(list.getFragmentManager(), "EnableChannelNotificationDialog").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent settingsIntent = startedScreen(main);
        assertEquals(ChannelNotificationSettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // The recorded intent is turned into a real activity here, carrying the channel it was
        // started for.
        ChannelNotificationSettingsActivity settings = Robolectric.buildActivity(ChannelNotificationSettingsActivity.class, settingsIntent).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_muted)).isChecked());

        // She chooses "only messages that mention me" and saves.
        settings.findViewById(R.id.radio_only_mentions).performClick();
        ((Toolbar) settings.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.save, 0);
        // Saving closes the screen right away, while the server write is only awaited afterwards.
        assertTrue(settings.isFinishing());
        Backend.waitFor(() -> Backend.call("GET", "api/chatrooms/channels/" + lobby, adaToken, null)
                .optJSONObject("channel").optInt("notification_setting") == 3);

        // The chatroom preferences: she turns chatroom notifications and read receipts off and saves.
        ChatroomPreferencesActivity preferences = Robolectric.buildActivity(ChatroomPreferencesActivity.class).setup().get();
        RecyclerView options = preferences.findViewById(R.id.recyclerview);
        // The preferences list shows three rows once bound; the first two are toggled and the
        // third is left alone.
        Backend.waitFor(() -> options.getChildCount() == 3);
        options.getChildAt(0).performClick();
        options.getChildAt(1).performClick();
        ((Toolbar) preferences.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.save, 0);
        assertTrue(preferences.isFinishing());
        // The save must reach the server settings and also the app's local read-receipt
        // preference.
        Backend.waitFor(() -> {
            JSONObject saved = Backend.call("GET", "api/entities/settings", adaToken, null).optJSONObject("settings");
            return saved.optInt("chatroom_notification_setting") == 1 && saved.optInt("display_read_receipt") == 0
                    && !Application.get().getPreferences().getBoolean("display_read_receipt", true);
        });
        // The third option, not tapped, is expected to be saved as 0.
        assertEquals(0, Backend.call("GET", "api/entities/settings", adaToken, null).optJSONObject("settings").optInt("display_profile_picture_in_chat"));
        assertFalse("all_notifications".equals(Application.get().getPreferences().getString("chatroom_notification_settings", "")));

        // Back in the channel list, the mute button now offers to turn the whole chatroom's notifications back on.
        muteButton(list, "Lobby").performClick();
        // With chatroom notifications off, the mute button now opens a chatroom-wide dialog, whose
        // positive button turns them back on.
        Chatrooms.dialog(list.getFragmentManager(), "EnableChatroomNotificationDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server is then expected to report chatroom setting 2.
        Backend.waitFor(() -> Backend.call("GET", "api/entities/settings", adaToken, null).optJSONObject("settings").optInt("chatroom_notification_setting") == 2);

        // Bob deletes the channel while she has its settings open: her change is not saved, and she is told so.
        ChannelNotificationSettingsActivity late = Robolectric.buildActivity(ChannelNotificationSettingsActivity.class, settingsIntent).setup().get();
        // Bob made the channel, so his delete is accepted with status 200.
        assertEquals(200, Backend.call("DELETE", "api/chatrooms/channels/" + lobby, bob, null).optInt("http_status"));
        late.findViewById(R.id.radio_all_notifications).performClick();
        ((Toolbar) late.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.save, 0);
        // The screen still closes on save; the failure only shows up as the toast awaited next.
        assertTrue(late.isFinishing());
        Backend.waitFor(() -> late.getString(R.string.error_changes_not_saved).equals(ShadowToast.getTextOfLatestToast()));
    }
}
