/*
 * Checks the order of Back handling in MainActivity. With the left drawer open, Back closes the
 * drawer, and the fragment in the right container, which would claim Back, is never asked.
 */
package com.jalmetor.mask;

import static org.junit.Assert.assertFalse;

import android.app.Fragment;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.interfaces.BackButtonInterceptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBackTest {

    /** A right-drawer screen that always keeps Back for itself. */
    public static class BackKeepingFragment extends Fragment implements BackButtonInterceptor {
        /**
         * Set only when handleBackButtonPressed runs; package-private so the test reads it
         * directly.
         */
        boolean mAsked;

        @Override
        public boolean handleBackButtonPressed() {
            mAsked = true;
            // Claims Back: had it been asked, it would have reported Back as handled.
            return true;
        }
    }

    @Test
    public void backWithTheLeftDrawerOpenClosesItWithoutAskingTheRightDrawer() {
        Backend.signIn("katherine@example.com", "Katherine");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        BackKeepingFragment right = new BackKeepingFragment();
        // commitNow attaches the fragment at once, so it is in place before Back is pressed.
        main.getFragmentManager().beginTransaction().replace(R.id.right_container, right).commitNow();

        DrawerNavigationTest.openDrawer(main);

        main.onBackPressed();
        // Checked straight after Back, before the drawer has finished closing.
        assertFalse(right.mAsked);
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // Waits, drawing, until no part of the drawer is visible, which is stricter than not open.
        DrawerNavigationTest.waitDrawing(main, () -> !drawer.isDrawerVisible(Gravity.START));
    }
}
