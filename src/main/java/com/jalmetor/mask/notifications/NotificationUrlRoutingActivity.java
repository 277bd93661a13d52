package com.jalmetor.mask.notifications;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ThemedActivity;
import com.jalmetor.mask.analytics.AnalyticsManager;
import com.jalmetor.mask.objects.TempAppNotification;
import com.jalmetor.mask.web.CustomChromeTabProperties;
import com.jalmetor.mask.web.WebHelperKt;

/**
 * This activity is used to handle URL routing from system notifications that
 * have a URL associated with them. The notification passed in the intent has its
 * URL opened in a Chrome custom tab.
 */
public class NotificationUrlRoutingActivity extends ThemedActivity {

    CustomChromeTabProperties mChromeTabProperties;

    /**
     * Stays false until the first onResume, which comes straight after onCreate has launched the
     * tab, so that resume must not finish the activity.
     */
    boolean mResumedAlready;
    /**
     * Set only after the tab is launched; a later resume finishes the activity only when this is
     * true.
     */
    boolean mChromeTabLaunched;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Go ahead and get the temporary notification */
        final TempAppNotification temp = getIntent().getParcelableExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA");
        // Runs before the URL check, so the notification is untracked even when there is no URL
        // and the activity finishes at once.
        untrackNotification();

        /* Launch the external URL */
        launchNotificationExternally(temp);
    }

    @Override
    protected boolean isThemed() {
        return true;
    }

    @Override
    protected int getTheme(String currentTheme) {
        return ThemeManager.getInstance().getTheme(currentTheme, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        /**
         * The first resume is skipped; on a later resume, after the Chrome tab has been
         * launched, the activity is finished.
         */
        if (!mResumedAlready) {
            mResumedAlready = true;
        } else if (mChromeTabLaunched) {
            finish();
        }
    }

    /**
     * Remove the notification from persistence that this activity is working on.
     */
    private void untrackNotification() {
        final String tag = getIntent().getStringExtra("com.jalmetor.EXTRA_NOTIFICATION_TAG");
        final int notificationType = getIntent().getIntExtra("com.jalmetor.EXTRA_NOTIFICATION_TYPE", -1);

        // A missing type extra reads as -1, and type 0 is also skipped; a tag alone is not enough
        // to untrack.
        if (tag != null && notificationType > 0) {
            NotificationManager.get().untrackSpecificManuallyGeneratedNotification(tag, notificationType);
        }
    }

    /**
     * Launch the URL associated with a given {@link TempAppNotification}.
     * @param notification The notification to launch the URL for.
     */
    private void launchNotificationExternally(TempAppNotification notification) {
        // With no URL there is nothing to show, so the activity closes instead of waiting for a
        // resume.
        if (TextUtils.isEmpty(notification.mClickUrl)) {
            finish();
            return;
        }

        String url = notification.mClickUrl;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        mChromeTabProperties = new CustomChromeTabProperties(this);
        WebHelperKt.launchCustomTabsIntent(this, mChromeTabProperties.createIntent(this, url, true), Uri.parse(url));

        /* Log the sponsored content as clicked */
        AnalyticsManager.getInstance().logSponsoredContentClicked(notification, true);
        // Set after launching, so the resume that follows the user's return from the tab finishes
        // the activity.
        mChromeTabLaunched = true;
    }
}
