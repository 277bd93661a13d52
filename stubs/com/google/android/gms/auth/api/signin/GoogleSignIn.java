/*
 * Stand-in for Google Play services' GoogleSignIn: the device's Play services host can't run here.
 * The account comes from system properties: stub.google.account (the e-mail; no account when
 * unset or empty), and optionally stub.google.id, stub.google.given_name, stub.google.family_name
 * and stub.google.photo_url. With no account the sign-in is cancelled: the activity answers
 * RESULT_CANCELED and the task fails with ApiException status 12501. Called members only.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static final String EXTRA_ID = "stub.google.id";
    static final String EXTRA_EMAIL = "stub.google.account";
    static final String EXTRA_GIVEN_NAME = "stub.google.given_name";
    static final String EXTRA_FAMILY_NAME = "stub.google.family_name";
    static final String EXTRA_PHOTO_URL = "stub.google.photo_url";

    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount sLastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    /**
     * The account of the last successful sign-in, until signOut.
     */
    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastSignedInAccount;
    }

    static synchronized void setLastSignedInAccount(GoogleSignInAccount account) {
        sLastSignedInAccount = account;
    }

    /**
     * Reads the account that SignInStandInActivity put into the result; a result without one
     * (e.g. a host that answers the intent itself) falls back to the settings.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Intent source = data != null && data.hasExtra(EXTRA_EMAIL) ? data : createResultFromSettings();
        if (source == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        String photoUrl = source.getStringExtra(EXTRA_PHOTO_URL);
        GoogleSignInAccount account = new GoogleSignInAccount(source.getStringExtra(EXTRA_ID),
                source.getStringExtra(EXTRA_EMAIL),
                source.getStringExtra(EXTRA_GIVEN_NAME),
                source.getStringExtra(EXTRA_FAMILY_NAME),
                TextUtils.isEmpty(photoUrl) ? null : Uri.parse(photoUrl));
        setLastSignedInAccount(account);
        return Tasks.forResult(account);
    }

    /**
     * The sign-in result the settings give, or null when no account is set. Without
     * stub.google.id the id is made from the e-mail, so the same account always has the same id.
     */
    static Intent createResultFromSettings() {
        String email = System.getProperty(EXTRA_EMAIL);
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        String id = System.getProperty(EXTRA_ID);
        if (TextUtils.isEmpty(id)) {
            id = String.valueOf(Integer.toUnsignedLong(email.toLowerCase().hashCode()));
        }
        return new Intent()
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_GIVEN_NAME, System.getProperty(EXTRA_GIVEN_NAME))
                .putExtra(EXTRA_FAMILY_NAME, System.getProperty(EXTRA_FAMILY_NAME))
                .putExtra(EXTRA_PHOTO_URL, System.getProperty(EXTRA_PHOTO_URL));
    }
}
