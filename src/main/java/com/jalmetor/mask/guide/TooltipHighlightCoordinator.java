/*
 * Coordinates a single-slide walkthrough that shows one WalkthroughTooltip with a fixed title and
 * body, placed and sized from layout information a delegate returns. Background preparation
 * completes at once and no outline path is produced. Most of the work happens in
 * prepareUpcomingScene, which positions the tooltip inside its RelativeLayout parent and collapses
 * it to zero scale. showScene then grows it from its pivot and clearScene shrinks it back, both
 * over the system short animation time. Dismissal, whether normal or by long press, reaches the
 * delegate's markTooltipAsShown through prepareForDismissal.
 */
package com.jalmetor.mask.guide;

import android.animation.Animator;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalmetor.mask.R;
import com.jalmetor.mask.views.WalkthroughTooltip;

public class TooltipHighlightCoordinator implements WalkthroughCoordinator {

    /**
     * Placement data filled in by the delegate. mPivot and mMarginRect have no default and must be
     * set, because prepareUpcomingScene dereferences both.
     */
    public static class TooltipLayoutInfo {

        public TooltipLayoutInfo() {
            // -1 keeps the tooltip's existing layout width, since only positive values are
            // applied.
            mDesiredWidth = -1;
            mArrowType = 2;
            mArrowOffset = 0;
            mAboveHighlightedItem = true;
            mTopLeftPositioning = true;
        }

        public int mDesiredWidth;
        public int mArrowType;
        public Point mPivot;
        public int mArrowOffset;
        /**
         * Its left value becomes the start margin, and its top value is read as a y position in
         * screen coordinates.
         */
        public Rect mMarginRect;

        // Whether the tooltip is placed above the highlighted item.
        public boolean mAboveHighlightedItem;

        // This dictates whether the tooltip aligns to the parent's start (true) or end (false).
        public boolean mTopLeftPositioning;

    }

    public static interface TooltipHighlightDelegate {
        public TooltipLayoutInfo getTooltipLayoutInfo(WalkthroughTooltip tooltip);

        public void markTooltipAsShown();
    }

    private String mTooltipTitle;
    private String mTooltipContent;

    private TooltipHighlightDelegate mDelegate;

    public TooltipHighlightCoordinator(String tooltipTitle, String tooltipContent, TooltipHighlightDelegate delegate) {
        mTooltipTitle = tooltipTitle;
        mTooltipContent = tooltipContent;
        mDelegate = delegate;
    }

    @Override
    public void prepareForDisplay() {

    }

    @Override
    public void prepareBackgroundForTransition(int currentIndex, int nextIndex, WalkthroughCoordinator.PreparationListener listener) {
        // Completes synchronously, so the caller's callback runs before this method returns.
        listener.onPreparationComplete();
    }

    @Override
    public void prepareUpcomingScene(View scene, int index, WalkthroughCoordinator.PreparationListener listener) {
        // The scene must be a WalkthroughTooltip whose layout params are
        // RelativeLayout.LayoutParams.
        final WalkthroughTooltip tooltip = (WalkthroughTooltip) scene;
        setCurrentTooltipContent(tooltip);
        TooltipLayoutInfo childParams = mDelegate.getTooltipLayoutInfo(tooltip);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tooltip.getLayoutParams();
        if (childParams.mDesiredWidth > 0) {
            params.width = childParams.mDesiredWidth;
        }
        // Margins are zeroed first so values from an earlier placement do not carry over.
        params.topMargin = 0;
        params.setMarginStart(0);
        params.setMarginEnd(0);
        tooltip.setVisibility(View.VISIBLE);
        int[] eventRawButtonLoc = new int[2];

        // Time to adjust it in context!
        int widthSpec = View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.AT_MOST);
        if (childParams.mTopLeftPositioning) {
            params.removeRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
        } else {
            params.removeRule(RelativeLayout.ALIGN_PARENT_START);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        params.setMarginStart(childParams.mMarginRect.left);
        tooltip.configureArrowForDisplay(childParams.mArrowType, childParams.mArrowOffset, childParams.mTopLeftPositioning);

        // A height spec of 0 is UNSPECIFIED with size 0, so the height is measured without limit
        // while the width is capped at params.width.
        tooltip.measure(widthSpec, 0);
        View parent = (View) tooltip.getParent();
        parent.getLocationOnScreen(eventRawButtonLoc);
        // Converts the screen y in mMarginRect.top into the parent's coordinates and, when the
        // tooltip sits above the item, lifts it by its own height. For example, top 600, parent at
        // screen y 100 and height 150 give a top margin of 350.
        params.topMargin = childParams.mMarginRect.top - eventRawButtonLoc[1] - (childParams.mAboveHighlightedItem ? tooltip.getMeasuredHeight() : 0);

        // Ensure the pivot positions correct.
        tooltip.setPivotX(childParams.mPivot.x);
        tooltip.setPivotY(childParams.mPivot.y);

        // Starts collapsed so showScene can grow it from the pivot.
        tooltip.setScaleX(0.0f);
        tooltip.setScaleY(0.0f);
        tooltip.setLayoutParams(params);

        // The layout request is posted so it runs after the current callback.
        tooltip.post(new Runnable() {
            @Override
            public void run() {
                tooltip.requestLayout();
            }
        });

        // Notify the listener on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPreparationComplete();
            }
        });
    }

    private void setCurrentTooltipContent(WalkthroughTooltip tooltip) {
        tooltip.setTitle(mTooltipTitle);
        tooltip.setFirstTooltip(mTooltipContent, R.string.done_all_capitalized);
    }

    @Override
    public void showScene(View scene, int index, Animator.AnimatorListener listener) {
        long duration = scene.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // setListener(null) drops any listener that clearScene left on the view's animator, so
        // that callback does not fire again for this animation.
        scene.animate().setDuration(duration).scaleX(1.0f).scaleY(1.0f).setListener(null);
    }

    @Override
    public void clearScene(View scene, int index, Animator.AnimatorListener listener) {
        long duration = scene.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The caller's listener is told when the tooltip has fully collapsed.
        scene.animate().setDuration(duration).scaleX(0.0f).scaleY(0.0f).setListener(listener);
    }

    @Override
    public Pair<RectF, RectF> createPeekOvalRectForScene(View scene, int index) {
        // No need for an oval path in this one.
        return null;
    }

    @Override
    public int getNumberOfSlides() {
        // Only one slide.
        return 1;
    }

    @Override
    public void prepareForDismissal() {
        mDelegate.markTooltipAsShown();
    }

    @Override
    public void handleAbruptDismissal() {
        // We do nothing.
    }
}
