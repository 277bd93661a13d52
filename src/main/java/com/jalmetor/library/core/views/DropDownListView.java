package com.jalmetor.library.core.views;

import android.content.Context;
import android.widget.ListView;

/**
 * ListView for drop downs shown in popups that never take focus. It reports itself as focused, so
 * that its selection is drawn, and while the selection is hidden it reports touch mode, so that no
 * selection is drawn.
 */
public class DropDownListView extends ListView {
    private boolean mListSelectionHidden;

    public DropDownListView(Context context) {
        super(context);
    }

    public void setListSelectionHidden(boolean listSelectionHidden) {
        mListSelectionHidden = listSelectionHidden;
    }

    @Override
    public boolean isInTouchMode() {
        return mListSelectionHidden || super.isInTouchMode();
    }

    @Override
    public boolean hasWindowFocus() {
        return true;
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    public boolean hasFocus() {
        return true;
    }
}
