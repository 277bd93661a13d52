package com.jalmetor.library.core.widgets;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.Arrays;

/**
 * Adapter which takes one Cursor for the ListView and a secondary Cursor for
 * data to be displayed.
 * 
 * There MUST be some sort of way to correlate rows in the ListView cursor to
 * the auxillary cursor
 * 
 */
public abstract class DualCursorAdapter extends CursorAdapter {

    private Cursor mAuxillaryCursor;
    /**
     * Maps a main-cursor position to (start, span) of its block in the auxillary cursor. Entries
     * are valid only for the current cursor pair and are cleared on swap.
     */
    private SparseArray<Pair<Integer, Integer>> mCursorToAuxCursorMap =
            new SparseArray<Pair<Integer, Integer>>();

    /**
     * Default constructor where auxillary cursor is set after construction by
     * calling changeCursors/ swapCursors
     */
    public DualCursorAdapter(Context c, int flags) {
        // No cursors are held until changeCursors or swapCursors is called.
        super(c, null, flags);
    }

    /**
     * Get the auxillary cursor
     */
    public Cursor getAuxillaryCursor() {
        return mAuxillaryCursor;
    }

    /**
     * Get the auxillary cursor for the given position. Position in the
     * auxillary cursor is given by the range returned by
     * getAuxillaryCursorSpanForPosition
     * 
     * @param position
     */
    public Cursor getAuxillaryDataAt(int position) {
        // On a cache miss, the search starts at the same index as the main row, as in getView.
        if (mCursorToAuxCursorMap.get(position) != null) {
            mAuxillaryCursor.moveToPosition(mCursorToAuxCursorMap.get(position).first);
            return mAuxillaryCursor;
        }

        // We don't have this position cached, so find it and cache it
        mAuxillaryCursor.moveToPosition(position);
        findAuxiallaryPositionForPosition(position);
        return mAuxillaryCursor;
    }

    /**
     * Get the span for the give position. Allows one to find the range of
     * positions in the auxillary cursor that corresponds to the position passed
     * in
     * 
     * @param position
     */
    public int getAuxillaryCursorSpanForPosition(int position) {
        // Only valid once the position has been resolved by getView or getAuxillaryDataAt. Before
        // that the map returns null and this throws NullPointerException.
        return mCursorToAuxCursorMap.get(position).second;
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        if (mCursorToAuxCursorMap.get(position) != null) {
            // We move the auxillary cursor to the start position corresponding
            // to the required position so that the call to bindView will bind
            // to the correct position.
            mAuxillaryCursor.moveToPosition(mCursorToAuxCursorMap.get(position).first);
            return super.getView(position, convertView, parent);
        }
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position "
                    + position);
        }
        // The search starts at the same index as the main row and only moves forward. Each block
        // must therefore begin at or after its main row's index. For example, main row 3 starts
        // scanning at auxillary row 3.
        if (!mAuxillaryCursor.moveToPosition(position)) {
            throw new IllegalStateException(
                    "couldn't move auxillary cursor to position" + position);
        }

        findAuxiallaryPositionForPosition(position);

        return super.getView(position, convertView, parent);
    }

    /**
     * Not supported, since swapping a single cursor would break the
     * correspondence between the two cursors. Use swapCursors() instead.
     * 
     * @param cursor
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        throw new UnsupportedOperationException(
                "Use swapCursors(Cursors[]) instead");
    }

    /**
     * Swaps the two cursors and returns the old cursors. Does not close the old
     * cursor or change position of any of the cursors
     * 
     * @see CursorAdapter#swapCursor(Cursor)
     * 
     * @param cursors
     *            length must be 2 if specified
     * @return length 2 array containing old cursors (if there were any)
     */
    public Cursor[] swapCursors(Cursor[] cursors) {
        if (cursors != null && cursors.length != 2) {
            throw new IllegalArgumentException(
                    "If cursor array is supplied, it can only contain two Cursor objects");
        }
        // Passing the current pair in the same order returns null and leaves the cache intact.
        if (Arrays
                .equals(new Cursor[] {
                        getCursor(), mAuxillaryCursor
                }, cursors)) {
            return null;
        }

        // A null array clears both cursors.
        Cursor main = super.swapCursor(cursors != null ? cursors[0] : null);
        Cursor aux = mAuxillaryCursor;

        mAuxillaryCursor = cursors != null ? cursors[1] : null;
        if (aux == mAuxillaryCursor) {
            aux = null;
        }

        // clear the cache
        mCursorToAuxCursorMap.clear();

        return new Cursor[] {
               main, aux
        };
    }

    /**
     * Override that won't work. Use changeCursors() instead.
     * 
     * @param cursor
     */
    @Override
    public void changeCursor(Cursor cursor) {
        throw new UnsupportedOperationException(
                "Use changeCursors(Cursors[]) instead");
    }

    /**
     * Changes all cursors to the ones in the array. If there are existing
     * cursors, they are closed.
     * 
     * @see CursorAdapter#changeCursor(Cursor)
     * @param cursors
     */
    public void changeCursors(Cursor[] cursors) {
        if (cursors != null && cursors.length != 2) {
            throw new IllegalArgumentException(
                    "If cursor array is supplied, it can only contain two Cursor objects");
        }
        // A null result means nothing changed, so nothing is closed.
        Cursor[] oldCursors = swapCursors(cursors);
        if (oldCursors != null) {
            for (Cursor c : oldCursors)
                if (c != null)
                    c.close();
        }
    }

    /**
     * Set the auxillary cursor start position. This assumes that the main
     * cursor is at the correct position.
     * 
     * WARNING: This function assumes that the auxillary cursor is pointing to
     * the row where the block of auxillary data that we care about begins.
     * 
     * NOTE: This caches the start position and span of the matching block and
     * leaves the auxillary cursor at the start of that block.
     * 
     */
    private void findAuxiallaryPositionForPosition(final int position) {
        // The main row id is compared as a long with the comparable column of each auxillary row.
        long id = getItemId(position);
        int matchingRowPosition = -1;
        String comparableColumnName = getComparableColumn();
        boolean foundMatch = false;
        // Throws if the cursor reaches the end before any row matches.
        while (!mAuxillaryCursor.isAfterLast()) {
            if (mAuxillaryCursor.getLong(mAuxillaryCursor
                    .getColumnIndex(comparableColumnName)) == id) {
                foundMatch = true;
                matchingRowPosition = mAuxillaryCursor.getPosition();
                break;
            }
            mAuxillaryCursor.moveToNext();
        }
        if (!foundMatch) {
            throw new IllegalStateException(
                    "Couldn't find corresponding row match in auxillary cursor");
        }
        int startPos = matchingRowPosition;
        // Counts consecutive matching rows. For example, matches at 4, 5 and 6 with row 7
        // different give start 4 and span 3. A block running to the end gives count minus start.
        while (!mAuxillaryCursor.isAfterLast()) {
            if (mAuxillaryCursor.getLong(mAuxillaryCursor
                    .getColumnIndex(comparableColumnName)) != id) {
                break;
            }
            mAuxillaryCursor.moveToNext();
        }
        int span = mAuxillaryCursor.getPosition() - startPos;

        mCursorToAuxCursorMap.put(position, Pair.create(startPos, span));
        // bindView relies on the cursor being left at the block start.
        mAuxillaryCursor.moveToPosition(startPos);
    }

    /**
     * Column name (from both cursors) that can be used to correlated one row in
     * the main cursor to the corresponding rows in auxillary cursor.
     */
    public abstract String getComparableColumn();

}
