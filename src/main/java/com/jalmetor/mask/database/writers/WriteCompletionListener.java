/*
 * Callback that QueryTask invokes on the main thread with an asynchronous write's result.
 */
package com.jalmetor.mask.database.writers;

public interface WriteCompletionListener<T> {
    void onWriteComplete(T result);
}
