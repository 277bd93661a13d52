/*
 * Stand-in for the Facebook SDK's GraphResponse: the Facebook login host can't run here.
 * Called members only.
 */
package com.facebook;

public final class GraphResponse {

    private final FacebookRequestError mError;

    GraphResponse(FacebookRequestError error) {
        mError = error;
    }

    /**
     * Null when the request succeeded.
     */
    public FacebookRequestError getError() {
        return mError;
    }
}
