/*
 * Stand-in for Google Play services' GoogleSignInClient: the device's Play services host can't run
 * here. The sign-in intent opens SignInStandInActivity, which answers from the settings (see
 * GoogleSignIn). Called members only.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Context mContext;

    GoogleSignInClient(Context context) {
        mContext = context;
    }

    public Intent getSignInIntent() {
        return new Intent(mContext, SignInStandInActivity.class);
    }

    public Task<Void> signOut() {
        GoogleSignIn.setLastSignedInAccount(null);
        return Tasks.forResult(null);
    }
}
