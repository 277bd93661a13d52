package com.jalmetor.library.core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

/**
 * A horizontal strip of adapter items that scrolls and flings sideways and settles with one item,
 * the selected one, on its anchor. Only the items on screen are views; an item scrolled off is
 * handed back to the adapter as the convert view of the next item of its type.
 * <p>
 * The anchor is the start of the content area, so the strip never shows blank space before its
 * first item; with setUseOriginalGalleryLayout(true) it is the center, as in a classic gallery.
 * Tapping an item scrolls it to the anchor. Items are centered vertically.
 * <p>
 * The layout's android:entries may name an array of drawables, which getInitialDataSource()
 * returns as resource ids.
 */
public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> {

    public interface OnGalleryScrollListener {
        /**
         * Called after the items moved and any new items were laid out.
         *
         * @param dx how far the items moved, in pixels, positive to the right
         * @param dy always 0
         */
        void onGalleryScroll(int dx, int dy);
    }

    private static final int SETTLE_DURATION = 250;

    private SpinnerAdapter mAdapter;
    private int mItemCount;
    /**
     * Adapter position of the first child view.
     */
    private int mFirstPosition;
    private boolean mDataChanged;
    /**
     * Set when the selection moved by code, so the next layout puts it right on the anchor.
     */
    private boolean mSelectionJumped;
    private boolean mUseOriginalGalleryLayout;
    private OnGalleryScrollListener mGalleryScrollListener;
    private final int mEntriesResId;

    /**
     * Views handed back from the strip, by adapter view type.
     */
    private final SparseArray<ArrayList<View>> mScrap = new SparseArray<>();

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mLastX;
    private boolean mIsBeingDragged;
    private final OverScroller mScroller;
    private final ScrollRunnable mScrollRunnable = new ScrollRunnable();

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataChanged();
        }

        @Override
        public void onInvalidated() {
            onDataChanged();
        }
    };

    public EcoGallery(Context context) {
        this(context, null);
    }

    public EcoGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EcoGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries},
                defStyle, 0);
        mEntriesResId = a.getResourceId(0, 0);
        a.recycle();

        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
    }

    // region Adapter and selection

    @Override
    public SpinnerAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        stopScrolling();
        removeAllViewsInLayout();
        mScrap.clear();
        mAdapter = adapter;
        mItemCount = adapter == null ? 0 : adapter.getCount();
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        mFirstPosition = 0;
        mSelectedPosition = mItemCount > 0 ? 0 : INVALID_POSITION;
        mSelectionJumped = true;
        forgetReportedSelection();
        requestLayout();
        invalidate();
    }

    private void onDataChanged() {
        mItemCount = mAdapter == null ? 0 : mAdapter.getCount();
        if (mItemCount == 0) {
            mSelectedPosition = INVALID_POSITION;
        } else if (mSelectedPosition == INVALID_POSITION) {
            mSelectedPosition = 0;
        } else if (mSelectedPosition >= mItemCount) {
            mSelectedPosition = mItemCount - 1;
        }
        mDataChanged = true;
        requestLayout();
    }

    /**
     * Moves the given item to the anchor on the next layout, without scrolling. Positions outside
     * the adapter are ignored.
     */
    public void setSelection(int position) {
        if (position < 0 || position >= mItemCount) {
            return;
        }
        stopScrolling();
        mSelectedPosition = position;
        mSelectionJumped = true;
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        int index = mSelectedPosition - mFirstPosition;
        return mSelectedPosition != INVALID_POSITION && index >= 0 && index < getChildCount()
                ? getChildAt(index) : null;
    }

    // endregion

    // region Extras

    /**
     * @param useOriginalGalleryLayout true to settle the selected item in the center, false
     *                                 (the default) to settle it at the start of the content area
     */
    public void setUseOriginalGalleryLayout(boolean useOriginalGalleryLayout) {
        if (mUseOriginalGalleryLayout != useOriginalGalleryLayout) {
            mUseOriginalGalleryLayout = useOriginalGalleryLayout;
            mSelectionJumped = true;
            requestLayout();
        }
    }

    public void setGalleryScrollListener(OnGalleryScrollListener listener) {
        mGalleryScrollListener = listener;
    }

    /**
     * @return the drawable resource ids of the layout's android:entries array, in its order, as
     * an Integer[]; empty when the layout names none
     */
    public Object[] getInitialDataSource() {
        if (mEntriesResId == 0) {
            return new Integer[0];
        }
        TypedArray array = getResources().obtainTypedArray(mEntriesResId);
        Integer[] ids = new Integer[array.length()];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = array.getResourceId(i, 0);
        }
        array.recycle();
        return ids;
    }

    // endregion

    // region Layout params

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    // endregion

    // region Measure and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if ((widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY)
                && mSelectedPosition != INVALID_POSITION && mSelectedPosition < mItemCount) {
            // Sized by the selected item, like a spinner.
            View sample = getSelectedView();
            boolean fromScrap = sample == null || mDataChanged;
            if (fromScrap) {
                sample = obtainView(mSelectedPosition);
            }
            ViewGroup.LayoutParams lp = layoutParamsOf(sample);
            sample.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width),
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
            if (widthMode != MeasureSpec.EXACTLY) {
                width = resolveSize(sample.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(),
                        widthMeasureSpec);
            }
            if (heightMode != MeasureSpec.EXACTLY) {
                height = resolveSize(sample.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(),
                        heightMeasureSpec);
            }
            if (fromScrap) {
                addToScrap(mSelectedPosition, sample);
            }
        } else {
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                width = getPaddingLeft() + getPaddingRight();
            }
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                height = getPaddingTop() + getPaddingBottom();
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mAdapter == null || mItemCount == 0 || mSelectedPosition == INVALID_POSITION) {
            recycleAllChildren();
            mFirstPosition = 0;
            mDataChanged = false;
            scheduleSelectionReport();
            return;
        }

        // A plain relayout keeps the strip where the user left it; new data or a new selection
        // puts the selected item on the anchor.
        int offset = 0;
        View selected = getSelectedView();
        if (selected != null && !mDataChanged && !mSelectionJumped) {
            offset = selected.getLeft() - anchorLeft(selected.getWidth());
        }
        recycleAllChildren();
        mDataChanged = false;
        mSelectionJumped = false;

        mFirstPosition = mSelectedPosition;
        View child = obtainView(mSelectedPosition);
        addAndMeasure(child, true);
        placeChild(child, anchorLeft(child.getMeasuredWidth()) + offset);
        fillLeft();
        fillRight();
        updateSelectedStates();

        if (!mIsBeingDragged && mScroller.isFinished()) {
            scheduleSelectionReport();
        }
    }

    /**
     * @return the left edge at which an item of the given width sits on the anchor
     */
    private int anchorLeft(int childWidth) {
        if (!mUseOriginalGalleryLayout) {
            return getPaddingLeft();
        }
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (contentWidth - childWidth) / 2;
    }

    private ViewGroup.LayoutParams layoutParamsOf(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        } else if (!checkLayoutParams(lp)) {
            lp = generateLayoutParams(lp);
        }
        return lp;
    }

    private void addAndMeasure(View child, boolean atEnd) {
        ViewGroup.LayoutParams lp = layoutParamsOf(child);
        addViewInLayout(child, atEnd ? -1 : 0, lp, true);
        int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        child.measure(getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), lp.width),
                getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), lp.height));
    }

    private void placeChild(View child, int left) {
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int top = getPaddingTop() + (contentHeight - child.getMeasuredHeight()) / 2;
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    /**
     * Adds items before the first child until the content area's start is covered.
     */
    private void fillLeft() {
        final int limit = getPaddingLeft();
        while (getChildCount() > 0 && mFirstPosition > 0) {
            int edge = getChildAt(0).getLeft();
            if (edge <= limit) {
                break;
            }
            View child = obtainView(mFirstPosition - 1);
            addAndMeasure(child, false);
            placeChild(child, edge - child.getMeasuredWidth());
            mFirstPosition--;
        }
    }

    /**
     * Adds items after the last child until the content area's end is covered.
     */
    private void fillRight() {
        final int limit = getWidth() - getPaddingRight();
        while (getChildCount() > 0) {
            int lastPosition = mFirstPosition + getChildCount() - 1;
            int edge = getChildAt(getChildCount() - 1).getRight();
            // Compared against count - 1, so an adapter of Integer.MAX_VALUE items cannot
            // overflow.
            if (edge >= limit || lastPosition >= mItemCount - 1) {
                break;
            }
            View child = obtainView(lastPosition + 1);
            addAndMeasure(child, true);
            placeChild(child, edge);
        }
    }

    private void updateSelectedStates() {
        for (int i = 0, count = getChildCount(); i < count; ++i) {
            getChildAt(i).setSelected(mFirstPosition + i == mSelectedPosition);
        }
    }

    // endregion

    // region Recycling

    private View obtainView(int position) {
        ArrayList<View> scrap = mScrap.get(mAdapter.getItemViewType(position));
        View convertView = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
        View view = mAdapter.getView(position, convertView, this);
        if (convertView != null && view != convertView) {
            // The adapter did not take it, so it stays available.
            scrap.add(convertView);
        }
        return view;
    }

    private void addToScrap(int position, View view) {
        int type = mAdapter.getItemViewType(position);
        if (type < 0) {
            return;
        }
        ArrayList<View> scrap = mScrap.get(type);
        if (scrap == null) {
            scrap = new ArrayList<>();
            mScrap.put(type, scrap);
        }
        scrap.add(view);
    }

    private void recycleChildAt(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        // After a data change the old position may no longer exist, so the type is not asked.
        if (!mDataChanged && mFirstPosition + index < mItemCount) {
            addToScrap(mFirstPosition + index, child);
        }
    }

    private void recycleAllChildren() {
        for (int i = getChildCount() - 1; i >= 0; --i) {
            recycleChildAt(i);
        }
        if (mDataChanged) {
            mScrap.clear();
        }
    }

    // endregion

    // region Scrolling

    /**
     * Moves the items by dx, stopping with the first item or the last item on the anchor, and
     * swaps items in and out at the edges.
     *
     * @return how far the items actually moved
     */
    private int trackMotionScroll(int dx) {
        if (getChildCount() == 0 || dx == 0) {
            return 0;
        }
        // Long moves go in steps shorter than the content area, so the end items are seen.
        final int step = Math.max(1, (getWidth() - getPaddingLeft() - getPaddingRight()) / 2);
        int moved = 0;
        while (dx != 0) {
            int part = dx > 0 ? Math.min(dx, step) : Math.max(dx, -step);
            int allowed = limitScroll(part);
            if (allowed == 0) {
                break;
            }
            for (int i = 0, count = getChildCount(); i < count; ++i) {
                getChildAt(i).offsetLeftAndRight(allowed);
            }
            recycleOffscreenChildren();
            fillLeft();
            fillRight();
            moved += allowed;
            dx -= part;
            if (allowed != part) {
                break;
            }
        }
        updateSelectionFromPositions();
        invalidate();
        if (moved != 0 && mGalleryScrollListener != null) {
            mGalleryScrollListener.onGalleryScroll(moved, 0);
        }
        return moved;
    }

    private int limitScroll(int dx) {
        if (dx > 0 && mFirstPosition == 0) {
            View first = getChildAt(0);
            return Math.max(0, Math.min(dx, anchorLeft(first.getWidth()) - first.getLeft()));
        }
        if (dx < 0 && mFirstPosition + getChildCount() - 1 == mItemCount - 1) {
            View last = getChildAt(getChildCount() - 1);
            return Math.min(0, Math.max(dx, anchorLeft(last.getWidth()) - last.getLeft()));
        }
        return dx;
    }

    private void recycleOffscreenChildren() {
        final int start = getPaddingLeft();
        final int end = getWidth() - getPaddingRight();
        // At least one child stays, so the strip always has an edge to fill from.
        while (getChildCount() > 1 && getChildAt(0).getRight() <= start) {
            recycleChildAt(0);
            mFirstPosition++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= end) {
            recycleChildAt(getChildCount() - 1);
        }
    }

    /**
     * Selects the item closest to its anchor.
     */
    private void updateSelectionFromPositions() {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0, count = getChildCount(); i < count; ++i) {
            View child = getChildAt(i);
            int distance = Math.abs(child.getLeft() - anchorLeft(child.getWidth()));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        if (best >= 0 && mFirstPosition + best != mSelectedPosition) {
            mSelectedPosition = mFirstPosition + best;
            updateSelectedStates();
        }
    }

    /**
     * Scrolls the selected item onto its anchor, or reports the selection if it is there.
     */
    private void settle() {
        View selected = getSelectedView();
        int distance = selected == null ? 0 : anchorLeft(selected.getWidth()) - selected.getLeft();
        if (distance == 0) {
            scheduleSelectionReport();
        } else {
            mScrollRunnable.startSettle(distance);
        }
    }

    private void stopScrolling() {
        removeCallbacks(mScrollRunnable);
        mScroller.forceFinished(true);
    }

    private class ScrollRunnable implements Runnable {
        private int mLastScrollerX;
        private boolean mSettling;

        void startFling(int velocity) {
            stopScrolling();
            mSettling = false;
            mLastScrollerX = 0;
            mScroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            postOnAnimation(this);
        }

        void startSettle(int distance) {
            stopScrolling();
            mSettling = true;
            mLastScrollerX = 0;
            mScroller.startScroll(0, 0, distance, 0, SETTLE_DURATION);
            postOnAnimation(this);
        }

        @Override
        public void run() {
            if (getChildCount() == 0) {
                mScroller.forceFinished(true);
                return;
            }
            boolean more = mScroller.computeScrollOffset();
            int x = mScroller.getCurrX();
            int delta = x - mLastScrollerX;
            mLastScrollerX = x;
            int moved = trackMotionScroll(delta);
            if (more && moved == delta) {
                postOnAnimation(this);
                return;
            }
            // Finished, or stopped at an end of the strip.
            mScroller.forceFinished(true);
            if (mSettling) {
                scheduleSelectionReport();
            } else {
                settle();
            }
        }
    }

    // endregion

    // region Touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                // A touch during a fling catches the strip at once.
                mIsBeingDragged = !mScroller.isFinished();
                if (mIsBeingDragged) {
                    stopScrolling();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    private void startDrag(float x) {
        mIsBeingDragged = true;
        mLastX = x;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mAdapter == null || mItemCount == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopScrolling();
                mDownX = mLastX = ev.getX();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                final float x = ev.getX();
                if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
                    startDrag(x);
                }
                if (mIsBeingDragged) {
                    int dx = (int) (x - mLastX);
                    // Only whole pixels are used up; the rest carries into the next move.
                    mLastX += dx;
                    trackMotionScroll(dx);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        mScrollRunnable.startFling(velocity);
                    } else {
                        settle();
                    }
                } else {
                    onTap(ev.getX());
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                settle();
                endTouch();
                break;
        }
        return true;
    }

    private void endTouch() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void onTap(float x) {
        for (int i = 0, count = getChildCount(); i < count; ++i) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                int distance = anchorLeft(child.getWidth()) - child.getLeft();
                if (distance != 0) {
                    mScrollRunnable.startSettle(distance);
                }
                return;
            }
        }
    }

    // endregion

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScrolling();
    }
}
