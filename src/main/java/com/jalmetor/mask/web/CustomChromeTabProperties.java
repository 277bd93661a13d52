/*
 * Builds Chrome Custom Tabs intents styled from the current theme. The constructor reads a toolbar
 * color and two icon resource ids once. createIntent uses them for the toolbar, slide animations,
 * the close icon and, on HTTPS pages only, a share button, then marks the app as referrer.
 */
package com.jalmetor.mask.web;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.jalmetor.mask.R;

public class CustomChromeTabProperties {

    private int mChromeToolbarColor;
    private int mChromeBackButtonResource;
    private int mChromeShareButtonResource;

    public CustomChromeTabProperties(Context context) {
        TypedArray themedAttributes = context.getTheme().obtainStyledAttributes(
                new int[] { R.attr.chromeTabToolbarColor, R.attr.chromeTabBackButton, R.attr.actionBarShare });
        mChromeToolbarColor = themedAttributes.getColor(0, 0);
        mChromeBackButtonResource = themedAttributes.getResourceId(1, 0);
        mChromeShareButtonResource = themedAttributes.getResourceId(2, 0);

        // The TypedArray must not be read after recycle, which is why every value is copied into a
        // field first.
        themedAttributes.recycle();
    }

    public CustomTabsIntent createIntent(Context context, String url, boolean isHttps) {
        // Request code 0 with FLAG_UPDATE_CURRENT means an existing matching pending intent has
        // its extras replaced by this URL; FLAG_IMMUTABLE stops the receiving app from altering
        // it.
        PendingIntent shareIntent = PendingIntent.getActivity(
                context, 0,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url).setType("text/plain"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        CustomTabsIntent.Builder ctBuilder = new CustomTabsIntent.Builder()
                .setToolbarColor(mChromeToolbarColor)
                .setStartAnimations(context, R.anim.slide_in_right_to_left_200, R.anim.slide_out_right_to_left_200)
                .setExitAnimations(context, R.anim.slide_in_left_to_right_200, R.anim.slide_out_left_to_right_200)
                .setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), mChromeBackButtonResource));

        if (isHttps) ctBuilder.setActionButton( BitmapFactory.decodeResource(context.getResources(), mChromeShareButtonResource),
                                                context.getString(R.string.bttn_share),
                                                shareIntent);

        CustomTabsIntent intent = ctBuilder.build();
        intent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));

        return intent;
    }
}
