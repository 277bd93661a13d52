/*
 * Runs a list of Runnables on a global layout pass of a view, then removes itself from that view's
 * tree observer, so each registration fires its runnables once.
 */
package com.jalmetor.library.interfaces;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

public class DelayedHeightLayoutListener implements
        ViewTreeObserver.OnGlobalLayoutListener {

    View mLayout;
    List<Runnable> mRunnables;

    public DelayedHeightLayoutListener(View view, Runnable runnable) {
        this(view);
        mRunnables.add(runnable);
    }
    public DelayedHeightLayoutListener(View view) {
        mLayout = view;
        mRunnables = new ArrayList<Runnable>();
    }
    @Override
    public void onGlobalLayout() {
        // Runnables run before the listener is removed; calling addRunnable from inside one of
        // them changes the list during this loop and throws ConcurrentModificationException.
        for(Runnable r : mRunnables) {
            r.run();
        }
        // Removing a listener from a ViewTreeObserver that is no longer alive throws, so the
        // removal is skipped then.
        if(mLayout.getViewTreeObserver().isAlive()) {
            mLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    public void addRunnable(Runnable r) {
        mRunnables.add(r);
    }
}
