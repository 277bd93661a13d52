package com.jalmetor.library.interfaces;

/**
 * This class never calls the listener itself. A subclass's run() must notify mListener, which may
 * be null.
 */
public abstract class ListenableRunnable implements Runnable {

    protected RunnableCompletedListener mListener;

    public void setListener(RunnableCompletedListener listener) {
        mListener = listener;
    }

    public RunnableCompletedListener getListener() {
        return mListener;
    }

    public static interface RunnableCompletedListener {
        /**
         * For any special logic needed after the run() method of
         * any ListenableRunnable has completed
         */
        void onRunnableComplete();
    }
}
