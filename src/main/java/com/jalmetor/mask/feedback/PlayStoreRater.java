/*
 * Decides when to ask the user to rate the app and shows the rating dialog. One shared instance
 * keeps its thresholds in fields and all lasting state in the application's shared preferences:
 * first-use time, usage count, last reminder time, and the rated, declined and last-used versions.
 * startup registers an activity lifecycle callback and resets or adjusts those counters for a new
 * install or version. The callback sets a pending check when its visibility hook fires, and on the
 * next resume of the chosen activity it tests the criteria and shows the dialog. The dialog
 * fragment writes the rated or declined version back through this instance.
 */
package com.jalmetor.mask.feedback;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.BaseActivityLifecycleCallbacks;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.util.LogWriter;

/**
 * 用户点赞管理和提示
 */
public class PlayStoreRater {

    /**
     * Built by the first startup call and reused after that; standby unregisters this same object.
     */
    PlayStoreRaterApplicationLifecycleCallbacks mApplicationCallbacks;

    private String mApplicationName = Application.get().getString(R.string.app_name);
    /**
     * Compared with the stored rated, declined and last-used versions, so changing this value
     * makes configureForStartup treat the next startup as a new version.
     */
    private int mApplicationVersion = 34;
    private String mApplicationPlayStoreUrl = Constants.GOOGLE_PLAY_URL;
    /**
     * The thresholds are at least this many counted uses, this many days since first use, and this
     * many days since the last shown prompt; the day values are floats, so fractions of a day
     * work.
     */
    private int mUsesUntilPrompt = 10;
    private float mDaysUntilPrompt = 10;
    private float mRemindPeriod = 1;

    private boolean mPromptForNewVersionIfUserRated = false;
    private boolean mPreviewMode = false;

    private String mMessageTitle;
    private String mMessage;
    private String mRemindButtonText;
    private String mCancelButtonText;

    //==============================================================================
    // 单例模式
    PlayStoreRater() {
    }

    private static PlayStoreRater sInstance;

    /**
     * Creates the shared instance lazily on the first call, without locking.
     */
    public static PlayStoreRater get() {
        if (sInstance == null) {
            sInstance = new PlayStoreRater();
        }
        return sInstance;
    }

    //==============================================================================
    // Preference keys
    private static String PREF_FIRST_USED_TIME = "play_store_rater_first_used_time";
    private static String PREF_LAST_REMINDED_TIME = "play_store_rater_last_reminded_time";
    private static String PREF_USAGE_COUNT = "play_store_rater_usage_count";
    private static String PREF_LAST_DECLINED_VERSION = "play_store_rater_last_declined_version";
    private static String PREF_LAST_RATED_VESRION = "play_store_rater_last_rated_version";
    private static String PREF_LAST_USED_VERSION = "play_store_rater_last_used_version";

    /**
     * Registers the lifecycle callbacks and records this launch.
     *
     * @param isRestart              when true, the usage count is not incremented here
     * @param mainActivitySplashClazz activity on whose resume the prompt may be shown
     */
    public void startup(boolean isRestart, Class<? extends Activity> mainActivitySplashClazz) {
        // The callback is built only once, so an activity class passed to a later call is ignored.
        if (mApplicationCallbacks == null)
            mApplicationCallbacks = new PlayStoreRaterApplicationLifecycleCallbacks(mainActivitySplashClazz);
        Application.get().registerActivityLifecycleCallbacks(mApplicationCallbacks);
        configureForStartup(isRestart);
    }

    private void configureForStartup(boolean isRestart) {
        // A missing first-use time, or a stored version that differs from mApplicationVersion,
        // marks a new install or upgrade; otherwise the stored counters are left as they are.
        if (isFirstTimeUser() || getLastUsedVersion() != mApplicationVersion) {
            setLastUsedVersion(mApplicationVersion);
            if (isFirstTimeUser() || didRateAnyVersion()) {
                // First-time users, or users who already rated, start counting from scratch
                setFirstUsedTime(System.currentTimeMillis());
                setUsageCount(0);
                setLastRemindedTime(null);
            } else {
                // Users of an older version start at most one day short of prompting
                long oneDay = 1000 * 60 * 60 * 24;
                // Example with mDaysUntilPrompt 10: oneDay is 86,400,000 ms, which fits in an int.
                // If first use was 15 days ago, the time becomes now minus 9 days, so the day
                // threshold is met one day later. A first use 5 days ago is left unchanged.
                if ((System.currentTimeMillis() - getFirstUsedTimeOrNowIfNull()) > (oneDay * mDaysUntilPrompt)) {
                    setFirstUsedTime((long) (System.currentTimeMillis() - (oneDay * (mDaysUntilPrompt - 1))));
                }
            }
        }

        // Count this launch unless it is a restart
        if (!isRestart)
            incrementUsageCount();
    }

    public void standby(){
        Application.get().unregisterActivityLifecycleCallbacks(mApplicationCallbacks);
    }

    //==============================================================================
    // Setter & getters.
    public PlayStoreRater setUsesUntilPrompt(int uses) {
        mUsesUntilPrompt = uses;
        return this;
    }

    public PlayStoreRater setDaysUntilPrompt(float days) {
        mDaysUntilPrompt = days;
        return this;
    }

    public PlayStoreRater setRemindPeriod(float period) {
        mRemindPeriod = period;
        return this;
    }

    public PlayStoreRater setPreviewMode(boolean mode) {
        mPreviewMode = mode;
        return this;
    }

    public PlayStoreRater promptForNewVersionIfUserRated(boolean shouldPrompt) {
        mPromptForNewVersionIfUserRated = shouldPrompt;
        return this;
    }

    public PlayStoreRater setTitle(String title) {
        mMessageTitle = title;
        return this;
    }

    public PlayStoreRater setMessage(String message) {
        mMessage = message;
        return this;
    }

    public PlayStoreRater setRemindButtonText(String remindButtonText) {
        mRemindButtonText = remindButtonText;
        return this;
    }

    public PlayStoreRater setCancelButtonText(String cancelButtonText) {
        mCancelButtonText = cancelButtonText;
        return this;
    }

    //==============================================================================
    // Preferences
    public boolean isFirstTimeUser() {
        // -1 stands for an absent key, so only a missing first-use time counts as a first-time
        // user.
        return Application.get().getPreferences().getLong(PREF_FIRST_USED_TIME, -1L) == -1;
    }

    public long getFirstUsedTimeOrNowIfNull() {
        // With no stored time this returns now, which makes the elapsed time 0 and fails the day
        // check.
        return Application.get().getPreferences().getLong(PREF_FIRST_USED_TIME, System.currentTimeMillis());
    }

    /**
     * Each setter here removes its key for null, which brings back the getter's default; otherwise
     * it writes with apply, which updates the in-memory preferences at once and saves to disk in
     * the background.
     */
    public void setFirstUsedTime(Long value) {
        SharedPreferences.Editor editor = Application.get().getPreferences().edit();
        if (value == null)
            editor.remove(PREF_FIRST_USED_TIME).apply();
        else
            editor.putLong(PREF_FIRST_USED_TIME, value).apply();
    }

    public long getLastRemindedTime() {
        // Returns -1 when no reminder was ever stored, so now minus this value is larger than any
        // remind period.
        return Application.get().getPreferences().getLong(PREF_LAST_REMINDED_TIME, -1L);
    }

    public long getLastRemindedTimeOrNowIfNull() {
        return Application.get().getPreferences().getLong(PREF_LAST_REMINDED_TIME, System.currentTimeMillis());
    }

    public void setLastRemindedTime(Long value) {
        SharedPreferences.Editor editor = Application.get().getPreferences().edit();
        if (value == null)
            editor.remove(PREF_LAST_REMINDED_TIME).apply();
        else
            editor.putLong(PREF_LAST_REMINDED_TIME, value).apply();
    }

    public int getUsageCount() {
        return Application.get().getPreferences().getInt(PREF_USAGE_COUNT, 0);
    }

    public void setUsageCount(Integer value) {
        SharedPreferences.Editor editor = Application.get().getPreferences().edit();
        if (value == null)
            editor.remove(PREF_USAGE_COUNT).apply();
        else
            editor.putInt(PREF_USAGE_COUNT, value).apply();
    }

    /**
     * A read-modify-write with no locking; the next getUsageCount sees the new count at once
     * because apply updates memory immediately.
     */
    public void incrementUsageCount() {
        int oldValue = getUsageCount();
        int newValue = oldValue + 1;
        setUsageCount(newValue);
    }

    //==============================================================================
    // Decline(拒绝) preferences
    public boolean didDeclineThisVersion() {
        // 0 is the default and means no decline; didDeclineAnyVersion treats any stored nonzero
        // version as a decline.
        return Application.get().getPreferences().getInt(PREF_LAST_DECLINED_VERSION, 0) == mApplicationVersion;
    }

    public boolean didDeclineAnyVersion() {
        return Application.get().getPreferences().getInt(PREF_LAST_DECLINED_VERSION, 0) != 0;
    }

    public void setLastDeclinedVersion(Integer value) {
        SharedPreferences.Editor editor = Application.get().getPreferences().edit();
        if (value == null)
            editor.remove(PREF_LAST_DECLINED_VERSION).apply();
        else
            editor.putInt(PREF_LAST_DECLINED_VERSION, value).apply();
    }

    //==============================================================================
    // Rate[评价] preferences
    public boolean didRateThisVersion() {
        return Application.get().getPreferences().getInt(PREF_LAST_RATED_VESRION, 0) == mApplicationVersion;
    }

    public boolean didRateAnyVersion() {
        return Application.get().getPreferences().getInt(PREF_LAST_RATED_VESRION, 0) != 0;
    }

    /**
     * Stores mApplicationVersion, so didRateThisVersion holds until the version changes, while
     * didRateAnyVersion stays true from then on.
     */
    public void markThisVersionAsRated() {
        SharedPreferences.Editor editor = Application.get().getPreferences().edit();
        editor.putInt(PREF_LAST_RATED_VESRION, mApplicationVersion).apply();
    }

    //==============================================================================
    // Used Version
    public int getLastUsedVersion() {
        return Application.get().getPreferences().getInt(PREF_LAST_USED_VERSION, 0);
    }

    public void setLastUsedVersion(Integer value) {
        SharedPreferences.Editor editor = Application.get().getPreferences().edit();
        if (value == null)
            editor.remove(PREF_LAST_USED_VERSION).apply();
        else
            editor.putInt(PREF_LAST_USED_VERSION, value).apply();
    }

    //=======================
    private class PlayStoreRaterApplicationLifecycleCallbacks extends BaseActivityLifecycleCallbacks {
        /**
         * Holds per-visibility state: whether a prompt check is still pending, and which activity
         * class triggers it.
         */
        PlayStoreRaterApplicationLifecycleCallbacks(Class<? extends Activity> mainActivitySplashClazz) {
            mActivityClazz = mainActivitySplashClazz;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            super.onActivityResumed(activity);
            // Runs only on the first resume of exactly the chosen class after the app became
            // visible, then clears the flag so later resumes in the same visible period do not
            // check again.
            if (mCheckForPrompt && activity.getClass() == mActivityClazz) {
                promptIfAllCriteriaMet(activity);
                mCheckForPrompt = false;
            }
        }

        @Override
        protected void onApplicationVisible() {
            // Counts one use each time the base class invokes this hook, on top of the count
            // configureForStartup makes for a launch that is not a restart.
            super.onApplicationVisible();
            incrementUsageCount();
            mCheckForPrompt = true;
        }

        @Override
        protected void onApplicationNotVisible() {
            super.onApplicationNotVisible();
            // Drops a pending check if this hook fires before the chosen activity resumes.
            mCheckForPrompt = false;
        }

        private boolean mCheckForPrompt;
        private Class<? extends Activity> mActivityClazz;
    }

    private void promptIfAllCriteriaMet(Activity activity) {
        if (shouldPromptForRating()) {
            showPlayStoreRatingPrompt(activity);
        }
    }

    /**
     * The checks run in this order and the first match decides: preview mode always prompts, then
     * a rating or decline blocks, then the thresholds apply. Example with the defaults: first used
     * 12 days ago, 11 uses and never reminded gives 12 ≥ 10 days, 11 ≥ 10 uses, and now minus -1 ≥
     * 1 day, so the result is true.
     */
    private boolean shouldPromptForRating() {
        if (mPreviewMode) {
            LogWriter.writeLog(Log.DEBUG, "PlayStoreRater", "PlayStoreRater preview mode is enabled - make sure you disable this for release");
            return true;
        }
        if (didRateThisVersion()) {
            LogWriter.writeLog(Log.DEBUG, "PlayStoreRater", "PlayStoreRater did not prompt for rating because the user has already rated this version");
            return false;
        }
        if (didRateAnyVersion() && !mPromptForNewVersionIfUserRated) {
            LogWriter.writeLog(Log.DEBUG, "PlayStoreRater", "PlayStoreRater did not prompt for rating because the user has already rated this app, and promptForNewVersionIfUserRated is disabled");
            return false;
        }
        if (didDeclineAnyVersion()) {
            LogWriter.writeLog(Log.DEBUG, "PlayStoreRater", "PlayStoreRater did not prompt for rating because the user has declined to rate the app");
            return false;
        }

        // The day threshold is compared in milliseconds as a float; 10 days is 864,000,000 ms.
        if (System.currentTimeMillis() - getFirstUsedTimeOrNowIfNull() < (mDaysUntilPrompt * 24 * 60 * 60 * 1000)) {
            LogWriter.writeLog(Log.DEBUG, "PlayStoreRater", "PlayStoreRater did not prompt for rating because the app was first used less than " + mDaysUntilPrompt + " days ago");
            return false;
        }

        if (getUsageCount() < mUsesUntilPrompt) {
            LogWriter.writeLog(Log.DEBUG, "PlayStoreRater", "PlayStoreRater did not prompt for rating because the app has only been used " + getUsageCount() + " times");
            return false;
        }

        // showPlayStoreRatingPrompt stores the reminder time every time it shows the dialog, so
        // any shown prompt, whatever the answer, blocks new prompts for mRemindPeriod days.
        if (System.currentTimeMillis() - getLastRemindedTime() < (mRemindPeriod * 24 * 60 * 60 * 1000)) {
            LogWriter.writeLog(Log.DEBUG, "PlayStoreRater", "PlayStoreRater did not prompt for rating because the user last asked to be reminded less than " + mRemindPeriod + " days ago");
            return false;
        }

        return true;
    }

    /**
     * Public, so callers can show the prompt directly without the criteria; the tag lookup keeps
     * to one dialog per fragment manager.
     */
    public void showPlayStoreRatingPrompt(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();

        //prevent dialog from showing multiple times
        if (fm.findFragmentByTag("play_store_rating_dialog") != null)
            return;

        LogWriter.writeLog(Log.DEBUG, "PlayStoreRater", "Dialog about to be dispayed");

        // Written before the dialog is shown, so a cancel, which records nothing else, still
        // counts as "remind later".
        setLastRemindedTime(System.currentTimeMillis());

        new PlayStoreRatingDialogFragment().show(activity.getFragmentManager(), "play_store_rating_dialog");
    }
}
