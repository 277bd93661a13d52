/*
 * Creates MainActivity with no account signed in. It checks that the activity finishes at once and
 * that SplashActivity is then started from the application context.
 */
package com.jalmetor.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLoggedOutTest {

    @Test
    public void withNoAccountTheMainScreenClosesAndTheAppStartsAgain() {
        // Nobody is signed in, as when a notification is tapped after the session ended.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // Only create ran, so the activity marked itself finishing during onCreate.
        assertTrue(main.isFinishing());

        // The restart goes through the application, not the activity, and may need looper passes,
        // hence the wait.
        Backend.waitFor(() -> shadowOf(Application.get()).peekNextStartedActivity() != null);
        Intent restart = shadowOf(Application.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }
}
