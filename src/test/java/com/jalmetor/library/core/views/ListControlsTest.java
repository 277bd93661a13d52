/*
 * Robolectric tests for the kit's list-like views: the tiled list, the alphabet indexer overlay,
 * the wrappable view, the gallery and the month calendar. Most tests take their view from the
 * layout that KitExample.show puts into a fresh activity. They let the main looper run so that
 * layout happens, then check child positions, listener calls or text. idle moves virtual time
 * forward so that scrolls, animations and delayed hides finish.
 */
package com.jalmetor.library.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.jalmetor.library.KitExample;
import com.jalmetor.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** The kit's list controls, as laid out in the kit example. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListControlsTest {
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Field initializers run in declaration order, so mActivity exists when the kit layout is
     * shown in it here.
     */
    private final View mRoot = KitExample.show(mActivity);

    @Test
    public void tiledListViewLaysOutRowsOfTilesAndScrolls() {
        TiledListView tiles = mRoot.findViewById(R.id.kit_tiles);
        // Runs the pending layout so that getHeight and the children's positions are set.
        idle(0);
        // Each tile is TILE_LONG / 3 wide, and the three rows share the view's height.
        int width = TiledListView.TILE_LONG / 3;
        int rowHeight = tiles.getHeight() / 3;

        // Item n goes to row n % 3, row 0 at the bottom, each row filled up to the view's width
        View first = tiles.findViewWithTag(0);
        assertEquals(0, first.getLeft());
        // Item 0 is in row 0, which is the bottom row, so its top is 2 * rowHeight. Item 2 is in
        // row 2, at the top. Item 3 wraps back to row 0 in the second column, at left = width.
        assertEquals(2 * rowHeight, first.getTop());
        assertEquals(0, tiles.findViewWithTag(2).getTop());
        assertEquals(width, tiles.findViewWithTag(3).getLeft());
        assertEquals(first.getTop(), tiles.findViewWithTag(3).getTop());
        // Item 9 is in row 0, fourth column (9 % 3 = 0, 9 / 3 = 3), at left 3 * width, so it is
        // not laid out yet.
        assertNull(tiles.findViewWithTag(9));

        // Scrolling to the end of the rows brings in their last tiles
        tiles.scrollTo(4 * width - TiledListView.TILE_LONG);
        idle(1000);
        View last = tiles.findViewWithTag(9);
        assertNotNull(last);
        // Item 9 sits straight after item 6 in the same bottom row.
        assertEquals(tiles.findViewWithTag(6).getRight(), last.getLeft());
        assertEquals(first.getTop(), last.getTop());
    }

    @Test
    public void alphabetIndexerJumpsToALetter() {
        AlphabetIndexerOverlay overlay = mRoot.findViewById(R.id.kit_alphabet);
        AlphabetIndexer indexer = overlay.getAlphabetIndexer();
        MatrixCursor names = new MatrixCursor(new String[]{"_id", "name"});
        // "miller" is lower case, so the section lookup has to match letters regardless of case.
        String[] sorted = {"Adams", "Baker", "Brown", "Clark", "Davis", "Evans", "miller", "Moore", "Smith", "Young"};
        for (int i = 0; i < sorted.length; i++) {
            names.addRow(new Object[]{i, sorted[i]});
        }
        // Column 1, the name column, is the one that is indexed.
        indexer.setCursor(names, 1);

        // Sections count letters from A = 0, so C is 2, M is 12 and Z is 25. With no name under Z,
        // the answer is 10, the row count.
        assertEquals(6, indexer.getPositionForSection(12));   // M: first name starting with m or M
        assertEquals(3, indexer.getPositionForSection(2));    // C
        assertEquals(10, indexer.getPositionForSection(25));  // Z: none, so past the end
        assertEquals(12, indexer.getSectionForPosition(7));   // Moore is under M
        // After the lookups the cursor is back where it started, before the first row.
        assertEquals(-1, names.getPosition());

        // Touching the letter M tells the listener and shows M over the list for a moment
        idle(0);
        List<String> letters = new ArrayList<>();
        // Each index change is logged as index followed by letter, so touching M logs "12M".
        overlay.setOnIndexChangeListener((prev, prevLetter, index, letter) -> letters.add(index + letter));
        View m = indexer.findViewById(R.id.container);
        // Child 12 of the container is taken as M, counting one child per letter from A.
        View letterM = ((android.view.ViewGroup) m).getChildAt(12);
        MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                letterM.getLeft() + letterM.getWidth() / 2f, letterM.getTop() + letterM.getHeight() / 2f, 0);
        indexer.dispatchTouchEvent(down);
        assertEquals(List.of("12M"), letters);
        // The overlay's second child is the large letter shown over the list.
        TextView shown = (TextView) overlay.getChildAt(1);
        assertEquals("M", shown.getText().toString());
        assertTrue(shown.isShown());
        // Within 750 ms the shown letter is hidden again.
        idle(750);
        assertEquals(View.GONE, shown.getVisibility());
    }

    @Test
    public void wrappableViewGivesEachItemAViewOfItsTypeAndScrollsToOne() {
        // A separate activity lets the wrappable view be the whole content at 300 x 300 px instead
        // of sitting in the kit layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WrappableView words = new WrappableView(activity);
        // Even items are plain text, odd ones check marks, each inflated against the view
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return 30; }
            public Object getItem(int position) { return "word " + position; }
            public long getItemId(int position) { return position; }
            public int getViewTypeCount() { return 2; }
            // With two view types, a convertView that comes back is of the same type as the
            // position, which the TextView cast and the CheckedTextView check depend on.
            public int getItemViewType(int position) { return position % 2; }
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(activity).inflate(position % 2 == 0
                        ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_checked, parent, false));
                view.setText("word " + position);
                return view;
            }
        };
        words.setAdapter(adapter);
        activity.setContentView(words, new ViewGroup.LayoutParams(300, 300));
        idle(0);
        // The data changes after the first layout, so the scroll below is requested while a new
        // layout is still pending.
        adapter.notifyDataSetChanged();
        // Asked for before the data change is laid out, the scroll waits for that layout
        words.smoothScrollToPosition(29);
        idle(1000);
        // Robolectric draws no frames: one drawn here moves the scroll to its end
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));

        assertTrue(words.getChildCount() > 1);
        int lastBottom = 0;
        for (int i = 0; i < words.getChildCount(); i++) {
            TextView item = (TextView) words.getChildAt(i);
            // The position is read back from the text after the five characters of "word ".
            int position = Integer.parseInt(item.getText().toString().substring(5));
            // Odd positions must show check-mark views and even ones plain text, so no view was
            // reused across types.
            assertEquals(position % 2 == 1, item instanceof CheckedTextView);
            lastBottom = position == 29 ? item.getBottom() : lastBottom;
        }
        // lastBottom stays 0 unless item 29 was found. Its bottom must also lie inside the
        // scrolled visible area.
        assertTrue(lastBottom > 0 && lastBottom <= words.getScrollY() + words.getHeight());
    }

    @Test
    public void ecoGallerySelectsATappedItem() {
        EcoGallery gallery = mRoot.findViewById(R.id.kit_gallery);
        List<Integer> selected = new ArrayList<>();
        gallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
                selected.add(position);
            }

            @Override
            public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
                selected.add(-1);
            }
        });
        idle(0);
        // Its third child, a little way to the right of the first item.
        View third = gallery.getChildAt(2);

        long down = SystemClock.uptimeMillis();
        float x = third.getLeft() + 10;
        // The tap lands 10 px inside the item's left edge, 10 px from the top.
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The finger lifts 50 ms after going down, which makes this a short tap.
        gallery.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, 10, 0));
        // 500 ms lets the gallery scroll the tapped item into place.
        idle(500);

        assertEquals(2, gallery.getSelectedItemPosition());
        // The selected item ends up scrolled to the gallery's left edge.
        assertEquals(0, gallery.getSelectedView().getLeft());
        // Position 0 is heard before the tap's 2, from the selection made when the pending layout
        // ran.
        assertEquals(List.of(0, 2), selected);
    }

    @Test
    public void calendarShowsTheMonthAndMovesByMonths() {
        // Built on its own, not attached to the activity.
        BaseCalendarView calendar = new KitExample.MonthView(mActivity);
        Calendar today = Calendar.getInstance();
        BaseCalendarView.rollToFirstOfMonth(today);
        // Today's date, with the time of day that rollToFirstOfMonth leaves, so it can compare
        // equal to the selected date.
        today.set(Calendar.DATE, Calendar.getInstance().get(Calendar.DATE));
        // This month: today's cell is selected
        assertEquals(today.getTime(), calendar.getSelectedDate());
        assertEquals(calendar.getTodayView(), calendar.getSelectedView());

        // Configuring for a day in February 2024 moves the month to that of the date and selects
        // nothing.
        calendar.configureCalendar(new GregorianCalendar(2024, Calendar.FEBRUARY, 10).getTime());
        assertNull(calendar.getSelectedDate());
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 1).getTime(), calendar.getFirstOfMonthDate());
        // The grid starts on the Sunday before the 1st
        View firstCell = calendar.findViewWithTag("week0");
        // 1 February 2024 is a Thursday, so the first week's cell is Sunday 28 January.
        assertEquals("28", ((TextView) ((android.view.ViewGroup) firstCell).getChildAt(0)).getText().toString());

        calendar.monthForward();
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 1).getTime(), calendar.getFirstOfMonthDate());
        // The header shows the new month formatted as "MMMM yyyy".
        assertEquals(DateFormat.format("MMMM yyyy", calendar.getFirstOfMonthDate()).toString(),
                ((TextView) calendar.getHeader()).getText().toString());
        // Two steps back from March cross February into January.
        calendar.monthBackward();
        calendar.monthBackward();
        assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 1).getTime(), calendar.getFirstOfMonthDate());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
