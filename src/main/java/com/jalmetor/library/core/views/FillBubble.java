package com.jalmetor.library.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round bubble, drawn as a ring, that is filled in like a radio button. It is not clickable
 * itself, so taps reach the row that holds it; the owner fills it from code.
 */
public class FillBubble extends View {

    public interface OnBubbleFilledListener {
        /**
         * Called each time the fill changes; read the new state with isBubbleFilled().
         */
        void onBubbleFilled(FillBubble bubble);
    }

    private static final int DEFAULT_COLOR = Color.parseColor("#3399ff");
    private static final float DEFAULT_SIZE_DP = 20f;

    private boolean mFilled;
    private OnBubbleFilledListener mListener;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FillBubble(Context context) {
        this(context, null);
    }

    public FillBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FillBubble(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(2 * density);
        mRingPaint.setColor(DEFAULT_COLOR);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(DEFAULT_COLOR);
    }

    public void fillBubble(boolean filled) {
        if (mFilled == filled) {
            return;
        }
        mFilled = filled;
        invalidate();
        if (mListener != null) {
            mListener.onBubbleFilled(this);
        }
    }

    public boolean isBubbleFilled() {
        return mFilled;
    }

    public void setOnBubbleFilledListener(OnBubbleFilledListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float height = getHeight() - getPaddingTop() - getPaddingBottom();
        final float cx = getPaddingLeft() + width / 2;
        final float cy = getPaddingTop() + height / 2;
        final float radius = Math.min(width, height) / 2 - mRingPaint.getStrokeWidth() / 2;
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, mRingPaint);
        if (mFilled) {
            // The fill sits inside the ring with a gap of one stroke width.
            canvas.drawCircle(cx, cy, radius - 1.5f * mRingPaint.getStrokeWidth(), mFillPaint);
        }
    }
}
