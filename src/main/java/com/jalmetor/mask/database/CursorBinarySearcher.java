package com.jalmetor.mask.database;

import android.database.Cursor;

/**
 * Uses the rows of a sorted cursor as the data to search.
 * Performs a binary search and returns the matching position in the cursor.
 */
public class CursorBinarySearcher {

    private Cursor mCursor;
    private String mColumnName;

    public CursorBinarySearcher(Cursor cursor, String columnName) {
        if (cursor == null || cursor.isClosed()) throw new IllegalArgumentException("Supplied cursor cannot be null or closed");
        mCursor = cursor;
        mColumnName = columnName;
    }

    /**
     * Looks for the index of a (primary, secondary) in the list.
     * Returns -1 if it cannot find this pair.
     */
    public int binarySearch(Object target, String secondaryTarget, String secondaryColumnName) {
        // An empty cursor short-circuits to -1. A null target would throw on toString().
        if (mCursor.getCount() == 0) return -1;
        return indexOf(target.toString(), secondaryTarget, secondaryColumnName);
    }

    /**
     * Requires the cursor sorted by mColumnName, then by the secondary column, case-insensitively,
     * to match the comparisons below. The search moves the cursor position as a side effect.
     */
    private int indexOf(String primarySearchTerm, String secondarySearchTerm, String secondarySearchColumn) {
        int start = 0;
        int end = mCursor.getCount();
        int index;

        while (start <= end) {
            index = start + (end - start) / 2;

            // end starts at getCount(), so the midpoint can land one past the last row. This guard
            // stops the search there.
            if (index >= mCursor.getCount()) break;

            mCursor.moveToPosition(index);

            String currentPrimary = mCursor.getString(mCursor.getColumnIndex(mColumnName));
            String currentSecondary = mCursor.getString(mCursor.getColumnIndex(secondarySearchColumn));

            // Equal primaries fall through to the secondary comparison. A row is returned only
            // when both columns match, ignoring case.
            if (primarySearchTerm.compareToIgnoreCase(currentPrimary) >= 0) {
                if (primarySearchTerm.compareToIgnoreCase(currentPrimary) > 0) {
                    start = index + 1;
                } else if (secondarySearchTerm.compareToIgnoreCase(currentSecondary) >= 0) {
                    if (secondarySearchTerm.compareToIgnoreCase(currentSecondary) <= 0) {
                        return index;
                    } else {
                        start = index + 1;
                    }
                } else {
                    end = index - 1;
                }
            } else {
                end = index - 1;
            }
        }
        return -1;
    }
}
