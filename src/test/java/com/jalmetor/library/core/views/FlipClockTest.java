/*
 * Robolectric tests for the flip clock that advance the main looper's virtual time and read the
 * clock's digits from its cards. Each test either takes the clock from the kit example layout or
 * builds one alone, moves time forward with idle, and compares the digit string that digits
 * collects. One test checks the elapsed display ticking, one a countdown whose listener fires once
 * at zero, and one the switch to a coarser interval once more than a day has passed.
 */
package com.jalmetor.library.core.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmetor.library.KitExample;
import com.jalmetor.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Instrumented, so that the clock reads the time of the test's looper
@Config(instrumentedPackages = "com.jalmetor.library")
public class FlipClockTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own freshly set-up
     * activity.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void showsTheElapsedTimeAndTicks() {
        FlipClock clock = KitExample.show(mActivity).findViewById(R.id.kit_flip_clock);
        // idle(0) runs the pending layout and first update without moving time, so the starting
        // digits are in place.
        idle(0);
        assertEquals("010203", digits(clock));

        idle(1000);
        // One second of looper time moves only the last pair, from 03 to 04.
        assertEquals("010204", digits(clock));
    }

    @Test
    public void countsDownToTheTimeOfInterest() {
        FlipClock clock = new FlipClock(mActivity);
        mActivity.setContentView(clock);
        // A one-element array lets the anonymous listener change a count that the test can read
        // afterwards.
        int[] reached = new int[1];
        clock.setTimeReachedListener(new FlipClock.TimeReachedListener() {
            @Override
            public int getTimeOfInterest() {
                // A time of interest of 0 makes the listener wait for the countdown to reach zero.
                return 0;
            }

            @Override
            public void onTimeReached() {
                reached[0]++;
            }
        });
        clock.setClockMode(FlipClock.MODE_COUNTDOWN);
        // The start time is 3 s ahead of Robolectric's clock, so the countdown shows the 3 s left
        // at once, before any idling.
        clock.setStartTime(ShadowSystem.currentTimeMillis() + 3000);
        assertEquals("000003", digits(clock));

        // After 2000 ms, 1 s is left and the listener has not fired; another 1500 ms (3500 in all)
        // passes zero, which shows 000000 and counts exactly one call.
        idle(2000);
        assertEquals("000001", digits(clock));
        assertEquals(0, reached[0]);
        idle(1500);
        assertEquals("000000", digits(clock));
        assertEquals(1, reached[0]);
    }

    @Test
    public void switchesToDaysAndMinutesPastADay() {
        FlipClock clock = KitExample.show(mActivity).findViewById(R.id.kit_flip_clock);
        // Holds the from and to intervals of the last interval change.
        int[] change = new int[2];
        clock.setTimeIntervalListener((from, to) -> {
            change[0] = from;
            change[1] = to;
        });
        // 2 days, 3 hours and 4 minutes back is 172800000 + 10800000 + 240000 = 183840000 ms,
        // which is past a day, so the display moves from seconds to minutes and reads days, hours
        // and minutes as 020304.
        clock.setStartTime(ShadowSystem.currentTimeMillis() - (2 * 86400000L + 3 * 3600000L + 4 * 60000L));

        assertEquals(FlipClock.INTERVAL_SECOND, change[0]);
        assertEquals(FlipClock.INTERVAL_MINUTE, change[1]);
        assertEquals("020304", digits(clock));
    }

    private static void idle(long millis) {
        // idleFor moves the main looper's virtual clock forward and runs every task that falls due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The digits the cards' top halves show, left to right. */
    private static String digits(View view) {
        // A view with the id top is a leaf, and its text is taken. A group joins its children's
        // digits in child order, and any other view adds nothing.
        if (view.getId() == R.id.top) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder digits = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                digits.append(digits(((ViewGroup) view).getChildAt(i)));
            }
        }
        return digits.toString();
    }
}
