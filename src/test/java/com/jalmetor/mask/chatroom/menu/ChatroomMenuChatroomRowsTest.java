/*
 * Walks the drawer menu of the chatroom with no channel open, then of the anywhere place. It
 * checks that each row starts the expected screen and that the active-status row flips a setting
 * stored on the server. Screens are compared by the name Menus.started returns, so each tap is
 * followed by its own started call. The active-status setting is shared by both menus: the
 * chatroom half turns it from 1 to 0, and the anywhere half turns it back to 1.
 */
package com.jalmetor.mask.chatroom.menu;

import static org.junit.Assert.assertEquals;

import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.ChatroomMemberListFragment;
import com.jalmetor.mask.chatroom.ChatroomPreferencesActivity;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.chatroom.channels.ChannelSubscriptionsFragment;
import com.jalmetor.mask.chatroom.channels.GroupChatSubscriptionsFragment;
import com.jalmetor.mask.chatroom.channels.MyChannelsFragment;
import com.jalmetor.mask.chatroom.channels.MyGroupChatsFragment;
import com.jalmetor.mask.location.PlaceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer menu of a chatroom and of the anywhere place, with no channel open. */
@RunWith(RobolectricTestRunner.class)
public class ChatroomMenuChatroomRowsTest {

    /**
     * Reads display_active_status from the signed-in user's settings on the server, or 0 if that
     * key is absent.
     */
    private static int activeStatus(String token) {
        return Backend.call("GET", "api/entities/settings", token, null).optJSONObject("settings").optInt("display_active_status");
    }

    @Test
    public void theChatroomAndAnywhereMenusOpenTheirScreensAndSettings() {
        Chatrooms.debug();
        Backend.signIn("ada@example.com", "Ada");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        Chatrooms.checkIntoSupport();
        Chatrooms.tourSeen();

        // Built after sign-in and check-in. The menu is fetched only once the chatroom screen
        // fills the middle container.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomMenuFragment menu = Menus.of(main);

        // A chatroom.
        Menus.tap(menu, AllChannelsMenuAdapter.ID_SEE_VISITORS);
        assertEquals(ChatroomMemberListFragment.class.getName(), Menus.started(main));
        Menus.tap(menu, AllChannelsMenuAdapter.ID_MY_CHANNELS);
        assertEquals(MyChannelsFragment.class.getName(), Menus.started(main));
        Menus.tap(menu, AllChannelsMenuAdapter.ID_CHANNEL_MEMBERSHIPS);
        assertEquals(ChannelSubscriptionsFragment.class.getName(), Menus.started(main));
        Menus.tap(menu, AllChannelsMenuAdapter.ID_PREFERENCES);
        assertEquals(ChatroomPreferencesActivity.class.getName(), Menus.started(main));
        // The help button inside the row opens a dialog, which is dismissed. The assertion that
        // follows shows this tap left the setting at 1.
        Menus.tapButton(menu, AllChannelsMenuAdapter.ID_ACTIVE_STATUS_SETTING, R.id.help);
        Chatrooms.dialog(main.getFragmentManager(), "active_status_help_dialog").dismiss();
        assertEquals(1, activeStatus(adaToken));
        Menus.tap(menu, AllChannelsMenuAdapter.ID_ACTIVE_STATUS_SETTING);
        // Tapping the row itself turns the setting off; the server is polled until it reads 0.
        Backend.waitFor(() -> activeStatus(adaToken) == 0);

        // The anywhere place.
        PlaceHelper.selectAnywherePlaceIfPossible();
        // Waits until the menu has switched to the anywhere rows before the first tap there.
        Menus.position(menu, AnywhereMenuAdapter.ID_MY_GROUP_CHATS);
        Menus.tap(menu, AnywhereMenuAdapter.ID_MY_GROUP_CHATS);
        assertEquals(MyGroupChatsFragment.class.getName(), Menus.started(main));
        Menus.tap(menu, AnywhereMenuAdapter.ID_GROUP_CHAT_MEMBERSHIPS);
        assertEquals(GroupChatSubscriptionsFragment.class.getName(), Menus.started(main));
        Menus.tap(menu, AnywhereMenuAdapter.ID_PREFERENCES);
        assertEquals(ChatroomPreferencesActivity.class.getName(), Menus.started(main));
        Menus.tapButton(menu, AnywhereMenuAdapter.ID_ACTIVE_STATUS_SETTING, R.id.help);
        Chatrooms.dialog(main.getFragmentManager(), "active_status_help_dialog").dismiss();
        Menus.tap(menu, AnywhereMenuAdapter.ID_ACTIVE_STATUS_SETTING);
        // The anywhere menu's toggle acts on the same setting, so it goes back from 0 to 1.
        Backend.waitFor(() -> activeStatus(adaToken) == 1);
    }
}
