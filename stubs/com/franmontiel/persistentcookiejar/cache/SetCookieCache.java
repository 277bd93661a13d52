/*
 * Stand-in for PersistentCookieJar's SetCookieCache (not served here): the cookies in memory, one
 * per name, domain, path, secure and host-only flags; a newer one replaces the older.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache {

    private final Map<String, Cookie> mCookies = new LinkedHashMap<>();

    public SetCookieCache() {
    }

    public void addAll(Collection<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            String key = keyOf(cookie);
            mCookies.remove(key);
            mCookies.put(key, cookie);
        }
    }

    /**
     * Removes the cookies that expired before now and returns them.
     */
    public List<Cookie> removeExpired(long now) {
        List<Cookie> expired = new ArrayList<>();
        for (Iterator<Cookie> iterator = mCookies.values().iterator(); iterator.hasNext(); ) {
            Cookie cookie = iterator.next();
            if (cookie.expiresAt() < now) {
                expired.add(cookie);
                iterator.remove();
            }
        }
        return expired;
    }

    public List<Cookie> getAll() {
        return new ArrayList<>(mCookies.values());
    }

    /**
     * The identity of a cookie: a later cookie with the same one replaces it.
     */
    public static String keyOf(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|"
                + cookie.name() + (cookie.hostOnly() ? "|hostOnly" : "");
    }
}
