/*
 * Stores the night theme under the key the theme selector uses, starts the selector screen, and
 * checks three things: the status bar colour and the decor background come from that theme's
 * colour resources, and the screen has a support action bar.
 */
package com.jalmetor.mask.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.ColorDrawable;

import androidx.core.content.ContextCompat;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.settings.ThemeSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemedActivityTest {

    @Test
    public void theChosenThemeColoursTheWindow() {
        // As the theme selector stores it.
        Application.get().getPreferences().edit().putString("app_theme", "theme_night").commit();

        // The preference is committed before the activity is built, so it is already in place when
        // the screen applies its theme.
        ThemeSelectorActivity screen = Robolectric.buildActivity(ThemeSelectorActivity.class).setup().get();

        assertEquals(ContextCompat.getColor(screen, R.color.color_primary_dark), screen.getWindow().getStatusBarColor());
        // The decor background is cast to ColorDrawable, so this check expects the theme to give a
        // plain colour background.
        assertEquals(ContextCompat.getColor(screen, R.color.window_background),
                ((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor());
        assertNotNull(screen.getSupportActionBar());
    }
}
