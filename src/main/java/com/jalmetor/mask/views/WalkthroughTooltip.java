/*
 * Tooltip card for a walkthrough step: it inflates its own layout, tints the card background and
 * the three arrow images one color, and fills the title, instructions and button labels for a
 * first, middle or last step. Callers choose one arrow with configureArrowForDisplay, which shows
 * it, hides the other two and offsets it along the card edge. The arrow getters and
 * getContentHeight let a caller size and place the tooltip before layout. A private outline
 * provider builds a card-plus-triangle path from whichever top or bottom arrow is visible.
 */
package com.jalmetor.mask.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmetor.library.core.views.RelativeLayout;
import com.jalmetor.mask.R;

public class WalkthroughTooltip extends RelativeLayout {
    public static final int ARROW_UP = 0;
    public static final int ARROW_RIGHT = 1;
    public static final int ARROW_DOWN = 2;

    /**
     * Inner card that getContentHeight measures instead of the tooltip itself.
     */
    private View mContent;
    private TextView mTitle, mInstructions, mNegativeButton, mPositiveButton;
    private ImageView mXButton, mArrowTop, mArrowRight, mArrowBottom;

    public WalkthroughTooltip(Context context) {
        super(context);
        init();
    }

    public WalkthroughTooltip(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public WalkthroughTooltip(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    private void init() {
        // The layout is inflated without a parent and added as one full-size child, so each
        // findViewById below searches it; every looked-up id must exist there or the tint calls
        // fail.
        addView(View.inflate(getContext(), R.layout.walkthrough_tooltip, null),
                new android.widget.RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mContent = findViewById(R.id.content);
        mTitle = (TextView) findViewById(R.id.title);
        mInstructions = (TextView) findViewById(R.id.instructions);
        mXButton = (ImageView) findViewById(R.id.ex);
        mNegativeButton = (TextView) findViewById(R.id.bttn_negative);
        mPositiveButton = (TextView) findViewById(R.id.bttn_positive);
        // SRC_IN keeps each shape's alpha but replaces its color, so the card and all three arrows
        // show exactly this one color.
        int color = Color.parseColor("#66ccff");
        findViewById(R.id.content).getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mArrowTop = (ImageView) findViewById(R.id.arrow_top);
        mArrowTop.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mArrowRight = (ImageView) findViewById(R.id.arrow_right);
        mArrowRight.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mArrowBottom = (ImageView) findViewById(R.id.arrow_bottom);
        mArrowBottom.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows only the arrow for arrowDirection and offsets it by arrowMargin pixels from the side
     * picked by isArrowLeftAligned. For ARROW_UP with margin 24 and left alignment, the top arrow
     * is pinned to the start edge with start margin 24; right alignment pins it to the end with
     * end margin 24. Other direction values change nothing.
     */
    public void configureArrowForDisplay(int arrowDirection, int arrowMargin, boolean isArrowLeftAligned) {
        switch (arrowDirection) {
            case ARROW_RIGHT:
                mArrowRight.setVisibility(VISIBLE);
                mArrowTop.setVisibility(GONE);
                mArrowBottom.setVisibility(GONE);
                LayoutParams paramsRight = (LayoutParams) mArrowRight.getLayoutParams();
                // On the right edge the flag picks the vertical side, true measuring from the top
                // and false from the bottom; the opposite margin is zeroed so a value from an
                // earlier call does not linger.
                if (isArrowLeftAligned) {
                    paramsRight.topMargin = arrowMargin;
                    paramsRight.bottomMargin = 0;
                } else {
                    paramsRight.topMargin = 0;
                    paramsRight.bottomMargin = arrowMargin;
                }
                mArrowRight.setLayoutParams(paramsRight);
                break;
            case ARROW_UP:
                mArrowTop.setVisibility(VISIBLE);
                mArrowRight.setVisibility(GONE);
                mArrowBottom.setVisibility(GONE);
                LayoutParams paramsTop = (LayoutParams) mArrowTop.getLayoutParams();
                // A rule value of 0 turns that rule off, so exactly one of ALIGN_PARENT_START and
                // ALIGN_PARENT_END stays active and the margins follow the same side.
                paramsTop.addRule(RelativeLayout.ALIGN_PARENT_START, isArrowLeftAligned ? TRUE : 0);
                paramsTop.addRule(RelativeLayout.ALIGN_PARENT_END, isArrowLeftAligned ? 0 : TRUE);
                paramsTop.setMarginStart(isArrowLeftAligned ? arrowMargin : 0);
                paramsTop.setMarginEnd(isArrowLeftAligned ? 0 : arrowMargin);
                mArrowTop.setLayoutParams(paramsTop);
                break;
            case ARROW_DOWN:
                mArrowBottom.setVisibility(VISIBLE);
                mArrowTop.setVisibility(GONE);
                mArrowRight.setVisibility(GONE);
                LayoutParams paramsBottom = (LayoutParams) mArrowBottom.getLayoutParams();
                paramsBottom.addRule(RelativeLayout.ALIGN_PARENT_START, isArrowLeftAligned ? TRUE : 0);
                paramsBottom.addRule(RelativeLayout.ALIGN_PARENT_END, isArrowLeftAligned ? 0 : TRUE);
                paramsBottom.setMarginStart(isArrowLeftAligned ? arrowMargin : 0);
                paramsBottom.setMarginEnd(isArrowLeftAligned ? 0 : arrowMargin);
                mArrowBottom.setLayoutParams(paramsBottom);
                break;
        }
    }

    public View getArrowTop() {
        return mArrowTop;
    }

    public View getArrowRight() {
        return mArrowRight;
    }

    public View getArrowBottom() {
        return mArrowBottom;
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setFirstTooltip(String instruction) {
        setFirstTooltip(instruction, null);
    }

    /**
     * The first step has no back action. INVISIBLE, unlike GONE, keeps the negative button's space
     * so the positive button does not move. The conditional unboxes to int, so setText treats the
     * value as a string resource ID, with a null falling back to the default next label.
     */
    public void setFirstTooltip(String instruction, Integer nextStringRes) {
        mInstructions.setText(instruction);
        mNegativeButton.setVisibility(INVISIBLE);
        mPositiveButton.setText(nextStringRes == null ? R.string.next_all_capitalized : nextStringRes);
    }

    public void setIntermediateTooltip(String instruction) {
        setIntermediateTooltip(instruction, null, null);
    }

    /**
     * Both buttons are shown; each null label falls back to the default back or next string.
     */
    public void setIntermediateTooltip(String instruction, Integer nextStringRes, Integer backStringRes) {
        mInstructions.setText(instruction);
        mNegativeButton.setVisibility(VISIBLE);
        mNegativeButton.setText(backStringRes == null ? R.string.back_all_capitalized : backStringRes);
        mPositiveButton.setText(nextStringRes == null ? R.string.next_all_capitalized : nextStringRes);
    }

    public void setFinalTooltip(String instruction) {
        setFinalTooltip(instruction, null, null);
    }

    /**
     * Same as the middle step except that the positive label defaults to done.
     */
    public void setFinalTooltip(String instruction, Integer doneStringRes, Integer backStringRes) {
        mInstructions.setText(instruction);
        mNegativeButton.setVisibility(VISIBLE);
        mNegativeButton.setText(backStringRes == null ? R.string.back_all_capitalized : backStringRes);
        mPositiveButton.setText(doneStringRes == null ? R.string.done_all_capitalized : doneStringRes);
    }

    /**
     * Uses the width already stored in this tooltip's layout params as the limit.
     */
    public int getContentHeight() {
        return getContentHeight(((LayoutParams) getLayoutParams()).width);
    }

    /**
     * AT_MOST caps the width and UNSPECIFIED frees the height, so the result is the height the
     * content needs at that width; narrower widths wrap text onto more lines and give taller
     * results. This replaces mContent's measured size until the next layout pass.
     */
    public int getContentHeight(int width) {
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mContent.measure(widthSpec, heightSpec);
        return mContent.getMeasuredHeight();
    }

    /**
     * Builds one closed path: the card rectangle plus a triangle where the visible top or bottom
     * arrow sits. It does nothing until the view is laid out, because the path needs real widths
     * and heights.
     */
    private class WalkthroughTooltipViewOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            if (view instanceof WalkthroughTooltip && view.isLaidOut()) {
                WalkthroughTooltip tooltip = (WalkthroughTooltip) view;
                Path path = new Path();
                // The body starts one arrow height below the top, and the triangle's base runs
                // from the start margin to the margin plus the arrow width, with the tip at the
                // top edge. With margin 40 and a 20 by 10 arrow, the points are (40,10), (50,0)
                // and (60,10).
                if (tooltip.mArrowTop.getVisibility() == VISIBLE) {
                    LayoutParams topArrowLayoutParams = (LayoutParams) tooltip.mArrowTop.getLayoutParams();
                    path.moveTo(0, view.getHeight());
                    path.lineTo(0, mArrowTop.getHeight());
                    path.lineTo(topArrowLayoutParams.getMarginStart(), mArrowTop.getHeight());
                    path.lineTo(topArrowLayoutParams.getMarginStart() + mArrowTop.getWidth() / 2, 0);
                    path.lineTo(topArrowLayoutParams.getMarginStart() + mArrowTop.getWidth(), mArrowTop.getHeight());
                    path.lineTo(tooltip.getWidth(), mArrowTop.getHeight());
                    path.lineTo(tooltip.getWidth(), tooltip.getHeight());
                    path.lineTo(0, tooltip.getHeight());
                } else if (tooltip.mArrowRight.getVisibility() != VISIBLE && tooltip.mArrowBottom.getVisibility() == VISIBLE) {
                    LayoutParams bottomArrowLayoutParams = (LayoutParams) tooltip.mArrowBottom.getLayoutParams();
                    path.moveTo(0, 0);
                    path.lineTo(0, tooltip.getHeight() - tooltip.mArrowBottom.getHeight());
                    path.lineTo(bottomArrowLayoutParams.getMarginStart(), tooltip.getHeight() - tooltip.mArrowBottom.getHeight());
                    path.lineTo(bottomArrowLayoutParams.getMarginStart() + tooltip.mArrowBottom.getWidth() / 2, tooltip.getHeight());
                    path.lineTo(bottomArrowLayoutParams.getMarginStart() + tooltip.mArrowBottom.getWidth(), tooltip.getHeight() - tooltip.mArrowBottom.getHeight());
                    path.lineTo(tooltip.getWidth(), tooltip.getHeight() - tooltip.mArrowBottom.getHeight());
                    path.lineTo(tooltip.getWidth(), 0);
                    path.lineTo(0, 0);
                }
                path.close();
                outline.setConvexPath(path);
            }
        }
    }
}
