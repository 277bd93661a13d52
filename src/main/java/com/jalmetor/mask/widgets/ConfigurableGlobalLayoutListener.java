/*
 * Detects soft keyboard show and hide from the gap between root view height and the visible window
 * frame, and delivers queued (id, show) messages to listeners registered by id. On each visibility
 * change, onGlobalLayout notifies the queued messages that match the new state. It records the ids
 * told the keyboard showed, so a later hide reaches them too. It then moves deferred messages that
 * oppose the new state into the main queue.
 */
package com.jalmetor.mask.widgets;

import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;

import com.jalmetor.library.interfaces.OnSoftKeyboardStateChangedListener;
import com.jalmetor.mask.util.LogWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public class ConfigurableGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private String TAG = "SoftKeyboardListener";
    private boolean mKeyboardVisible;
    /**
     * Pending messages; each is delivered once, on the next transition to its show value, and then
     * removed.
     */
    private ArrayList<Pair<Integer, Boolean>> mMessageQueue;
    private ArrayList<Pair<Integer, Boolean>> mDeferredMessageQueue;
    private SparseArray<OnSoftKeyboardStateChangedListener> mListenerMap;
    public View mLayoutRoot;
    private int mCurrentId = 0;
    private Rect mVisibleScreen;
    /**
     * Ids told the keyboard became visible and not yet told it is gone.
     */
    private ArrayList<Integer> mShownCache;

    public ConfigurableGlobalLayoutListener(View layoutRoot) {
        mLayoutRoot = layoutRoot;
        mMessageQueue = new ArrayList<Pair<Integer, Boolean>>();
        mDeferredMessageQueue = new ArrayList<Pair<Integer, Boolean>>();
        mListenerMap = new SparseArray<OnSoftKeyboardStateChangedListener>();
        mShownCache = new ArrayList<Integer>();
    }

    public void addActivityListener(int id, OnSoftKeyboardStateChangedListener listener) {
        mListenerMap.put(id, listener);
    }

    public void removeActivityListener(int id) {
        mListenerMap.remove(id);
        mShownCache.remove(Integer.valueOf(id));
    }

    public void addToQueue(int id, boolean show) {
        addToQueue(id, show, false);
    }

    public void addToQueue(int id, boolean show, boolean deferred) {
        Pair<Integer, Boolean> msg = new Pair<Integer, Boolean>(id, show);

        // A deferred message whose show value already matches the current state waits in the
        // deferred queue. Example: with the keyboard visible, (5, true, deferred) is held until
        // the keyboard hides, then moved to the main queue and delivered on the next show.
        if (show == mKeyboardVisible && deferred) {
            // Pair equality compares both fields, so a repeated id and show pair is stored only
            // once.
            if (!mDeferredMessageQueue.contains(msg)) {
                mDeferredMessageQueue.add(msg);
                LogWriter.writeLog(Log.DEBUG, "KEYBOARD", "Added: " + id + " to the deferred queue");
            }
        } else {
            if (!mMessageQueue.contains(msg)) {
                mMessageQueue.add(msg);
                LogWriter.writeLog(Log.DEBUG, "KEYBOARD", "Added: " + id + " to the queue");

            }
        }
    }

    public void addToDeferredQueue(int id, boolean show) {
        Pair<Integer, Boolean> msg = new Pair<Integer, Boolean>(id, show);

        if (!mDeferredMessageQueue.contains(msg)) {
            mDeferredMessageQueue.add(msg);
            LogWriter.writeLog(Log.DEBUG, "KEYBOARD", "Added: " + id + " to the deferred queue");
        }
    }

    private void enqueueDeferredMessages() {
        ListIterator<Pair<Integer, Boolean>> itr = mDeferredMessageQueue.listIterator();

        while (itr.hasNext()) {
            Pair<Integer, Boolean> msg = itr.next();

            // Runs after mKeyboardVisible is updated, so only messages opposing the new state
            // move; addToQueue then places them in the main queue because deferred is false.
            if (msg.second != mKeyboardVisible) {
                addToQueue(msg.first, msg.second);
                itr.remove();
            }
        }
    }

    public void removeFromQueue(int id, boolean show) {
        mMessageQueue.remove(Pair.create(id, show));
        if (!show) mShownCache.remove(Integer.valueOf(id));
        LogWriter.writeLog(Log.DEBUG, "KEYBOARD", "We removed message: " + id + " from queue");
    }

    private void notifyListeners(boolean showing) {
        Iterator<Pair<Integer, Boolean>> msgItr = mMessageQueue.iterator();
        while (msgItr.hasNext()) {
            Pair<Integer, Boolean> msg = msgItr.next();
            if (msg.second == showing) {
                if (showing) {
                    mListenerMap.get(msg.first).onKeyboardVisible();
                    mShownCache.add(msg.first);
                } else {
                    LogWriter.writeLog(Log.DEBUG, "KEYBOARD", "Called notifylisteners: keyboard gone");
                    mListenerMap.get(msg.first).onKeyboardGone();
                    mShownCache.remove(msg.first);
                }

                msgItr.remove();
            }
        }

        // On hide, ids that were told the keyboard showed but had no queued hide message are still
        // told it is gone, and the cache ends empty.
        if (!showing) {
            Iterator<Integer> shownItr = mShownCache.iterator();
            while (shownItr.hasNext()) {
                Integer msgId = shownItr.next();
                LogWriter.writeLog(Log.DEBUG, "KEYBOARD", "Called notifylisteners: going thru shown cache");
                mListenerMap.get(msgId).onKeyboardGone();
                shownItr.remove();
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        final int softKeyboardHeightThreshold = 100;
        Rect r = new Rect();
        mLayoutRoot.getWindowVisibleDisplayFrame(r);
        // A visible frame 100 pixels or more shorter than the root counts as keyboard shown; for
        // example, a root 1920 tall with a frame 1000 tall gives 920.
        int heightDiff = mLayoutRoot.getRootView().getHeight() - (r.bottom - r.top);
        boolean keyboardVisible = heightDiff >= softKeyboardHeightThreshold;
        LogWriter.writeLog(Log.DEBUG, "KEYBOARD", "Here's what mKeyboardVisible is: " + mKeyboardVisible + ". Here's what keyboardVisible is: " + keyboardVisible);

        // Holds the frame from the last layout with the keyboard shown; it stays null until that
        // happens.
        if (keyboardVisible) mVisibleScreen = r;

        if (keyboardVisible != mKeyboardVisible) {
            notifyListeners(keyboardVisible);
            // Listeners are notified before the state flips and deferred messages are moved only
            // after, so moved messages wait for the next transition.
            mKeyboardVisible = keyboardVisible;
            enqueueDeferredMessages();
        }
    }

    public boolean isKeyboardVisible() {
        return mKeyboardVisible;
    }

    public int getNewId() {
        return ++mCurrentId;
    }

    public Rect getRemainingScreenSpace() {
        return mVisibleScreen;
    }
}
