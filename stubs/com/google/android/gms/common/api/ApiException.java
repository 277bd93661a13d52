/*
 * Stand-in for Google Play services' ApiException: the device's Play services host can't run here.
 * Carries the status code of a failed call (e.g. 12501, sign-in cancelled). Called members only.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    public ApiException(int statusCode) {
        super(statusCode + ": ");
    }
}
