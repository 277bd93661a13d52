package com.jalmetor.library.core.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalmetor.library.core.views.TiledListView;
import com.jalmetor.library.interfaces.RecycleListener;

import java.util.ArrayList;

/**
 * Adapter used with {@link TiledListView}. Main purpose is to return number of
 * items for a requested row length, while defining internally the number of
 * items per row (and thereby saving the need for more methods to handle adding
 * empty views here and there).
 * 
 * 
 * @param <T>
 */
public abstract class TiledListAdapter<T> extends BaseAdapter implements
		TileableAdapter {

	public static final int DEFAULT_ROW_COUNT = 3;

	/**
	 * Entries are per-tile item counts, compared against TiledListView.TILE_SHORT. Indexing wraps
	 * modulo the layout length.
	 */
	int[] mTileLayout;
	private int mRowCount;
	private ArrayList<T> mObjects;

	private RecycleListener mRecycleListener;

	public TiledListAdapter(int[] tileLayout, ArrayList<T> objects) {
		this(tileLayout, DEFAULT_ROW_COUNT, objects);
	}

	/**
	 * 
	 * @param tileLayout
	 * @param rowCount
	 *            if <=0, use default; otherwise, use this as the count
	 */
	public TiledListAdapter(int[] tileLayout, int rowCount, ArrayList<T> objects) {
		mTileLayout = tileLayout;
		mObjects = objects;
		// A rowCount of 0 or below falls back to 3.
		mRowCount = rowCount > 0 ? rowCount : DEFAULT_ROW_COUNT;
		// Unequal row lengths throw here, before any objects are mapped.
		verifyRowLengths();
		mapObjectsToTiles(mObjects, mTileLayout);
	}

	protected void verifyRowLengths() {
		int length = getRowLength(0);
		for (int i = 1; i < mRowCount; i++) {
			if (getRowLength(i) != length) {
				throw new RuntimeException("Row " + i
						+ " is not the same length as row 0."
						+ " Please ensure that every row is of the same length");
			}
		}
	}

	/**
	 * Duplicate all objects for which the corresponding entry in tileLayout is
	 * set to TiledListView.TILE_SHORT. This function makes it so an object takes up
	 * half of the space on its row as a normal object
	 * 
	 * @param objects
	 */
	public void mapObjectsToTiles(ArrayList<T> objects, int[] tileLayout) {
		// Works on the passed list itself, so the caller's list grows. The bound rereads size() on
		// every pass, so inserted copies extend the scan.
		for (int i = 0; i < objects.size(); i++) {
			if (tileLayout[i % tileLayout.length] == TiledListView.TILE_SHORT) {
				objects.add(i, objects.get(i));
			}
		}
	}

	/**
	 * Notifies that the data set has changed, and that this adapter now holds
	 * new objects that must be populated
	 * 
	 * @param objects
	 */
	public void refreshList(ArrayList<T> objects) {
		mObjects = objects;
		mapObjectsToTiles(mObjects, mTileLayout);
		notifyDataSetChanged();
	}

	public void addObject(int pos, T obj) {
		mObjects.add(pos, obj);
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public int getCount(boolean padToEven) {
		int mCount = getCount();

		if (mCount == 0) {
			return padToEven ? mTileLayout.length : 0;
		}

		// Rounds up to whole layouts. For example, 7 items with layout length 3 pad to 9. An empty
		// list pads to one full layout.
		int paddedCount = mTileLayout.length
				* (int) Math.ceil(mCount / (double) mTileLayout.length);
		return mCount + (padToEven ? paddedCount - mCount : 0);
	}

	public void setRowCount(int numRows) {
		// Does not rerun verifyRowLengths.
		mRowCount = numRows;
	}

	@Override
	public int getRowCount() {
		return mRowCount;
	}

	/**
	 * Get the number of items needed in the requested row. This could be more
	 * if there is a tile layout where some items are short and others long, but
	 * must be in the same row.
	 * 
	 * @param row
	 */
	@Override
	public int getRowLength(int row) {
		int length = 0;
		int layoutLength = mTileLayout.length;
		// Row r sums entries r, r+rowCount, and so on. For example, layout {1,2,1,2,1,2} with 3
		// rows gives row 0 = 1+2 = 3.
		for (int i = row; i < layoutLength; i += mRowCount) {
			length += mTileLayout[i];
		}
		return length;
	}

	@Override
	public Object getItem(int pos) {
		return mObjects.get(pos);
	}

	public abstract View getEmptyView(int position, View convertView,
			ViewGroup parent);

	public int getTileSizeFromIndex(int index) {
		// The layout repeats for every block of mTileLayout.length items.
		return mTileLayout[index % mTileLayout.length];
	}

	public void setRecycleListener(RecycleListener l) {
		mRecycleListener = l;
	}

	public RecycleListener getRecycleListener() {
		return mRecycleListener;
	}

}
