/*
 * Checks the card tutorials of the chatroom finder and the chatroom address editor. Each screen
 * must show a CardBasedTutorialFragment in its R.id.tutorial container on first launch, with five
 * cards whose texts are checked on the current page. The finder's tour is dismissed with got-it,
 * after which the search bar tooltip appears and a shown flag is stored; the help container then
 * reopens it. The address editor's tour is closed with x, which stores its own flag, shows no
 * tooltip and leaves help visible. tour, assertCard and shown only read views and wait on them.
 */
package com.jalmetor.mask.location.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Backend;
import com.jalmetor.mask.R;
import com.jalmetor.mask.location.mapping.ChatroomFinderActivity;
import com.jalmetor.mask.location.mapping.UpdateChatroomAddressActivity;
import com.jalmetor.mask.objects.TempGeofencedLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardTutorialTest {

    /**
     * The finder's tour opens by itself the first time, pages through its cards and, once done,
     * points at the search bar; the address picker's tour opens the first time and closes with x.
     */
    @Test
    public void theToursOpenOnceAndCloseWithGotItOrX() {
        Backend.signIn("hal@example.com", "Hal");
        ChatroomFinderActivity finder = Robolectric.buildActivity(ChatroomFinderActivity.class).setup().get();
        ViewPager cards = tour(finder);
        // Cards are indexed 0 to 4; the jump without animation settles the scroll position at
        // once, which shown relies on to pick the current page.
        assertEquals(5, cards.getAdapter().getCount());
        assertCard(finder, cards, R.string.welcome, R.string.this_is_where_you_can_find_existing_chatrooms);
        cards.setCurrentItem(4, false);
        assertCard(finder, cards, R.string.pinpoint, R.string.tap_the_pinpoint_button_to_find);
        finder.findViewById(R.id.tutorial).findViewById(R.id.bttn_got_it).performClick();
        // The fragment must be removed from the container before the tooltip is expected.
        Backend.waitFor(() -> finder.getFragmentManager().findFragmentById(R.id.tutorial) == null);
        Backend.waitFor(() -> finder.findViewById(R.id.searchbar_tooltip).getVisibility() == View.VISIBLE);
        // The flag is read straight from the app's preferences under this exact key, so renaming
        // the key breaks this check.
        assertTrue(Application.get().getPreferences().getBoolean("location_finder_tour_shown", false));
        // Help brings it back.
        finder.findViewById(R.id.help_container).performClick();
        // Help reopens the tour even though the shown flag is now set.
        tour(finder);

        Intent edit = new Intent(Application.get(), UpdateChatroomAddressActivity.class).putExtra(
                "com.jalmetor.EXTRA_PREPOPULATED_DATA", new TempGeofencedLocation(40.0, -74.0, "1 Main St", 40.0, -74.0, 50.0));
        // This screen needs a prepopulated location extra to start; the test gives it a
        // TempGeofencedLocation.
        UpdateChatroomAddressActivity picker = Robolectric.buildActivity(UpdateChatroomAddressActivity.class, edit).setup().get();
        ViewPager pickerCards = tour(picker);
        assertEquals(5, pickerCards.getAdapter().getCount());
        assertCard(picker, pickerCards, R.string.welcome, R.string.this_is_where_you_can_change_the_address);
        picker.findViewById(R.id.tutorial).findViewById(R.id.bttn_x).performClick();
        Backend.waitFor(() -> picker.getFragmentManager().findFragmentById(R.id.tutorial) == null);
        assertTrue(Application.get().getPreferences().getBoolean("update_chatroom_address_tour_shown", false));
        // Closing with x leaves the tooltip hidden, unlike got-it on the finder.
        assertFalse(picker.findViewById(R.id.searchbar_tooltip).isShown());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.help_container).getVisibility());
    }

    /**
     * Waits for three things together: a fragment of the right type in R.id.tutorial, a visible
     * container, and an inflated carousel; the carousel is then returned as a ViewPager through
     * findViewById's inferred type.
     */
    private static ViewPager tour(Activity activity) {
        Backend.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.tutorial) instanceof CardBasedTutorialFragment
                && activity.findViewById(R.id.tutorial).isShown()
                && activity.findViewById(R.id.tutorial).findViewById(R.id.carousel) != null);
        return activity.findViewById(R.id.tutorial).findViewById(R.id.carousel);
    }

    private static void assertCard(Activity activity, ViewPager cards, int title, int description) {
        // Waits instead of asserting once because pages may be laid out after a page change; both
        // title and description must be on the current page.
        Backend.waitFor(() -> shown(cards, activity.getString(title)) && shown(cards, activity.getString(description)));
    }

    /** Whether the card on the pager's current page shows the text. */
    private static boolean shown(ViewPager cards, String text) {
        // A ViewPager keeps off-screen neighbour pages as children, so each child is tested
        // against the scroll position.
        for (int i = 0; i < cards.getChildCount(); i++) {
            View page = cards.getChildAt(i);
            TextView title = page.findViewById(R.id.title);
            TextView description = page.findViewById(R.id.description);
            // A page counts as current when its left edge is within 2 pixels of scrollX; with
            // 480-pixel pages and no margin, page 4 has scrollX 1920 and only the child laid out
            // at left 1920 matches.
            boolean current = Math.abs(page.getLeft() - cards.getScrollX()) < 2;
            if (current && ((title != null && text.contentEquals(title.getText()))
                    || (description != null && text.contentEquals(description.getText())))) {
                return true;
            }
        }
        return false;
    }
}
