package com.jalmetor.mask.chatroom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChannelsListFragment;
import com.jalmetor.mask.credentials.EmailUriRoutingActivity;
import com.jalmetor.mask.location.dashboard.CheckInDashboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementOverlayFragmentTest {

    /** Whether the channel list's banner is in view with the text. */
    private static boolean banner(ChannelsListFragment list, int text) {
        return list.getView().findViewById(R.id.announcements_container).getY() == 0
                && Application.get().getString(text).contentEquals(((TextView) list.getView().findViewById(R.id.announcement)).getText());
    }

    /** The next of its own screens or the system's the activity starts (a permission request aside). */
    private static Intent started(MainActivity main) {
        Intent[] next = {null};
        Backend.waitFor(() -> {
            Intent intent;
            while (next[0] == null && (intent = shadowOf(main).getNextStartedActivity()) != null) {
                next[0] = intent.getAction() != null && intent.getAction().contains("REQUEST_PERMISSIONS") ? null : intent;
            }
            return next[0] != null;
        });
        return next[0];
    }

    @Test
    public void theBannerAsksForVerificationAnUpdateNotificationsAndACheckIn() throws Exception {
        // The server has published a release newer than this build (34).
        System.setProperty("stub.latestBuild", "35");
        Backend.signIn("ada@example.com", "Ada");
        Chatrooms.tourSeen();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);
        ChannelsListFragment list = (ChannelsListFragment) chatroom.getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container);

        // Unverified: the banner says so, and a tap mails another link.
        Backend.waitFor(() -> banner(list, R.string.your_email_address_still_needs_to_be_verified));
        int mails = StubServer.mailsTo("ada@example.com").size();
        Chatrooms.tap(list.getView().findViewById(R.id.announcement));
        Backend.waitFor(() -> StubServer.mailsTo("ada@example.com").size() == mails + 1);

        // She opens the link from her mail and comes back: the update is offered, and a tap opens the store.
        controller.pause().stop();
        List<Map<String, String>> sent = StubServer.mailsTo("ada@example.com");
        String body = sent.get(sent.size() - 1).get("body");
        HttpURLConnection page = (HttpURLConnection) new URL(body.substring(body.indexOf("http"), body.indexOf(' ', body.indexOf("http")))).openConnection();
        Robolectric.buildActivity(EmailUriRoutingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))).setup();
        controller.start().resume();
        Backend.waitFor(() -> banner(list, R.string.a_new_app_update_is_available));
        Chatrooms.tap(list.getView().findViewById(R.id.announcement));
        Intent store = started(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());

        // She turns the phone's notifications off: the banner asks for them and leads to their settings.
        controller.pause().stop();
        shadowOf((android.app.NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        controller.start().resume();
        Backend.waitFor(() -> banner(list, R.string.mask_needs_phone_notifications_turned_on));
        Chatrooms.tap(list.getView().findViewById(R.id.announcement));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started(main).getAction());

        // Notifications back on: she is not checked in anywhere, so the banner leads to the check-in manager.
        controller.pause().stop();
        shadowOf((android.app.NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        controller.start().resume();
        Backend.waitFor(() -> banner(list, R.string.in_order_to_chat_with_other_people_you_must_checkin));
        Chatrooms.tap(list.getView().findViewById(R.id.announcement));
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof CheckInDashboardFragment);
        assertEquals(7, Application.get().getPreferences().getInt("number_of_checkouts_until_announcement", 0));
    }
}
