/*
 * Robolectric tests for the kit's touch controls, each taken from the kit example layout. They
 * send synthetic touches through drag and send, or call click and simulate methods, then check
 * child positions and the listener calls. drag is package-visible, so other tests in the package
 * can use it.
 */
package com.jalmetor.library.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jalmetor.library.KitExample;
import com.jalmetor.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The kit's touch controls, as laid out in the kit example. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchControlsTest {
    /**
     * The kit layout is shown in a fresh activity for each test, and only its root view is kept.
     */
    private final View mRoot = KitExample.show(Robolectric.buildActivity(Activity.class).setup().get());

    @Test
    public void sliderLocksOnlyAtItsEnd() {
        Slider slider = mRoot.findViewById(R.id.kit_slider);
        idle(0);
        // The slider's third child is the lock that is dragged.
        View lock = slider.getChildAt(2);
        List<String> locks = new ArrayList<>();
        slider.setOnSlideListener(new Slider.OnSlideListener() {
            @Override
            public void onLock(Slider s, int oldPos, int newPos, boolean fromUser) {
                // Logs a move as old>new, marking moves the user made.
                locks.add(oldPos + ">" + newPos + (fromUser ? " by user" : ""));
            }

            @Override
            public void onSlide(Slider s, int pos1, int pos2, int pos3) {
            }
        });

        // Let go half way: the lock slides back and nothing locks
        drag(lock, 10, 100);
        idle(300);
        assertEquals(0, lock.getLeft());
        assertTrue(locks.isEmpty());

        // Past the end: the lock stops at the right edge and locks there
        drag(lock, 10, 1000);
        // The lock stops with its right edge on the slider's width and goes no further.
        assertEquals(slider.getWidth(), lock.getRight());
        // Exactly one lock, from position 0 to 1, made by the user.
        assertEquals(List.of("0>1 by user"), locks);
    }

    @Test
    public void rowStackRevealsItsSideRows() {
        RowStack rows = mRoot.findViewById(R.id.kit_row_stack);
        idle(0);
        List<Integer> states = new ArrayList<>();
        rows.setRowStackStateListener(new com.jalmetor.library.core.widgets.RowStackStateListenerAdapter() {
            @Override
            public void onRowStackStateChanged(RowStack item, int state, boolean on) {
                states.add(state);
            }
        });

        // Opening the right row moves the main row 144 px to the left.
        rows.simulateRightButtonPress();
        idle(500);
        assertTrue(rows.isRightRowShowing());
        assertEquals(-144, rows.getMainRow().getLeft());
        assertTrue(rows.getRightRow().isShown());

        rows.simulateRightButtonPress();
        idle(500);
        // A second press closes the right row and puts the main row back at 0.
        assertEquals(0, rows.getMainRow().getLeft());

        // A drag from near the left edge pulls the main row right and opens the left row
        drag(rows, 10, 100);
        idle(500);
        assertTrue(rows.isLeftRowShowing());
        assertEquals(144, rows.getMainRow().getLeft());
        assertTrue(rows.getLeftRow().isShown());
        // One state is reported for each of the three changes, in order: right open, closed, left
        // open.
        assertEquals(List.of(5, 0, 3), states);
    }

    @Test
    public void switcherToggles() {
        Switcher switcher = mRoot.findViewById(R.id.kit_switcher);
        idle(0);
        List<Boolean> toggled = new ArrayList<>();
        switcher.setOnSwitcherToggledListener((s, on) -> toggled.add(on));
        // The switcher's second child is the on view, and its left is kept for the check after
        // switching back on.
        View onView = switcher.getChildAt(1);
        int onLeft = onView.getLeft();

        // The kit example's switcher starts on, so the first click turns it off.
        switcher.performClick();
        assertFalse(switcher.isOn());
        // Switched off, the on view's left moves to its width minus SWITCHER_OFFSET.
        assertEquals(onView.getWidth() - Switcher.SWITCHER_OFFSET, onView.getLeft());
        switcher.performClick();
        assertTrue(switcher.isOn());
        assertEquals(onLeft, onView.getLeft());
        assertEquals(List.of(false, true), toggled);
    }

    @Test
    public void checkedGroupKeepsOneBoxChecked() {
        CheckedGroup group = mRoot.findViewById(R.id.kit_check_group);
        CheckBox one = mRoot.findViewById(R.id.kit_check_one);
        CheckBox two = mRoot.findViewById(R.id.kit_check_two);
        List<CheckBox> heard = new ArrayList<>();
        // The listener hears every box that is clicked, whether the click checks it or unchecks
        // it.
        group.setOnCheckListener(heard::add);

        one.performClick();
        assertTrue(one.isChecked());
        two.performClick();
        assertFalse(one.isChecked());
        assertTrue(two.isChecked());
        assertSame(two, group.getCurrentCheck());
        // Clicking the checked box unchecks it and leaves the group with no check.
        two.performClick();
        assertFalse(two.isChecked());
        assertNull(group.getCurrentCheck());
        assertEquals(List.of(one, two, two), heard);

        // A box checked in the layout is the group's check from the start
        CheckBox three = new CheckBox(mRoot.getContext(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.checkgroup, "@id/kit_check_group").addAttribute(R.attr.checked, "true").build());
        // The attribute set names the group by id and starts the box checked, so adding it makes
        // it the current check.
        group.addView(three);
        assertSame(three, group.getCurrentCheck());
        one.performClick();
        // Checking one unchecks three, so only one box is checked at a time.
        assertFalse(three.isChecked());
        assertSame(one, group.getCurrentCheck());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger down at x = from, moved past the touch slop, then to x = to, and lifted there. */
    static void drag(View view, int from, int to) {
        // Every event shares this down time, and all of them are at y = 10.
        long down = SystemClock.uptimeMillis();
        send(view, down, MotionEvent.ACTION_DOWN, from);
        send(view, down, MotionEvent.ACTION_MOVE, from + 30);
        send(view, down, MotionEvent.ACTION_MOVE, to);
        send(view, down, MotionEvent.ACTION_UP, to);
    }

    private static void send(View view, long down, int action, int x) {
        // The event is recycled after dispatch, which returns it to the pool.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
