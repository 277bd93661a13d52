package com.jalmetor.mask.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base type of every row object. Subclasses map their fields to and from a Cursor, JSON and
 * ContentValues; this class writes the row by its _id.
 */
public abstract class PersistentObject {

    private final SQLiteOpenHelper mDatabaseManager;

    private long mId;
    private boolean mIsNew;
    private boolean mIsDirty;
    private boolean mIsComplete;
    private int mSaveCount;

    public PersistentObject(SQLiteOpenHelper databaseManager) {
        mDatabaseManager = databaseManager;
        initNewObject();
        mIsNew = true;
    }

    public PersistentObject(SQLiteOpenHelper databaseManager, Cursor cursor, boolean allowPartial) {
        mDatabaseManager = databaseManager;
        initNewObject();
        hydrate(cursor, allowPartial);
        mIsNew = false;
    }

    protected void initNewObject() {
        mId = -1;
        mIsDirty = false;
        mIsComplete = true;
    }

    public abstract void hydrate(Cursor cursor, boolean allowPartial);

    public abstract void hydrate(JSONObject json, boolean allowPartial);

    public abstract ContentValues getContentValues();

    public abstract String getTableName();

    public abstract String getIdColumnName();

    public abstract String[] getAllColumnNames();

    public abstract JSONObject getJSONObject();

    public void save() {
        save(true);
    }

    /**
     * Writes the row whatever the flag says: a new object is inserted and takes the row id, an
     * existing one is updated by id. The flag only decides whether listeners of the table are told;
     * bulk writers pass false and notify once themselves.
     */
    public void save(boolean notify) {
        SQLiteDatabase db = mDatabaseManager.getWritableDatabase();
        ContentValues values = getContentValues();
        if (mIsNew) {
            long rowId = db.insert(getTableName(), getIdColumnName(), values);
            if (rowId != -1) {
                setId(rowId);
            }
        } else if (values != null && values.size() > 0) {
            db.update(getTableName(), values, getIdColumnName() + " = ?", new String[]{String.valueOf(mId)});
        }
        onAfterSave();
        mSaveCount++;
        mIsDirty = false;
        if (notify) {
            notifyTable();
        }
    }

    public void delete() {
        delete(true);
    }

    public void delete(boolean notify) {
        if (!mIsNew) {
            mDatabaseManager.getWritableDatabase().delete(getTableName(), getIdColumnName() + " = ?", new String[]{String.valueOf(mId)});
            mIsNew = true;
        }
        onAfterDelete();
        if (notify) {
            notifyTable();
        }
    }

    protected void onAfterSave() {
    }

    protected void onAfterDelete() {
    }

    private void notifyTable() {
        DatabaseManager manager = mDatabaseManager instanceof DatabaseManager ? (DatabaseManager) mDatabaseManager : DatabaseManager.getInstance();
        manager.notifyDataChangeListeners(getTableName());
    }

    public SQLiteOpenHelper getDatabaseManager() {
        return mDatabaseManager;
    }

    public long getId() {
        return mId;
    }

    /**
     * Only hydration and insert set the id, so an object holding a row id is stored already (this
     * also covers objects hydrated with a column prefix after the plain constructor).
     */
    public void setId(long id) {
        mId = id;
        if (id > 0) mIsNew = false;
    }

    public void setIsDirty(boolean isDirty) {
        mIsDirty = isDirty;
    }

    public void setIsComplete(boolean isComplete) {
        mIsComplete = isComplete;
    }

    public void setIsNew(boolean isNew) {
        mIsNew = isNew;
    }

    /**
     * How many times this instance has been saved (0 for one never saved).
     */
    public int getSaveCount() {
        return mSaveCount;
    }

    /**
     * SQLite's date form, "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    protected static String formatSQLDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Gives "alias.col AS prefixcol, ..." for a select over a table or alias, e.g. for self-joins.
     */
    public static String convertToSelectColumns(String[] columns, String tableOrAlias, String prefix) {
        StringBuilder builder = new StringBuilder();
        for (String column : columns) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(tableOrAlias).append('.').append(column).append(" AS ").append(prefix).append(column);
        }
        return builder.toString();
    }

    /**
     * Gives "1, 2, 3" for an IN (...) clause.
     */
    public static String convertListToSQLList(List<? extends Number> list) {
        return convertCollectionToSQLList(list);
    }

    public static String convertCollectionToSQLList(Collection<? extends Number> collection) {
        StringBuilder builder = new StringBuilder();
        for (Number value : collection) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(value);
        }
        return builder.toString();
    }

    public static class PersistentObjectHydrateException extends RuntimeException {

        public PersistentObjectHydrateException(String message) {
            super(message);
        }

        public PersistentObjectHydrateException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
