/*
 * Multi-select list adapter for contact rows, keeping selections as a map from each contact's
 * global id to the row position where it was last bound. A row shows its checkmark only if its
 * global id is in that map. Binding a selected row also stores its current position, so ids added
 * without a position get one once drawn. The map is returned directly to the
 * MultiSelectableCursorAdapter default methods, which change it in place.
 */
package com.jalmetor.mask.chatroom.channels.selectors;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.jalmetor.mask.R;
import com.jalmetor.mask.database.objects.Contact;

import java.util.HashMap;
import java.util.Map;

public class MultiContactSelectorAdapter extends ContactSelectorAdapter
        implements MultiSelectableCursorAdapter<Contact>
{
    /**
     * Presence of a key means selected; the value is the row position, or null until that row is
     * bound.
     */
    private Map<Long, Integer> mSelectedEntityGlobalIds =
            new HashMap<>();

    public MultiContactSelectorAdapter(Context context,
                                       Cursor cursor, View.OnClickListener onCheckmarkOverlayClicked)
    {
        super(context, R.layout.entity_selector_item, cursor, onCheckmarkOverlayClicked);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        super.bindView(view, context, cursor);

        int rowPosition = cursor.getPosition();

        Contact contact = retrieveItem(rowPosition);

        BaseEntitySelectorAdapter.ViewHolder vh = (BaseEntitySelectorAdapter.ViewHolder) view.getTag();

        // Set item selection visibility
        vh.mCheckmarkOverlay.setVisibility(mSelectedEntityGlobalIds
                .containsKey(contact.getGlobalId()) ? View.VISIBLE : View.INVISIBLE);

        // Unselected rows leave the map untouched; selected rows refresh their stored position.
        if (vh.mCheckmarkOverlay.getVisibility() == View.VISIBLE)
        {
            mSelectedEntityGlobalIds.put(contact.getGlobalId(), rowPosition);
        }
    }

    /** MultiSelectableCursorAdapter methods */
    @Override
    public Map<Long, Integer> getSelectedEntityGlobalIds()
    {
        return mSelectedEntityGlobalIds;
    }
}
