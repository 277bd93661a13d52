/*
 * Counts outstanding tasks. enter increments the count, and leave decrements it and runs the
 * registered runnable whenever the count drops to zero or below.
 */
package com.jalmetor.mask.net;

public class DispatchGroup {

    private int mCount = 0;
    private Runnable mRunnable;

    public synchronized void enter() {
        mCount++;
    }

    public synchronized void leave() {
        mCount--;
        notifyGroup();
    }

    /**
     * Only stores the runnable and does not check the count. A runnable registered after the last
     * leave waits for another leave. It is never cleared, so it can run more than once.
     */
    public synchronized void notify(Runnable runnable) {
        mRunnable = runnable;
    }

    /**
     * Runs on the thread that called leave, while that thread still holds the group's lock,
     * because leave is synchronized.
     */
    private void notifyGroup() {
        if (mCount <= 0) {
            Runnable runnable = mRunnable;
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
