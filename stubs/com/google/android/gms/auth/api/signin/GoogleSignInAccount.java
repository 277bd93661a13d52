/*
 * Stand-in for Google Play services' GoogleSignInAccount: the device's Play services host can't
 * run here. The account the stand-in sign-in returns (see GoogleSignIn). Called members only.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String mId;
    private final String mEmail;
    private final String mGivenName;
    private final String mFamilyName;
    private final Uri mPhotoUrl;

    GoogleSignInAccount(String id, String email, String givenName, String familyName, Uri photoUrl) {
        mId = id;
        mEmail = email;
        mGivenName = givenName;
        mFamilyName = familyName;
        mPhotoUrl = photoUrl;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getGivenName() {
        return mGivenName;
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }
}
