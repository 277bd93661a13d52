/*
 * Stand-in for Google Play services' OnCompleteListener: the device's Play services host can't run
 * here. Called members only.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
