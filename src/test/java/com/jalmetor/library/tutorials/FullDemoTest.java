/*
 * Builds a FullDemo of three portions on the UI kit's pointer hand: a straight move, a move along
 * a path and a thumbs-up. It runs the demo on the main looper and checks that the end listener
 * sees the hand 60,0 from where it started. It also checks that the hand keeps that offset through
 * a new layout until resetPosition returns it.
 */
package com.jalmetor.library.tutorials;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;

import com.jalmetor.library.KitExample;
import com.jalmetor.library.R;
import com.jalmetor.library.core.views.PointerHand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullDemoTest {
    @Test
    public void demoMovesThePointerHandPortionByPortion() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PointerHand hand = KitExample.show(activity).findViewById(R.id.kit_pointer_hand);
        // Runs the tasks already due on the main looper, so the start position read next is taken
        // after that pending work.
        idle(0);
        int left = hand.getLeft();
        int top = hand.getTop();

        List<String> heard = new ArrayList<>();
        FullDemo demo = new FullDemo();
        demo.addDemoPortion(DemoPortion.animatePointerDirectlyTo(hand, new Point(0, 0), new Point(30, 20)));
        demo.addDemoPortion(DemoPortion.animatePointerUsingPathTo(hand, new Point(30, 20), new Point(60, 0)));
        demo.addDemoPortion(DemoPortion.giveThumbsUp(hand, 100));
        demo.setFullDemoListener(new FullDemo.FullDemoListener() {
            @Override
            public void onDemoAdvance(boolean forward) {
            }

            @Override
            public void onDemoEnded() {
                // The offsets are measured from the hand's start, so both are 0 before any move.
                // After the last move to (60, 0) they read 60 - 0 and 0 - 0.
                heard.add("ended at " + (hand.getLeft() - left) + "," + (hand.getTop() - top));
            }
        });
        demo.start();

        // Gives the three portions 5000 ms of looper time. The single entry asserted next also
        // shows the end was reported only once.
        idle(5000);
        assertEquals(List.of("ended at 60,0"), heard);

        // The hand keeps its place through a new layout, until it is reset
        hand.requestLayout();
        idle(0);
        // The new layout does not pull the hand back to its laid-out place, so the 60 px offset
        // survives.
        assertEquals(left + 60, hand.getLeft());
        hand.resetPosition();
        assertEquals(left, hand.getLeft());
    }

    /**
     * Advances the main looper's clock by the given time and runs every task that falls due
     * meanwhile; 0 runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
