/*
 * Stand-in for the Facebook SDK's FacebookSdk: the Facebook login host (its app and servers)
 * can't run here. The stand-ins need no set-up. Called members only.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
