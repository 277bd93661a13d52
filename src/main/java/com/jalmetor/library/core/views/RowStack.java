/*
 * Implements a swipeable list row: a RelativeLayout in which a main row sits on top of an optional
 * left row and right row, and sliding the main row sideways reveals one of them. The add and
 * remove overrides ignore all calls unless an add*Row method has raised an internal flag, so only
 * those methods change the children. Touch handling runs in two stages. onInterceptTouchEvent
 * picks a TouchMode once the finger passes the touch slop, and onTouchEvent then drags the main
 * row with offsetLeftAndRight and, on release, hands off to AnimationHelper to settle the row
 * fully open or closed. Layout keeps the main row's horizontal offset, so an open row stays open
 * when laid out again.
 */
package com.jalmetor.library.core.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.jalmetor.library.Application;
import com.jalmetor.library.R;
import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.library.utils.Util;

public class RowStack extends RelativeLayout {

    /**
     * Fallback reveal offset in dp, converted to pixels in the constructor when the
     * reveal_offset_width attribute is absent.
     */
    private static final int DEFAULT_REVEAL_OFFSET = 50;
    /**
     * Width in pixels of the grab zone next to the main row's edges. It is computed once, when the
     * class loads, through the Application instance, so that instance must exist before the first
     * RowStack is created.
     */
    private static final int TOUCH_DISTANCE_FROM_EDGE = (int) Util.dpToPixel(Application.get(), 50);
    /**
     * Fallback slide slop in dp: how far a drag must travel before release opens or closes the
     * row.
     */
    private static final int DEFAULT_SLIDE_SLOP = 40;
    /**
     * When mIsRevealOffsetRelative is true, this is the width in pixels of main row that stays
     * visible once a row is open. Otherwise getRevealOffset subtracts it from the view width.
     */
    private int mRevealOffset;
    private boolean mIsRevealOffsetRelative;
    private int mSlideSlop;
    private View mMainRow;
    private View mLeftRow;
    private View mRightRow;
    private float mDownX;
    private float mDownY;
    private float mPrevX;
    private float mLastDeltaX;
    /**
     * Width used by openRightRow in place of getWidth() when the view has not been laid out yet.
     */
    private int mListWidth;
    /**
     * True after an open animation or openRightRow finishes; cleared by a close animation or
     * closeRightRow.
     */
    private boolean mRowStackOpened;
    /**
     * Gate for the addView and removeView overrides; it is true only inside the add*Row methods.
     */
    private boolean mAddViewFlag = false;
    private TouchMode mCurrentTouch = TouchMode.TOUCH_NONE;
    private ViewConfiguration mViewConfig;
    private RowStackStateListener mRowStackStateListener;
    /**
     * Shared by the button methods and onTouchEvent so both open and close through the same
     * animations.
     */
    AnimationHelper mAnimHelper = new AnimationHelper();

    boolean mIsMainRowAnimating;

    public RowStack(Context context) {
        this(context, null);
    }

    public RowStack(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RowStack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mViewConfig = ViewConfiguration.get(context);
        // Reads the Milu styleable; each layout attribute that is present is inflated and added as
        // the matching row.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Milu, defStyle, 0);
        mRevealOffset = a
                .getDimensionPixelSize(R.styleable.Milu_reveal_offset_width, (int) Util.dpToPixel(getContext(), DEFAULT_REVEAL_OFFSET));
        mIsRevealOffsetRelative = a.getBoolean(R.styleable.Milu_reveal_offset_relative, true);
        mSlideSlop = a.getDimensionPixelSize(R.styleable.Milu_slide_slop, (int) Util.dpToPixel(context, DEFAULT_SLIDE_SLOP));
        int leftRowViewId = a.getResourceId(R.styleable.Milu_left_pane_row_layout, 0);
        // Left and right are added before main and each goes in at index 0, so the child order
        // ends as right, left, main and the main row draws on top.
        if (leftRowViewId > 0) {
            View view = View.inflate(context, leftRowViewId, null);
            addLeftPaneRow(view);
        }
        int rightRowViewId = a.getResourceId(R.styleable.Milu_right_pane_row_layout, 0);
        if (rightRowViewId > 0) {
            View view = View.inflate(context, rightRowViewId, null);
            addRightPaneRow(view);
        }
        int mainRowViewId = a.getResourceId(R.styleable.Milu_main_layout, 0);
        if (mainRowViewId > 0) {
            View view = View.inflate(context, mainRowViewId, null);
            addMainRow(view);
        }
        a.recycle();
        // Must run after the main row exists, because the side rows' rules refer to the main row's
        // id.
        initLeftAndRightRowDimensions();
        requestLayout();
    }

    public void addMainRow(View view) {
        // Raise the gate so the removeView and addView overrides pass through; the previous main
        // row, if any, is replaced.
        mAddViewFlag = true;
        removeView(mMainRow);
        mMainRow = view;
        mMainRow.setId(R.id.main_row);
        LayoutParams mainRowParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Appended last so it stays above both side rows.
        addView(mMainRow, getChildCount(), mainRowParams);
        mAddViewFlag = false;
    }

    public void addLeftPaneRow(View view) {
        mAddViewFlag = true;
        removeView(mLeftRow);
        mLeftRow = view;
        mLeftRow.setId(R.id.left_row);
        // Index 0 puts the row under the main row; with no params given, the default
        // RelativeLayout params are used, which initLeftAndRightRowDimensions later casts.
        addView(mLeftRow, 0);
        mAddViewFlag = false;
        // Starts hidden until a drag or button press reveals it.
        mLeftRow.setVisibility(INVISIBLE);
    }

    public void addRightPaneRow(View view) {
        mAddViewFlag = true;
        removeView(mRightRow);
        mRightRow = view;
        mRightRow.setId(R.id.right_row);
        addView(mRightRow, 0);
        mAddViewFlag = false;
        // Starts GONE, unlike the left row's INVISIBLE; the drag and animation code switch it to
        // VISIBLE when needed.
        mRightRow.setVisibility(GONE);
    }

    /**
     * Stretches each side row to full width and pins its top and bottom to the main row, so it
     * occupies the strip beneath the main row.
     */
    public void initLeftAndRightRowDimensions() {
        if (mLeftRow != null) {
            LayoutParams lpLeft = (LayoutParams) mLeftRow.getLayoutParams();
            lpLeft.height = LayoutParams.WRAP_CONTENT;
            lpLeft.width = LayoutParams.MATCH_PARENT;
            lpLeft.addRule(RelativeLayout.ALIGN_TOP, mMainRow.getId());
            lpLeft.addRule(RelativeLayout.ALIGN_BOTTOM, mMainRow.getId());
        }
        if (mRightRow != null) {
            LayoutParams lpRight = (LayoutParams) mRightRow.getLayoutParams();
            lpRight.height = LayoutParams.WRAP_CONTENT;
            lpRight.width = LayoutParams.MATCH_PARENT;
            lpRight.addRule(RelativeLayout.ALIGN_TOP, getMainRow().getId());
            lpRight.addRule(RelativeLayout.ALIGN_BOTTOM, getMainRow().getId());
        }
    }

    @Override
    public void addView(View view) {
        // Calls made outside the add*Row methods, for example by layout inflation of XML children,
        // are dropped silently. The same gate applies to each add and remove override below.
        if (mAddViewFlag) {
            super.addView(view);
        }
    }

    @Override
    public void addView(View view, int i) {
        if (mAddViewFlag) {
            super.addView(view, i);
        }
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams layoutParams) {
        if (mAddViewFlag) {
            super.addView(view, layoutParams);
        }
    }

    @Override
    public void addView(View view, int i, ViewGroup.LayoutParams layoutParams) {
        if (mAddViewFlag) {
            super.addView(view, i, layoutParams);
        }
    }

    @Override
    public void removeView(View view) {
        if (mAddViewFlag) {
            super.removeView(view);
        }
    }

    @Override
    public void removeViewAt(int i) {
        if (mAddViewFlag) {
            super.removeViewAt(i);
        }
    }

    @Override
    public void removeAllViews() {
        if (mAddViewFlag) {
            super.removeAllViews();
        }
    }

    public View getMainRow() {
        return mMainRow;
    }

    public boolean isMainRowAnimating() {
        return mIsMainRowAnimating;
    }

    public View getLeftRow() {
        return mLeftRow;
    }

    public View getRightRow() {
        return mRightRow;
    }

    public void setListWidth(int width) {
        mListWidth = width;
    }

    public void setRowStackStateListener(RowStackStateListener listener) {
        mRowStackStateListener = listener;
    }

    /**
     * When the main row is at rest (left 0), reveals the left row by sliding right; otherwise
     * animates back to closed. The closed branch uses mLeftRow without a null check.
     */
    public void simulateLeftButtonPress() {
        if (!isEnabled()) {
            return;
        }
        if (mMainRow.getLeft() == 0) {
            mLeftRow.setVisibility(VISIBLE);
            if (mRightRow != null) {
                mRightRow.setVisibility(INVISIBLE);
            }
            mAnimHelper.animateMainRow(true);
        } else {
            mAnimHelper.animateBackMainRow(true);
        }
        if (mRowStackStateListener != null) {
            mRowStackStateListener.onDragStarted(this);
        }
    }

    /**
     * Mirror of simulateLeftButtonPress: opens toward the right row when at rest, otherwise
     * closes.
     */
    public void simulateRightButtonPress() {
        if (!isEnabled()) {
            return;
        }
        if (mMainRow.getLeft() == 0) {
            mRightRow.setVisibility(VISIBLE);
            if (mLeftRow != null) {
                mLeftRow.setVisibility(INVISIBLE);
            }
            mAnimHelper.animateMainRow(false);
        } else {
            mAnimHelper.animateBackMainRow(false);
        }
        if (mRowStackStateListener != null) {
            mRowStackStateListener.onDragStarted(this);
        }
    }

    /**
     * Jumps open without animation. For example, with width 1000, left 0 and reveal offset 150,
     * the distance is -850, which leaves 150 px of main row showing at the left edge. No listener
     * callback is made.
     */
    public void openRightRow() {
        mRightRow.setVisibility(VISIBLE);
        if (mLeftRow != null) {
            mLeftRow.setVisibility(INVISIBLE);
        }
        int distance =
                -((getWidth() == 0 ? mListWidth : getWidth()) - Math.abs(mMainRow.getLeft()) - getRevealOffset());
        mMainRow.offsetLeftAndRight(distance);
        mRowStackOpened = true;
    }

    public void closeRightRow() {
        // Offsetting by minus the current left returns the main row to 0 from either side, without
        // animation or listener callback.
        mMainRow.offsetLeftAndRight(-mMainRow.getLeft());
        if (mLeftRow != null) {
            mLeftRow.setVisibility(INVISIBLE);
        }
        if (mRightRow != null) {
            mRightRow.setVisibility(INVISIBLE);
        }
        mRowStackOpened = false;
    }

    public boolean isLeftRowShowing() {
        // The sign of the main row's left tells which side is exposed: positive means shifted
        // right over the left row.
        return mMainRow.getLeft() > 0;
    }

    public boolean isRightRowShowing() {
        return mMainRow.getLeft() < 0;
    }

    public void changeLeftRowVisibility(int state) {
        mLeftRow.setVisibility(state);
    }

    public void changeRightRowVisibility(int state) {
        mRightRow.setVisibility(state);
    }

    public int getRevealOffset() {
        // Gives the width of main row left showing when open. In absolute mode, for example, width
        // 1000 and offset 200 give 800.
        return mIsRevealOffsetRelative ? mRevealOffset : getWidth() - mRevealOffset;
    }

    public void setRevealOffset(int offset) {
        // The relative/absolute mode is not changed and no layout is requested; the next drag or
        // animation reads the new value.
        this.mRevealOffset = offset;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super.onLayout puts the main row back at its layout position, so its old offset is
        // re-applied afterwards to keep an open row open.
        int oldLeft = mMainRow.getLeft();
        super.onLayout(changed, l, t, r, b);
        if (oldLeft != 0) {
            mMainRow.offsetLeftAndRight(oldLeft);
        }
        if (changed) {
            // Only rewrites the side rows' layout params; no layout is requested here, so the new
            // heights take effect on a later pass.
            configureRowDimensionsIfNeeded();
        }
    }

    private void configureRowDimensionsIfNeeded() {
        if (mLeftRow != null) {
            mLeftRow.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            mLeftRow.getLayoutParams().height = mMainRow.getHeight();
        }
        if (mRightRow != null) {
            mRightRow.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            mRightRow.getLayoutParams().height = mMainRow.getHeight();
        }
    }

    /*
     * State transitions:
     * TOUCH_NONE::Default mode, indicates no interaction is going on
     * TOUCH_REGULAR::Touch is not handled as a slide of the main row
     * TOUCH_MAIN_SLIDE_LEFT::Main row is dragged with the left row under user control
     * TOUCH_MAIN_SLIDE_RIGHT::Main row is dragged with the right row under user control
     *
     * Closed state interactions:
     * TOUCH_NONE → TOUCH_MAIN_SLIDE_LEFT (below TOUCH_DISTANCE_FROM_EDGE from the left edge)
     * TOUCH_NONE → TOUCH_MAIN_SLIDE_RIGHT (otherwise)
     *
     * Opened state interactions:
     * TOUCH_NONE → INSIDE current opened row →
     *        LEFT opened row ==> TOUCH_MAIN_SLIDE_LEFT
     *        RIGHT opened row ==> TOUCH_MAIN_SLIDE_RIGHT
     * TOUCH_NONE → OUTSIDE current opened row ==> TOUCH_REGULAR
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (!isEnabled()) {
            return false;
        }
        int action = motionEvent.getAction();
        boolean interceptTouchEvent = false;
        float x, y;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts undecided; the mode is chosen on the first move past the
                // touch slop.
                mCurrentTouch = TouchMode.TOUCH_NONE;
                mDownX = mPrevX = motionEvent.getRawX();
                mDownY = motionEvent.getRawY();
                // For an open row this checks whether the down point falls on the still-visible
                // strip of main row: from its left to the view width when shifted right, from 0 to
                // its right when shifted left.
                boolean touchInsideActiveRow =
                        mRowStackOpened &&
                                (isLeftRowShowing() ?
                                        NumberUtil
                                                .isBetween(mMainRow.getLeft(), getWidth(), (int) mDownX) :
                                        NumberUtil.isBetween(0, mMainRow.getRight(), (int) mDownX));
                // A down point that is neither on that strip nor within the edge distance of a
                // main row edge that has a side row behind it becomes TOUCH_REGULAR, so later
                // moves are not intercepted.
                if (!touchInsideActiveRow &&
                        !(mLeftRow != null &&
                                Math.abs(mDownX - mMainRow.getLeft()) < TOUCH_DISTANCE_FROM_EDGE) &&
                        !(mRightRow != null &&
                                Math.abs(mMainRow.getRight() - mDownX) < TOUCH_DISTANCE_FROM_EDGE)) {
                    mCurrentTouch = TouchMode.TOUCH_REGULAR;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mCurrentTouch = TouchMode.TOUCH_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                x = motionEvent.getRawX();
                y = motionEvent.getRawY();
                // The mode is decided only once per gesture; after that, moves pass through here
                // without changing it.
                if (mCurrentTouch == TouchMode.TOUCH_NONE) {
                    float xDiff = Math.abs(x - mDownX);
                    float yDiff = Math.abs(y - mDownY);
                    if (xDiff >= mViewConfig.getScaledTouchSlop() ||
                            yDiff >= mViewConfig.getScaledTouchSlop()) {
                        // A mainly horizontal move takes the suggested slide mode; a mainly
                        // vertical one is left to the children and the parent.
                        mCurrentTouch = xDiff > yDiff ? getSuggestedTouchMode() : TouchMode.TOUCH_REGULAR;
                        // Both slide modes carry the TOUCH_MAIN_SLIDE bit (2), whereas TOUCH_NONE
                        // is 0 and TOUCH_REGULAR is 1, so this test matches exactly the two slide
                        // modes.
                        if ((mCurrentTouch.getValue() & TouchMode.TOUCH_MAIN_SLIDE.getValue()) > 0) {
                            interceptTouchEvent = true;
                            // Inform the parent to not intercept touch events while main row is under
                            // user control
                            requestDisallowInterceptTouchEvent(true);
                            // Make row under user control visible
                            View rowUnderUserControl = mCurrentTouch == TouchMode.TOUCH_MAIN_SLIDE_LEFT ?
                                    mLeftRow : mRightRow;
                            View rowNotUnderUserControl = mCurrentTouch == TouchMode.TOUCH_MAIN_SLIDE_LEFT ?
                                    mRightRow : mLeftRow;
                            if (rowUnderUserControl != null && !rowUnderUserControl.isShown()) {
                                rowUnderUserControl.setVisibility(VISIBLE);
                            }
                            // Hide row that is not under user control
                            if (rowNotUnderUserControl != null && rowNotUnderUserControl.isShown()) {
                                rowNotUnderUserControl.setVisibility(INVISIBLE);
                            }
                            // Notify listener about drag initiation
                            if (mRowStackStateListener != null) {
                                mRowStackStateListener.onDragStarted(this);
                            }
                        }
                    }
                }
                break;
        }
        return interceptTouchEvent;
    }

    /**
     * For an open row: a down point on the visible strip while shifted right gives LEFT, otherwise
     * one within 0..main right gives RIGHT, else REGULAR. For a closed row, a down point within
     * the edge distance of the main row's left gives LEFT, else RIGHT. For example, with a 100 px
     * edge distance, a down at x 80 gives LEFT and one at x 300 gives RIGHT.
     */
    private TouchMode getSuggestedTouchMode() {
        return mRowStackOpened ?
                (isLeftRowShowing() && NumberUtil
                        .isBetween(mMainRow.getLeft(), getWidth(), (int) mDownX) ?
                        TouchMode.TOUCH_MAIN_SLIDE_LEFT :
                        (NumberUtil.isBetween(0, mMainRow.getRight(), (int) mDownX) ?
                                TouchMode.TOUCH_MAIN_SLIDE_RIGHT : TouchMode.TOUCH_REGULAR)) :
                (Math.abs(mDownX - mMainRow.getLeft()) < TOUCH_DISTANCE_FROM_EDGE ?
                        TouchMode.TOUCH_MAIN_SLIDE_LEFT :
                        TouchMode.TOUCH_MAIN_SLIDE_RIGHT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled = false;
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Raw screen X; deltaX below is measured from the previous move event, not from
                // the down point.
                float upX = motionEvent.getRawX();
                if ((mCurrentTouch.getValue() & TouchMode.TOUCH_MAIN_SLIDE.getValue()) > 0) {
                    float deltaX = upX - mPrevX;
                    // Moves whose raw X falls outside 0..getRight() leave the row where it is, but
                    // mPrevX and mLastDeltaX are still updated.
                    if (upX > 0 && upX < getRight()) {
                        // The step is applied as is only if the left row is visible and the new
                        // left stays in [0, width - reveal), or the right row is visible and the
                        // new right stays in (reveal, getRight()]. Any other step snaps the row to
                        // the limit on the side it moves toward.
                        if (!((mMainRow.getLeft() + deltaX >= 0) && (mMainRow.getLeft() + deltaX < getWidth() -
                                getRevealOffset()) && (mLeftRow != null && mLeftRow.getVisibility() == VISIBLE)) &&
                                !((mMainRow.getRight() + deltaX <= getRight()) &&
                                        (mMainRow.getRight() + deltaX > getRevealOffset()) &&
                                        (mRightRow != null && mRightRow.getVisibility() == VISIBLE))) {
                            // Movement would leave the allowed range, snap main row to its limit
                            int offset = 0;
                            // Example of a snap: width 1000, reveal 150, left row visible, main
                            // left 800 and deltaX +100 would give 900, which is beyond 850. The
                            // row therefore moves by 50 to stop at 850.
                            if (NumberUtil.isPositive(deltaX)) {
                                offset = (mLeftRow != null && mLeftRow.getVisibility() == VISIBLE) ?
                                        getWidth() - getRevealOffset() - mMainRow.getLeft() :
                                        getWidth() - mMainRow.getRight();
                                mMainRow.offsetLeftAndRight(offset);
                            } else if (NumberUtil.isNegative(deltaX)) {
                                // Moving left with the left row visible clamps at 0 (closed). With
                                // the right row, it clamps where the main row's right edge equals
                                // the reveal offset.
                                offset = (mLeftRow != null && mLeftRow.getVisibility() == VISIBLE) ?
                                        -mMainRow.getLeft() : getRevealOffset() - mMainRow.getRight();
                                mMainRow.offsetLeftAndRight(offset);
                            }

                            if (mRowStackStateListener != null) {
                                mRowStackStateListener.onDrag(this, offset, upX - mDownX);
                            }
                        } else {
                            mMainRow.offsetLeftAndRight((int) deltaX);
                            if (mRowStackStateListener != null) {
                                mRowStackStateListener.onDrag(this, deltaX, upX - mDownX);
                            }
                        }
                    }
                    // The direction of the last step is kept so that release can tell whether the
                    // finger was still moving toward open or toward closed.
                    mLastDeltaX = deltaX;
                    handled = true;
                    mPrevX = upX;
                } else {
                    // Returning false for a non-slide move tells the framework this view did not
                    // consume it.
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if ((mCurrentTouch.getValue() & TouchMode.TOUCH_MAIN_SLIDE.getValue()) > 0) {
                    // Unlike the move handler, this deltaX is the total travel since the down
                    // point, and it is compared with mSlideSlop.
                    float deltaX = motionEvent.getRawX() - mDownX;
                    // closed & dragged open
                    // closed & dragged closed
                    // open & dragged closed
                    // open & dragged open
                    if (mRowStackOpened) {
                        // If it's already opened and we are dragging it closed, drawer it shut.
                        if ((mLeftRow != null && mLeftRow.getVisibility() == VISIBLE) &&
                                deltaX <= -mSlideSlop && NumberUtil.isNegativeOrZero(mLastDeltaX)) {
                            // The argument is true when the main row sits to the right, which
                            // makes the close animation hide the left row at the end.
                            mAnimHelper.animateBackMainRow(mMainRow.getLeft() > 0 ? true : false);
                        } else if ((mRightRow != null && mRightRow.getVisibility() == VISIBLE) &&
                                deltaX >= mSlideSlop && !NumberUtil.isNegativeOrZero(mLastDeltaX)) {
                            mAnimHelper.animateBackMainRow(mMainRow.getLeft() > 0 ? true : false);
                        } else {
                            // The drag did not pass the slop back toward closed, so the row is
                            // animated back to fully open.
                            mAnimHelper.animateMainRow(mMainRow.getLeft() > 0 ? true : false);
                        }
                    } else {
                        // If the row isn't opened, only open it if we are dragging it far enough
                        if ((mLeftRow != null && mLeftRow.getVisibility() == VISIBLE) &&
                                deltaX >= mSlideSlop && !NumberUtil.isNegativeOrZero(mLastDeltaX)) {
                            // For example, with an 80 px slop, a closed row dragged +120 px whose
                            // last step was +5 opens. One dragged +60, or one that ended on a
                            // backward step, animates back closed.
                            mAnimHelper.animateMainRow(mMainRow.getLeft() > 0 ? true : false);
                        } else if ((mRightRow != null && mRightRow.getVisibility() == VISIBLE) &&
                                deltaX <= -mSlideSlop && NumberUtil.isNegativeOrZero(mLastDeltaX)) {
                            mAnimHelper.animateMainRow(mMainRow.getLeft() > 0 ? true : false);
                        } else {
                            mAnimHelper.animateBackMainRow(mMainRow.getLeft() > 0 ? true : false);
                        }
                    }
                    if (mRowStackStateListener != null) {
                        mRowStackStateListener.onDragEnded(this);
                    }
                } else {
                    // Touches that were never a slide are passed to the RelativeLayout default
                    // handling.
                    handled = super.onTouchEvent(motionEvent);
                }
                // Clears the mode after every up or cancel so the next gesture starts fresh.
                mCurrentTouch = TouchMode.TOUCH_NONE;
        }
        return handled;
    }

    /**
     * Bit-flag modes: LEFT is 2|4 = 6 and RIGHT is 2|8 = 10. Both share bit 2 with
     * TOUCH_MAIN_SLIDE, which itself is used only as a mask.
     */
    private enum TouchMode {
        TOUCH_NONE(0), TOUCH_REGULAR(1), TOUCH_MAIN_SLIDE(1 << 1),
        TOUCH_MAIN_SLIDE_LEFT(TOUCH_MAIN_SLIDE.getValue() | 1 << 2),
        TOUCH_MAIN_SLIDE_RIGHT(TOUCH_MAIN_SLIDE.getValue() | 1 << 3);

        private int mValue;

        TouchMode(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public interface RowStackStateListener {

        /**
         * Called only when an animation ends, with state 3 or 5 after opening and 0 after closing;
         * on reports mRowStackOpened.
         */
        void onRowStackStateChanged(RowStack item, int state, boolean on);

        void onDragStarted(RowStack item);

        /**
         * deltaX is the step in pixels. totalDeltaX is the travel since the down point during a
         * drag, or the rounded translation accumulated since the animation started.
         */
        void onDrag(RowStack item, float deltaX, float totalDeltaX);

        void onDragEnded(RowStack item);
    }

    /**
     * Animates the main row through its translation, then moves the translated distance into the
     * row position with offsetLeftAndRight and reports the progress to the listener.
     */
    private class AnimationHelper {

        /**
         * One listener instance is shared by every animation; resetValues at each start clears its
         * running totals.
         */
        private RowStack.AnimationHelper.RowStackAnimatorUpdateListener mUpdateListener;
        /**
         * Duration of a full-width slide; getActualDuration scales it by distance.
         */
        private int mShortAnimTime;

        AnimationHelper() {
            mUpdateListener = new RowStack.AnimationHelper.RowStackAnimatorUpdateListener();
            mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        public void animateMainRow(final boolean slidingRight) {
            // Distance to the open position, signed by direction. Example: width 1000, left 300,
            // reveal 150, sliding right gives +550, so the row ends at left 850 = width - reveal.
            // Sliding left from left -300 gives -550 and ends at -850.
            final int animDistance =
                    (getWidth() - Math.abs(mMainRow.getLeft()) - getRevealOffset()) * (slidingRight ? 1 : -1);
            ObjectAnimator animator =
                    ObjectAnimator.ofFloat(mMainRow, "translationX",
                            mMainRow.getTranslationX() + animDistance);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(getActualDuration(animDistance));
            animator.addUpdateListener(mUpdateListener);
            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Shows the left row for a rightward slide when there is one, otherwise the
                    // right row.
                    if (slidingRight && mLeftRow != null) {
                        mLeftRow.setVisibility(VISIBLE);
                    } else if (mRightRow != null) {
                        mRightRow.setVisibility(VISIBLE);
                    }

                    // Reset values for update listener
                    mUpdateListener.resetValues();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsMainRowAnimating = false;
                    // Set position of translation to normal and reflect it to main row
                    mMainRow.setTranslationX(0);
                    // The translation is zeroed and the same distance is moved into the layout
                    // position, so getLeft afterwards reflects the open state, as the drag and
                    // hit-test code expect.
                    mMainRow.offsetLeftAndRight(animDistance);
                    mRowStackOpened = true;
                    if (mRowStackStateListener != null) {
                        // 3: left row opened, 5: right row opened
                        mRowStackStateListener.onRowStackStateChanged(RowStack.this, slidingRight ? 3 : 5,
                                mRowStackOpened);
                    }
                }
            });
            // Set before start and cleared only in the end callbacks.
            mIsMainRowAnimating = true;
            animator.start();
        }

        public void animateBackMainRow(final boolean animatingFromRight) {
            // Closing moves the row by minus its current left, whichever side it is on, so it
            // always ends at left 0.
            final int animDistance = mMainRow.getLeft();
            ObjectAnimator animator =
                    ObjectAnimator.ofFloat(mMainRow, "translationX",
                            mMainRow.getTranslationX() - animDistance);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(getActualDuration(animDistance));
            animator.addUpdateListener(mUpdateListener);
            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Reset values for update listener
                    mUpdateListener.resetValues();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsMainRowAnimating = false;
                    // Set position of translation to normal and reflect it to main row
                    mMainRow.setTranslationX(0);
                    mMainRow.offsetLeftAndRight(-animDistance);
                    // Hide row that drawer is animating from
                    if (animatingFromRight && mLeftRow != null) {
                        mLeftRow.setVisibility(INVISIBLE);
                    } else if (mRightRow != null) {
                        mRightRow.setVisibility(INVISIBLE);
                    }
                    mRowStackOpened = false;
                    if (mRowStackStateListener != null) {
                        // 0: closed
                        mRowStackStateListener.onRowStackStateChanged(RowStack.this, 0, mRowStackOpened);
                    }
                }
            });
            mIsMainRowAnimating = true;
            animator.start();
        }

        private int getActualDuration(int animationSize) {
            // Duration grows in proportion to distance so the slide speed stays the same. With a
            // short animation time of 200 ms, width 1000 and distance 550, this gives 110 ms.
            return (int) Math.round(((double) mShortAnimTime / getWidth()) * Math.abs(animationSize));
        }

        class RowStackAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

            /**
             * Sum of the rounded steps reported to the listener since the animation started.
             */
            float mXTransTotal;
            // Translation seen on the previous update and the accumulated rounding error
            float mXPrev, mRoundingDiff;

            RowStackAnimatorUpdateListener() {
                mXTransTotal = 0;
                mXPrev = 0;
                mRoundingDiff = 0;
            }

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // All work here, including setting the translation and reporting, happens only
                // while a state listener is set.
                if (mRowStackStateListener != null) {
                    // Apply the new animated value to the main row
                    final float animValue = (float) animation.getAnimatedValue();
                    mMainRow.setTranslationX(animValue);
                    // Current translation of the main row
                    float xTrans = mMainRow.getTranslationX();
                    // Change since the previous update
                    float diff = xTrans - mXPrev - mRoundingDiff;
                    float roundedFloat = Math.round(diff);
                    // Save difference between rounding issue
                    mRoundingDiff = roundedFloat - diff;
                    mXTransTotal += roundedFloat;
                    // Notify interested parties about the changes
                    mRowStackStateListener.onDrag(RowStack.this, roundedFloat, mXTransTotal);
                    mXPrev = xTrans;
                }
            }

            public void resetValues() {
                mXTransTotal = 0;
                // Starts from the current translation so the first update's step is measured from
                // where this animation began.
                mXPrev = mMainRow.getTranslationX();
                mRoundingDiff = 0;
            }
        }
    }
}
