package com.jalmetor.mask.net;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread and re-runs it on retry() after a delay that starts at the
 * initial delay and doubles up to the maximum (e.g. 1000, 2000, 4000 ... 300000 ms), until
 * complete() is called. With setMaxAttempts, allowedAttemptsExceeded() tells when the retries are
 * used up; without it retries never run out.
 */
public class BackoffScheduler {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mInitialDelay;
    private final long mMaxDelay;
    private int mMaxAttempts = Integer.MAX_VALUE;

    private Runnable mRunnable;
    private boolean mInProgress;
    private int mAttempts;
    private long mCurrentDelay;

    public BackoffScheduler(long initialDelayMillis, long maxDelayMillis) {
        mInitialDelay = initialDelayMillis;
        mMaxDelay = maxDelayMillis;
    }

    public synchronized void setMaxAttempts(int maxAttempts) {
        mMaxAttempts = maxAttempts;
    }

    /**
     * Drops any pending run and starts over: the runnable is posted now and remembered for
     * retry().
     */
    public synchronized void schedule(Runnable runnable) {
        complete();
        mRunnable = runnable;
        mInProgress = true;
        mHandler.post(runnable);
    }

    /**
     * Posts the runnable again after the next delay. Does nothing once complete() was called.
     */
    public synchronized void retry() {
        if (!mInProgress || mRunnable == null) return;
        mAttempts++;
        mCurrentDelay = Math.min(mCurrentDelay == 0 ? mInitialDelay : mCurrentDelay * 2, mMaxDelay);
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, mCurrentDelay);
    }

    /**
     * Cancels any pending run and resets the attempts and the delay.
     */
    public synchronized void complete() {
        if (mRunnable != null) mHandler.removeCallbacks(mRunnable);
        mRunnable = null;
        mInProgress = false;
        mAttempts = 0;
        mCurrentDelay = 0;
    }

    public synchronized boolean isInProgress() {
        return mInProgress;
    }

    public synchronized boolean allowedAttemptsExceeded() {
        return mAttempts >= mMaxAttempts;
    }
}
