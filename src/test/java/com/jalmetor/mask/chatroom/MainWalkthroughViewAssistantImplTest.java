/*
 * Checks where the first scene of the main walkthrough puts its highlight oval on the chatroom
 * screen. A signed-in user's main screen is built, the coordinator is given a view assistant for
 * its chatroom fragment, and the oval for scene 0 is computed on the chatroom's view. The second
 * rectangle of the pair must lie over the right end of the action bar, between 110 and 40 dp from
 * the right edge.
 */
package com.jalmetor.mask.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.RectF;
import android.util.Pair;

import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.guide.MainWalkthroughCoordinator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The full-screen walkthrough is not started by anything (see the issue); its first scene's highlight is checked on the chatroom it was written for. */
@RunWith(RobolectricTestRunner.class)
public class MainWalkthroughViewAssistantImplTest {

    @Test
    public void theFirstScenesOvalCoversTheActionBarsEndFromLeftToRight() {
        Backend.signIn("oval@example.com", "Oval");
        // Only the walkthrough flag is set here, before the activity is built; the location
        // disclaimer flag that tourSeen also sets is left out.
        Application.get().getPreferences().edit().putBoolean("main_tooltip_walkthrough_tour_shown", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        ChatroomFragment chatroom = (ChatroomFragment) main.getFragmentManager().findFragmentById(R.id.middle_container);

        // Only the second rectangle of the returned pair is checked.
        Pair<RectF, RectF> oval = new MainWalkthroughCoordinator(new MainWalkthroughViewAssistantImpl(chatroom))
                .createPeekOvalRectForScene(chatroom.getView(), 0);
        int width = chatroom.getView().getWidth();
        assertTrue(oval.second.left < oval.second.right);
        // Both edges are measured from the right edge with a tolerance of one pixel: at density 1
        // and a width of 320 px, left must be 210 and right 280.
        assertEquals(width - Util.dpToPx(110), oval.second.left, 1);
        assertEquals(width - Util.dpToPx(40), oval.second.right, 1);
    }
}
