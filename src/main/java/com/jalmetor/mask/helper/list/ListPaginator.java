package com.jalmetor.mask.helper.list;

import android.database.Cursor;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.annotation.IntDef;

import com.jalmetor.mask.util.LogWriter;

/**
 * A scroll listener that grows a local cursor a page at a time and asks for network fetches when
 * the user nears the loading edge. That edge is the top for LOAD_PAST and the bottom for
 * LOAD_FUTURE.
 */
public abstract class ListPaginator<IdentifierType, OrderType extends Comparable> implements AbsListView.OnScrollListener {

    /**
     * Hard cap on the cursor size. Once the pagination limit reaches it, no further pagination is
     * attempted.
     */
    private static final int MAX_ALLOWED_RESULTS = 10000;

    public static final int LOAD_PAST = -1;
    public static final int LOAD_FUTURE = 1;

    @IntDef({
            LOAD_PAST,
            LOAD_FUTURE
    })
    private @interface LoadType {
    }

    private int mLoadType, mInitialLoad;
    private double mLoadThreshold;

    private boolean mIsNetworkFetching, mCanAttemptNetworkFetching,
            mIsLocalFetching, mCanAttemptLocalFetching, mIsLocalFetchRequiredBeforeNetworkFetch;

    private IdentifierType mPreviousTopItemIdentifier;
    private Pair<Integer, Integer> mPositionData;
    private int mAdditionalPagesLoaded, mResultsPerPage, mFailedAttempts, mTotalNetworkFetchAttempts;
    private long mDisableNetworkFetchUntilTime;
    private OrderType mOldestKnownOrderDeterminant;
    private boolean mReady;

    public ListPaginator(@LoadType int loadType, double loadThreshold,
                         int initialLoad, int resultsPerPage) {
        mLoadType = loadType;
        mLoadThreshold = loadThreshold;
        mInitialLoad = initialLoad;
        mResultsPerPage = resultsPerPage;

        reset();
    }

    public abstract void performNetworkFetch(double fetchThreshold, int totalResultsPerPage,
                                             OrderType latestOrderDeterminant);

    /*
     * Reloads the list.
     */
    public abstract void reload();

    public abstract Cursor getPaginatedCursor(int loadSize);

    public abstract IdentifierType getIdentifierAtPosition(int pos);

    public abstract OrderType getOrderDeterminantAtPosition(int pos);

    /**
     * Clears all paging and backoff state. It also makes onScroll do nothing until ready() is
     * called.
     */
    public void reset() {
        mReady = false;
        LogWriter.writeLog("PAGINATOR_TEST", "RESETTING!!!");
        mAdditionalPagesLoaded = 0;
        mOldestKnownOrderDeterminant = null;
        mCanAttemptNetworkFetching = true;
        mIsNetworkFetching = false;
        mCanAttemptLocalFetching = true;
        mIsLocalFetching = false;
        mIsLocalFetchRequiredBeforeNetworkFetch = false;
        mTotalNetworkFetchAttempts = 0;
        mFailedAttempts = 0;
        mDisableNetworkFetchUntilTime = 0;
    }

    public void ready() {
        mReady = true;
    }

    public void updateOldestKnownOrderDeterminant(OrderType orderDeterminant) {
        mOldestKnownOrderDeterminant = orderDeterminant;
    }

    public void updateNetworkFetchAllowance(boolean fetch) {
        mCanAttemptNetworkFetching = fetch;
    }

    public boolean isNetworkFetching() {
        return mIsNetworkFetching;
    }

    /**
     * A success clears the backoff entirely.
     */
    public void handleSuccess() {
        mIsNetworkFetching = false;
        mDisableNetworkFetchUntilTime = 0;
        mFailedAttempts = 0;
        LogWriter.writeLog("PAGINATOR_TEST", "Network fetch completed succesfully");
    }

    /**
     * Backs off for 2^failures seconds, capped at 60: 1, 2, 4, 8, 16, 32, then 60 s. The count is
     * taken before it is incremented, so the first failure waits one second. Clearing the
     * local-fetch requirement lets the next attempt go out without a reload first.
     */
    public void handleFailure() {
        mIsNetworkFetching = false;
        mIsLocalFetchRequiredBeforeNetworkFetch = false;
        mDisableNetworkFetchUntilTime = System.currentTimeMillis() + (long) Math.min(Math.pow(2, mFailedAttempts), 60) * 1000;
        LogWriter.writeLog("PAGINATOR_TEST", "Time difference = " + (mDisableNetworkFetchUntilTime - System.currentTimeMillis()));
        mFailedAttempts++;
    }

    public void updateLocalFetchAllowance(boolean fetch) {
        mCanAttemptLocalFetching = fetch;
    }

    /**
     * For example, an initial load of 20 with 10 per page and 3 extra pages gives 50, never more
     * than MAX_ALLOWED_RESULTS.
     */
    private int getPaginationLimit() {
        return Math.min(mInitialLoad + mResultsPerPage * mAdditionalPagesLoaded, MAX_ALLOWED_RESULTS);
    }

    public boolean canPerformAdditionalPagination() {
        return (mCanAttemptLocalFetching || mCanAttemptNetworkFetching)
                && getPaginationLimit() < MAX_ALLOWED_RESULTS;
    }

    public Cursor getPaginatedCursor() {
        return getPaginatedCursor(getPaginationLimit());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Skipped when nothing can be fetched, when every item already fits on screen, when the
        // list is empty, or before ready().
        if (!canPerformAdditionalPagination() || visibleItemCount == totalItemCount || ListHelper.isEmpty(view) || !mReady) {
            return;
        }

        // For LOAD_FUTURE, distance is measured from the last visible row instead of the first.
        if (mLoadType != LOAD_PAST) {
            firstVisibleItem = firstVisibleItem + visibleItemCount;
        }

        // The fraction of items left between the viewport and the loading edge. For example, with
        // 100 items: LOAD_PAST with row 5 at the top gives 0.05. LOAD_FUTURE with rows 80 to 89
        // visible gives (100 - 90) / 100 = 0.1.
        double currentThreshold = (double) (mLoadType == LOAD_PAST ? firstVisibleItem : totalItemCount - firstVisibleItem) / totalItemCount;
        // && binds tighter than ||. A list shorter than one page therefore also triggers loading,
        // but only until the first network fetch has been tried.
        if (currentThreshold <= mLoadThreshold || totalItemCount < mResultsPerPage && mTotalNetworkFetchAttempts == 0) {

            // In the case where we're trying to load older data, our determinant is the oldest item displayed
            int orderDeterminantTargetIndex = (mLoadType == LOAD_PAST ? 0 : totalItemCount - 1);
            // Setting mIsLocalFetchRequiredBeforeNetworkFetch blocks another network fetch until
            // restoreListPosition or handleFailure clears it.
            if (mCanAttemptNetworkFetching && !mIsLocalFetchRequiredBeforeNetworkFetch && !mIsNetworkFetching &&
                    mDisableNetworkFetchUntilTime < System.currentTimeMillis()) {
                LogWriter.writeLog("PAGINATOR_TEST", "Here is the current threshold: "+ currentThreshold +". Total item count: "+ totalItemCount+". Results per page: "+mResultsPerPage);
                mIsNetworkFetching = true;
                mIsLocalFetchRequiredBeforeNetworkFetch = true;

                LogWriter.writeLog("PAGINATOR_TEST", "Fetching from network");
                // Once set, the determinant is reused for later fetches. It changes only through
                // updateOldestKnownOrderDeterminant or reset().
                OrderType orderDeterminant = mOldestKnownOrderDeterminant != null ?
                        mOldestKnownOrderDeterminant : getOrderDeterminantAtPosition(orderDeterminantTargetIndex);
                mOldestKnownOrderDeterminant = orderDeterminant;

                performNetworkFetch(currentThreshold, orderDeterminantTargetIndex, orderDeterminant);

                mTotalNetworkFetchAttempts++;
            }

            if (mCanAttemptLocalFetching && !mIsLocalFetching) {
                LogWriter.writeLog("PAGINATOR_TEST", "Last fetched determinant: "+
                        getOrderDeterminantAtPosition(orderDeterminantTargetIndex)+". OldestKnownOrderDeterminant: "+mOldestKnownOrderDeterminant);

                // When the item at the target index is at or before the known determinant, the
                // local data has caught up and local paging stops. Otherwise one more page is
                // added and reload() is called. mIsLocalFetching blocks repeats until
                // restoreListPosition.
                if (mOldestKnownOrderDeterminant != null &&
                        getOrderDeterminantAtPosition(orderDeterminantTargetIndex).compareTo(mOldestKnownOrderDeterminant) <= 0) {
                    LogWriter.writeLog("PAGINATOR_TEST", "We've fetched all that we can fetch from the local db");
                    mCanAttemptLocalFetching = false;
                    mIsLocalFetchRequiredBeforeNetworkFetch = false;
                } else {
                    mAdditionalPagesLoaded++;
                    LogWriter.writeLog("PAGINATOR_TEST", "Fetching more from the local db. Additional pages: "+mAdditionalPagesLoaded);

                    mIsLocalFetching = true;

                    reload();
                }
            }
        }
    }

    /*
     * Saves off the position of the list, using an identifier for the top most item as the
     * reference. If reload() is called then we can keep track of where the user should be in the
     * list.
     */
    public void saveListPosition(ListView list) {
        // If it's loading future results, we don't need to preserve a saved list position!
        if (mLoadType == LOAD_FUTURE) {
            return;
        }

        // Stores the position counted from the end of the list, plus the pixel offset of the top
        // child. Rows added at the top then leave the offset valid. For example, 50 items with row
        // 10 at the top store 39. After a reload to 60 items, row 60 - 1 - 39 = 20 is shown, which
        // is the same item.
        if (!ListHelper.isEmpty(list) && list.getChildCount() > 0) {
            // After the reload this is compared with the new top item. If it is unchanged, nothing
            // was prepended and the position is left alone.
            mPreviousTopItemIdentifier = getIdentifierAtPosition(0);
            // We can determine the original list size by subtracting the current list size from the
            // list adapter item count. Similarly, by subtracting the current top most visible item
            // position from the original list size, we can determine the top most visible item
            // position to return to after reloading the list
            mPositionData = Pair
                    .create(list.getAdapter().getCount() - 1 - list.getFirstVisiblePosition(),
                            list.getChildAt(0).getTop());
        } else {
            mPositionData = null;
        }
    }

    /*
     * Use this method with caution! It must *only* be called after the list has been reloaded, and
     * the data has been loaded.
     */
    public void restoreListPosition(ListView list) {
        // If it's loading future results, we don't need to preserve a saved list position!
        if (mLoadType == LOAD_FUTURE) {
            return;
        }

        // If the loader wasn't reset then the list shouldn't be either
        if (mPositionData != null && !ListHelper.isEmpty(list) && !mPreviousTopItemIdentifier
                .equals(getIdentifierAtPosition(0))) {
            // Force the list to be measured and laid out again
            list.measure(
                    View.MeasureSpec.makeMeasureSpec(list.getMeasuredWidth(),
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getMeasuredHeight(),
                            View.MeasureSpec.EXACTLY));
            // Clamped at 0 in case the list shrank below the saved offset.
            list.setSelectionFromTop(
                    Math.max(0, list.getAdapter().getCount() - 1 - mPositionData.first),
                    mPositionData.second);
            // Cleared so a later restore without a fresh save does not jump.
            mPositionData = null;
        }

        // These flags are cleared even when no position was restored. This method must run after
        // every reload triggered by onScroll, or local and network fetching stay blocked.
        mIsLocalFetching = false;
        mIsLocalFetchRequiredBeforeNetworkFetch = false;
        LogWriter.writeLog("PAGINATOR_TEST", "Local fetch complete");
    }
}
