/*
 * Keeps a clip path that is rebuilt whenever the oval flag, the corner radius or the view's size
 * changes, and onDraw draws the image through that path. With no oval and no positive radius the
 * path stays empty, and the image is drawn unclipped.
 */
package com.jalmetor.library.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that clips what it draws to an oval or to a rectangle with rounded corners.
 */
public class RoundedImageView extends ImageView {
    private boolean mOval;
    /**
     * Corner radius in pixels; 0 draws square corners.
     */
    private float mCornerRadius;
    private final Path mClipPath = new Path();
    private final RectF mBounds = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * An oval clip takes precedence over the corner radius.
     */
    public void setOval(boolean oval) {
        if (mOval != oval) {
            mOval = oval;
            updateClipPath();
            invalidate();
        }
    }

    public void setCornerRadius(float radius) {
        if (mCornerRadius != radius) {
            mCornerRadius = radius;
            updateClipPath();
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateClipPath();
    }

    private void updateClipPath() {
        mClipPath.reset();
        // The bounds come from the current size, which is 0 by 0 before the first layout.
        // onSizeChanged rebuilds the path once a real size is known.
        mBounds.set(0, 0, getWidth(), getHeight());
        if (mOval) {
            mClipPath.addOval(mBounds, Path.Direction.CW);
        } else if (mCornerRadius > 0) {
            mClipPath.addRoundRect(mBounds, mCornerRadius, mCornerRadius, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mClipPath.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        // Saving and then restoring the canvas confines the clip to the image, so nothing the
        // canvas draws after onDraw is clipped.
        final int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
