/*
 * Paired callbacks for the soft keyboard becoming visible and gone.
 */
package com.jalmetor.library.interfaces;

public interface OnSoftKeyboardStateChangedListener {

    void onKeyboardVisible();
    void onKeyboardGone();
}
