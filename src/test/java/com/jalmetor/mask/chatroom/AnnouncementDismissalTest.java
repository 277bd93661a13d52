package com.jalmetor.mask.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChannelsListFragment;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.net.EntityRetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementDismissalTest {

    /** The banner's text while it is in view, or null while it is out of view. */
    private static String banner(ChannelsListFragment list) {
        return list.getView().findViewById(R.id.announcements_container).getY() != 0 ? null
                : ((TextView) list.getView().findViewById(R.id.announcement)).getText().toString();
    }

    @Test
    public void aDismissedUpdateOrCheckInPromptStaysAwayWhenSheComesBack() throws Exception {
        // The server has published a release newer than this build (34).
        System.setProperty("stub.latestBuild", "35");
        Backend.signIn("ada@example.com", "Ada");
        Backend.verify("ada@example.com");
        EntityRetrofitClient.getInstance().fetchMe();
        Backend.waitFor(() -> Entity.findOneByGlobalId(DatabaseManager.getInstance(), AccountManager.getInstance().getEntityId()).getAccountStatus() == 1);
        Chatrooms.tourSeen();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChannelsListFragment list = (ChannelsListFragment) ((ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container))
                .getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container);

        // The optional update outranks the check-in prompt; she closes it.
        Backend.waitFor(() -> main.getString(R.string.a_new_app_update_is_available).equals(banner(list)));
        View dismiss = list.getView().findViewById(R.id.bttn_dismiss);
        assertEquals(View.VISIBLE, dismiss.getVisibility());
        dismiss.performClick();
        Backend.waitFor(() -> banner(list) == null);

        // Back in the app, the update stays away and the check-in prompt shows; she closes that too.
        controller.pause().stop().start().resume();
        Backend.waitFor(() -> main.getString(R.string.in_order_to_chat_with_other_people_you_must_checkin).equals(banner(list)));
        dismiss.performClick();
        Backend.waitFor(() -> banner(list) == null);
        assertEquals(7, Application.get().getPreferences().getInt("number_of_checkouts_until_announcement", 0));

        // Back once more: nothing is announced.
        controller.pause().stop().start().resume();
        // Two seconds, for the update check to answer too.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(banner(list) == null);
    }
}
