/*
 * Callback receiving the previous and the new entity type as ints.
 */
package com.jalmetor.library.interfaces;

public interface OnEntityTypeChangeListener {

    void onEntityTypeChange(int from, int to);

}
