/*
 * Formats moments as relative phrases, as date strings whose pattern depends on how long ago the
 * moment was, and as media durations. convertBirthTimeToString and convertTimeElapsedSince end in
 * calculateTimeDuration, which picks the largest fitting unit and rounds to it.
 * getTimeIntervalAwareDate uses the elapsed phrase for today and DateFormat patterns for older
 * dates. isYesterday and areDatesWithinTheSameYear decide which pattern is used.
 */
package com.jalmetor.mask.helper;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.jalmetor.library.Application;
import com.jalmetor.mask.R;

import java.util.Calendar;
import java.util.Locale;

public class TimeHelper {

    /**
     * The date is measured against the caller's now, with the "old" string as the suffix, so the
     * result is an age phrase rather than an elapsed one.
     */
    public static String convertBirthTimeToString(long date, long now) {
        return calculateTimeDuration(date, now, Application.get().getString(R.string.old));
    }

    /**
     * A difference under 15 seconds gives the few-seconds text; this includes a future timeThen,
     * where the difference is negative. From 15 up to 30 seconds the result always says 30
     * seconds. From 30 seconds on, calculateTimeDuration is used with the "ago" suffix.
     */
    public static String convertTimeElapsedSince(final long timeThen) {
        long now = System.currentTimeMillis();

        long difference = now - timeThen;
        if (difference < 15 * DateUtils.SECOND_IN_MILLIS) {
            return Application.get().getString(R.string.a_few_seconds_ago);
        } else if (difference >= 15 * DateUtils.SECOND_IN_MILLIS
                && difference < 30 * DateUtils.SECOND_IN_MILLIS) {
            int seconds = 30;
            String suffix = Application.get().getString(R.string.about_number_seconds_ago, seconds);

            return suffix;
        } else {
            return calculateTimeDuration(timeThen, now, Application.get().getString(R.string.ago));
        }
    }

    /**
     * Chooses a bucket from time2 minus time1, then rounds to the nearest whole unit by adding 0.5
     * before flooring. A negative or sub-minute difference gives the about-a-minute text. Each
     * bucket picks the singular string when the count is 1 and the plural string otherwise.
     */
    public static String calculateTimeDuration(long time1, long time2, String suffix) {
        long difference = time2 - time1;
        Context resources = Application.get();

        int years, months, weeks, days, hours, minutes;
        if (difference < DateUtils.MINUTE_IN_MILLIS) {
            return resources.getString(R.string.about_a_minute_suffix, suffix);
        } else if (difference >= DateUtils.MINUTE_IN_MILLIS
                && difference < DateUtils.HOUR_IN_MILLIS) {
            // Example: 90,000 ms is 1.5 minutes, plus 0.5 is 2.0, and the floor is 2 minutes. Near
            // the top of a bucket the rounding can reach the next unit: 59.7 minutes gives "60
            // minutes".
            minutes = (int) Math.floor((float) difference / DateUtils.MINUTE_IN_MILLIS + 0.5);

            if (minutes == 1) {
                return resources.getString(R.string.number_minute_suffix, minutes, suffix);
            } else {
                return resources.getString(R.string.number_minutes_suffix, minutes, suffix);
            }
        } else if (difference >= DateUtils.HOUR_IN_MILLIS
                && difference < DateUtils.DAY_IN_MILLIS) {
            hours = (int) Math.floor((float) difference / DateUtils.HOUR_IN_MILLIS + 0.5);
            if (hours == 1) {
                return resources.getString(R.string.number_hour_suffix, hours, suffix);
            } else {
                return resources.getString(R.string.number_hours_suffix, hours, suffix);
            }
        } else if (difference >= DateUtils.DAY_IN_MILLIS
                && difference < DateUtils.WEEK_IN_MILLIS) {
            days = (int) Math.floor((float) difference / DateUtils.DAY_IN_MILLIS + 0.5);

            if (days == 1) {
                return resources.getString(R.string.number_day_suffix, days, suffix);
            } else {
                return resources.getString(R.string.number_days_suffix, days, suffix);
            }
        } else if (difference >= DateUtils.WEEK_IN_MILLIS
                && difference < 2592000000L) {
            // This bucket runs from 7 days up to just under 30 days, so the count is 1 to 4.
            // Example: 10 days is 1.43 weeks, plus 0.5 is 1.93, and the floor is 1 week.
            weeks = (int) Math.floor((float) difference / DateUtils.WEEK_IN_MILLIS + 0.5);

            if (weeks == 1) {
                return resources.getString(R.string.number_week_suffix, weeks, suffix);
            } else {
                return resources.getString(R.string.number_weeks_suffix, weeks, suffix);
            }
        } else if (difference >= 2592000000L
                && difference < 31557600000L) {
            // A month is taken as 30 days, a year as 365.25 days
            months = (int) Math.floor((float) difference / 2592000000L + 0.5);

            // Months run from 30 days up to just under 365.25 days, so the count is 1 to 12.
            // Example: 45 days is 1.5 months, which rounds to 2.
            if (months == 1) {
                return resources.getString(R.string.number_month_suffix, months, suffix);
            } else {
                return resources.getString(R.string.number_months_suffix, months, suffix);
            }
        } else {
            // Example: 600 days is 1.64 years, plus 0.5 is 2.14, which gives 2 years.
            years = (int) Math.floor((float) difference / 31557600000L + 0.5);

            if (years == 1) {
                return resources.getString(R.string.number_year_suffix, years, suffix);
            } else {
                return resources.getString(R.string.number_years_suffix, years, suffix);
            }
        }
    }

    /**
     * Today gives the relative phrase. Yesterday gives the yesterday prefix and the time, and the
     * last 7 days give the weekday abbreviation. The same calendar year gives month and day, and
     * older dates also add the year. The yesterday check runs before the 7-day check, so yesterday
     * never falls into the weekday form. The prefix is wrapped in single quotes so DateFormat
     * prints it as literal text, not as pattern letters. "hh:mma" is a 12-hour time with an AM/PM
     * marker.
     */
    public static String getTimeIntervalAwareDate(Context c, long date) {

        if (DateUtils.isToday(date)) {
            return TimeHelper.convertTimeElapsedSince(date);
        } else {

            String dateFormatString;

            if (isYesterday(date)) {
                String prefixText = c.getString(R.string.yesterday_capitalized_first_letter_at);
                dateFormatString = String.format("'%1$s' %2$s", prefixText,
                        "hh:mma");
            } else if ((System.currentTimeMillis() - date) < DateUtils.WEEK_IN_MILLIS) {
                String prefixText = c.getString(R.string.at);
                dateFormatString = String.format("%1$s '%2$s' %3$s", "EEE", prefixText,
                        "hh:mma");
            } else if (areDatesWithinTheSameYear(date, System.currentTimeMillis())) {
                String prefixText = c.getString(R.string.at);
                dateFormatString = String.format("%1$s '%2$s' %3$s", "MMM d",
                        prefixText, "hh:mma");
            } else {
                String prefixText = c.getString(R.string.at);
                dateFormatString = String.format("%1$s '%2$s' %3$s", "MMM d, yyyy",
                        prefixText, "hh:mma");
            }

            return DateFormat.format(dateFormatString, date).toString();
        }
    }

    /**
     * Compares year, month and day with today moved back one day by Calendar.add. That call rolls
     * across month and year ends, so on the first of a month it matches the previous month's last
     * day.
     */
    public static boolean isYesterday(long date) {
        Calendar yesterday = Calendar.getInstance();
        Calendar relative = Calendar.getInstance();
        relative.setTimeInMillis(date);
        yesterday.add(Calendar.DATE, -1);
        return (yesterday.get(Calendar.YEAR) == relative.get(Calendar.YEAR)
                && yesterday.get(Calendar.MONTH) == relative.get(Calendar.MONTH)
                && yesterday.get(Calendar.DAY_OF_MONTH) == relative.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Formats both instants as local year-month-day digit strings and compares the strings, so the
     * time of day is ignored.
     */
    public static boolean areDatesTheSameDay(long d1, long d2) {
        CharSequence d1String = DateFormat.format("yyyyMMdd", d1);
        CharSequence d2String = DateFormat.format("yyyyMMdd", d2);
        return d1String.equals(d2String);
    }

    public static boolean areDatesWithinTheSameYear(long d1, long d2) {
        CharSequence d1String = DateFormat.format("yyyy", d1);
        CharSequence d2String = DateFormat.format("yyyy", d2);
        return d1String.equals(d2String);
    }

    /**
     * Clears the hour, minute, second and millisecond in the default time zone, which gives local
     * midnight of the day that contains date.
     */
    public static long getStartOfDayInMillis(long date) {
        Calendar toMidnight = Calendar.getInstance();
        toMidnight.setTimeInMillis(date);
        toMidnight.set(Calendar.HOUR_OF_DAY, 0);
        toMidnight.set(Calendar.MINUTE, 0);
        toMidnight.set(Calendar.SECOND, 0);
        toMidnight.set(Calendar.MILLISECOND, 0);

        return toMidnight.getTimeInMillis();
    }

    /**
     * Splits milliseconds into hours, minutes and rounded seconds. Because of the % 24, hours wrap
     * at 24, so whole days are dropped. Rounding can give 60 seconds, which carries into minutes,
     * and 60 minutes carries into hours. Example: 59,600 ms rounds to 60 s and becomes "01:00".
     */
    public static String formattedMediaDurationString(long duration) {
        double seconds = duration / 1000d;
        int hours = (int) (seconds / 3600 % 24);
        int minutes = (int) (seconds / 60 % 60);
        int finalSeconds = (int) Math.round(seconds % 60);

        if (finalSeconds == 60) {
            finalSeconds = 0;
            minutes++;
        }

        if (minutes == 60) {
            minutes = 0;
            hours++;
        }

        String str;
        // Hours are shown only when they are non-zero; otherwise the form is mm:ss. Locale.US
        // keeps the digits ASCII.
        if (hours > 0) {
            str = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, finalSeconds);
        } else {
            str = String.format(Locale.US, "%02d:%02d", minutes, finalSeconds);
        }

        return str;
    }
}
