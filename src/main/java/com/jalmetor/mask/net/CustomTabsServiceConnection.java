/*
 * Keeps the Custom Tabs client handed over when the browser service binds. On connection it warms
 * up the browser and opens one session with no callback. getClient returns null before connecting
 * and after a disconnect, while getSession keeps the last session.
 */
package com.jalmetor.mask.net;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsSession;

public class CustomTabsServiceConnection extends androidx.browser.customtabs.CustomTabsServiceConnection {

    /**
     * Package name to pass when binding to the browser's Custom Tabs service.
     */
    public static final String CHROME_PACKAGE_TO_BIND = "com.android.chrome";

    private CustomTabsClient mClient;
    private CustomTabsSession mSession;

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        mClient = client;
        // Warmup flags are 0. The session is created right after warmup.
        mClient.warmup(0L);
        mSession = mClient.newSession(null);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mClient = null;
    }

    public CustomTabsClient getClient() {
        return mClient;
    }

    public CustomTabsSession getSession() {
        return mSession;
    }
}
