/*
 * Stand-in for Google Play services' GoogleApiAvailability: the device's Play services host can't
 * run here, and the stand-ins take its place, so the answer is always "available".
 * Called members only.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability ourInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return ourInstance;
    }

    private GoogleApiAvailability() {
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * There is nothing to resolve here: a plain dialog that names the error code.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
