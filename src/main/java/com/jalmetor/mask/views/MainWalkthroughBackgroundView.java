package com.jalmetor.mask.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.jalmetor.mask.views.animation.RectEvaluator;

/**
 * Full-view dark overlay with a transparent oval cut out of it. The oval animates from one rect to
 * another.
 */
public class MainWalkthroughBackgroundView extends View {
    private ObjectAnimator mOvalRectAnimator;
    private Paint mPaint;
    private RectF mStartRect, mEndRect, mCurrentRect;

    public MainWalkthroughBackgroundView(Context context) {
        super(context);
        init();
    }

    public MainWalkthroughBackgroundView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public MainWalkthroughBackgroundView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        // CLEAR erases pixels instead of painting them, so the oval drawn with this paint punches
        // a hole in the dark fill.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mStartRect = new RectF();
        // Until animatePath replaces them, mEndRect and mCurrentRect are the same RectF object.
        mEndRect = mCurrentRect = new RectF();
        // Here we create an Animator name mOvalRectAnimator, passing in an instance of RectEvaluator
        // Then we set it's interpolator and we're done. We will call start on it later
        mOvalRectAnimator = ObjectAnimator.ofObject(this, "currentRect", new RectEvaluator(), 1f, 0f);
        mOvalRectAnimator.setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // paint the entire canvas with 88% opaque black
        canvas.drawColor(Color.parseColor("#e0000000"));
        // cut an oval out matching the current Rect drawn on the canvas
        if (mCurrentRect != null) canvas.drawOval(mCurrentRect, mPaint);
    }

    public void animatePath(RectF startRect, RectF endRect, long duration) {
        mStartRect = startRect;
        mEndRect = endRect;
        // The start rect is shown right away, before the animator delivers its first frame.
        mCurrentRect = mStartRect;

        invalidate();  // trigger the view to paint itself

        // before start the Animator, stop to ensure that start again start at the beginning
        mOvalRectAnimator.cancel();
        // With a null start or end rect no animation runs. A null mCurrentRect makes onDraw paint
        // only the dark fill, with no hole.
        if (mStartRect == null || mEndRect == null) return;
        mOvalRectAnimator.setObjectValues(mStartRect, mEndRect);
        mOvalRectAnimator.setDuration(duration).start();
    }

    // add getters/setters for ObjectAnimator
    public void setCurrentRect(RectF currentRect) {
        mCurrentRect = currentRect;
        // Each animation frame passes in a new rect, and redrawing here is what moves the hole.
        invalidate();
    }

    public RectF getCurrentRect() {
        return mCurrentRect;
    }
}
