/*
 * Opens the FAQ from the chatroom's help menu on MainActivity. It then taps links inside expanded
 * answers by sending a real touch down and up at the link's position in the text layout; native
 * graphics mode gives that layout real positions. The intents are checked: the settings link
 * resolves to InAppUriRoutingActivity, which opens location settings and finishes. The two links
 * in the last answer resolve to PlaceRequesterActivity with launch URIs 2 and 1.
 */
package com.jalmetor.mask.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.InAppUriRoutingActivity;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.location.dashboard.PlaceRequesterActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaqTest {

    /**
     * A ListView has child views only for rows on screen, so the row's adapter position is matched
     * against each child. It fails, naming the visible range, if the row is scrolled away.
     */
    private static View rowView(ListView list, int row) {
        for (int child = 0; child < list.getChildCount(); child++) {
            if (list.getPositionForView(list.getChildAt(child)) == row) {
                return list.getChildAt(child);
            }
        }
        throw new AssertionError("row " + row + " not on screen: " + list.getFirstVisiblePosition() + ".." + list.getLastVisiblePosition());
    }

    /** Expands FAQ row {@code row} and taps link {@code index} of its answer, as a finger would; returns the started intent. */
    private static Intent tapLink(FaqActivity faq, int row, int index) {
        ListView list = faq.findViewById(android.R.id.list);
        // Scrolling to the row and idling a second lets layout settle before the row's view is
        // looked up.
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The row is clicked only if the list does not report it checked, so a row already opened
        // by an earlier call is not clicked again.
        if (!list.isItemChecked(row)) {
            list.performItemClick(rowView(list, row), row, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        TextView answer = rowView(list, row).findViewById(R.id.answer);
        Spanned text = (Spanned) answer.getText();
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[index];
        // One character into the link, so the point falls inside the span rather than on its edge.
        int offset = text.getSpanStart(link) + 1;
        Layout layout = answer.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout positions are relative to the text, so the view's total padding is added. Here y
        // is the middle of the link's line.
        float x = layout.getPrimaryHorizontal(offset) + answer.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + answer.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap on the text view.
        answer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        answer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return shadowOf(faq).getNextStartedActivity();
    }

    @Test
    public void theChatroomHelpMenuOpensTheFaqWhoseLinksReachLocationSettingsAndChatroomRequests() {
        Backend.signIn("faq@example.com", "Asker");
        Application.get().getPreferences().edit().putBoolean("main_tooltip_walkthrough_tour_shown", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.help, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment chatroom = main.getFragmentManager().findFragmentById(R.id.middle_container);
        AlertDialog help = (AlertDialog) ((DialogFragment) chatroom.getChildFragmentManager().findFragmentByTag("HelpDialog")).getDialog();
        // The fourth help item starts FaqActivity.
        shadowOf(help).clickOnItem(3);
        Intent faqIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(FaqActivity.class.getName(), faqIntent.getComponent().getClassName());

        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, faqIntent).setup().get();
        // Ten FAQ entries are expected.
        assertEquals(10, ((ListView) faq.findViewById(android.R.id.list)).getCount());

        // First link in the answer of row 1.
        Intent settingsLink = tapLink(faq, 1, 0);
        assertEquals("mask://settings_location_mode", settingsLink.getDataString());
        assertEquals(InAppUriRoutingActivity.class.getName(), faq.getPackageManager().resolveActivity(settingsLink, 0).activityInfo.name);
        InAppUriRoutingActivity router = Robolectric.buildActivity(InAppUriRoutingActivity.class, settingsLink).setup().get();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(router).getNextStartedActivity().getAction());
        assertTrue(router.isFinishing());

        // Row 9, the last entry, holds two links: link 0 leads to createLaunchUri(2) and link 1 to
        // createLaunchUri(1), hence 2 - link.
        for (int link = 0; link < 2; link++) {
            Intent request = tapLink(faq, 9, link);
            assertEquals(PlaceRequesterActivity.createLaunchUri(2 - link), request.getData());
            assertEquals(PlaceRequesterActivity.class.getName(), faq.getPackageManager().resolveActivity(request, 0).activityInfo.name);
        }
    }
}
