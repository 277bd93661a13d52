/*
 * Answers questions about Android list views: whether the adapter holds any data, and whether the
 * bottom child fits above the bottom padding. GroupingInfo is a holder with public fields for a
 * root id, a list position and a list of items.
 */
package com.jalmetor.mask.helper.list;

import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import java.util.List;

public class ListHelper {

    public static class GroupingInfo {
        public long mGroupRootId;
        public int mListPosition;
        public List<Object> mGroupedItemsOfInterest;

        public GroupingInfo(long groupRootId, int listPosition,
                            List<Object> groupedItemsOfInterest) {
            mGroupRootId = groupRootId;
            mListPosition = listPosition;
            mGroupedItemsOfInterest = groupedItemsOfInterest;
        }
    }

    /**
     * A missing adapter counts as empty. For a HeaderViewListAdapter the wrapped adapter is
     * checked, so header or footer views alone do not make the list non-empty.
     */
    public static boolean isEmpty(AdapterView<?> list) {
        if (list.getAdapter() == null) {
            return true;
        }

        Adapter adapter = list.getAdapter();
        return (adapter instanceof HeaderViewListAdapter) ? ((HeaderViewListAdapter) adapter)
                .getWrappedAdapter().isEmpty() : adapter.isEmpty();
    }

    /**
     * True only when the attached children reach the adapter's final position and the last child's
     * bottom is at or above the height minus the bottom padding. Example: first visible 10, 5
     * children and a count of 15 pass the position test.
     */
    public static boolean isLastItemCompletelyVisible(AbsListView list) {
        if (list.getAdapter() == null || list.getAdapter().isEmpty()) {
            return false;
        }

        int childCount = list.getChildCount();
        int listViewVisibleHeight = list.getHeight() - list.getPaddingBottom();
        // With no attached children, the bottom defaults to the visible height, which passes the
        // height test.
        int lastItemBottom = listViewVisibleHeight;
        View lastView = list.getChildAt(childCount - 1);
        if (lastView != null) {
            lastItemBottom = lastView.getBottom();
        }

        if (list.getFirstVisiblePosition() + childCount == list.getAdapter().getCount() &&
                lastItemBottom <= listViewVisibleHeight) {
            return true;
        }

        return false;
    }

    /**
     * Runs the same bottom-edge test without the position check, so it is true whenever the last
     * attached child fits, and also when there are no children.
     */
    public static boolean isBottomChildCompletelyVisible(AbsListView list) {
        int listViewVisibleHeight = list.getHeight() - list.getPaddingBottom();
        int lastItemBottom = listViewVisibleHeight;
        View lastView = list.getChildAt(list.getChildCount() - 1);
        if (lastView != null) {
            lastItemBottom = lastView.getBottom();
        }

        if (lastItemBottom <= listViewVisibleHeight) {
            return true;
        }

        return false;
    }
}
