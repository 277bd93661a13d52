package com.jalmetor.mask.views.interfaces;

import android.view.KeyEvent;
import android.view.View;

/**
 * Told of delete (backspace) key events on a view, including those on empty input.
 */
public interface DeleteKeyListener {
    void onDeleteKey(View view, KeyEvent event);
}
