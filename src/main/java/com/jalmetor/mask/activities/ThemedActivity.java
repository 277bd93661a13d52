/*
 * Subclasses opt in through isThemed and turn the stored "app_theme" preference, which may be
 * null, into a style resource through getTheme(String). A result of zero or less keeps the current
 * theme.
 */
package com.jalmetor.mask.activities;

import android.content.res.TypedArray;
import android.os.Bundle;

import com.jalmetor.mask.Application;

/**
 * Applies the chosen app theme and its window colors when the Activity is created.
 */
public class ThemedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isThemed()) {
            final int theme = getTheme(Application.get().getPreferences().getString("app_theme", null));
            if (theme > 0) {
                setTheme(theme);

                // applies window color things
                final TypedArray availableStylesFromChosenTheme = getTheme().obtainStyledAttributes(
                        new int[] {
                                android.R.attr.windowBackground,
                                android.R.attr.statusBarColor
                        }
                );

                // The no-argument getTheme() used above is the activity's Resources.Theme, now
                // resolved from the style just set; a missing window background falls back to 0.
                final int windowBackground = availableStylesFromChosenTheme.getResourceId(0, 0);
                // If the theme has no status bar color, 0xff << 24 gives opaque black: alpha 0xff
                // with all RGB bits zero.
                final int statusBarColor = availableStylesFromChosenTheme.getColor(1, 0xff << 24);
                getWindow().setBackgroundDrawableResource(windowBackground);
                getWindow().setStatusBarColor(statusBarColor);

                // make sure you recycle!
                availableStylesFromChosenTheme.recycle();
            }
        }
    }

    /**
     * Returning 0 means no theme, so the themed block in onCreate is skipped.
     */
    protected int getTheme(final String appTheme) {
        return 0;
    }

    protected boolean isThemed() {
        return false;
    }
}
