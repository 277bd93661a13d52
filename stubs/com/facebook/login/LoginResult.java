/*
 * Stand-in for the Facebook SDK's LoginResult: the Facebook login host can't run here.
 * The login's token is the current AccessToken. Called members only.
 */
package com.facebook.login;

public final class LoginResult {

    LoginResult() {
    }
}
