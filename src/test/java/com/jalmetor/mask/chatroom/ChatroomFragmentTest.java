/*
 * Builds a debug chatroom: the user checks into the support place, where another member has
 * created a "Lobby" channel with that member's token. It then opens the main screen. The test
 * waits for the chatroom's map to reach zoom 9 and for the channel list to show the channel, then
 * clicks the channel's row. Finally it checks that a channel fragment opens, that the list is
 * hidden and that the coordinator's selected channel is that one.
 */
package com.jalmetor.mask.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChannelFragment;
import com.jalmetor.mask.chatroom.channels.ChannelsListFragment;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatroomFragmentTest {

    @Test
    public void theSelectedPlaceShowsItsMapAndChannelsAndAChannelOpens() {
        Chatrooms.debug();
        long ada = Backend.signIn("ada@example.com", "Ada");
        String bob = Chatrooms.otherAtSupport("bob@example.com", "Bob");
        Chatrooms.channel(bob, "Lobby", 1, null, ada);
        Chatrooms.checkIntoSupport();
        Chatrooms.tourSeen();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);

        // getMapAsync hands over the map in a callback, so a one-element array carries it out to
        // the wait condition.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) chatroom.getChildFragmentManager().findFragmentById(R.id.chatroom_map_container)).getMapAsync(m -> map[0] = m);
        // Waiting on the zoom as well as the map makes sure the camera has moved to the place
        // before the list is checked.
        Backend.waitFor(() -> map[0] != null && map[0].getCameraPosition().zoom == 9);

        ChannelsListFragment list = (ChannelsListFragment) chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container);
        ListView listView = list.getView().findViewById(android.R.id.list);
        Backend.waitFor(() -> Chatrooms.findText(listView, "Lobby") != null);

        // getPositionForView maps the text view found in the list back to its adapter position,
        // and performItemClick needs that position, the row's view and the item id.
        int position = listView.getPositionForView(Chatrooms.findText(listView, "Lobby"));
        listView.performItemClick(listView.getChildAt(position), position, listView.getItemIdAtPosition(position));
        Backend.waitFor(() -> chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) instanceof ChannelFragment);
        // Opening a channel hides the list fragment without removing it.
        assertTrue(list.isHidden());
        assertEquals("Lobby", ChatroomChannelCoordinator.getInstance().getSelectedChannel().mUserFriendlyName);
    }
}
