/*
 * Stand-in for Google Play services' Tasks: the device's Play services host can't run here.
 * Makes the finished tasks that the other stand-ins hand out.
 */
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }
}
