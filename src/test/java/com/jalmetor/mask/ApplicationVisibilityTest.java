/*
 * Starts two activities and watches the app's visibility state and the message center. Stopping
 * the first activity while the second is up leaves the app visible, with only message 117 heard.
 * Pausing the second drops the foreground flag; stopping it drops visibility, brings message 118
 * and stores the backgrounding time in preferences.
 */
package com.jalmetor.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.mask.credentials.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationVisibilityTest {

    @Test
    public void theAppIsToldWhenItComesOnScreenAndWhenItLeaves() {
        List<Integer> seen = new ArrayList<>();
        ApplicationMessageHandler listener = message -> {
            // Only these two codes are kept, so other traffic on the shared center cannot change
            // the list.
            if (message.what == 117 || message.what == 118) seen.add(message.what);
        };
        ApplicationMessageCenter.getInstance().addHandlerAsync(listener);
        Application app = Application.get();

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The login activity is still started, so stopping the splash does not count as leaving.
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(117), seen);
        assertTrue(app.isApplicationVisible());
        assertTrue(app.isApplicationInForeground());

        // Taken before the pause, so a timestamp stored during pause or stop must be at least
        // this.
        long before = System.currentTimeMillis();
        login.pause();
        // The foreground flag drops at pause, before the stop that ends visibility.
        assertFalse(app.isApplicationInForeground());
        login.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(117, 118), seen);
        assertFalse(app.isApplicationVisible());
        assertTrue(app.getPreferences().getLong("last_backgrounded", 0) >= before);
    }
}
