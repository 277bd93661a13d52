/*
 * Single-selection contract: the implementer stores one row position, and getSelectedEntity turns
 * it into an entity.
 */
package com.jalmetor.mask.chatroom.channels.selectors;

import android.widget.ListView;

public interface SingleSelectableCursorAdapter<T> extends SelectableCursorAdapter<T>
{
    void setSelectedPosition(int position);

    int getSelectedPosition();

    /** Default methods */
    default T getSelectedEntity()
    {
        // Returns null when nothing is selected instead of calling retrieveItem with
        // INVALID_POSITION.
        return getSelectedPosition() == ListView.INVALID_POSITION ?
                null : retrieveItem(getSelectedPosition());
    }
}
