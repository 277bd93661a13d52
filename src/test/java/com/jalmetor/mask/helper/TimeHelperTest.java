/*
 * Checks how TimeHelper.calculateTimeDuration turns a millisecond difference into a phrase,
 * comparing each result with the same string resources formatted with the expected count.
 */
package com.jalmetor.mask.helper;

import static android.text.format.DateUtils.DAY_IN_MILLIS;
import static android.text.format.DateUtils.HOUR_IN_MILLIS;
import static android.text.format.DateUtils.MINUTE_IN_MILLIS;
import static android.text.format.DateUtils.WEEK_IN_MILLIS;
import static org.junit.Assert.assertEquals;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeHelperTest {

    /**
     * Formats a resource with a count and the same suffix that duration passes, which gives the
     * exact text expected.
     */
    private static String say(int resId, int count) {
        return Application.get().getString(resId, count, "ago");
    }

    private static String duration(long difference) {
        return TimeHelper.calculateTimeDuration(0, difference, "ago");
    }

    @Test
    public void durationsRoundToTheNearestUnitAndExactUnitsCount() {
        // 1 h 50 min is expected to read as 2 hours, and 2 d 13 h as 3 days, each rounded to the
        // nearest unit.
        assertEquals(say(R.string.number_hours_suffix, 2), duration(HOUR_IN_MILLIS + 50 * MINUTE_IN_MILLIS));
        assertEquals(say(R.string.number_days_suffix, 3), duration(2 * DAY_IN_MILLIS + 13 * HOUR_IN_MILLIS));

        // A difference of exactly one unit uses the singular resource, and 30 days counts as one
        // month.
        assertEquals(say(R.string.number_minute_suffix, 1), duration(MINUTE_IN_MILLIS));
        assertEquals(say(R.string.number_hour_suffix, 1), duration(HOUR_IN_MILLIS));
        assertEquals(say(R.string.number_day_suffix, 1), duration(DAY_IN_MILLIS));
        assertEquals(say(R.string.number_week_suffix, 1), duration(WEEK_IN_MILLIS));
        assertEquals(say(R.string.number_month_suffix, 1), duration(30 * DAY_IN_MILLIS));
    }
}
