package com.jalmetor.library.core.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A RelativeLayout that, like the kit's LinearLayout, keeps a running total of the offsets applied
 * through it, so that they survive layout and positions can be set absolutely. It also exposes
 * x/y positions as fractions of its own size for property animators ("xFraction", "yFraction").
 */
public class RelativeLayout extends android.widget.RelativeLayout {
    private int mTopBottomOffset;
    private int mLeftRightOffset;

    public RelativeLayout(Context context) {
        super(context);
    }

    public RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void offsetTopAndBottom(int offset) {
        super.offsetTopAndBottom(offset);
        mTopBottomOffset += offset;
    }

    /**
     * Moves the view so that its total vertical offset is ypos. For example, a stored offset of 30
     * and ypos 100 move the view by 70.
     */
    public void offsetTopAndBottomToPosition(int ypos) {
        super.offsetTopAndBottom(ypos - mTopBottomOffset);
        mTopBottomOffset = ypos;
    }

    @Override
    public void offsetLeftAndRight(int offset) {
        super.offsetLeftAndRight(offset);
        mLeftRightOffset += offset;
    }

    public void offsetLeftAndRightToPosition(int xpos) {
        super.offsetLeftAndRight(xpos - mLeftRightOffset);
        mLeftRightOffset = xpos;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layout of the parent resets this view's position, so re-apply the stored offsets. The
        // totals are zeroed first because the offset methods add to them.
        final int offsetT = mTopBottomOffset;
        final int offsetL = mLeftRightOffset;
        mTopBottomOffset = 0;
        mLeftRightOffset = 0;
        offsetTopAndBottom(offsetT);
        offsetLeftAndRight(offsetL);
    }

    public float getXFraction() {
        final int width = getWidth();
        // An unmeasured view reports 0 rather than dividing by zero.
        return width == 0 ? 0 : getX() / (float) width;
    }

    public void setXFraction(float xFraction) {
        final int width = getWidth();
        // Width 200 and fraction 0.5 give x = 100. Before measurement the view is parked off
        // screen.
        setX((width > 0) ? (xFraction * width) : -9999);
    }

    public float getYFraction() {
        final int height = getHeight();
        return height == 0 ? 0 : getY() / (float) height;
    }

    public void setYFraction(float yFraction) {
        final int height = getHeight();
        setY((height > 0) ? (yFraction * height) : -9999);
    }
}
