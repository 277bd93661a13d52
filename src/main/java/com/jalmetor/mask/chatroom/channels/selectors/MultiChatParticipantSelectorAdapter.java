/*
 * Multi-select list adapter for chat-participant rows, keeping selections as a map from each
 * participant's global id to the row position where it was last bound. A row shows its checkmark
 * only if its global id is in that map. Binding a selected row also stores its current position,
 * so entries added without a position get one once their row is drawn. The map is returned
 * directly to the MultiSelectableCursorAdapter default methods, which change it in place.
 */
package com.jalmetor.mask.chatroom.channels.selectors;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.jalmetor.mask.R;
import com.jalmetor.mask.database.objects.ChatParticipant;

import java.util.HashMap;
import java.util.Map;

public class MultiChatParticipantSelectorAdapter extends ChatParticipantSelectorAdapter
        implements MultiSelectableCursorAdapter<ChatParticipant>
{
    /**
     * Value is the last bound row position, or null when known only by id; a key's presence alone
     * means selected.
     */
    private Map<Long, Integer> mSelectedEntityGlobalIds =
            new HashMap<>();

    public MultiChatParticipantSelectorAdapter(Context context,
                                               Cursor cursor, View.OnClickListener onCheckmarkOverlayClicked)
    {
        super(context, R.layout.entity_selector_item, cursor, onCheckmarkOverlayClicked);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        super.bindView(view, context, cursor);

        int rowPosition = cursor.getPosition();

        ChatParticipant chatParticipant = retrieveItem(rowPosition);

        BaseEntitySelectorAdapter.ViewHolder vh = (BaseEntitySelectorAdapter.ViewHolder) view.getTag();

        // Set item selection visibility
        vh.mCheckmarkOverlay.setVisibility(mSelectedEntityGlobalIds
                .containsKey(chatParticipant.getGlobalId()) ?
                View.VISIBLE : View.INVISIBLE);

        // Only selected rows are recorded, so binding never adds an id and never removes one.
        if (vh.mCheckmarkOverlay.getVisibility() == View.VISIBLE)
        {
            mSelectedEntityGlobalIds.put(chatParticipant.getGlobalId(), rowPosition);
        }
    }

    /** MultiSelectableCursorAdapter methods */
    @Override
    public Map<Long, Integer> getSelectedEntityGlobalIds()
    {
        return mSelectedEntityGlobalIds;
    }
}
