/*
 * Stand-in for PersistentCookieJar (not served here): an OkHttp CookieJar that keeps cookies in
 * memory (SetCookieCache) and writes the persistent ones (those with an expiry) to
 * SharedPreferences (SharedPrefsCookiePersistor), so they survive restarts. Expired cookies are
 * dropped from both. Called members only.
 */
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements ClearableCookieJar {

    private final SetCookieCache mCache;
    private final SharedPrefsCookiePersistor mPersistor;

    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        mCache = cache;
        mPersistor = persistor;
        mCache.addAll(persistor.loadAll());
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        mCache.addAll(cookies);
        List<Cookie> persistent = new ArrayList<>();
        List<Cookie> session = new ArrayList<>();
        for (Cookie cookie : cookies) {
            (cookie.persistent() ? persistent : session).add(cookie);
        }
        // A session cookie replaces a stored one of the same identity, which must not come back
        // after a restart.
        mPersistor.removeAll(session);
        mPersistor.saveAll(persistent);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        mPersistor.removeAll(mCache.removeExpired(System.currentTimeMillis()));
        List<Cookie> matching = new ArrayList<>();
        for (Cookie cookie : mCache.getAll()) {
            if (cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        return matching;
    }
}
