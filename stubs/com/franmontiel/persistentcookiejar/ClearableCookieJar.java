/*
 * Stand-in for PersistentCookieJar's ClearableCookieJar (not served here): the cookie jar type
 * the code holds. Called members only.
 */
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
}
