/*
 * Tests the rating prompt's schedule on MainActivity without waiting real days. It edits the
 * rater's SharedPreferences keys directly and then simulates a return to the app with a full
 * pause, stop, restart and resume cycle. In order: no prompt on a fresh install, a prompt once
 * first use is backdated and the use count is one short, a day's reminder after going back, a
 * store link on rating, and a permanent stop on declining, overridden by preview mode.
 */
package com.jalmetor.mask.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreRaterTest {
    /**
     * Milliseconds in a day: 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** The user leaves the app and comes back to the main screen; returns the rating prompt if it shows. */
    private static DialogFragment comeBack(ActivityController<MainActivity> main) {
        // A full leave-and-return cycle. Idling the main looper lets a prompt posted during resume
        // attach before it is looked up by tag.
        main.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.get().getFragmentManager().findFragmentByTag("play_store_rating_dialog");
    }

    private static void tap(ActivityController<MainActivity> main, DialogFragment prompt, int button) {
        prompt.getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return Application.get().getPreferences();
    }

    @Test
    public void thePromptComesAfterTenDaysAndTenUsesUntilTheUserRatesOrDeclines() {
        Backend.signIn("rater@example.com", "Rater");
        prefs().edit().putBoolean("main_tooltip_walkthrough_tour_shown", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        assertNull(comeBack(main));

        // Ten days on, at the tenth use: the prompt; going back asks to be reminded a day later
        prefs().edit().putLong("play_store_rater_first_used_time", System.currentTimeMillis() - 11 * DAY)
                .putInt("play_store_rater_usage_count", 9).commit();
        // First use backdated 11 days is past ten days, and a count of 9 makes this return the
        // tenth use.
        DialogFragment prompt = comeBack(main);
        assertNotNull(prompt);
        prompt.getDialog().onBackPressed();
        // The back press set a reminder time just now, so the next return shows nothing.
        assertNull(comeBack(main));
        // Backdating the reminder two days passes the one-day wait.
        prefs().edit().putLong("play_store_rater_last_reminded_time", System.currentTimeMillis() - 2 * DAY).commit();

        // Rating opens the store, and a rated version is not asked about again
        tap(main, comeBack(main), R.id.bttn_positive);
        // Rating starts a view intent on the Play Store URL.
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(Constants.GOOGLE_PLAY_URL), store.getData());
        prefs().edit().putLong("play_store_rater_last_reminded_time", System.currentTimeMillis() - 2 * DAY).commit();
        // Even with the reminder backdated, no prompt comes once a rating is recorded. The next
        // step removes the rated version to allow declining.
        assertNull(comeBack(main));

        // Declining stops the prompt for good, except in preview mode
        prefs().edit().remove("play_store_rater_last_rated_version").commit();
        tap(main, comeBack(main), R.id.bttn_negative);
        // Backdated again, so only the decline can be what keeps the prompt away.
        prefs().edit().putLong("play_store_rater_last_reminded_time", System.currentTimeMillis() - 2 * DAY).commit();
        assertNull(comeBack(main));
        PlayStoreRater.get().setPreviewMode(true);
        // Preview mode shows the prompt despite the decline.
        assertNotNull(comeBack(main));
    }
}
