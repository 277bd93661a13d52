/*
 * Draws one dot per page in a row centered in the padded area, with the selected dot opaque and
 * the others translucent. setTotalPages clamps the count and the selection and asks for both a new
 * measure and a redraw, while setSelectedPage only redraws. onMeasure and onDraw both get the
 * row's width from rowWidth(), so the measured width matches the drawn row.
 */
package com.jalmetor.library.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page, with the selected page's dot drawn solid and the others faded. The
 * row is centered in the view.
 */
public class PageIndicator extends View {
    private static final float DOT_RADIUS_DP = 4f;
    private static final float DOT_GAP_DP = 8f;

    private int mTotalPages;
    /**
     * -1 means no page is selected, and onDraw then draws every dot faded.
     */
    private int mSelectedPage = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDotRadius;
    private final float mDotGap;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = getResources().getDisplayMetrics().density;
        mDotRadius = DOT_RADIUS_DP * density;
        mDotGap = DOT_GAP_DP * density;
        mPaint.setColor(Color.parseColor("#3399ff"));
    }

    public void setTotalPages(int totalPages) {
        mTotalPages = Math.max(0, totalPages);
        // Keeps the selection inside the new count: trimming 5 pages with page 4 selected down to
        // 3 selects page 2, and trimming to 0 gives -1.
        if (mSelectedPage >= mTotalPages) {
            mSelectedPage = mTotalPages - 1;
        }
        requestLayout();
        invalidate();
    }

    public int getTotalPages() {
        return mTotalPages;
    }

    /**
     * Pages outside 0 to getTotalPages() - 1 are ignored.
     */
    public void setSelectedPage(int page) {
        if (page >= 0 && page < mTotalPages && page != mSelectedPage) {
            mSelectedPage = page;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = (int) Math.ceil(rowWidth()) + getPaddingLeft() + getPaddingRight();
        final int height = (int) Math.ceil(2 * mDotRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float rowWidth() {
        // The width is the dots' diameters plus the gaps between them, so 3 pages at density 1
        // give 3 * 8 + 2 * 8 = 40 px.
        return mTotalPages == 0 ? 0 : mTotalPages * 2 * mDotRadius + (mTotalPages - 1) * mDotGap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // cx starts at the first dot's center, which is half the spare width plus one radius. For
        // a content width of 100 and a row of 40, that is 30 + 4 = 34 px from the left padding.
        float cx = getPaddingLeft() + (contentWidth - rowWidth()) / 2 + mDotRadius;
        final float cy = getPaddingTop() + contentHeight / 2;
        for (int i = 0; i < mTotalPages; ++i) {
            // The paint is shared by every dot, so its alpha is set again for each one; 90 out of
            // 255 fades the unselected dots.
            mPaint.setAlpha(i == mSelectedPage ? 255 : 90);
            canvas.drawCircle(cx, cy, mDotRadius, mPaint);
            cx += 2 * mDotRadius + mDotGap;
        }
    }
}
