/*
 * Callbacks for drag position, drop position, drag start and an int-identified removal.
 */
package com.jalmetor.library.interfaces;

public interface DragDropListener {
    void onDrag(int x, int y);

    void onDrop(int x, int y);

    void onDragStarted();

    void onRemove(int which);
}
