/*
 * Stand-in for the android-wheel library's WheelView (kankan.wheel, not served here): a small
 * vertical picker. It shows five rows from its adapter with the current item in the middle,
 * scrolls by drag and fling (cyclic or stopping at the ends), snaps to the nearest row, moves a
 * tapped row to the middle, and tells its changing listeners each time the current item changes.
 * Rows are built into an items layout (one extra row above and below, for scrolling) that it draws
 * itself; getFirstItem is the item of that layout's first row. Called members only.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;
    private static final int ROWS_AROUND_CURRENT = VISIBLE_ITEMS / 2 + 1;
    private static final int ROWS = 2 * ROWS_AROUND_CURRENT + 1;
    private static final int DEFAULT_ITEM_HEIGHT_DP = 48;
    private static final int SNAP_DURATION_MS = 200;
    private static final int FLING_RANGE = 0x7FFFFFF;
    private static final int DIVIDER_COLOR = 0x40000000;
    private static final Object BLANK_ROW = new Object();

    private WheelViewAdapter mViewAdapter;
    private boolean mCyclic;
    private int mCurrentItem;
    private int mFirstItem;
    private int mItemHeight;
    /**
     * How far the rows are moved down from rest, within half a row either way.
     */
    private int mScrollOffset;
    private boolean mItemsInvalid = true;

    private final LinearLayout mItemsLayout;
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;
    private final Paint mDividerPaint = new Paint();
    private int mLastScrollerY;
    private boolean mJustifying;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateWheel(false);
        }

        @Override
        public void onInvalidated() {
            invalidateWheel(true);
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemsLayout = new LinearLayout(context);
        mItemsLayout.setOrientation(LinearLayout.VERTICAL);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mDividerPaint.setColor(DIVIDER_COLOR);
        mDividerPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    /* ---------------------------------- settings ---------------------------------- */

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidateWheel(false);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (mViewAdapter != null) {
            mViewAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mViewAdapter = viewAdapter;
        if (mViewAdapter != null) {
            mViewAdapter.registerDataSetObserver(mDataObserver);
        }
        invalidateWheel(true);
    }

    public WheelViewAdapter getViewAdapter() {
        return mViewAdapter;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * An index out of range wraps around on a cyclic wheel and is ignored otherwise.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!mCyclic) {
                return;
            }
            index = wrap(index, count);
        }
        mScroller.forceFinished(true);
        mScrollOffset = 0;
        if (index != mCurrentItem) {
            changeCurrentItem(index);
        } else {
            invalidate();
        }
    }

    /**
     * The item of the first row in the items layout (see getItemsLayoutChildAt); it may lie
     * outside the adapter's range.
     */
    public int getFirstItem() {
        return mFirstItem;
    }

    /**
     * The row at that position in the items layout, or null.
     */
    public View getItemsLayoutChildAt(int index) {
        return index >= 0 && index < mItemsLayout.getChildCount() ? mItemsLayout.getChildAt(index) : null;
    }

    /**
     * Rebuilds the rows from the adapter; with clearCaches the old rows are not reused and the
     * row height is measured anew.
     */
    public void invalidateWheel(boolean clearCaches) {
        if (clearCaches) {
            mItemsLayout.removeAllViews();
            mItemHeight = 0;
        }
        int count = getItemsCount();
        if (mCurrentItem >= count) {
            mCurrentItem = Math.max(0, count - 1);
        }
        mItemsInvalid = true;
        requestLayout();
        invalidate();
    }

    /* ---------------------------------- rows ---------------------------------- */

    private int getItemsCount() {
        return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
    }

    private static int wrap(int index, int count) {
        return ((index % count) + count) % count;
    }

    private void changeCurrentItem(int item) {
        int oldItem = mCurrentItem;
        mCurrentItem = item;
        for (OnWheelChangedListener listener : new ArrayList<>(mChangingListeners)) {
            listener.onChanged(this, oldItem, item);
        }
        mItemsInvalid = true;
        invalidate();
    }

    private void rebuildItems(int widthMeasureSpec) {
        List<View> recycled = new ArrayList<>();
        for (int i = 0; i < mItemsLayout.getChildCount(); i++) {
            View row = mItemsLayout.getChildAt(i);
            if (row.getTag() != BLANK_ROW) {
                recycled.add(row);
            }
        }
        mItemsLayout.removeAllViews();

        int count = getItemsCount();
        mFirstItem = mCurrentItem - ROWS_AROUND_CURRENT;
        for (int i = 0; i < ROWS; i++) {
            int item = mFirstItem + i;
            View row = null;
            if (count > 0) {
                int index = mCyclic ? wrap(item, count) : item;
                if (index >= 0 && index < count) {
                    row = mViewAdapter.getItem(index, recycled.isEmpty() ? null : recycled.remove(0), mItemsLayout);
                }
            }
            if (row == null) {
                row = new View(getContext());
                row.setTag(BLANK_ROW);
            } else if (row.getParent() instanceof ViewGroup) {
                ((ViewGroup) row.getParent()).removeView(row);
            }
            mItemsLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    mItemHeight > 0 ? mItemHeight : LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mItemsLayout.measure(widthMeasureSpec, unspecified);
        if (mItemHeight == 0) {
            // The first real row gives the height of every row.
            for (int i = 0; i < mItemsLayout.getChildCount() && mItemHeight == 0; i++) {
                View row = mItemsLayout.getChildAt(i);
                if (row.getTag() != BLANK_ROW) {
                    mItemHeight = row.getMeasuredHeight();
                }
            }
            if (mItemHeight == 0) {
                mItemHeight = Math.round(DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
            }
            for (int i = 0; i < mItemsLayout.getChildCount(); i++) {
                mItemsLayout.getChildAt(i).getLayoutParams().height = mItemHeight;
            }
            mItemsLayout.measure(widthMeasureSpec, unspecified);
        }
        mItemsLayout.layout(0, 0, mItemsLayout.getMeasuredWidth(), mItemsLayout.getMeasuredHeight());
        mItemsInvalid = false;
    }

    /* ----------------------------- measuring and drawing ----------------------------- */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int itemsWidthSpec = widthMode == MeasureSpec.UNSPECIFIED ? widthMeasureSpec
                : MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding), widthMode);
        rebuildItems(itemsWidthSpec);
        int width = resolveSize(mItemsLayout.getMeasuredWidth() + horizontalPadding, widthMeasureSpec);
        int height = resolveSize(mItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (changed || mItemsInvalid || mItemsLayout.getMeasuredWidth() != contentWidth) {
            rebuildItems(getItemsWidthSpec());
        }
    }

    private int getItemsWidthSpec() {
        return MeasureSpec.makeMeasureSpec(Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()),
                MeasureSpec.EXACTLY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mItemsInvalid) {
            rebuildItems(getItemsWidthSpec());
        }
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        int top = centerY - mItemHeight / 2 - ROWS_AROUND_CURRENT * mItemHeight + mScrollOffset;

        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), top);
        mItemsLayout.draw(canvas);
        canvas.restore();

        float upper = centerY - mItemHeight / 2f;
        float lower = centerY + mItemHeight / 2f;
        // Two divider lines mark the middle row here, where the library's WheelView draws a center
        // drawable and top and bottom shadows.
        canvas.drawLine(getPaddingLeft(), upper, getWidth() - getPaddingRight(), upper, mDividerPaint);
        canvas.drawLine(getPaddingLeft(), lower, getWidth() - getPaddingRight(), lower, mDividerPaint);
    }

    /* ---------------------------------- scrolling ---------------------------------- */

    /**
     * Moves the rows down by dy pixels (up when negative); the row nearest the middle becomes the
     * current item.
     */
    private void scrollBy(int dy) {
        int count = getItemsCount();
        if (count == 0 || mItemHeight == 0) {
            return;
        }
        int offset = mScrollOffset + dy;
        int shift = Math.round(offset / (float) mItemHeight);
        offset -= shift * mItemHeight;
        int item = mCurrentItem - shift;
        if (mCyclic) {
            item = wrap(item, count);
        } else {
            if (item < 0 || (item == 0 && offset > 0)) {
                item = 0;
                offset = 0;
                mScroller.forceFinished(true);
            } else if (item > count - 1 || (item == count - 1 && offset < 0)) {
                item = count - 1;
                offset = 0;
                mScroller.forceFinished(true);
            }
        }
        mScrollOffset = offset;
        if (item != mCurrentItem) {
            changeCurrentItem(item);
        }
        invalidate();
    }

    private void scrollSmoothlyBy(int dy) {
        mJustifying = true;
        mLastScrollerY = 0;
        mScroller.startScroll(0, 0, 0, dy, SNAP_DURATION_MS);
        startScrolling();
    }

    /**
     * Snaps the nearest row to the middle.
     */
    private void justify() {
        if (mScrollOffset != 0) {
            scrollSmoothlyBy(-mScrollOffset);
        }
    }

    /**
     * One frame of a fling or snap; it posts itself again until the scroller finishes.
     */
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.isFinished()) {
                return;
            }
            if (mScroller.computeScrollOffset()) {
                int y = mScroller.getCurrY();
                int delta = y - mLastScrollerY;
                mLastScrollerY = y;
                if (delta != 0) {
                    scrollBy(delta);
                }
            }
            if (mScroller.isFinished()) {
                if (mJustifying) {
                    mJustifying = false;
                } else {
                    justify();
                }
            } else {
                postOnAnimation(this);
            }
        }
    };

    private void startScrolling() {
        removeCallbacks(mScrollStep);
        postOnAnimation(mScrollStep);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        mGestureDetector.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
            justify();
        }
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            mScroller.forceFinished(true);
            mJustifying = false;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            scrollBy(Math.round(-distanceY));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mJustifying = false;
            mLastScrollerY = 0;
            mScroller.fling(0, 0, 0, Math.round(velocityY), 0, 0, -FLING_RANGE, FLING_RANGE);
            startScrolling();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mItemHeight > 0) {
                float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                int rows = Math.round((e.getY() - centerY - mScrollOffset) / mItemHeight);
                if (rows != 0) {
                    scrollSmoothlyBy(-rows * mItemHeight - mScrollOffset);
                }
            }
            return true;
        }
    }
}
