package com.jalmetor.library.core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.jalmetor.library.R;
import com.jalmetor.library.utils.Util;

/**
 * MiLu project SliderWidget is a slide button that may work as
 * ON-OFF button
 *
 */
public class Slider extends RelativeLayout{


    /**
     * Position of lock when it in the Left
     */
    public static final int LOCK_POSITION_LEFT = 0;

    /**
     * The position of lock when it is in the right.
     */
    public static final int LOCK_POSITION_RIGHT = 1;

    /**
     * The default lock length.
     */
    private final int DEFAULT_LOCK_WIDTH = 60;

    /**
     * The default hint text size
     */
    private final float DEFAULT_HINT_TEXT_SIZE = 20f;

    /**
     * Current position of lock
     */
    private int mCurrentLockPosition;

    /**
     * ImageView for slide background
     */
    private ImageView mBackground;

    /**
     * ImageView for lock object
     */
    private ImageView mLock;

    /**
     * Info/hint text view
     */
    private TypefacedTextView mInfo;

    /**
     * Down position of a finger on lock's x-axis.
     */
    private float mDownPosition;

    /**
     * Left of the lock as last placed by the layout, before any drag offset.
     */
    private int mLockLayoutLeft;

    /**
     * Object of interface {@link com.jalmetor.library.core.views.Slider.OnSlideListener}.
     */
    OnSlideListener mListener;

    AnimationHelper mAnimHelper = new AnimationHelper();


    /**
     * Builds the child views first, then applies XML attributes, so every setter below has a view
     * to act on.
     */
    public Slider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.Milu, defStyle, 0);

        // A resource reference wins over a plain color. Only a non-zero color is applied, so a
        // fully transparent color leaves the background unset.
        if (typeArray.getResourceId(R.styleable.Milu_slider_background, 0) > 0) {
            setBackgroundFromResourceId(typeArray.getResourceId(R.styleable.Milu_slider_background, 0));
        } else if (typeArray.getColor(R.styleable.Milu_slider_background, 0) != 0) {
            setBackgroundWithColor(typeArray.getColor(R.styleable.Milu_slider_background, 0));
        }

        setInfoTextColor(typeArray.getColor(R.styleable.Milu_textColor, Color.WHITE));
        setLockImageFromResource(typeArray.getResourceId(R.styleable.Milu_lock_drawable, 0));
        // If no lock width is given in XML, the lock is 60dp wide, converted to pixels for the
        // current screen density.
        setLockWidth(typeArray.getDimensionPixelSize(R.styleable.Milu_lock_width, (int) Util.dpToPixel(getContext(), DEFAULT_LOCK_WIDTH)));

        String hint = typeArray.getString(R.styleable.Milu_hint);
        if(hint != null) {
            setInfoText(hint);
        }

        mInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, typeArray.getDimension(R.styleable.Milu_hintTextSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_HINT_TEXT_SIZE, getResources().getDisplayMetrics())));

        // Only the right position needs action, because the lock starts on the left when no rule
        // or offset is applied.
        int lockPos = typeArray.getInt(R.styleable.Milu_lock_position, 0);
        if(lockPos == LOCK_POSITION_RIGHT)
            setLockStartPosition(lockPos);

        // The TypedArray must be recycled after the last read.
        typeArray.recycle();

    }

    public Slider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Slider(Context context) {
        super(context);
        init(context);
    }

    private void init(Context ctx) {
        mBackground = new ImageView(ctx);
        mBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        android.widget.RelativeLayout.LayoutParams backLp = new android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(mBackground, backLp);

        mInfo = new TypefacedTextView(ctx);
        mInfo.setTypeface("myriad_pro_regular.ttf");
        mInfo.setTextSize(DEFAULT_HINT_TEXT_SIZE);
        android.widget.RelativeLayout.LayoutParams infoLp = new android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        infoLp.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
        addView(mInfo, infoLp);

        mLock = new ImageView(ctx);
        mLock.setScaleType(ImageView.ScaleType.FIT_XY);
        // This 60dp width is a placeholder. The three-argument constructor replaces it with the
        // XML value or the default in setLockWidth.
        android.widget.RelativeLayout.LayoutParams lockLp = new android.widget.RelativeLayout.LayoutParams(
                (int) Util.dpToPixel(ctx, 60), android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
        // The lock is added last so it draws over the background and the hint text.
        addView(mLock, lockLp);

        mLock.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mDownPosition = event.getRawX();
                    }
                    break;

                    // ACTION_UP falls through into ACTION_CANCEL on purpose, so release and cancel
                    // settle the lock the same way.
                    case MotionEvent.ACTION_UP: {
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        int prevPos = mCurrentLockPosition;

                        // The side changes only when the lock touches an edge exactly. If the move
                        // step clamped it there, the lock is level with that edge.
                        if (mLock.getLeft() == 0) {
                            mCurrentLockPosition = LOCK_POSITION_LEFT;
                        } else if (mLock.getRight() == getWidth()) {
                            mCurrentLockPosition = LOCK_POSITION_RIGHT;
                        } else {
                            // Released between the edges: slide back to the current lock side
                            mAnimHelper.animateMainScreen(mCurrentLockPosition == LOCK_POSITION_RIGHT, 250);
                        }

                        // onLock fires only when the side really changed. A release that slides
                        // back never reports a lock event.
                        if(mListener != null && prevPos != mCurrentLockPosition) {
                            mListener.onLock(Slider.this, prevPos, mCurrentLockPosition, true);
                        }
                    }
                    break;

                    case MotionEvent.ACTION_MOVE: {
                        float currentPos = event.getRawX();
                        // horDiff is measured from the last accepted raw X, not from the first
                        // touch, because mDownPosition moves with each unclamped step.
                        float horDiff = currentPos - mDownPosition;

                        int initPos = mLock.getLeft();
                        // When a step would pass an edge, the lock is pinned to that edge and
                        // mDownPosition is left unchanged. The finger then has to come back past
                        // that point before the lock moves again.
                        if ((mLock.getLeft()) + horDiff < 0) {
                            mLock.offsetLeftAndRight(-mLock.getLeft()); // Left screen edge
                        } else if ((mLock.getRight()) + horDiff > getWidth()) {
                            mLock.offsetLeftAndRight(getWidth()-mLock.getRight()); // Right screen edge.
                        } else {
                            mDownPosition = currentPos;
                            mLock.offsetLeftAndRight((int) horDiff);
                        }

                        // onSlide is sent only when the lock really moved. pos2 is the travel
                        // range and pos3 is the distance from the side opposite the current lock
                        // side. Example: width 300, lock 60, current side left, lock left at 100.
                        // The call passes range 240 and distance 300 - 160 = 140.
                        if(initPos != mLock.getLeft() && mListener != null) {
                            mListener.onSlide(Slider.this, mCurrentLockPosition, (getWidth() - mLock.getWidth()),
                                    mCurrentLockPosition == LOCK_POSITION_LEFT ? getWidth() - mLock.getRight() : mLock.getLeft());
                        }

                        invalidate();
                    }
                    break;
                }

                return true;
            }
        });
    }

    /**
     * Manually set the lock on the left or right position.
     *
     * @param position The lock position (left or right)
     */
    public void manualLock(int position) {
        // Keep the old side so listeners get both values and are called only on a real change.
        int prevPos = mCurrentLockPosition;

        // The lock jumps straight to the edge with no animation. It uses the current bounds, so it
        // needs the view to be laid out. Any other value is stored without moving the lock.
        if(position == LOCK_POSITION_LEFT) {
            mLock.offsetLeftAndRight(-mLock.getLeft());
        } else if (position == LOCK_POSITION_RIGHT) {
            mLock.offsetLeftAndRight(getWidth() - mLock.getRight());
        }

        mCurrentLockPosition = position;
        if(mListener != null && prevPos != position) {
            mListener.onLock(this, prevPos, position, false);
        }
    }

    /**
     * Establish an image resource as a background.
     *
     * @param drawable Resource Id
     */
    public void setBackgroundFromResourceId(int drawable) {
        mBackground.setImageResource(drawable);
    }

    /**
     * Establish an image drawable as a background.
     *
     * @param drawable Drawable
     */
    public void setBackgroundFromDrawable(Drawable drawable) {
        mBackground.setImageDrawable(drawable);
    }

    /**
     * Establish a color as a background
     *
     * @param color
     */
    public void setBackgroundWithColor(int color) {
        mBackground.setBackgroundColor(color);
    }

    /**
     * Establish the info text
     *
     * @param string Resource ID
     */
    public void setInfoText(int string) {
        mInfo.setText(string);
    }

    /**
     * Establish text info.
     *
     * @param string {@link CharSequence} string
     */
    public void setInfoText(CharSequence string) {
        mInfo.setText(string);
    }

    /**
     * Establish the size of text in the info.
     *
     * @param dimension
     */
    public void setInfoTextSize(float dimension) {
        mInfo.setTextSize(dimension);
    }

    /**
     * Establish text info color.
     *
     * @param color
     */
    public void setInfoTextColor(int color) {
        mInfo.setTextColor(color);
    }

    /**
     * Establish the alpha effect of info text view.
     *
     * @param f Alpha effect.
     */
    public void setInfoAlpha(float f) {
        mInfo.setAlpha(f);
    }

    /**
     * Set the width of lock
     *
     * @param width Width of lock
     */
    public void setLockWidth(int width) {
        // Only the layout params are changed here, so the new width applies at the next layout
        // pass.
        mLock.getLayoutParams().width = width;
    }

    /**
     * Establish the lock image.
     *
     * @param resource Resource id.
     */
    public void setLockImageFromResource(int resource) {
        mLock.setImageResource(resource);
    }

    /**
     * Establish the drawable image.
     *
     * @param drawable Drawable.
     */
    public void setLockImageFromDrawable(Drawable drawable) {
        mLock.setImageDrawable(drawable);
    }


    /**
     * Set the lock position in the slide button.
     *
     * @param pos Lock position(Right or Left)
     */
    public void setLockStartPosition(int pos) {
        // Any drag offset is cleared before the alignment rule is added, so the rule decides where
        // the lock sits.
        mLock.offsetLeftAndRight(mLockLayoutLeft - mLock.getLeft());
        mCurrentLockPosition = pos;

        switch (pos) {
            case LOCK_POSITION_LEFT: {
                android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) mLock.getLayoutParams();
                lp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_LEFT);
            }
            break;

            case LOCK_POSITION_RIGHT: {
                android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) mLock.getLayoutParams();
                lp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            break;
        }
    }

    /**
     * Establish an interface to listen change of sliding button state.
     *
     * @param l Object of {@link OnSlideListener} interface.
     */
    public void setOnSlideListener(OnSlideListener l) {
        mListener = l;
    }


    /**
     * Interface to notify of slide button changes and lock state.
     */
    public interface OnSlideListener {
        /**
         * The method that returned the position of the moving lock.
         *
         * @param slider The slider view.
         * @param oldPos Last position.
         * @param newPos Current position.
         * @param fromUser True when the lock was moved by touch, false when set manually.
         */
        public void onLock(Slider slider, int oldPos, int newPos, boolean fromUser);

        /**
         * Method that returned the position at the time of sliding lock.
         *
         * @param slider Slider view.
         * @param pos1 lock fixed position.
         * @param pos2 slider viewing range.
         * @param pos3 Distance of the lock from the side opposite to the current lock position.
         */
        public void onSlide(Slider slider, int pos1, int pos2, int pos3);
    }

    /**
     * proper methods layout to save the position of the lock.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super.onLayout puts children back at their layout positions. The lock's distance from its
        // last layout position is read first and added back afterwards, so a relayout keeps the
        // dragged position.
        int offset = mLock.getLeft() - mLockLayoutLeft;
        super.onLayout(changed, l, offset, r, b);
        mLockLayoutLeft = mLock.getLeft();
        mLock.offsetLeftAndRight(offset);
    }


    /**
     * Class to assist animation {@link com.jalmetor.library.core.views.Slider}
     */
    private class AnimationHelper {
        /**
         * Moves the lock to the left edge or the right edge, as the flag asks. The distance comes
         * from the lock's current bounds.
         */
        public void animateMainScreen(boolean right, long duration) {
            int distance;
            if(right) {
                distance = getWidth()-mLock.getRight();
            } else {
                distance = -mLock.getLeft();
            }

            // The TranslateAnimation only moves where the lock is drawn. Its real bounds stay put
            // until the end listener applies the same distance.
            SliderAnimation anim = new SliderAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                    distance,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);

            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(duration);
            final int animDistance = distance;
            anim.setAnimationListener(new TranslateAnimation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    // Posted so the real move runs after the animation pass has finished.
                    // Otherwise the view would be moved while the last frame is still being
                    // applied.
                    mLock.post(new Runnable() {
                        public void run() {
                            mLock.offsetLeftAndRight(animDistance);
                        }
                    });
                }
            });
            mLock.startAnimation(anim);
        }

        private class SliderAnimation extends TranslateAnimation {
            public SliderAnimation(int fromXType, float fromXValue, int toXType,
                                   float toXValue, int fromYType, float fromYValue,
                                   int toYType, float toYValue) {
                super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType,
                        toYValue);
            }

            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                float[] values = new float[9];
                t.getMatrix().getValues(values);

                // The absolute translation so far is added to the lock's distance from the far
                // side, so listeners see progress during the animation. Example: width 300, lock
                // 60, side left, lock left at 100. The start value is 140 and the end value is
                // 240, the full range.
                float x = Math.abs(values[Matrix.MTRANS_X]);

                if(mListener != null) {
                    mListener.onSlide(Slider.this, mCurrentLockPosition, (getWidth() - mLock.getWidth()),
                            (int) ((mCurrentLockPosition == LOCK_POSITION_LEFT ? getWidth() - mLock.getRight()
                                    : mLock.getLeft()) + x));
                }
            }
        }
    }
}
