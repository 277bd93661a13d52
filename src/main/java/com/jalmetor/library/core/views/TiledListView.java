/*
 * Lays out adapter items as tiles in several horizontal rows that scroll sideways together, with
 * item i placed in row i % rowCount and row 0 at the bottom. Touch events go through a
 * GestureDetector whose scroll and fling callbacks move mNextX, a fling doing so through a
 * Scroller. Each requestLayout then runs onLayout, which removes tiles that have left the screen,
 * fills gaps at both ends from the adapter and the TileRecycle pools, and positions what remains.
 * Per-row edge and next-index arrays carry state between layouts, and initData must rebuild them
 * whenever the adapter or the cyclic mode changes.
 */
package com.jalmetor.library.core.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.jalmetor.library.Application;
import com.jalmetor.library.core.widgets.TiledListAdapter;

import java.util.LinkedList;
import java.util.List;

public class TiledListView extends AdapterView<ListAdapter> {
    // Large
    public static final int TILE_LONG = Application.get().getResources().getDisplayMetrics().widthPixels;
    // Small
    public static final int TILE_SHORT = Application.get().getResources().getDisplayMetrics().widthPixels / 2;

    /**
     * Holds detached tiles for reuse, split by filled versus placeholder and by width.
     */
    private TileRecycle mRecycle = new TileRecycle();

    private static final String TAG = "MiluTile";

    private Scroller mScroller;
    private GestureDetector mGesture;

    private int mScreenWidth = 0;

    /**
     * Scroll bounds set by resetMaxX; in cyclic mode they stay at the int extremes, so clamping
     * and fling limits have no effect.
     */
    private int mMaxX = Integer.MAX_VALUE;

    private int mMinX = Integer.MIN_VALUE;

    // Scroll position applied at the last layout.
    protected int mCurrentX;

    // Scroll position to apply at the next layout.
    protected int mNextX;

    /**
     * Per row, the left side of the leftmost laid-out tile, kept in the previous layout's
     * coordinates until positionItems shifts it by dx.
     */
    private int mLeftEdges[];

    /**
     * Per row, the right side of the rightmost laid-out tile, in the same coordinates as
     * mLeftEdges.
     */
    private int mRightEdges[];

    /**
     * Per row, the next item index to add when filling leftwards; it may be negative and is
     * wrapped by adjustIndex.
     */
    private int mNextLeftIndex[];

    /**
     * Per row, the next item index to add at the right end; it advances by rowCount for each tile
     * added.
     */
    private int mNextRightIndex[];

    /**
     * Set by the observer's onChanged and consumed by the next onLayout, both under the view's
     * lock.
     */
    private boolean mDataChanged = false;

    // Adapter item count at the last layout, used to sort recycled tiles.
    private int mLaidOutCount = 0;

    private TiledListAdapter<?> mAdapter;

    /**
     * Child found under the last ACTION_DOWN; it is not cleared on ACTION_UP, so the later
     * single-tap callback can still report it.
     */
    private View mViewSelected = null;

    // AdapterView's callbacks
    private OnItemSelectedListener mOnItemSelected;
    private OnItemClickListener mOnItemClicked;
    private OnItemLongClickListener mOnItemLongClicked;

    private AbsListView.RecyclerListener mRecyclerListener;

    /**
     * onInvalidated rebuilds everything from scroll 0, while onChanged only flags the change so
     * that the next layout refills at the current scroll position.
     */
    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }

        @Override
        public void onChanged() {
            synchronized (TiledListView.this) {
                mDataChanged = true;
            }
            invalidate();
            requestLayout();
        }
    };

    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return TiledListView.this.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return TiledListView.this.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            synchronized (TiledListView.this) {
                // distanceX is the previous finger x minus the current one, so dragging left grows
                // mNextX and moves the tiles left.
                mNextX += (int) distanceX;
            }
            requestLayout();

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Relies on the child chosen in dispatchTouchEvent, whose tag is its adapter position;
            // the click listener runs before the selected listener.
            if (mViewSelected != null) {
                if (mOnItemClicked != null) {
                    mOnItemClicked.onItemClick(TiledListView.this, mViewSelected, (Integer) mViewSelected.getTag(), mAdapter.getItemId(((Integer) mViewSelected.getTag()).intValue()));
                }
                if (mOnItemSelected != null) {
                    mOnItemSelected.onItemSelected(TiledListView.this, mViewSelected, (Integer) mViewSelected.getTag(), mAdapter.getItemId(((Integer) mViewSelected.getTag()).intValue()));
                }
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Hit-tests in view coordinates against each child's bounds and ignores placeholder
            // tiles whose position is at or past getCount().
            Rect r = new Rect();
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View v = getChildAt(i);
                r.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                if (r.contains((int) e.getX(), (int) e.getY())) {
                    if (mOnItemLongClicked != null && ((Integer) v.getTag()).intValue() < mAdapter.getCount()) {
                        mOnItemLongClicked.onItemLongClick(TiledListView.this, v, (Integer) v.getTag(), mAdapter.getItemId(((Integer) v.getTag()).intValue()));
                    }
                    break;
                }
            }
        }
    };

    boolean mIsCyclic = false;

    /**
     * FIFO pools: getItem and getEmptyItem take the oldest view from the pool for the requested
     * width, or return null when that pool is empty, and the result is passed to the adapter as
     * its reusable view.
     */
    class TileRecycle {
        // recycler
        private List<View> mTilesLong = new LinkedList<>();
        private List<View> mTilesShort = new LinkedList<>();

        private List<View> mEmptyLong = new LinkedList<>();
        private List<View> mEmptyShort = new LinkedList<>();

        public View getItem(boolean isLong) {
            return getCachedView(isLong ? mTilesLong : mTilesShort);
        }

        public View getEmptyItem(boolean isLong) {
            return getCachedView(isLong ? mEmptyLong : mEmptyShort);
        }

        public void clearAll() {
            mTilesLong.clear();
            mTilesShort.clear();

            mEmptyLong.clear();
            mEmptyShort.clear();
        }

        private void addView(View view, List<View> views) {
            views.add(view);
        }

        private void recycleView(View view, int position) {
            // Positions past the count at the last layout are empty placeholders. They go to their
            // own pools, split by whether the width equals TILE_LONG.
            if (position > mLaidOutCount - 1) {
                addView(view, view.getWidth() == TILE_LONG ? mEmptyLong : mEmptyShort);
            } else {
                addView(view, view.getWidth() == TILE_LONG ? mTilesLong : mTilesShort);
            }
        }

        private View getCachedView(List<View> views) {
            if (views != null && views.size() > 0) {
                View view = views.get(0);
                views.remove(0);
                return view;
            }
            return null;
        }
    }

    /**
     * Resets scroll, edges and per-row indices: edges start at 0, and row i's first index is i on
     * both sides. In cyclic mode the left index starts at i - rowCount, which adjustIndex wraps
     * from the end of the list. Creating a new Scroller and GestureDetector drops any fling in
     * progress.
     */
    private void initData() {
        mCurrentX = 0;
        mNextX = 0;

        mLeftEdges = mAdapter != null ? new int[mAdapter.getRowCount()] : null;
        mRightEdges = mAdapter != null ? new int[mAdapter.getRowCount()] : null;
        mNextLeftIndex = mAdapter != null ? new int[mAdapter.getRowCount()] : null;
        mNextRightIndex = mAdapter != null ? new int[mAdapter.getRowCount()] : null;

        if (mNextLeftIndex != null && mNextRightIndex != null) {
            for (int i = 0; i < mAdapter.getRowCount(); i++) {
                mNextLeftIndex[i] = mIsCyclic ? i - mAdapter.getRowCount() : i;
                mNextRightIndex[i] = i;
            }
        }

        resetMaxX();

        mScroller = new Scroller(getContext());
        mGesture = new GestureDetector(getContext(), mOnGesture);
    }

    /**
     * Children are removed without going to the pools, so their views are not reused.
     */
    private synchronized void reset() {
        initData();
        removeAllViewsInLayout();
        requestLayout();
    }

    private void resetMaxX() {
        // The scroll limit is row 0's length minus one screen width, and never below 0. For
        // example, 2000 - 1080 = 920. Cyclic mode has no bounds.
        mMaxX = mAdapter != null && !mIsCyclic ? Math.max(0, mAdapter.getRowLength(0) - TILE_LONG) : Integer.MAX_VALUE;
        mMinX = mIsCyclic ? Integer.MIN_VALUE : 0;
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelected) {
        this.mOnItemSelected = onItemSelected;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener onItemClicked) {
        this.mOnItemClicked = onItemClicked;
    }

    public void setRecyclerListener(AbsListView.RecyclerListener listener) {
        mRecyclerListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClicked) {
        this.mOnItemLongClicked = onItemLongClicked;
    }

    public boolean isCyclic() {
        return mIsCyclic;
    }

    /**
     * The index arrays and bounds depend on the mode, so changing it rebuilds everything and
     * returns to scroll 0.
     */
    public void setCyclic(boolean cyclic) {
        this.mIsCyclic = cyclic;

        reset();

        invalidate();
        requestLayout();
    }

    public TiledListView(Context context) {
        super(context);
        initData();
    }

    public TiledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
    }

    public TiledListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initData();
    }

    @Override
    protected synchronized void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mAdapter == null) {
            return;
        }

        if (mDataChanged) {
            // initData zeroes the scroll, so the old position is saved and restored into mNextX.
            // Every child goes to the pools, sorted by the previous layout's count, and is then
            // detached before the refill.
            int oldCurrentX = mCurrentX;
            initData();
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                // Recycle
                mRecycle.recycleView(getChildAt(i), (Integer) getChildAt(i).getTag());
                if (mRecyclerListener != null) {
                    mRecyclerListener.onMovedToScrapHeap(getChildAt(i));
                }
            }

            detachAllViewsFromParent();
            mNextX = oldCurrentX;
            mDataChanged = false;
        }

        // While a fling or scrollTo animation runs, its current x overrides the position set by
        // gestures.
        if (mScroller.computeScrollOffset()){
            mNextX = mScroller.getCurrX();
        }

        // Clamping also stops the Scroller, so a fling ends at the bound instead of continuing
        // past it.
        if (!mIsCyclic && mNextX < mMinX) {
            mNextX = mMinX;
            mScroller.forceFinished(true);
        }

        if (!mIsCyclic && mNextX > mMaxX) {
            mNextX = mMaxX;
            mScroller.forceFinished(true);
        }

        int dx = mCurrentX - mNextX;

        // Removal runs first so its edge and index updates are in place before filling;
        // positionItems then applies dx to the edges.
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);

        mCurrentX = mNextX;
        // Recorded after filling, so on the next pass recycleView can tell placeholder tiles from
        // filled ones.
        mLaidOutCount = mAdapter.getCount();

        // Requests another layout on the next frame while the Scroller still has offset to
        // deliver.
        if (!mScroller.isFinished()) {
            post(new Runnable() {

                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    private void fillList(final int dx) {
        fillListRight(dx);
        fillListLeft(dx);
    }

    /**
     * For each row, appends tiles from mNextRightIndex onward in steps of rowCount until the row's
     * right edge passes the view width or the index reaches getCount(true). Indices from
     * getCount() up to getCount(true) get placeholder views from getEmptyView.
     */
    private void fillListRight(int dx) {
        int rowCount = mAdapter.getRowCount();

        for (int i = 0; i < rowCount; i++) {
            int index = mNextRightIndex[i];
            int edge = mRightEdges[index % rowCount];
            while (edge + dx < getWidth() && adjustIndex(index) < mAdapter.getCount(true)) {
                int adjusted = adjustIndex(index);

                // In cyclic mode the wrapped index may already be on screen at the left end of its
                // row, so the existing view is moved instead of a second one being created.
                View lastChild = findViewWithTag(Integer.valueOf(adjusted));
                if (lastChild == null) {
                    if (adjusted < mAdapter.getCount()) {
                        // The pool is chosen by comparing the adapter's tile width for this index
                        // with TILE_LONG.
                        lastChild = mAdapter.getView(Integer.valueOf(adjusted), mRecycle.getItem(mAdapter.getTileSizeFromIndex(Integer.valueOf(adjusted)) == TILE_LONG), this);
                    } else {
                        lastChild = mAdapter.getEmptyView(Integer.valueOf(adjusted), mRecycle.getEmptyItem(mAdapter.getTileSizeFromIndex(Integer.valueOf(adjusted)) == TILE_LONG), this);
                    }
                    lastChild.setTag(Integer.valueOf(adjusted));
                } else {
                    // Already attached: move it from the left side of its row to the right side
                    mLeftEdges[adjusted % rowCount] += lastChild.getMeasuredWidth();
                    mNextLeftIndex[adjusted % rowCount] = adjusted;
                    removeViewInLayout(lastChild);
                }
                addAndMeasureChild(lastChild, adjusted, -1);
                mNextRightIndex[i] = adjusted + rowCount;
                // The chained assignment also advances the local edge, which ends the loop once
                // the row reaches the view width.
                mRightEdges[((Integer) lastChild.getTag()).intValue() % rowCount] = edge += lastChild.getMeasuredWidth();

                index = adjusted + rowCount;
            }
        }
    }

    /**
     * Mirrors fillListRight: prepends tiles at child position 0, stepping down by rowCount while
     * the row's left edge is still right of 0 after dx.
     */
    private void fillListLeft(int dx) {
        // left
        int rowCount = mAdapter.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            int index = adjustIndex(mNextLeftIndex[i]);
            int edge = mLeftEdges[index % rowCount];
            while (edge + dx > 0 && adjustIndex(index) >= 0) {
                int adjusted = adjustIndex(index);
                View child = findViewWithTag(adjusted);
                if (child == null) {
                    if (adjusted < mAdapter.getCount()) {
                        child = mAdapter.getView(adjusted, mRecycle.getItem(mAdapter.getTileSizeFromIndex(adjusted) == TILE_LONG), this);
                    } else {
                        child = mAdapter.getEmptyView(adjusted, mRecycle.getEmptyItem(mAdapter.getTileSizeFromIndex(adjusted) == TILE_LONG), this);
                    }
                    child.setTag(Integer.valueOf(adjusted));
                } else {
                    // Already attached: move it from the right side of its row to the left side
                    mRightEdges[adjusted % rowCount] -= child.getMeasuredWidth();
                    mNextRightIndex[adjusted % rowCount] = adjusted;

                    removeViewInLayout(child);
                }
                // Inserting at 0 keeps each row's children in left-to-right order in the child
                // list, which positionItems depends on.
                addAndMeasureChild(child, adjusted, 0);
                mNextLeftIndex[i] = adjusted - rowCount;

                mLeftEdges[((Integer) child.getTag()).intValue() % rowCount] = edge -= child.getMeasuredWidth();

                index = adjusted - rowCount;
            }
        }
    }

    /**
     * Scans from the first child while tiles stick out past the left side after dx and removes
     * only those entirely off screen, then does the same from the last child for the right side. A
     * removed tile's inner side becomes the row's new edge and its index becomes the next one to
     * add back on that side, both before the dx shift.
     */
    private void removeNonVisibleItems(int dx) {
        int first = 0;
        View child = getChildAt(first);
        // Stops at the first child whose left side is back on screen, so children later in the
        // list are not checked.
        while (child != null && child.getLeft() + dx < 0) {
            if (child.getRight() + dx < 0) {
                mLeftEdges[((Integer) child.getTag()).intValue() % mAdapter.getRowCount()] = child.getRight();
                mNextLeftIndex[((Integer) child.getTag()).intValue() % mAdapter.getRowCount()] = ((Integer) child.getTag()).intValue();
                mRecycle.recycleView(child, (Integer) child.getTag());
                if (mRecyclerListener != null) {
                    mRecyclerListener.onMovedToScrapHeap(child);
                }
                removeViewInLayout(child);
            } else {
                // The tile is partly visible, so it is kept and the scan moves on to the next
                // child.
                first++;
            }
            child = getChildAt(first);
        }

        int rowCount = mAdapter.getRowCount();
        int index = getChildCount() - 1;
        child = getChildAt(index);
        while (child != null && (child.getRight() + dx) > getWidth()) {
            if ((child.getLeft() + dx) > getWidth()) {
                mRightEdges[((Integer) child.getTag()).intValue() % rowCount] = child.getLeft();
                mNextRightIndex[((Integer) child.getTag()).intValue() % rowCount] = ((Integer) child.getTag()).intValue();
                mRecycle.recycleView(child, (Integer) child.getTag());
                if (mRecyclerListener != null) {
                    mRecyclerListener.onMovedToScrapHeap(child);
                }
                removeViewInLayout(child);
            }
            // Decrements whether or not the tile was removed, because removing a child does not
            // shift the indices before it.
            child = getChildAt(--index);
        }
    }

    /**
     * Shifts every row's edges by dx, then walks the children in list order and places each one
     * right after the previous tile in its row, starting from that row's left edge.
     */
    private void positionItems(final int dx) {
        if (getChildCount() > 0) {
            int height = getHeight();
            int rowCount = mAdapter.getRowCount();
            int offset = 0;
            int[] lefts = new int[mLeftEdges.length];
            for (int i = 0, count = mLeftEdges.length; i < count; i++) {
                mLeftEdges[i] += dx;
                mRightEdges[i] += dx;
                lefts[i] = mLeftEdges[i];
            }
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);

                int childWidth = child.getMeasuredWidth();
                int childIndex = ((Integer) child.getTag()).intValue() % rowCount;
                int left = lefts[childIndex];
                int right = left + childWidth;

                // Row 0 sits at the bottom, higher rows stack upwards
                offset = (rowCount - childIndex) * (getHeight() / rowCount);

                // Bottom-aligns the tile in its row band: with height 900 and 3 rows, a 300 px
                // tile in row 0 gets a top of 3 * 300 - 300 = 600, and one in row 2 gets 0.
                offset -= child.getMeasuredHeight();

                child.layout(left, offset, right, offset + child.getMeasuredHeight());

                lefts[childIndex] += childWidth;
            }
        }
    }

    /**
     * Views without layout params get the adapter's tile width for this index and an equal share
     * of the measured height, while views that already carry params keep them. A viewPos of -1
     * appends and 0 prepends, and both dimensions are measured exactly.
     */
    private void addAndMeasureChild(View child, int index, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(mAdapter.getTileSizeFromIndex(index), getMeasuredHeight() / mAdapter.getRowCount());
        }
        addViewInLayout(child, viewPos, params, true);
        child.measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
    }

    /**
     * Wraps an index once: negatives add size, and in cyclic mode indices past the end subtract
     * it. With 10 tiles in cyclic mode, -3 becomes 7 and 12 becomes 2; outside cyclic mode size is
     * the row count.
     */
    private int adjustIndex(int i) {
        int size = mIsCyclic ? mAdapter.getCount(true) : mAdapter.getRowCount();
        if (i < 0) {
            i += size;
        } else if (mIsCyclic && i > size - 1) {
            i -= size;
        }
        return i;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * The adapter must be a TiledListAdapter, or the cast throws ClassCastException. The observer
     * moves from the old adapter to the new one, and the layout restarts at scroll 0.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }

        mAdapter = (TiledListAdapter<?>) adapter;
        mAdapter.registerDataSetObserver(mDataObserver);

        reset();
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Animates from the pending position to x; onLayout reads the Scroller each frame and clamps
     * the result when not cyclic.
     */
    public synchronized void scrollTo(int x) {
        mScroller.startScroll(mNextX, 0, x - mNextX, 0);
        requestLayout();
    }

    /**
     * Find row for a calculated table Y
     *
     * @return row
     */
    public int findMotionRow(float x) {
        // dispatchTouchEvent passes a raw screen Y despite the parameter name. The fraction of the
        // view's height above that Y, times rowCount, is rounded up and subtracted from rowCount,
        // so the top band maps to the highest row. For example, 3 rows, height 900, view top 100
        // and y 250 give 3 - ceil(0.5) = 2.
        int[] outLocation = new int[2];
        getLocationOnScreen(outLocation);
        return mAdapter.getRowCount() - (int) (Math.ceil(mAdapter.getRowCount() * ((x - outLocation[1]) / getHeight())));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children see the event first and the gesture detector second; the result is true if
        // either of them handled it.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= mGesture.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Find the rect to get the item
                mViewSelected = null;
                if (mAdapter == null) {
                    break;
                }

                // Loop all children of the touched row and check if the motion point is in their rect
                int rowSelected = findMotionRow(ev.getRawY());

                final int childCount = getChildCount();
                int rowCount = mAdapter.getRowCount();
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    if (((Integer) child.getTag()).intValue() % rowCount == rowSelected) {
                        int[] outLocation = new int[2];
                        child.getLocationOnScreen(outLocation);
                        Rect childRect = new Rect(outLocation[0], outLocation[1], outLocation[0] + child.getWidth(), outLocation[1] + child.getHeight());
                        // Compares screen coordinates on both sides and skips placeholder tiles,
                        // so only real items become pressed.
                        if (childRect.contains((int) ev.getRawX(), (int) ev.getRawY()) && ((Integer) child.getTag()).intValue() < mAdapter.getCount()) {
                            mViewSelected = child;
                            mViewSelected.setPressed(true);
                            break;
                        }
                    }
                }

                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // mViewSelected is kept because onSingleTapConfirmed fires after ACTION_UP and
                // reads it.
                if (mViewSelected != null) {
                    mViewSelected.setPressed(false);
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (mViewSelected != null) {
                    // Once a moving gesture outlasts the tap timeout, the press highlight is
                    // dropped.
                    boolean longPress = (ev.getEventTime() - ev.getDownTime()) > ViewConfiguration.getTapTimeout();
                    if (mViewSelected.isPressed() & longPress) {
                        mViewSelected.setPressed(false);
                    }
                }
            }
            break;
        }

        return handled;
    }

    // Gestures
    protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized (TiledListView.this) {
            // Velocity is negated because the content x grows as the finger moves left; the fling
            // is bounded by mMinX and mMaxX, which are the int extremes in cyclic mode.
            mScroller.fling(mNextX, 0, (int) -velocityX, 0, mMinX, mMaxX, 0, 0);
        }
        requestLayout();

        return true;
    }

    protected boolean onDown(MotionEvent e) {
        // Touching down stops any running fling, so the tiles stay under the finger.
        mScroller.forceFinished(true);
        return true;
    }
}
