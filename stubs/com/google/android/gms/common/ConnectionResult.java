/*
 * Stand-in for Google Play services' ConnectionResult: the device's Play services host can't run
 * here. The stand-in client never fails to connect, so no failure result is ever made.
 * Called members only.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    public boolean hasResolution() {
        return false;
    }
}
