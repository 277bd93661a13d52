package com.jalmetor.mask;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.os.PowerManager;

import com.jalmetor.mask.chatroom.ChatroomContentCoordinator;
import com.jalmetor.mask.chatroom.ChatroomContentWriter;
import com.jalmetor.mask.chatroom.PresenceManager;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.feedback.PlayStoreRater;
import com.jalmetor.mask.location.PlaceManager;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.EntitySettingRetrofitClient;
import com.jalmetor.mask.notifications.NotificationAwareComponent;
import com.jalmetor.mask.notifications.NotificationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's Application: preferences, visibility tracking, the notification-aware components on
 * screen, and the set-up after login and its reversal on logout.
 */
public class Application extends com.jalmetor.library.Application {

    private static final String APP_URI_SCHEME = "mask";
    private static final String APP_PROTOCOL = APP_URI_SCHEME + "://";

    /**
     * Preferences that describe the local data of the logged-in account; logout removes them with
     * the tables.
     */
    private static final String[] ACCOUNT_PREFERENCES = {
            Constants.PREF_USER_GLOBAL_ID,
            Constants.PREF_CONTACTS_LAST_UPDATED,
            Constants.PREF_MY_LOCATIONS_LAST_UPDATED,
            Constants.PREF_APP_NOTIFICATIONS_LAST_SAVED,
            Constants.PREF_PARTICIPANTS_LAST_UPDATED,
            Constants.PREF_REVEALS_LAST_UPDATED,
            Constants.PREF_RELATIONSHIPS_LAST_UPDATED,
            Constants.PREF_CHECKIN_SELECTED,
            Constants.PREF_CHANNEL_SELECTED
    };

    private SharedPreferences mPreferences;
    private PowerManager mPowerManager;

    private boolean mApplicationVisible;
    private int mResumedActivityCount;

    private final List<NotificationAwareComponent> mNotificationAwareComponents = new CopyOnWriteArrayList<>();

    public static Application get() {
        return (Application) com.jalmetor.library.Application.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new VisibilityTracker());
        NotificationManager.get().configureStandardNotificationChannels();
        PlayStoreRater.get().startup(false, MainActivity.class);

        if (AccountManager.getInstance().isLoggedIn()) {
            performPostLoginSetup(false);
        }
    }

    /**
     * Starts what a logged-in session runs. With a fresh login the app is already on screen, so the
     * user is also made present at once; otherwise that happens when the app becomes visible.
     */
    public void performPostLoginSetup(boolean isFreshLogin) {
        ChatroomContentWriter.getInstance().startup();
        PlaceManager.getInstance().configureForEntity();
        ChatroomContentCoordinator.getInstance().configureForChat();
        ChatroomChannelCoordinator.getInstance().configureForChat();
        PresenceManager.getInstance().configureForChat();
        LocationUpdater.getInstance().start();
        EntityRetrofitClient.getInstance().fetchMe();
        EntitySettingRetrofitClient.getInstance().fetchEntitySettings();

        if (isFreshLogin && mApplicationVisible) {
            PresenceManager.getInstance().present();
        }
    }

    /**
     * Runs on the main thread before logout: stands down what performPostLoginSetup started.
     */
    @Override
    protected void preLogout() {
        super.preLogout();
        PresenceManager.getInstance().standby();
        ChatroomChannelCoordinator.getInstance().standby();
        ChatroomContentCoordinator.getInstance().standby();
        PlaceManager.getInstance().standby();
        LocationUpdater.getInstance().standby();
        ChatroomContentWriter.getInstance().shutdown();
    }

    /**
     * Runs in the background: clears the credentials and the account's local data.
     */
    @Override
    protected void logout(boolean shouldLaunchLogin) {
        AccountManager.getInstance().clearJsonWebToken();
        SharedPreferences.Editor editor = getPreferences().edit();
        for (String key : ACCOUNT_PREFERENCES) {
            editor.remove(key);
        }
        editor.commit();
        AccountManager.getInstance().clearCredentials();

        DatabaseManager databaseManager = DatabaseManager.getInstance();
        SQLiteDatabase db = databaseManager.getWritableDatabase();
        for (String table : DatabaseManager.getTableNames()) {
            db.delete(table, null, null);
            databaseManager.notifyDataChangeListeners(table);
        }

        super.logout(shouldLaunchLogin);
    }

    /**
     * Usable as soon as get() is, so also from the static initialisers of singletons.
     */
    public SharedPreferences getPreferences() {
        if (mPreferences == null) {
            mPreferences = getSharedPreferences(Constants.PREF_FILE_NAME, Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    /**
     * Null when encrypted storage is unavailable, which callers handle. The encrypted preferences
     * library is not among this build's dependencies, so it is unavailable here.
     */
    public SharedPreferences getEncryptedPreferences() {
        return null;
    }

    /**
     * True while at least one activity is started.
     */
    public boolean isApplicationVisible() {
        return mApplicationVisible;
    }

    /**
     * True while at least one activity is resumed.
     */
    public boolean isApplicationInForeground() {
        return mResumedActivityCount > 0;
    }

    public void addNotificationAwareComponent(NotificationAwareComponent component) {
        if (!mNotificationAwareComponents.contains(component)) {
            mNotificationAwareComponents.add(component);
        }
    }

    public void removeNotificationAwareComponent(NotificationAwareComponent component) {
        mNotificationAwareComponents.remove(component);
    }

    /**
     * Whether a component of the given class is registered, i.e. on screen and able to show what a
     * notification would.
     */
    public boolean isNotificationAwareComponentAvailable(Class<?> componentClass) {
        for (NotificationAwareComponent component : mNotificationAwareComponents) {
            if (componentClass.isInstance(component)) {
                return true;
            }
        }
        return false;
    }

    public String getGCMRegistrationId() {
        return getPreferences().getString(Constants.PREF_GCM_REGISTRATION_ID, "");
    }

    public void setGCMRegistrationId(String registrationId) {
        getPreferences().edit().putString(Constants.PREF_GCM_REGISTRATION_ID, registrationId).apply();
    }

    public int getRegisteredAppVersion() {
        return getPreferences().getInt(Constants.PREF_APP_VERSION, Integer.MIN_VALUE);
    }

    public void setRegisteredAppVersion(int appVersion) {
        getPreferences().edit().putInt(Constants.PREF_APP_VERSION, appVersion).apply();
    }

    public PowerManager getPowerManager() {
        if (mPowerManager == null) {
            mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }
        return mPowerManager;
    }

    @Override
    public String getAppUriScheme() {
        return APP_URI_SCHEME;
    }

    @Override
    public String getAppProtocol() {
        return APP_PROTOCOL;
    }

    /**
     * Tells the app (messages 117 and 118) when it comes on screen and leaves it, records when it
     * left, and keeps a logged-in user's presence in step.
     */
    private class VisibilityTracker extends BaseActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            super.onActivityResumed(activity);
            mResumedActivityCount++;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            super.onActivityPaused(activity);
            mResumedActivityCount = Math.max(0, mResumedActivityCount - 1);
        }

        @Override
        protected void onApplicationVisible() {
            super.onApplicationVisible();
            mApplicationVisible = true;
            ApplicationMessageCenter.getInstance().sendLocalMessage(
                    Message.obtain(null, Constants.ApplicationMessage.APPLICATION_FOREGROUNDED));
            if (AccountManager.getInstance().isLoggedIn()) {
                PresenceManager.getInstance().present();
            }
        }

        @Override
        protected void onApplicationNotVisible() {
            super.onApplicationNotVisible();
            mApplicationVisible = false;
            getPreferences().edit().putLong(Constants.PREF_APP_LAST_BACKGROUNDED, System.currentTimeMillis()).apply();
            ApplicationMessageCenter.getInstance().sendLocalMessage(
                    Message.obtain(null, Constants.ApplicationMessage.APPLICATION_BACKGROUNDED));
            if (AccountManager.getInstance().isLoggedIn()) {
                PresenceManager.getInstance().absent();
            }
        }
    }
}
