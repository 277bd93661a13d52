/*
 * Opens the channel editor through the app's own new-channel button and checks that saving is
 * refused for a blank name, the name General, an overlong name and a passcode channel with no
 * passcode. Each refusal must show a toast and leave the editor open. The tries run in order on
 * one editor, and each step changes only the field that caused the last refusal, so every new
 * toast comes from the next rule. Once a passcode is typed, the save closes the editor. The server
 * then lists exactly one channel at the support place created by Ada, with the typed name and
 * access type 2.
 */
package com.jalmetor.mask.chatroom.channels;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.Chatrooms;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The channel editor refuses what it must not send, and sends a passcode channel once it is complete. */
@RunWith(RobolectricTestRunner.class)
public class ChannelModifierFragmentTest {

    /**
     * Taps save in the toolbar menu and asserts that the latest toast equals the expected text and
     * the editor is not finishing, unlike after the successful save below.
     */
    private static void saveRefused(ModifyChannelActivity editor, String toast) {
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.save, 0);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(false, editor.isFinishing());
    }

    @Test
    public void blankGeneralOverlongAndPasscodelessChannelsAreRefused() throws Exception {
        Chatrooms.debug();
        Backend.signIn("ada@example.com", "Ada");
        Backend.verify("ada@example.com");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        Chatrooms.checkIntoSupport();
        Chatrooms.tourSeen();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        View list = chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container).getView();
        // The action button is polled until it is visible before the two clicks that lead to the
        // editor.
        Backend.waitFor(() -> list.findViewById(R.id.action_button).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.action_button).performClick();
        list.findViewById(R.id.bttn_start_channel).performClick();
        // Under Robolectric the click only records the start request, so the intent is taken from
        // the main activity's shadow and used to build the editor by hand.
        ModifyChannelActivity editor = Robolectric.buildActivity(ModifyChannelActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TextView name = editor.findViewById(R.id.name);

        // The expected text is built from the same string resource and the selected place's
        // channel category label, so the check follows whatever label that place gives.
        saveRefused(editor, editor.getString(R.string.fields_with_an_asterisk_cant_be_blank_give_name,
                com.jalmetor.mask.location.PlaceHelper.getChannelCategoryLabel(com.jalmetor.mask.location.PlaceHelper.getSelectedPlace().getIdentifier())));
        name.setText("General");
        saveRefused(editor, editor.getString(R.string.channel_named_general_already_exists_give_a_different_name));
        // Twenty-six letters, enough to trip the length rule; the exact limit is not asserted.
        name.setText("abcdefghijklmnopqrstuvwxyz");
        saveRefused(editor, editor.getString(R.string.channel_name_too_long_please_shorten));
        // A name that passes, so the next refusal can only come from the access setting.
        name.setText("lobby");
        // Choosing the right-hand access option makes the channel passcode protected, as the
        // passcode toast that follows confirms.
        editor.findViewById(R.id.access_container).findViewById(R.id.right).performClick();
        saveRefused(editor, editor.getString(R.string.passcode_cannot_be_left_blank_for_passcode_protected_channel));

        ((TextView) editor.findViewById(R.id.passcode)).setText("1234");
        ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.save, 0);
        // Success shows as the editor finishing; waitFor polls while the save reaches the server.
        Backend.waitFor(editor::isFinishing);
        JSONArray channels = Backend.call("GET", "api/chatrooms/channels?place_type=" + Chatrooms.GENERATED + "&place_id=" + Chatrooms.SUPPORT,
                adaToken, null).getJSONArray("channels");
        // Counts Ada's channels so that a duplicate would fail the count of one, and each match
        // must carry the typed name and access type 2.
        int made = 0;
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).optLong("creator_id") == Chatrooms.idOf(adaToken)) {
                made++;
                assertEquals("lobby", channels.getJSONObject(i).getString("name"));
                assertEquals(2, channels.getJSONObject(i).getInt("access_type"));
            }
        }
        assertEquals(1, made);
    }
}
