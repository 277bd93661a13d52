/*
 * Defines the steps of a scripted tutorial in which an on-screen pointer hand moves and, in some
 * steps, sends synthetic touch events to an Activity. Each step is a Runnable held by a FullDemo
 * and ends by calling notifyPortionCompleted, which makes the demo run the next step, so steps
 * chain through animation and post callbacks rather than by returning. The movement steps shift
 * the hand's layout offsets when they finish, so its position carries over into the next step.
 */
package com.jalmetor.library.tutorials;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.jalmetor.library.core.views.PointerHand;
import com.jalmetor.library.helper.AnimationHelper;
import com.jalmetor.library.utils.NumberUtil;

public abstract class DemoPortion implements Runnable {

    /**
     * Set by FullDemo.addDemoPortion; stays null when the step is run on its own.
     */
    FullDemo mDemoRef;

    /**
     * Without this call the owning demo never runs its next step; with no owner it does nothing.
     */
    public final void notifyPortionCompleted() {
        if(mDemoRef != null)
            mDemoRef.advanceDemo();
    }

    public void setDemoReference(FullDemo demoReference) {
        mDemoRef = demoReference;
    }


    // Common implementations of DemoPortion
    public static DemoPortion animatePointerDirectlyTo(final PointerHand hand, final Point start, final Point end) {
        return new DemoPortion() {
            @Override
            public void run() {
                // TranslateAnimation takes offsets from the view's current position, so start and
                // end act as relative offsets, not screen coordinates.
                TranslateAnimation translateAnimation = new TranslateAnimation(start.x, end.x, start.y, end.y);
                translateAnimation.setDuration(1000);

                translateAnimation.setAnimationListener(new AnimationHelper.BaseAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view animation does not move the view itself, so after clearing it
                        // the hand is shifted by end minus start; e.g. start (10,10), end (110,50)
                        // shifts it by (100,40).
                        hand.clearAnimation();
                        int deltaX = end.x - start.x;
                        int deltaY = end.y - start.y;
                        hand.offsetLeftAndRight(deltaX);
                        hand.offsetTopAndBottom(deltaY);

                        notifyPortionCompleted();
                    }
                });
                hand.startAnimation(translateAnimation);
            }
        };
    }
    public static DemoPortion animatePointerUsingPathTo(final PointerHand hand, final Point start, final Point end) {
        return new DemoPortion() {
            @Override
            public void run() {
                // Makes two corner points, straight along y to halfway, then along x to halfway,
                // using truncating int division; e.g. start (0,0), end (100,51) gives middle1
                // (0,25) and middle2 (50,25).
                Point middle1 = new Point(start.x, Math.round(start.y - (start.y - end.y) / 2));
                Point middle2 = new Point(Math.round(start.x - (start.x - end.x) / 2), middle1.y);
                Point[] wayPoints = {start, middle1, middle2, end};
                AnimationHelper.BezierAnimation translateAnimation = new AnimationHelper.BezierAnimation(wayPoints);
                translateAnimation.setDuration(1000);

                translateAnimation.setAnimationListener(new AnimationHelper.BaseAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hand.clearAnimation();
                        int deltaX = end.x - start.x;
                        int deltaY = end.y - start.y;
                        hand.offsetLeftAndRight(deltaX);
                        hand.offsetTopAndBottom(deltaY);

                        notifyPortionCompleted();
                    }
                });
                hand.startAnimation(translateAnimation);
            }
        };
    }

    public static DemoPortion drag(final PointerHand hand, final Point to, final Activity act) {
        return new DemoPortion() {
            @Override
            public void run() {
                int[] location = new int[2];
                hand.getLocationOnScreen(location);
                // Every event of this gesture shares this downTime, which ties DOWN, MOVEs and UP
                // into one gesture.
                final long downTime = SystemClock.uptimeMillis();
                final Point from = new Point(location[0] + hand.getWidth()/2, location[1] + hand.getHeight()/2);
                MotionEvent event = MotionEvent.obtain(downTime, downTime+1000, MotionEvent.ACTION_DOWN, from.x, from.y, 0);
                hand.click();
                act.dispatchTouchEvent(event);
                // MotionEvent.obtain draws from a pool and recycle returns the event to it, so it
                // must not be used afterwards.
                event.recycle();

                hand.post(new Runnable() {
                    // Position and step persist across the repeated posts
                    int currentX = from.x;
                    // Step is a twentieth of the distance by int division, falling back to plus or
                    // minus one when the distance is under 20; e.g. 100 to 237 gives 6, 100 to 110
                    // gives 1, 100 to 100 gives 0.
                    double deltaX = (to.x - from.x) / 20 != 0 ? (to.x - from.x) / 20 : Integer.signum(to.x - from.x);
                    int currentY = from.y;
                    double deltaY = (to.y - from.y) / 20 != 0 ? (to.y - from.y) / 20 : Integer.signum(to.y - from.y);

                    @Override
                    public void run() {
                        double newX = currentX + deltaX, newY = currentY + deltaY;
                        // Clamps to the target on the side of travel, so the last step lands
                        // exactly on it and the equality check below can end the loop.
                        newX = NumberUtil.isNegative(deltaX) ? Math.max(to.x, newX) : Math.min(to.x, newX);
                        newX = Math.round(newX);
                        hand.offsetLeftAndRight((int)newX - currentX);
                        currentX = (int)newX;
                        newY = NumberUtil.isNegative(deltaY) ? Math.max(to.y, newY) : Math.min(to.y, newY);
                        newY = Math.round(newY);
                        hand.offsetTopAndBottom((int)newY - currentY);
                        currentY = (int)newY;



                        long eventTime = SystemClock.uptimeMillis();
                        MotionEvent event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, currentX, currentY, 0);
                        act.dispatchTouchEvent(event);
                        event.recycle();

                        // Repeats every 50 ms until both axes reach the target, then sends UP and
                        // completes; e.g. 137 px at 6 px per tick takes 23 ticks, the last one
                        // clamped.
                        if(currentX == to.x && currentY == to.y) {
                            event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, currentX, currentY, 0);
                            hand.unClick();
                            act.dispatchTouchEvent(event);
                            event.recycle();
                            notifyPortionCompleted();
                        } else {
                            hand.postDelayed(this, 50);
                        }
                    }
                });


            }
        };
    }

    public static DemoPortion longPressDragAndDrop(final PointerHand hand, final Activity act, final Point dragOrigin, final Point dragDestination) {
        return new DemoPortion() {
            @Override
            public void run() {
                final long downTime = SystemClock.uptimeMillis();
                MotionEvent event = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, dragOrigin.x, dragOrigin.y, 0);
                hand.click();
                act.dispatchTouchEvent(event);
                event.recycle();
                // A MOVE at the origin stamped 600 ms after the DOWN reports the pointer held
                // still for that span before the drag moves.
                event = MotionEvent.obtain(downTime, downTime + 500 + 100, MotionEvent.ACTION_MOVE, dragOrigin.x, dragOrigin.y, 0);
                act.dispatchTouchEvent(event);
                event.recycle();

                Runnable dragRunnable = new Runnable() {
                    int currentX = dragOrigin.x;
                    int currentY = dragOrigin.y;

                    @Override
                    public void run() {
                        // Moves only along x, 5 px per tick, capped at the destination; y stays at
                        // the origin's value.
                        int newX = Math.min(dragDestination.x, currentX+5);
                        hand.offsetLeftAndRight(newX - currentX);
                        currentX = newX;

                        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, currentX, currentY, 0);
                        act.dispatchTouchEvent(event);
                        event.recycle();

                        // y never changes, so this completes only when the destination's y is at
                        // or above the origin's y and its x is reached; e.g. origin (100,300) to
                        // (180,300) finishes after 16 ticks.
                        if(currentX >= dragDestination.x && currentY >= dragDestination.y) {
                            event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, currentX, currentY, 0);
                            hand.unClick();
                            act.dispatchTouchEvent(event);
                            event.recycle();
                            notifyPortionCompleted();
                        } else {
                            hand.postDelayed(this, 50);
                        }
                    }

                };

                // The first drag tick runs one second after the press.
                hand.postDelayed(dragRunnable, 1000);

            }
        };
    }

    public static DemoPortion clickView(final PointerHand hand, final View view) {
        return new DemoPortion() {
            @Override
            public void run() {
            }
        };
    }

    public static DemoPortion inputText(final PointerHand hand, final EditText field) {
        return new DemoPortion() {
            @Override
            public void run() {
            }
        };
    }

    public static DemoPortion giveThumbsUp(final PointerHand hand, final long duration) {
        return new DemoPortion() {
            @Override
            public void run() {
                hand.giveThumbsUp();
                // With a duration of -1 or less the thumbs-up stays and the step never completes,
                // so the demo stops here; 0 posts the release with no delay.
                if (duration > -1) {

                    hand.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            hand.unClick();
                            notifyPortionCompleted();
                        }
                    }, duration);

                }
            }
        };
    }

}
