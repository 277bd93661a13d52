/*
 * Stand-in for the Facebook SDK's FacebookCallback: the Facebook login host can't run here.
 * Called members only.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
