/*
 * Stand-in for the sign-in screen of Google Play services: the device's Play services host can't
 * run here. It shows nothing and answers at once from the settings (see GoogleSignIn):
 * RESULT_OK with the account, or RESULT_CANCELED when none is set.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInStandInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent result = GoogleSignIn.createResultFromSettings();
        if (result == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
