/*
 * Builds a real activity under Robolectric, lets KitExample fill it, then checks that each control
 * in the kit layout shows what its XML attributes ask for. Native graphics mode is needed because
 * KitExample's text fitting never finishes with the legacy text metrics. Only state is read;
 * nothing is clicked or dragged.
 */
package com.jalmetor.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jalmetor.library.core.views.ArrayedSpinner;
import com.jalmetor.library.core.views.CheckBox;
import com.jalmetor.library.core.views.EcoGallery;
import com.jalmetor.library.core.views.FlipClock;
import com.jalmetor.library.core.views.RowStack;
import com.jalmetor.library.core.views.Slider;
import com.jalmetor.library.core.views.Switcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** The kit example: each control is on screen as its attributes in R.layout.kit_example say. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KitExampleTest {
    @Test
    public void controlsShowTheirAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = KitExample.show(activity);
        // Runs the tasks waiting on the main looper, so layout and any posted setup are done
        // before sizes and visibility are read.
        ShadowLooper.idleMainLooper();

        // segments 3, includeLabel and isLabelFooter: three pairs of cards, labels below them
        FlipClock clock = root.findViewById(R.id.kit_flip_clock);
        ViewGroup cards = (ViewGroup) clock.getChildAt(0);
        // Three segments give six cards; the first child also holds two more views besides them,
        // so eight children in all.
        assertEquals(3 * 2 + 2, cards.getChildCount());
        // The labels sit in the clock's second child, which must be visible for the footer labels
        // to count as shown.
        assertTrue(clock.getChildAt(1).isShown());

        assertTrue(((Switcher) root.findViewById(R.id.kit_switcher)).isOn());

        ArrayList<View> hint = new ArrayList<>();
        // Exactly one view under the slider must carry the hint; this search matches text that
        // contains the string, ignoring case.
        root.findViewById(R.id.kit_slider).findViewsWithText(hint, "Slide to the end", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, hint.size());

        assertTrue(((CheckBox) root.findViewById(R.id.kit_check_alone)).isChecked());
        CheckBox one = root.findViewById(R.id.kit_check_one);
        assertFalse(one.isChecked());
        // The lone box is checked, while the grouped box starts unchecked and reports the group
        // view as its parent.
        assertSame(root.findViewById(R.id.kit_check_group), one.getCheckGroupParent());

        ArrayedSpinner spinner = root.findViewById(R.id.kit_spinner);
        assertArrayEquals(activity.getResources().getStringArray(R.array.american_states), spinner.getSourceArray());
        assertEquals(android.R.layout.simple_spinner_item, spinner.getLayoutId());

        RowStack rows = root.findViewById(R.id.kit_row_stack);
        assertTrue(rows.getMainRow().isShown());
        assertEquals(View.INVISIBLE, rows.getLeftRow().getVisibility());
        assertEquals(View.GONE, rows.getRightRow().getVisibility());
        // The offset depends on the measured width, so it is only right after layout has run.
        assertEquals(rows.getWidth() - 144, rows.getRevealOffset());

        // The gallery's source array, which KitExample hands to its Icons adapter, has four
        // drawable ids.
        assertEquals(4, ((EcoGallery) root.findViewById(R.id.kit_gallery)).getInitialDataSource().length);
    }
}
