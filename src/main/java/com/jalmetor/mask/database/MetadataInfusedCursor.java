/*
 * Wraps a Cursor, passing cursor calls through to it, and carries a key-value map whose entries
 * getMetadata reads.
 */
package com.jalmetor.mask.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Map;

public class MetadataInfusedCursor extends CursorWrapper {
    private Map<String, Object> mMetadata;

    public MetadataInfusedCursor(Cursor cursor, Map<String, Object> metadata) {
        super(cursor);
        mMetadata = metadata;
    }

    public Object getMetadata(String key) {
        return mMetadata.get(key);
    }
}
