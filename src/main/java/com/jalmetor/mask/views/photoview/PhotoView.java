package com.jalmetor.mask.views.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

/**
 * ImageView that can be zoomed with a pinch or a double tap and panned while zoomed. The image is
 * first placed by the scale type (any but MATRIX), then the zoom and pan are applied on top. A
 * single tap counts as a click. While the image is not zoomed, or is dragged past its edge,
 * horizontal drags are left to the parent, so a pager can still turn pages.
 */
public class PhotoView extends ImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2f;
    private static final float MAX_SCALE = 4f;
    private static final long ZOOM_DURATION = 200;

    /**
     * Set from the super constructor when the layout gives a scale type, so it has no
     * initializer.
     */
    private ScaleType mScaleType;

    private Matrix mBaseMatrix;
    private Matrix mSuppMatrix;
    private Matrix mDrawMatrix;
    private final RectF mDisplayRect = new RectF();
    private final float[] mMatrixValues = new float[9];

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private int mTouchSlop;
    private int mActivePointerId = -1;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mBaseMatrix = new Matrix();
        mSuppMatrix = new Matrix();
        mDrawMatrix = new Matrix();
        if (mScaleType == null) {
            mScaleType = ScaleType.FIT_CENTER;
        }
        super.setScaleType(ScaleType.MATRIX);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = detector.getScaleFactor();
                        if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                            return false;
                        }
                        // The factor is trimmed so the zoom stays within MIN_SCALE to MAX_SCALE.
                        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, getScale() * factor));
                        factor = target / getScale();
                        // The matrix works in content coordinates, inside the padding.
                        mSuppMatrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(),
                                detector.getFocusY() - getPaddingTop());
                        checkBoundsAndApply();
                        return true;
                    }
                });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zooms in to MID_SCALE around the tap, or back out from any zoom.
                float target = getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE;
                post(new AnimatedZoom(getScale(), target, e.getX() - getPaddingLeft(),
                        e.getY() - getPaddingTop()));
                return true;
            }
        });
        updateBaseMatrix();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (Util.isSupportedScaleType(scaleType) && scaleType != mScaleType) {
            mScaleType = scaleType;
            updateBaseMatrix();
        }
    }

    @Override
    public ScaleType getScaleType() {
        return mScaleType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBaseMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    /**
     * @return the current zoom; 1 shows the image as the scale type places it
     */
    public float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    private int getContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Places the drawable by the scale type and drops any zoom. Runs while the super constructor
     * is still running too, before the matrices exist; init runs it again.
     */
    private void updateBaseMatrix() {
        if (mBaseMatrix == null) {
            return;
        }
        mBaseMatrix.reset();
        mSuppMatrix.reset();
        final Drawable drawable = getDrawable();
        final float viewWidth = getContentWidth();
        final float viewHeight = getContentHeight();
        if (Util.hasDrawable(this) && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            final float drawableWidth = drawable.getIntrinsicWidth();
            final float drawableHeight = drawable.getIntrinsicHeight();
            final float widthScale = viewWidth / drawableWidth;
            final float heightScale = viewHeight / drawableHeight;
            float scale;
            switch (mScaleType) {
                case CENTER:
                    mBaseMatrix.postTranslate((viewWidth - drawableWidth) / 2,
                            (viewHeight - drawableHeight) / 2);
                    break;
                case CENTER_CROP:
                    scale = Math.max(widthScale, heightScale);
                    mBaseMatrix.postScale(scale, scale);
                    mBaseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2,
                            (viewHeight - drawableHeight * scale) / 2);
                    break;
                case CENTER_INSIDE:
                    scale = Math.min(1f, Math.min(widthScale, heightScale));
                    mBaseMatrix.postScale(scale, scale);
                    mBaseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2,
                            (viewHeight - drawableHeight * scale) / 2);
                    break;
                default:
                    RectF source = new RectF(0, 0, drawableWidth, drawableHeight);
                    RectF target = new RectF(0, 0, viewWidth, viewHeight);
                    mBaseMatrix.setRectToRect(source, target, toMatrixScaleToFit(mScaleType));
                    break;
            }
        }
        applyMatrix();
    }

    private static Matrix.ScaleToFit toMatrixScaleToFit(ScaleType scaleType) {
        switch (scaleType) {
            case FIT_START:
                return Matrix.ScaleToFit.START;
            case FIT_END:
                return Matrix.ScaleToFit.END;
            case FIT_XY:
                return Matrix.ScaleToFit.FILL;
            default:
                return Matrix.ScaleToFit.CENTER;
        }
    }

    private void applyMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);
    }

    /**
     * @return where the drawable is shown, in content coordinates, or null without a drawable
     */
    private RectF getDisplayRect() {
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        mDrawMatrix.mapRect(mDisplayRect);
        return mDisplayRect;
    }

    /**
     * Keeps the image from leaving a gap at an edge: an image smaller than the view is centered,
     * and a larger one always covers the view on that axis.
     */
    private void checkBoundsAndApply() {
        final RectF rect = getDisplayRect();
        if (rect != null) {
            final float viewWidth = getContentWidth();
            final float viewHeight = getContentHeight();
            float dx = 0;
            float dy = 0;
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            mSuppMatrix.postTranslate(dx, dy);
        }
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!Util.hasDrawable(this)) {
            return super.onTouchEvent(event);
        }
        final ViewParent parent = getParent();
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = event.getPointerId(0);
                mLastX = event.getX();
                mLastY = event.getY();
                mDragging = false;
                if (parent != null) {
                    // Held until a drag shows that the parent should have the gesture.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    break;
                }
                final float x = event.getX(index);
                final float y = event.getY(index);
                final float dx = x - mLastX;
                final float dy = y - mLastY;
                if (!mDragging) {
                    mDragging = Math.hypot(dx, dy) >= mTouchSlop;
                }
                if (mDragging && !mScaleDetector.isInProgress()) {
                    mSuppMatrix.postTranslate(dx, dy);
                    checkBoundsAndApply();
                    mLastX = x;
                    mLastY = y;
                    if (parent != null && Math.abs(dx) >= Math.abs(dy) && isAtHorizontalEdge(dx)) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                } else if (mScaleDetector.isInProgress()) {
                    mLastX = x;
                    mLastY = y;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                final int index = Util.getPointerIndex(event.getAction());
                if (event.getPointerId(index) == mActivePointerId) {
                    // The remaining finger carries on the drag from where it is.
                    final int newIndex = index == 0 ? 1 : 0;
                    mActivePointerId = event.getPointerId(newIndex);
                    mLastX = event.getX(newIndex);
                    mLastY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = -1;
                mDragging = false;
                break;
        }
        return true;
    }

    /**
     * @return whether a drag by dx would push the image past its edge: true when it is not zoomed
     * or already shows that edge
     */
    private boolean isAtHorizontalEdge(float dx) {
        final RectF rect = getDisplayRect();
        if (rect == null || getScale() <= MIN_SCALE) {
            return true;
        }
        final int viewWidth = getContentWidth();
        return dx > 0 ? rect.left >= -0.5f : rect.right <= viewWidth + 0.5f;
    }

    /**
     * Zooms from one scale to another around a focal point over ZOOM_DURATION.
     */
    private class AnimatedZoom implements Runnable {
        private final long mStartTime = System.currentTimeMillis();
        private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
        private final float mFromScale;
        private final float mToScale;
        private final float mFocalX;
        private final float mFocalY;

        AnimatedZoom(float fromScale, float toScale, float focalX, float focalY) {
            mFromScale = fromScale;
            mToScale = toScale;
            mFocalX = focalX;
            mFocalY = focalY;
        }

        @Override
        public void run() {
            float t = Math.min(1f, (System.currentTimeMillis() - mStartTime) / (float) ZOOM_DURATION);
            float scale = mFromScale + (mToScale - mFromScale) * mInterpolator.getInterpolation(t);
            float factor = scale / getScale();
            mSuppMatrix.postScale(factor, factor, mFocalX, mFocalY);
            checkBoundsAndApply();
            if (t < 1f) {
                postOnAnimation(this);
            }
        }
    }
}
