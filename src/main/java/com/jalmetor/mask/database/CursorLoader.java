package com.jalmetor.mask.database;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

/**
 * Base class for creating a Cursor Loader that loads its cursor off of the UI Thread.
 * The loader reloads whenever the watched table reports a data change.
 */
public abstract class CursorLoader extends AsyncTaskLoader<Cursor> {

    Cursor mCursor;
    DatabaseManager mDbManager;
    String mTableName;
    DatabaseManager.DataChangeListener mChangeListener;

    public CursorLoader(Context context, DatabaseManager manager, String tableName) {
        super(context);
        mDbManager = manager;
        mTableName = tableName;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here closes the previously delivered cursor.
     */
    @Override
    public void deliverResult(Cursor cursor) {
        // After a reset no client will receive this cursor, so it is closed here.
        if (isReset()) {
            onReleaseResources(cursor);
            return;
        }

        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) super.deliverResult(cursor);

        // The old cursor is closed only after the new one has been delivered. It is never closed
        // when the same cached cursor is redelivered from onStartLoading.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) oldCursor.close();
    }

    /**
     * Delivers a cached cursor if there is one, starts listening for changes
     * to the table, and forces a load when the content changed or nothing is cached.
     */
    @Override
    protected void onStartLoading() {
        if (mCursor != null && !mCursor.isClosed()) deliverResult(mCursor);

        if (mChangeListener == null) {
            // Registered once per start/reset cycle. onContentChanged forces a load while the
            // loader is started, or marks the content as changed for the next start.
            mChangeListener = name -> onContentChanged();
            mDbManager.registerDataChangeListener(mTableName, mChangeListener);
        }

        // Reloads if the table changed while the loader was stopped, or if nothing is cached yet.
        if (takeContentChanged() || mCursor == null) forceLoad();
    }

    /**
     * Called when the loader should stop loading data.
     * Calls {@link #cancelLoad()}, taking care of the actual stop behavior.
     */
    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Called when a load was canceled; releases the cursor that was loaded.
     */
    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
        onReleaseResources(cursor);
    }

    /**
     * When the loader is reset, stops loading, releases the Cursor
     * and stops listening for changes to the table.
     */
    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load before the cached cursor is closed. The listener is then
        // removed so a reset loader is not asked to reload.
        onStopLoading();
        onReleaseResources(mCursor);
        mCursor = null;
        if (mChangeListener != null) {
            mDbManager.unregisterDataChangeListener(mTableName, mChangeListener);
            mChangeListener = null;
        }
    }

    /**
     * Called when a loader is done and the Cursor should be released.  This will close the cursor.
     * @param cursor the cursor to close, may be null
     */
    protected void onReleaseResources(Cursor cursor) {
        if (cursor != null) cursor.close();
    }
}
