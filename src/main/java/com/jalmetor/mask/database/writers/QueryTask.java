/*
 * Runs a database write, given as a Callable that returns the names of the tables it changed,
 * either on the calling thread or on the application's executor. A Builder chooses the mode,
 * whether DatabaseManager listeners are notified per changed table, and a completion listener
 * called on the main thread. Synchronous runs return the table set, or null on failure.
 * Asynchronous runs return null at once.
 */
package com.jalmetor.mask.database.writers;

import android.os.Handler;
import android.os.Looper;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.database.DatabaseManager;

import java.util.Set;
import java.util.concurrent.Callable;

public class QueryTask {

    private final boolean mAsync;
    private final Callable<Set<String>> mTask;
    private final WriteCompletionListener mWriteCompletionListener;
    private final boolean mNotifyTables;

    private QueryTask(Builder builder) {
        mTask = builder.mTask;
        this.mAsync = builder.mAsync;
        mNotifyTables = builder.mNotifyTables;

        // A listener is allowed only with async. async defaults to false, so setting a listener
        // without calling async(true) makes run throw IllegalArgumentException.
        if (!builder.mAsync && builder.mWriteCompletionListener != null) {
            throw new IllegalArgumentException("Listener must be null for non-async tasks");
        }
        mWriteCompletionListener = builder.mWriteCompletionListener;
    }

    public Set<String> run() {
        return mAsync ? runAsynchronously() : runSynchronously();
    }

    /**
     * Drops the worker thread to background priority, then posts the listener to the main thread
     * only when the task produced a non-null result.
     */
    private Set<String> runAsynchronously() {
        Application.get().getExecutorService().execute(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            try {
                final Set<String> changedTables = performTask();
                if (changedTables != null && mWriteCompletionListener != null) {
                    new Handler(Looper.getMainLooper()).post(() -> mWriteCompletionListener.onWriteComplete(changedTables));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        return null;
    }

    private Set<String> runSynchronously() {
        return performTask();
    }

    /**
     * Listeners are notified once per table name after the task returns. Any exception from the
     * task or a notification is printed and turns the result into null.
     */
    private Set<String> performTask() {
        try {
            final Set<String> changedTables = mTask.call();

            if (mNotifyTables) {
                for (String table : changedTables) {
                    DatabaseManager.getInstance().notifyDataChangeListeners(table);
                }
            }

            return changedTables;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static Builder build(Callable<Set<String>> task) {
        return new Builder(task);
    }

    public static class Builder {
        private boolean mAsync;
        private WriteCompletionListener mWriteCompletionListener;
        private boolean mNotifyTables;
        private Callable<Set<String>> mTask;

        public Builder(Callable<Set<String>> task) {
            mTask = task;
        }

        /**
         * Passing false drops an already set listener, so the constructor check passes unless a
         * listener is set after this call.
         */
        public Builder async(boolean async) {
            this.mAsync = async;

            //Clear the listener as it can't be set at this point
            if (!async && mWriteCompletionListener != null) {
                mWriteCompletionListener = null;
            }

            return this;
        }

        public Builder notifyTables(boolean notifyTables) {
            mNotifyTables = notifyTables;
            return this;
        }

        public Builder writeCompletionListener(WriteCompletionListener<Set<String>> listener) {
            this.mWriteCompletionListener = listener;
            return this;
        }

        /**
         * Builds and runs in one step; each call creates a new QueryTask.
         */
        public Set<String> run() {
            return new QueryTask(this).run();
        }
    }
}
