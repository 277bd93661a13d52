/*
 * Adds multi-selection to a selectable adapter through default methods that all read and change
 * the one map the implementer returns from getSelectedEntityGlobalIds. Keys are entity global ids;
 * values are row positions, or null where the position is not known.
 */
package com.jalmetor.mask.chatroom.channels.selectors;

import java.util.Map;

public interface MultiSelectableCursorAdapter<T> extends SelectableCursorAdapter<T>
{
    default boolean isSelected(long globalEntityId)
    {
        return getSelectedEntityGlobalIds().containsKey(globalEntityId);
    }

    default void select(long globalEntityId, int rowPosition)
    {
        getSelectedEntityGlobalIds()
                .put(globalEntityId, rowPosition);
    }

    /**
     * Replaces the whole selection; positions stay null until the matching rows are bound and
     * record them.
     */
    default void selectMultiple(long... globalEntityIds)
    {
        Map<Long, Integer> selectedEntityGlobalIds = getSelectedEntityGlobalIds();

        // Clear existing, if any
        selectedEntityGlobalIds.clear();

        // Populate with specified IDs, positions unknown
        for (long globalId : globalEntityIds)
        {
            selectedEntityGlobalIds.put(globalId, null);
        }
    }

    /**
     * Returns null both for an id that is not selected and for one whose position is unknown;
     * isSelected tells these apart.
     */
    default Integer getSelectedItemPosition(long globalEntityId)
    {
        return getSelectedEntityGlobalIds()
                .get(globalEntityId);
    }

    default void unselect(long globalEntityId)
    {
        getSelectedEntityGlobalIds()
                .remove(globalEntityId);
    }

    /**
     * Keeps every selected id but forgets its position. Putting to an existing key changes no
     * structure of a HashMap, so this iteration does not throw.
     */
    default void removeSelectedItemPositions()
    {
        Map<Long, Integer> selectedEntityGlobalIds = getSelectedEntityGlobalIds();
        for (Long globalId : selectedEntityGlobalIds.keySet())
        {
            selectedEntityGlobalIds.put(globalId, null);
        }
    }

    Map<Long, Integer> getSelectedEntityGlobalIds();
}
