/*
 * Extends the platform linear layout with two extras: optional forwarding of the pressed state to
 * every direct child, and tracking of the total offset applied through offsetTopAndBottom and
 * offsetLeftAndRight. The running offsets are kept in fields so that onLayout, which puts the view
 * back at its laid-out bounds, can re-apply them afterwards. The fraction getters and setters
 * express the x or y position as a multiple of the view's own width or height.
 */
package com.jalmetor.library.core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.jalmetor.library.R;

public class LinearLayout extends android.widget.LinearLayout {
    /**
     * Read from the pressChildren attribute only in the two-argument constructor, and changeable
     * later through shouldDispatchPressedToChildren.
     */
    private boolean mDispatchPressedToChildren = false;
    /**
     * Sum of all vertical offsets applied since layout, starting at zero like the horizontal one.
     */
    private int mTopBottomOffset;
    private int mLeftRightOffset = 0;

    public LinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    public LinearLayout(Context context) {
        super(context);
    }

    public LinearLayout(Context context, AttributeSet set) {
        super(context, set);
        TypedArray a = context.obtainStyledAttributes(set, R.styleable.Milu);
        mDispatchPressedToChildren = a.getBoolean(R.styleable.Milu_pressChildren, false);
        a.recycle();
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // When the flag is off nothing is forwarded, so children keep their own pressed state.
        if (mDispatchPressedToChildren) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; ++i) {
                getChildAt(i).setPressed(pressed);
            }
        }
    }

    public void shouldDispatchPressedToChildren(boolean pressedToChildren) {
        mDispatchPressedToChildren = pressedToChildren;
    }

    public void offsetTopAndBottom(int offset) {
        super.offsetTopAndBottom(offset);
        mTopBottomOffset += offset;
    }

    public void offsetTopAndBottomToPosition(int ypos) {
        // Shifts by the difference from the stored offset, e.g. stored 10 and ypos 25 moves the
        // view by 15, leaving it 25 pixels below its laid-out top.
        super.offsetTopAndBottom(-mTopBottomOffset + ypos);
        mTopBottomOffset = ypos;
    }

    public void offsetLeftAndRight(int offset) {
        super.offsetLeftAndRight(offset);
        mLeftRightOffset += offset;
    }

    public void offsetLeftAndRightToPosition(int xpos) {
        super.offsetLeftAndRight(xpos - mLeftRightOffset);
        mLeftRightOffset = xpos;
    }

    public int getTopAndBottomOffset() {
        return mTopBottomOffset;
    }

    public int getLeftAndRightOffset() {
        return mLeftRightOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int b1) {
        super.onLayout(b, l, t, r, b1);
        // Layout resets the position, so re-apply the stored offsets
        final int offsetT = mTopBottomOffset;
        final int offsetL = mLeftRightOffset;

        // Zeroed first because offsetTopAndBottom and offsetLeftAndRight add to these fields;
        // without this the offsets would double on every layout.
        mLeftRightOffset = 0;
        mTopBottomOffset = 0;

        offsetTopAndBottom(offsetT);
        offsetLeftAndRight(offsetL);
    }

    public float getXFraction() {
        final int width = getWidth();
        // Returns 0 while the view has no width, avoiding a division by zero; e.g. x 50 on width
        // 200 gives 0.25.
        return width == 0 ? 0 : getX() / (float) width;
    }

    public void setXFraction(float xFraction) {
        final int width = getWidth();
        // A fraction can only be turned into pixels once the view has been measured with a
        // positive width.
        setX((width > 0) ? (xFraction * width) : -9999);
    }

    public float getYFraction() {
        final int height = getHeight();
        return (height == 0) ? 0 : getY() / height;
    }

    public void setYFraction(float yFraction) {
        final int height = getHeight();
        setY((height > 0) ? (yFraction * height) : -9999);
    }
}
