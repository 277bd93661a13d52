/*
 * Drives the first-run tooltip tour on the main screen from start to end. After sign-in, the
 * chatroom fragment hosts a walkthrough dialog, and the test steps through it by tapping the
 * positive button once for each title in a string array. Before each tap it waits until the dialog
 * shows the expected title and its tooltip has scaled to full size, so no click lands
 * mid-animation. Afterwards it checks that both shown flags are set and that the channel and
 * seeded posts the tour created have been removed.
 */
package com.jalmetor.mask.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.widget.TextView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.objects.Channel;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTooltipWalkthroughTest {

    @Test
    public void theFirstEntryToTheChatroomWalksThroughSevenScenesAndLeavesNothingBehind() {
        Backend.signIn("walker@example.com", "Walker");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        Fragment chatroom = main.getFragmentManager().findFragmentById(R.id.middle_container);
        // The tour dialog is added asynchronously to the chatroom's child fragment manager, so the
        // lookup on the next line only succeeds after this wait.
        Backend.waitFor(() -> chatroom.getChildFragmentManager().findFragmentByTag(WalkthroughManager.MAIN_TOOLTIP) != null);
        WalkthroughTooltipDialogFragment dialog = (WalkthroughTooltipDialogFragment) chatroom.getChildFragmentManager().findFragmentByTag(WalkthroughManager.MAIN_TOOLTIP);

        String[] titles = main.getResources().getStringArray(R.array.main_tooltip_walkthrough_titles);
        assertEquals(7, titles.length);
        for (String title : titles) {
            // A scale of 1 means the tooltip's entry animation has finished; tapping earlier could
            // advance past a slide that is not yet on screen.
            Backend.waitFor(() -> title.equals(((TextView) dialog.getDialog().findViewById(R.id.title)).getText().toString())
                    && dialog.getDialog().findViewById(R.id.walkthrough_tooltip).getScaleX() == 1f);
            // At the fifth title (index 4), the tour's channel with id -1 must exist and be open
            // in the channel container.
            if (title.equals(titles[4])) {
                // "Be heard" opens the tour's own channel with its two seeded messages
                assertNotNull(chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container));
                assertNotNull(Channel.findChannel(DatabaseManager.getInstance(), -1, false));
            }
            dialog.getDialog().findViewById(R.id.bttn_positive).performClick();
        }

        // The tour ends asynchronously after the last tap: no walkthrough may stay active, and the
        // channel it opened must be closed again.
        Backend.waitFor(() -> !WalkthroughManager.getInstance().isAnyWalkthroughActive()
                && chatroom.getChildFragmentManager().findFragmentById(R.id.channel_fragment_container) == null);
        assertTrue(Application.get().getPreferences().getBoolean("main_tooltip_walkthrough_tour_shown", false));
        assertTrue(Application.get().getPreferences().getBoolean("anywhere_tooltip_shown", false));
        // Cleanup check: channel -1 and the posts with global ids -1 and -2 are all gone once the
        // tour has ended.
        assertNull(Channel.findChannel(DatabaseManager.getInstance(), -1, false));
        assertTrue(AnonymousPostItem.findAnonymousPostItemsByGlobalIds(DatabaseManager.getInstance(),
                new HashSet<>(Arrays.asList(-1L, -2L)), null).isEmpty());
    }
}
