/*
 * Loads, caches and delivers a pair of a Cursor and an integer list on a background thread, and
 * leaves the query itself to subclasses through loadInBackground. On its first start it registers
 * a change listener for its table with DatabaseManager, so that a data change marks the content as
 * changed and starts a reload. Reset removes that listener. Each replaced, cancelled or reset
 * result has its cursor closed and its list cleared, so only the latest delivered pair stays
 * usable.
 */
package com.jalmetor.mask.database;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import java.util.List;

public abstract class GroupedCursorLoader extends AsyncTaskLoader<Pair<Cursor, List<Integer>>> {
    /**
     * Created lazily in onStartLoading and set back to null in onReset, so the listener is
     * registered at most once between a start and a reset.
     */
    DatabaseManager.DataChangeListener mChangeListener;
    private DatabaseManager mDbManager;
    Pair<Cursor, List<Integer>> mCursorPair;
    String mTableName;

    public GroupedCursorLoader(Context context, DatabaseManager dbManager, String tableName) {
        super(context);
        mDbManager = dbManager;
        mTableName = tableName;
    }

    @Override
    public void deliverResult(Pair<Cursor, List<Integer>> cursor) {
        if (isReset()) {
            if (cursor != null) {
                onReleaseResources(cursor);
            }
            return;
        }
        // The new pair is cached before delivery so the cache matches what clients see; while the
        // loader is stopped the pair is still kept and is delivered on the next start.
        Pair<Cursor, List<Integer>> oldCursor = mCursorPair;
        mCursorPair = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // Release the previous result once it has been replaced
        if (oldCursor != null && !oldCursor.equals(cursor)) {
            onReleaseResources(oldCursor);
        }
    }

    @Override
    protected void onStartLoading() {
        // Deliver an existing open result right away
        if (mCursorPair != null && !mCursorPair.first.isClosed()) {
            deliverResult(mCursorPair);
        }

        if (mChangeListener == null) {
            mChangeListener = new DatabaseManager.DataChangeListener() {
                @Override
                public void onDataChanged(String tableName) {
                    onContentChanged();
                }
            };
            mDbManager.registerDataChangeListener(mTableName, mChangeListener);
        }

        // takeContentChanged is true when a change arrived while the loader was stopped; a null
        // cache means nothing has been loaded yet.
        if (takeContentChanged() || mCursorPair == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Pair<Cursor, List<Integer>> cursor) {
        super.onCanceled(cursor);
        onReleaseResources(cursor);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursorPair != null) {
            onReleaseResources(mCursorPair);
            mCursorPair = null;
        }
        if (mChangeListener != null) {
            mDbManager.unregisterDataChangeListener(mTableName, mChangeListener);
            mChangeListener = null;
        }
    }

    protected void onReleaseResources(Pair<Cursor, List<Integer>> cursor) {
        if (cursor == null) {
            return;
        }
        Cursor c = cursor.first;

        if (c != null && !c.isClosed()) {
            c.close();
        }
        List<Integer> sectionHeaders = cursor.second;
        if (sectionHeaders != null) {
            sectionHeaders.clear();
        }
    }

}
