/*
 * Drives MainActivity's left drawer as a signed-in user. It clicks each drawer row in turn and
 * waits until the middle container holds that row's fragment and the toolbar shows its title. Then
 * it opens the invite dialog, picks its email and SMS items, and checks the SENDTO intents they
 * start. While waiting, openDrawer and waitDrawing keep drawing the window so the drawer moves;
 * MainActivityBackTest reuses both.
 */
package com.jalmetor.mask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsService;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.contacts.ContactsTabFragment;
import com.jalmetor.mask.location.dashboard.CheckInDashboardFragment;
import com.jalmetor.mask.notifications.NotificationsViewerFragment;
import com.jalmetor.mask.settings.SettingsHubFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

// Real text measurement: the friends screens' AlphabetIndexer sizes its letters until they fit.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class DrawerNavigationTest {

    @Test
    public void eachLeftPanelItemOpensItsScreenAndInviteOffersEmailOrSms() {
        Backend.signIn("grace@example.com", "Grace");
        // No browser here offers a Custom Tabs service, so the notifications screen's binding fails.
        shadowOf(Application.get()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the chatroom, the screen shown after sign-in, so each pick starts from a
        // settled main screen.
        Backend.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment);

        pick(main, R.id.checkin_manager, CheckInDashboardFragment.class, R.string.checkin_manager_title);
        pick(main, R.id.friends, ContactsTabFragment.class, R.string.friends_title);
        pick(main, R.id.notifications, NotificationsViewerFragment.class, R.string.notifications_title);
        pick(main, R.id.settings, SettingsHubFragment.class, R.string.settings_title);
        // Ends back on the chatroom, whose toolbar title is the app name.
        pick(main, R.id.chatroom, ChatroomFragment.class, R.string.app_name);

        // Item 0 of the invite dialog is the email choice, item 1 the SMS one.
        Intent email = invite(main, 0);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The data is the bare scheme with no address; the body comes from a string resource in
        // EXTRA_TEXT.
        assertEquals("mailto:", email.getDataString());
        assertEquals(main.getString(R.string.tell_friend_email_body), email.getStringExtra(Intent.EXTRA_TEXT));

        Intent sms = invite(main, 1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        // The SMS text rides in the "sms_body" extra, not in EXTRA_TEXT.
        assertEquals(main.getString(R.string.tell_friend_sms_body), sms.getStringExtra("sms_body"));
    }

    /**
     * Backend.waitFor, drawing the screen at each step as the host's frames would: a drawer only
     * slides while it is drawn.
     */
    public static void waitDrawing(Activity activity, BooleanSupplier condition) {
        View screen = activity.getWindow().getDecorView();
        // At least 1x1, because Bitmap.createBitmap rejects a zero width or height before the
        // window is laid out. The canvas is made once and reused for every frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888));
        Backend.waitFor(() -> {
            // Draws before testing, so each looper step also gets a frame.
            screen.draw(canvas);
            return condition.getAsBoolean();
        });
    }

    public static void openDrawer(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer);
        // Only starts the slide; the drawer counts as open once the drawing loop has moved it all
        // the way.
        drawer.openDrawer(Gravity.START);
        waitDrawing(main, () -> drawer.isDrawerOpen(Gravity.START));
    }

    private static void pick(MainActivity main, int row, Class<?> screen, int title) {
        openDrawer(main);
        main.findViewById(row).performClick();
        // The fragment change may need several looper passes, and drawing keeps the drawer moving
        // meanwhile.
        waitDrawing(main, () -> screen.isInstance(main.getFragmentManager().findFragmentById(R.id.middle_container)));
        assertEquals(main.getString(title), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
    }

    private static Intent invite(MainActivity main, int choice) {
        openDrawer(main);
        main.findViewById(R.id.invite).performClick();
        // Requires a showing dialog, so a dismissed dialog from an earlier invite is not taken for
        // the new one.
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.invite_buddies_title), shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(choice);
        // Peek waits without consuming the intent; get then removes it, so the next invite reads
        // only its own intent.
        Backend.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }
}
