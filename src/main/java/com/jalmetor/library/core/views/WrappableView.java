package com.jalmetor.library.core.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Adapter view that lays its items out like words in a paragraph: left to right, wrapping to a new
 * row when an item no longer fits, with each item centered in its row's height. An item whose
 * width is MATCH_PARENT fills the rest of its row, and starts a new row when the rest is narrower
 * than its content. Rows that do not fit scroll vertically.
 * <p>
 * Only the items on screen are views. An item that leaves the screen, or every item when the data
 * changes, goes to a scrap heap by its LayoutParams view type (the RecyclerListener hears of it),
 * and comes back as the adapter's convert view.
 */
public class WrappableView extends AdapterView<ListAdapter> {

    public interface RecyclerListener {
        /**
         * Called when a view leaves the layout for the scrap heap.
         */
        void onViewRecycled(View view);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * The adapter view type of the view, the scrap heap it returns to.
         */
        public int viewType;

        public LayoutParams(int width, int height, int viewType) {
            super(width, height);
            this.viewType = viewType;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private static final int SCROLL_DURATION = 250;

    private ListAdapter mAdapter;
    private RecyclerListener mRecyclerListener;
    private boolean mDataChanged;

    /**
     * Attached views by adapter position.
     */
    private final SparseArray<View> mActiveViews = new SparseArray<>();
    /**
     * Views still attached from before a data change, by view type. They are offered first to
     * items of their type, so a view that stays on screen is rebound in place and keeps its focus.
     */
    private final SparseArray<ArrayList<View>> mReusable = new SparseArray<>();
    private final SparseArray<ArrayList<View>> mScrap = new SparseArray<>();

    /**
     * Item frames in content coordinates (scroll 0), from the last frame pass.
     */
    private int[] mLefts = new int[0];
    private int[] mTops = new int[0];
    private int[] mRights = new int[0];
    private int[] mBottoms = new int[0];
    private int mFrameCount;
    private int mRowCount;
    /**
     * Whether the last item fills the rest of a row that it shares with other items.
     */
    private boolean mLastItemSharesRow;
    private int mContentHeight;
    private int mFramesWidth = -1;
    private boolean mInLayout;
    private int mPendingScrollPosition = INVALID_POSITION;

    private final OverScroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mDownY;
    private float mLastY;
    private boolean mIsBeingDragged;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };

    public WrappableView(Context context) {
        this(context, null);
    }

    public WrappableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrappableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
    }

    // region Adapter

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        recycleActiveViews();
        mScrap.clear();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        mDataChanged = true;
        scrollTo(0, 0);
        requestLayout();
    }

    public void setRecyclerListener(RecyclerListener listener) {
        mRecyclerListener = listener;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Items are not selectable; this does nothing.
     */
    @Override
    public void setSelection(int position) {
    }

    // endregion

    // region Layout params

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
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    // endregion

    // region Rows

    /**
     * @param keepLastRowEnabled true to count a row of its own for a last item that fills the rest
     *                           of its row (such as an input) while sharing that row; false counts
     *                           the rows as laid out
     * @return the number of rows needed to show every item at the current width; 0 before the
     * view has a width
     */
    public int getRequiredNumberOfRows(boolean keepLastRowEnabled) {
        if (getWidth() > 0 && (mDataChanged || isLayoutRequested() || mFramesWidth != getWidth())) {
            computeFrames(getWidth());
        }
        return mRowCount + (keepLastRowEnabled && mLastItemSharesRow ? 1 : 0);
    }

    /**
     * Measures every item and works out its frame, row by row, for the given view width.
     */
    private void computeFrames(int width) {
        final int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (mLefts.length < count) {
            mLefts = new int[count];
            mTops = new int[count];
            mRights = new int[count];
            mBottoms = new int[count];
        }
        mFramesWidth = width;
        mFrameCount = 0;
        mRowCount = 0;
        mLastItemSharesRow = false;
        mContentHeight = getPaddingTop() + getPaddingBottom();
        final int available = width - getPaddingLeft() - getPaddingRight();
        if (count == 0 || available <= 0) {
            return;
        }

        final int availableSpec = MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
        int rows = 1;
        boolean lastIsFill = false;
        int x = 0;
        int rowTop = getPaddingTop();
        int rowHeight = 0;
        int rowStart = 0;
        for (int position = 0; position < count; ++position) {
            // Attached views still show their positions unless the data changed.
            View view = mDataChanged ? null : mActiveViews.get(position);
            final boolean fresh = view == null;
            if (fresh) {
                view = obtainView(position);
            }
            final ViewGroup.LayoutParams lp = view.getLayoutParams();
            final int heightSpec = lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            final int widthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(Math.min(lp.width, available), MeasureSpec.EXACTLY)
                    : availableSpec;
            view.measure(widthSpec, heightSpec);
            int itemWidth = view.getMeasuredWidth();

            if (x > 0 && x + itemWidth > available) {
                finishRow(rowStart, position, rowHeight);
                rowTop += rowHeight;
                x = 0;
                rowHeight = 0;
                rowStart = position;
                rows++;
            }
            lastIsFill = lp.width == LayoutParams.MATCH_PARENT;
            if (lastIsFill) {
                itemWidth = available - x;
                view.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), heightSpec);
            }
            final int itemHeight = view.getMeasuredHeight();

            mLefts[position] = getPaddingLeft() + x;
            mTops[position] = rowTop;
            mRights[position] = mLefts[position] + itemWidth;
            mBottoms[position] = rowTop + itemHeight;
            x += itemWidth;
            rowHeight = Math.max(rowHeight, itemHeight);

            if (fresh) {
                // Measured only; it goes back quietly to where it came from.
                putBack(view);
            }
        }
        finishRow(rowStart, count, rowHeight);
        mFrameCount = count;
        mRowCount = rows;
        mLastItemSharesRow = lastIsFill && rowStart < count - 1;
        mContentHeight = rowTop + rowHeight + getPaddingBottom();
    }

    /**
     * Centers the items from start (inclusive) to end (exclusive) in the row's height.
     */
    private void finishRow(int start, int end, int rowHeight) {
        for (int i = start; i < end; ++i) {
            int shift = (rowHeight - (mBottoms[i] - mTops[i])) / 2;
            mTops[i] += shift;
            mBottoms[i] += shift;
        }
    }

    // endregion

    // region Measure and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            computeFrames(width);
            height = resolveSize(mContentHeight, heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mInLayout = true;
        if (mDataChanged) {
            // The attached views become reusable by type; those no item takes are recycled below.
            for (int i = 0; i < mActiveViews.size(); ++i) {
                View view = mActiveViews.valueAt(i);
                listOf(mReusable, typeOf(view)).add(view);
            }
            mActiveViews.clear();
        }
        computeFrames(getWidth());
        mDataChanged = false;
        // Content that shrank may leave the view scrolled past its end.
        int maxScroll = getMaxScrollY();
        if (getScrollY() > maxScroll) {
            scrollTo(0, maxScroll);
        }
        syncVisibleViews();
        for (int i = 0; i < mReusable.size(); ++i) {
            for (View view : mReusable.valueAt(i)) {
                removeViewInLayout(view);
                recycle(view);
            }
        }
        mReusable.clear();
        mInLayout = false;

        if (mPendingScrollPosition != INVALID_POSITION) {
            int position = mPendingScrollPosition;
            mPendingScrollPosition = INVALID_POSITION;
            // Posted: until this pass ends the view still counts as needing layout.
            post(() -> smoothScrollToPosition(position));
        }
    }

    private int getMaxScrollY() {
        return Math.max(0, mContentHeight - getHeight());
    }

    /**
     * Attaches the items whose frames are on screen and recycles the attached ones that are not.
     */
    private void syncVisibleViews() {
        final int top = getScrollY();
        final int bottom = top + getHeight();
        // Views of positions beyond the data, if any, leave first.
        for (int i = mActiveViews.size() - 1; i >= 0; --i) {
            if (mActiveViews.keyAt(i) >= mFrameCount) {
                View view = mActiveViews.valueAt(i);
                mActiveViews.removeAt(i);
                removeViewInLayout(view);
                recycle(view);
            }
        }
        for (int position = 0; position < mFrameCount; ++position) {
            final boolean visible = mBottoms[position] > top && mTops[position] < bottom;
            View view = mActiveViews.get(position);
            if (visible) {
                if (view == null) {
                    view = obtainView(position);
                    if (view.getParent() != this) {
                        addViewInLayout(view, -1, view.getLayoutParams(), true);
                    }
                    mActiveViews.put(position, view);
                }
                final int width = mRights[position] - mLefts[position];
                final int height = mBottoms[position] - mTops[position];
                if (view.isLayoutRequested() || view.getMeasuredWidth() != width
                        || view.getMeasuredHeight() != height) {
                    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                view.layout(mLefts[position], mTops[position], mRights[position], mBottoms[position]);
            } else if (view != null) {
                mActiveViews.remove(position);
                removeViewInLayout(view);
                recycle(view);
            }
        }
        invalidate();
    }

    // endregion

    // region Recycling

    /**
     * @return the adapter's view for the position, made from a reusable attached view of its type
     * if there is one, else from the scrap heap
     */
    private View obtainView(int position) {
        final int type = mAdapter.getItemViewType(position);
        ArrayList<View> source = mReusable.get(type);
        if (source == null || source.isEmpty()) {
            source = mScrap.get(type);
        }
        View convertView = source == null || source.isEmpty() ? null : source.remove(source.size() - 1);
        View view = mAdapter.getView(position, convertView, this);
        if (convertView != null && view != convertView) {
            putBack(convertView);
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof LayoutParams)) {
            LayoutParams params = lp == null
                    ? (LayoutParams) generateDefaultLayoutParams() : new LayoutParams(lp);
            params.viewType = type;
            view.setLayoutParams(params);
        } else {
            // Params inflated against this view start with type 0.
            ((LayoutParams) lp).viewType = type;
        }
        return view;
    }

    private static int typeOf(View view) {
        return ((LayoutParams) view.getLayoutParams()).viewType;
    }

    private static ArrayList<View> listOf(SparseArray<ArrayList<View>> heap, int type) {
        ArrayList<View> list = heap.get(type);
        if (list == null) {
            list = new ArrayList<>();
            heap.put(type, list);
        }
        return list;
    }

    private void addToScrap(View view) {
        if (typeOf(view) >= 0) {
            listOf(mScrap, typeOf(view)).add(view);
        }
    }

    /**
     * Returns a view that did not go on screen to where it came from, without telling the
     * listener: attached views to the reusable views, others to the scrap heap.
     */
    private void putBack(View view) {
        if (view.getParent() == this) {
            listOf(mReusable, typeOf(view)).add(view);
        } else {
            addToScrap(view);
        }
    }

    private void recycle(View view) {
        if (mRecyclerListener != null) {
            mRecyclerListener.onViewRecycled(view);
        }
        addToScrap(view);
    }

    private void recycleActiveViews() {
        for (int i = mActiveViews.size() - 1; i >= 0; --i) {
            View view = mActiveViews.valueAt(i);
            removeViewInLayout(view);
            recycle(view);
        }
        mActiveViews.clear();
    }

    // endregion

    // region Scrolling

    /**
     * Scrolls just far enough for the item's row to show, top or bottom, whichever is nearer. An
     * item not laid out yet is scrolled to after the next layout.
     */
    public void smoothScrollToPosition(int position) {
        if (mDataChanged || isLayoutRequested() || position < 0 || position >= mFrameCount) {
            mPendingScrollPosition = position;
            return;
        }
        final int visibleTop = getScrollY() + getPaddingTop();
        final int visibleBottom = getScrollY() + getHeight() - getPaddingBottom();
        int target = getScrollY();
        if (mTops[position] < visibleTop) {
            target = mTops[position] - getPaddingTop();
        } else if (mBottoms[position] > visibleBottom) {
            target = mBottoms[position] - getHeight() + getPaddingBottom();
        }
        target = Math.max(0, Math.min(target, getMaxScrollY()));
        if (target != getScrollY()) {
            mScroller.forceFinished(true);
            mScroller.startScroll(0, getScrollY(), 0, target - getScrollY(), SCROLL_DURATION);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int y = Math.max(0, Math.min(mScroller.getCurrY(), getMaxScrollY()));
            scrollTo(0, y);
            if (!mScroller.isFinished()) {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!mInLayout && !mDataChanged && !isLayoutRequested()) {
            syncVisibleViews();
        }
    }

    private boolean canScroll() {
        return getMaxScrollY() > 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = ev.getY();
                mIsBeingDragged = !mScroller.isFinished();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && canScroll() && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    startDrag(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    private void startDrag(float y) {
        mIsBeingDragged = true;
        mLastY = y;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mDownY = mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                final float y = ev.getY();
                if (!mIsBeingDragged && canScroll() && Math.abs(y - mDownY) > mTouchSlop) {
                    startDrag(y);
                }
                if (mIsBeingDragged) {
                    int dy = (int) (mLastY - y);
                    mLastY -= dy;
                    scrollTo(0, Math.max(0, Math.min(getScrollY() + dy, getMaxScrollY())));
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        mScroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, getMaxScrollY());
                        postInvalidateOnAnimation();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }

    // endregion
}
