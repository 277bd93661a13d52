/*
 * Drives the drawer menu while a channel is open, first in standard channels at the support place
 * and then in group chats, checking each tap against the screen the app starts or the subscription
 * state the server reports. Five channels are created through the backend before the main screen
 * is built: two by Ada and three by Bob, with Ada invited to all three of Bob's. open and close
 * move in and out of a channel through the channel list and the back button. The shared helpers
 * assume one channel is open at a time. Each section starts from the screen the previous one left.
 */
package com.jalmetor.mask.chatroom.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.ChatroomMemberListFragment;
import com.jalmetor.mask.chatroom.ChatroomPreferencesActivity;
import com.jalmetor.mask.chatroom.Chatrooms;
import com.jalmetor.mask.chatroom.channels.ChannelNotificationSettingsActivity;
import com.jalmetor.mask.chatroom.channels.ModifyChannelActivity;
import com.jalmetor.mask.chatroom.channels.selectors.MultiEntitySelectorFragment;
import com.jalmetor.mask.location.PlaceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer menu of an open channel and of an open group chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatroomMenuChannelRowsTest {

    /**
     * Set once the main screen is built; every helper reads it, so none may run before that.
     */
    private MainActivity mMain;
    private ChatroomFragment mChatroom;

    private void open(String name) {
        // Finds the list inside the channels container of the chatroom's child fragment manager
        // and taps the row showing the given name.
        android.widget.ListView list = mChatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container)
                .getView().findViewById(android.R.id.list);
        Chatrooms.tapRow(list, name);
        // Blocks until the channel container holds a fragment, so callers never act on the
        // chatroom before the channel is open.
        Backend.waitFor(() -> mChatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) != null);
    }

    private void close() {
        // Back closes the open channel. The wait until the container is empty keeps the next
        // open() from seeing the old fragment and returning at once.
        mChatroom.handleBackButtonPressed();
        Backend.waitFor(() -> mChatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) == null);
    }

    /** The subscription state the server holds for her, or -1 once the channel is gone. */
    private static int state(String token, long channel) {
        // A response with no channel object yields -1, which is how the caller detects a deleted
        // or no longer visible channel. Otherwise the state is read, or 0 if the key is missing.
        JSONObject json = Backend.call("GET", "api/chatrooms/channels/" + channel, token, null).optJSONObject("channel");
        return json == null ? -1 : json.optInt("subscription_state");
    }

    private static long create(String token, long place, String name, int accessType, long... invited) throws Exception {
        // With no invited ids the varargs array is empty, and an empty invitee list is sent.
        JSONArray invitees = new JSONArray();
        for (long id : invited) {
            invitees.put(id);
        }
        // Returns the new channel's id. getJSONObject and getLong throw if the response lacks
        // them, which fails the test during setup.
        return Backend.call("POST", "api/chatrooms/channels/standard", token, new JSONObject().put("place_id", place)
                .put("place_type", Chatrooms.GENERATED).put("name", name).put("access_type", accessType)
                .put("invited_entity_ids", invitees)).getJSONObject("channel").getLong("id");
    }

    /**
     * Each tap is paired with Menus.started, which consumes the next started intent, so the pairs
     * must stay in order for each assertion to see its own tap's screen. The fragment screens
     * compare by the identifier extra that started returns in place of the container's class name.
     */
    private void checksSettingsAndStaff(ChatroomMenuFragment menu, int members, int invite, int notifications) {
        Menus.tap(menu, members);
        assertEquals(ChatroomMemberListFragment.class.getName(), Menus.started(mMain));
        Menus.tap(menu, invite);
        assertEquals(MultiEntitySelectorFragment.class.getName(), Menus.started(mMain));
        Menus.tap(menu, notifications);
        assertEquals(ChannelNotificationSettingsActivity.class.getName(), Menus.started(mMain));
        // With chatroom notifications off, she is sent to the chatroom preferences instead.
        Application.get().getPreferences().edit().putString("chatroom_notification_settings", "do_not_disturb").commit();
        Menus.tap(menu, notifications);
        // The dialog is found by its tag and confirmed; only then is the preferences screen
        // started.
        Chatrooms.dialog(mMain.getFragmentManager(), "EnableChatroomNotificationDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ChatroomPreferencesActivity.class.getName(), Menus.started(mMain));
        // Restores the setting, because the later call for the group chat expects its
        // notifications tap to open the settings screen directly.
        Application.get().getPreferences().edit().putString("chatroom_notification_settings", "all_notifications").commit();
    }

    private void editsAndDeletes(ChatroomMenuFragment menu, String adaToken, long channel) {
        // Tapping row 100 puts the channel adapter into modifying mode, which exposes the row's
        // edit and delete buttons. The cast assumes a channel menu is the current adapter.
        Menus.tap(menu, 100);
        assertTrue(((ChannelMenuAdapter) menu.getCurrentAdapter()).isModifyingChannel());
        Menus.tapButton(menu, 100, R.id.bttn_edit);
        assertEquals(ModifyChannelActivity.class.getName(), Menus.started(mMain));
        // Starting the edit screen ends modifying mode, so the row is tapped again before its
        // delete button can be reached.
        Backend.waitFor(() -> !((ChannelMenuAdapter) menu.getCurrentAdapter()).isModifyingChannel());
        Menus.tap(menu, 100);
        Menus.tapButton(menu, 100, R.id.bttn_delete);
        Chatrooms.dialog(mMain.getFragmentManager(), "DeleteChannelConfirmation").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion counts as done only when the server stops returning the channel for Ada.
        Backend.waitFor(() -> state(adaToken, channel) == -1);
    }

    @Test
    public void channelAndGroupChatMenusManageTheirChannel() throws Exception {
        Chatrooms.debug();
        long ada = Backend.signIn("ada@example.com", "Ada");
        Backend.verify("ada@example.com");
        String adaToken = Backend.tokenFor("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        Chatrooms.checkIntoSupport();
        // Mine and Invite are created at the support place with access type 1. Ours, Theirs and
        // Others are created at place 1 with access type 3.
        long mine = create(adaToken, Chatrooms.SUPPORT, "Mine", 1);
        long invite = create(bob, Chatrooms.SUPPORT, "Invite", 1, ada);
        long ours = create(adaToken, 1, "Ours", 3);
        long theirs = create(bob, 1, "Theirs", 3, ada);
        long others = create(bob, 1, "Others", 3, ada);
        Chatrooms.tourSeen();

        // Built only after the channels exist on the server. It then waits for the chatroom screen
        // in the middle container, whose child fragment manager open and close use.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> mMain.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        mChatroom = (ChatroomFragment) mMain.getFragmentManager().findFragmentById(R.id.middle_container);
        ChatroomMenuFragment menu = Menus.of(mMain);

        // Her own channel: members, invitations, guidelines, notification settings, edit, delete.
        open("Mine");
        checksSettingsAndStaff(menu, StandardChannelMenuAdapter.ID_SEE_MEMBERS, StandardChannelMenuAdapter.ID_INVITE_VISITORS,
                StandardChannelMenuAdapter.ID_NOTIFICATION_SETTINGS);
        Menus.tap(menu, StandardChannelMenuAdapter.ID_VIEW_GUIDELINES);
        // The guidelines row opens a dialog rather than a screen, so it is found by tag and
        // dismissed before the next tap.
        Backend.waitFor(() -> mMain.getFragmentManager().findFragmentByTag("ViewGuidelinesDialog") != null);
        ((android.app.DialogFragment) mMain.getFragmentManager().findFragmentByTag("ViewGuidelinesDialog")).dismiss();
        editsAndDeletes(menu, adaToken, mine);
        close();

        // Bob's channel she is invited to: decline, join, leave.
        open("Invite");
        Menus.tap(menu, StandardChannelMenuAdapter.ID_DECLINE_INVITE);
        // Declining a standard channel leaves it visible with state 0 instead of removing it. The
        // menu then drops the decline row, and only after that is the join row tapped.
        Backend.waitFor(() -> state(adaToken, invite) == 0);
        Backend.waitFor(() -> !Menus.shows(menu, StandardChannelMenuAdapter.ID_DECLINE_INVITE));
        Menus.tap(menu, StandardChannelMenuAdapter.ID_JOIN_CHANNEL);
        // Joining moves the state to 2. The leave row appears only once the menu is rebuilt, hence
        // the second wait.
        Backend.waitFor(() -> state(adaToken, invite) == 2);
        Backend.waitFor(() -> Menus.shows(menu, StandardChannelMenuAdapter.ID_LEAVE_CHANNEL));
        Menus.tap(menu, StandardChannelMenuAdapter.ID_LEAVE_CHANNEL);
        // Leaving a standard channel goes back to 0, the same state as after declining.
        Backend.waitFor(() -> state(adaToken, invite) == 0);
        close();

        // The anywhere place: her group chat, then Bob's.
        PlaceHelper.selectAnywherePlaceIfPossible();
        // Ours, Theirs and Others are opened only after the anywhere place is selected, and their
        // rows use GroupChatMenuAdapter identifiers.
        open("Ours");
        // The notification preference was reset by the earlier call, so the first notifications
        // tap here again reaches the settings screen.
        checksSettingsAndStaff(menu, GroupChatMenuAdapter.ID_SEE_MEMBERS, GroupChatMenuAdapter.ID_INVITE_FRIENDS,
                GroupChatMenuAdapter.ID_NOTIFICATION_SETTINGS);
        editsAndDeletes(menu, adaToken, ours);
        close();

        // Bob's group chats: declining one makes it private to him again; she joins and leaves the other.
        open("Theirs");
        Menus.tap(menu, GroupChatMenuAdapter.ID_DECLINE_INVITE);
        // Declining a group chat removes it for Ada (state -1) and closes its fragment without the
        // back button. The wait below takes the place of close() before Others is opened.
        Backend.waitFor(() -> state(adaToken, theirs) == -1);
        Backend.waitFor(() -> mChatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) == null);
        open("Others");
        Menus.tap(menu, GroupChatMenuAdapter.ID_JOIN_GROUP_CHAT);
        Backend.waitFor(() -> state(adaToken, others) == 2);
        Backend.waitFor(() -> Menus.shows(menu, GroupChatMenuAdapter.ID_LEAVE_GROUP_CHAT));
        Menus.tap(menu, GroupChatMenuAdapter.ID_LEAVE_GROUP_CHAT);
        // Leaving a group chat asks for confirmation, and afterwards the channel is gone for Ada
        // rather than back at state 0.
        Chatrooms.dialog(mMain.getFragmentManager(), "LeavePrivateChannel").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> state(adaToken, others) == -1);
    }
}
