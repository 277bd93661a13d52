/*
 * Lets a data source say which positions may be moved and report where the movable range starts
 * and ends.
 */
package com.jalmetor.library.interfaces;

public interface RearrangeableDataSource {

    public boolean isItemRearrangeable(int position);

    public int getRearrangeableStartPostion();

    public int getRearrangeableEndPosition();

}
