/*
 * Signs a user in without the login screen. It checks that LoginActivity forwards straight to
 * MainActivity and finishes. It also checks that MainActivity fills its middle container with the
 * chatroom and its left container with the drawer menu.
 */
package com.jalmetor.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.credentials.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggedInLaunchTest {

    @Test
    public void aSignedInUserGoesStraightToTheChatroom() {
        Backend.signIn("ada@example.com", "Ada");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Read with no looper pass after setup, so the forward to MainActivity happens during
        // setup itself.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Waits for any middle fragment and only then checks its type, so a wrong screen fails the
        // assertion rather than timing out.
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) != null);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.left_container) instanceof LeftPanelMenuFragment);
    }
}
