package com.jalmetor.library.core.widgets;

/**
 * This adapter acts like the standard TileableAdapter, except it can get sizes of
 * Tiles given an index and the sum of a range of Tiles' widths
 */
public interface BlockableAdapter extends TileableAdapter {

    /**
     * Get the usual size of a tile located at passed index.
     * @param index tile index
     * @return preferred tile size
     */
    public int getTileSizeFromIndex(int index);


    /**
     * Returns the total tile width segment from a specific grid column.
     * @param gridColumn column to get full width from
     * @param tileIndex tile index
     * @return total width
     */
    public int getTotalFullWidth(int gridColumn, int tileIndex);

}
