/*
 * Common contract for the selector list adapters: map a row to its entity and that entity to a
 * global id, animate a row's checkmark, and swap the backing cursor.
 */
package com.jalmetor.mask.chatroom.channels.selectors;

import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;

public interface SelectableCursorAdapter<T> extends ListAdapter
{
    T retrieveItem(int position);

    long getEntityGlobalId(T entity);

    void animateCheckMarkVisibility(View checkmarkOverlay, boolean isVisible);

    Cursor swapCursor(Cursor newCursor);
}
