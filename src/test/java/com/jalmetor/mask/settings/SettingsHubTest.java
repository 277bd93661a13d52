/*
 * Opens the settings hub from the main screen's settings button and checks its grid. The grid must
 * have six tiles, with the last labelled logout. The first five must each start their own screen
 * with the matching list type extra. Confirming logout must restart the app at SplashActivity and
 * leave the account signed out.
 */
package com.jalmetor.mask.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.SplashActivity;
import com.jalmetor.mask.credentials.AccountManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {

    @Test
    public void theDrawersSettingsOpenSixTilesThatEachOpenTheirScreenAndLogoutSignsOut() {
        Backend.signIn("hub@example.com", "Hub");
        // SettingsListsTest shows that clearing this preference starts the main tooltip
        // walkthrough; setting it before MainActivity starts keeps the walkthrough from starting
        // here.
        Application.get().getPreferences().edit().putBoolean("main_tooltip_walkthrough_tour_shown", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        main.findViewById(R.id.settings).performClick();
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof SettingsHubFragment);
        GridView grid = main.findViewById(R.id.grid);
        // The test waits for six laid-out children because the taps below use getChildAt, not the
        // adapter.
        Backend.waitFor(() -> grid.getChildCount() == 6);
        assertEquals(main.getString(R.string.logout), ((TextView) grid.getChildAt(5).findViewById(R.id.text)).getText().toString());

        // Entry 2 is null because that tile opens ThemeSelectorActivity, which gets no list type;
        // reading the missing extra returns null and so matches. Tile 5, logout, is left out of
        // the loop.
        SettingsListActivity.SettingsListDataType[] lists = {SettingsListActivity.SettingsListDataType.ACCOUNT,
                SettingsListActivity.SettingsListDataType.LOCATION, null, SettingsListActivity.SettingsListDataType.FEEDBACK,
                SettingsListActivity.SettingsListDataType.ABOUT};
        for (int tile = 0; tile < lists.length; tile++) {
            grid.performItemClick(grid.getChildAt(tile), tile, 0);
            // getNextStartedActivity removes the intent it returns, so each pass sees only what
            // its own tap started.
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(tile == 2 ? ThemeSelectorActivity.class.getName() : SettingsListActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(lists[tile], opened.getSerializableExtra("com.jalmetor.EXTRA_TRIGGER_VIEW_ID"));
        }

        grid.performItemClick(grid.getChildAt(5), 5, 0);
        Backend.waitFor(() -> main.getFragmentManager().findFragmentByTag("LogoutDialog") != null);
        AlertDialog logout = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("LogoutDialog")).getDialog();
        logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it found, since captured locals must
        // be effectively final.
        Intent[] restart = new Intent[1];
        // The intent is stored inside the condition because it has already been removed; calling
        // getNextStartedActivity again would not return it.
        Backend.waitFor(() -> (restart[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(SplashActivity.class.getName(), restart[0].getComponent().getClassName());
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }
}
