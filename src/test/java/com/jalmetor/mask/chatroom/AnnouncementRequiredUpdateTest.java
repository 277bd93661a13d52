/*
 * Makes the stub server report a minimum build above this one, signs in a verified account and
 * opens the chatroom's channel list on the main screen. The banner helper treats the announcement
 * container at y 0 as in view. The test waits for the outdated-version text and checks that the
 * dismiss button is gone. It then taps the banner and drains the started activities until a view
 * intent appears, which has to point at the store host.
 */
package com.jalmetor.mask.chatroom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class AnnouncementRequiredUpdateTest {

    /** Whether the channel list's banner is in view with the text. */
    private static boolean banner(ChannelsListFragment list, int text) {
        // A container at y 0 counts as in view; contentEquals compares the resource string with
        // the banner's CharSequence directly.
        return list.getView().findViewById(R.id.announcements_container).getY() == 0
                && Application.get().getString(text).contentEquals(((TextView) list.getView().findViewById(R.id.announcement)).getText());
    }

    @Test
    public void aRequiredUpdateCannotBeClosedAndLeadsToTheStore() throws Exception {
        // The server no longer supports this build (34).
        System.setProperty("stub.latestBuild", "36");
        // The minimum, 35, is above this build's 34, which makes the update required; a newer
        // latest build on its own gives the optional update banner.
        System.setProperty("stub.minimumBuild", "35");
        Backend.signIn("ada@example.com", "Ada");
        Backend.verify("ada@example.com");
        // fetchMe copies the account into the local database, and waiting for account status 1
        // makes sure the e-mail verification banner does not come before the update one.
        EntityRetrofitClient.getInstance().fetchMe();
        Backend.waitFor(() -> Entity.findOneByGlobalId(DatabaseManager.getInstance(), AccountManager.getInstance().getEntityId()).getAccountStatus() == 1);
        Chatrooms.tourSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        ChannelsListFragment list = (ChannelsListFragment) ((ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container))
                .getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container);

        // The required update outranks the check-in prompt, and offers no way to close it.
        Backend.waitFor(() -> banner(list, R.string.you_are_running_an_outdated_version_of_the_app));
        // GONE rather than INVISIBLE: the required banner leaves no dismiss control on screen.
        assertEquals(View.GONE, list.getView().findViewById(R.id.bttn_dismiss).getVisibility());

        // A tap opens the store.
        Chatrooms.tap(list.getView().findViewById(R.id.announcement));
        // The one-element array carries the intent out of the lambda passed to waitFor.
        Intent[] store = {null};
        Backend.waitFor(() -> {
            Intent next;
            // Other activities, such as a permission request, may be started first, so the loop
            // drains the queue until an ACTION_VIEW intent turns up.
            while (store[0] == null && (next = shadowOf(main).getNextStartedActivity()) != null) {
                store[0] = Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
            }
            return store[0] != null;
        });
        assertEquals("play.google.com", store[0].getData().getHost());
    }
}
