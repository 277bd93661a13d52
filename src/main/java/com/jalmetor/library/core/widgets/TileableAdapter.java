package com.jalmetor.library.core.widgets;

import android.widget.ListAdapter;

/**
 * Interface to be implemented by adapters that can support tiling
 * 
 * 
 */
public interface TileableAdapter extends ListAdapter {

	/**
	 * Get the total number of items. If padToEven is true, each row should have
	 * the same length (typically if each tile is not the same length). Else,
	 * each row of getRowLength(i) for all rows i==getRowCount()-1 should be the
	 * same
	 * 
	 * @param padToEven
	 */
	public int getCount(boolean padToEven);

	/**
	 * Return the number of rows.
	 */
	public int getRowCount();

	/**
	 * Return number of items needed in the given row (could be more than one if
	 * and item has a view of 1/4 the size of the normal view, and thus if we
	 * haven't added to the row but have filled 1/4 of it, we need to start
	 * another row.
	 * 
	 * @param row
	 */
	public int getRowLength(int row);
}
