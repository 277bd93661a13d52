/*
 * Checks ThemeSelectorActivity's two rows and its save action. Row 0, the day theme, rejects a tap
 * with an unavailable toast and stays unfilled. Row 1 starts filled and stays filled when tapped.
 * Saving finishes the screen with no restart dialog and no stored app_theme value. filled() reads
 * the FillBubble state of a row's bubble view.
 */
package com.jalmetor.mask.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.jalmetor.library.core.views.FillBubble;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThemeSelectorTest {

    private static boolean filled(ListView list, int row) {
        return ((FillBubble) list.getChildAt(row).findViewById(R.id.bubble)).isBubbleFilled();
    }

    @Test
    public void onlyTheNightThemeCanBeChosenSoSavingKeepsItWithoutARestart() {
        ThemeSelectorActivity selector = Robolectric.buildActivity(ThemeSelectorActivity.class).setup().get();
        // Pending main-looper work runs first so the rows exist as children before getChildAt
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = selector.findViewById(R.id.listview);
        assertEquals(selector.getString(R.string.day_title), ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertTrue(filled(list, 1));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(selector.getString(R.string.this_theme_is_currently_unavailable), ShadowToast.getTextOfLatestToast());
        // Row 0 stays unfilled after the tap, so the rejected choice changes no selection.
        assertFalse(filled(list, 0));
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertTrue(filled(list, 1));

        ((Toolbar) selector.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.save, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selector.isFinishing());
        assertNull(selector.getFragmentManager().findFragmentByTag("ShowRestartDialog"));
        // Null means nothing was written under app_theme, so keeping the night theme stores no
        // value.
        assertNull(Application.get().getPreferences().getString("app_theme", null));
    }
}
