/*
 * Stand-in for the Facebook SDK's FacebookRequestError: the Facebook login host can't run here.
 * Called members only.
 */
package com.facebook;

public final class FacebookRequestError {

    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
