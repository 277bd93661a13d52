/*
 * Fans scroll callbacks out to several list scroll listeners, calling each in the order given to
 * the constructor, so one AbsListView can drive them all.
 */
package com.jalmetor.mask.widgets;

import android.widget.AbsListView;

public class OnScrollListenerWrapper implements AbsListView.OnScrollListener {

    private AbsListView.OnScrollListener[] mListeners;

    public OnScrollListenerWrapper(AbsListView.OnScrollListener... listeners) {
        mListeners = listeners;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // With no listeners passed, the varargs array is empty and these calls do nothing.
        for (AbsListView.OnScrollListener listener : mListeners)
            listener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for (AbsListView.OnScrollListener listener : mListeners)
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
