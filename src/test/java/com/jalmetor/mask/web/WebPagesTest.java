package com.jalmetor.mask.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.notifications.NotificationUrlRoutingActivity;
import com.jalmetor.mask.objects.TempAppNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * setup() runs the router's whole launch, so the activity it chose has already been started
     * when the intent is read.
     */
    private static Intent openSponsoredLink(String url) {
        TempAppNotification notification = new TempAppNotification();
        notification.mTitle = "Offer";
        notification.mContent = "Today only";
        notification.mClickUrl = url;
        NotificationUrlRoutingActivity router = Robolectric.buildActivity(NotificationUrlRoutingActivity.class,
                new Intent().putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", notification)).setup().get();
        return shadowOf(router).getNextStartedActivity();
    }

    @Test
    public void pagesOpenInTheAppsWebViewAndLinksInACustomTabOrTheWebViewWithoutOne() {
        // The in-app web page: loads its URL under its title; app links leave it
        SimpleWebViewActivity page = Robolectric.buildActivity(SimpleWebViewActivity.class,
                new Intent().setData(Uri.parse("http://product-site.example/terms"))
                        .putExtra("com.jalmetor.EXTRA_TAG_TITLE", "Terms")).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertEquals("http://product-site.example/terms", shadowOf(web).getLastLoadedUrl());
        assertEquals("Terms", page.getTitle().toString());
        // false means the WebView loads this page itself.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://product-site.example/privacy"));
        // true means the client handled the link itself; the next lines check that it started a
        // VIEW intent for the same URI and finished the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mask://settings_location_mode"));
        Intent appLink = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, appLink.getAction());
        assertEquals("mask://settings_location_mode", appLink.getDataString());
        assertTrue(page.isFinishing());

        // A sponsored notification's link: the in-app web page while no browser is installed...
        shadowOf(Application.get()).checkActivities(true);
        Intent fallback = openSponsoredLink("news.example/today");
        assertEquals(SimpleWebViewActivity.class.getName(), fallback.getComponent().getClassName());
        assertEquals("http://news.example/today", fallback.getDataString());

        // ...and a Custom Tab once there is one
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // A browser activity is registered; the filter below makes it answer VIEW https intents
        // with the DEFAULT and BROWSABLE categories, as a browser does.
        shadowOf(Application.get().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(Application.get().getPackageManager()).addIntentFilterForActivity(browser, filter);
        Intent tab = openSponsoredLink("https://news.example/today");
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://news.example/today", tab.getDataString());
        // EXTRA_SESSION marks a Custom Tabs intent, and the referrer names the app's own package.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(Uri.parse("android-app://com.jalmetor.mask"), tab.getParcelableExtra(Intent.EXTRA_REFERRER));
    }
}
