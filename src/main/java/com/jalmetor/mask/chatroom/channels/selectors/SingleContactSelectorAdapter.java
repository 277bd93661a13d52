/*
 * Single-select adapter for contact rows, tracking the chosen row by cursor position. bindView
 * shows the checkmark only on that row. swapCursor clears the position when the new cursor is null
 * or has too few rows for it, so the index never runs past the data. The activity and
 * SingleSelectableCursorAdapter's getSelectedEntity use the interface getter and setter.
 */
package com.jalmetor.mask.chatroom.channels.selectors;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.jalmetor.mask.R;
import com.jalmetor.mask.database.objects.Contact;

public class SingleContactSelectorAdapter extends ContactSelectorAdapter
        implements SingleSelectableCursorAdapter<Contact>
{
    /**
     * INVALID_POSITION means no row is selected.
     */
    int mSelectedPosition = ListView.INVALID_POSITION;

    public SingleContactSelectorAdapter(Context context, Cursor cursor, View.OnClickListener onCheckmarkOverlayClicked)
    {
        super(context, R.layout.entity_selector_item, cursor, onCheckmarkOverlayClicked);
    }

    @Override
    public Cursor swapCursor(final Cursor newCursor)
    {
        // Example: a selection at row 7 against a 3-row cursor gives 7 > 2, so it is cleared; a
        // null cursor always clears it.
        if (newCursor == null || mSelectedPosition > (newCursor.getCount() - 1))
        {
            setSelectedPosition(ListView.INVALID_POSITION);
        }

        return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        super.bindView(view, context, cursor);

        // Get row position
        int rowPosition = cursor.getPosition();

        BaseEntitySelectorAdapter.ViewHolder vh = (BaseEntitySelectorAdapter.ViewHolder) view.getTag();
        // Set on every bind so a recycled view cannot carry another row's checkmark.
        vh.mCheckmarkOverlay.setVisibility(rowPosition == mSelectedPosition ?
                View.VISIBLE : View.INVISIBLE);
    }

    /** SingleSelectableCursorAdapter methods */
    @Override
    public void setSelectedPosition(int position)
    {
        mSelectedPosition = position;
    }

    @Override
    public int getSelectedPosition()
    {
        return mSelectedPosition;
    }
}
