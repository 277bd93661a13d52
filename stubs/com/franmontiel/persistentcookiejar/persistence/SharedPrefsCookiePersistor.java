/*
 * Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor (not served here): keeps cookies
 * in the SharedPreferences file "CookiePersistence", each as its Set-Cookie text under its
 * identity (SetCookieCache.keyOf), and reads them back with OkHttp's own parser.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {

    private final SharedPreferences mPreferences;

    public SharedPrefsCookiePersistor(Context context) {
        mPreferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            Cookie cookie = decode(entry.getKey(), String.valueOf(entry.getValue()));
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (Cookie cookie : cookies) {
            editor.putString(SetCookieCache.keyOf(cookie), cookie.toString());
        }
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(SetCookieCache.keyOf(cookie));
        }
        editor.apply();
    }

    /**
     * The key's "scheme://domain/path" part is the URL the cookie text is parsed against, so a
     * host-only cookie comes back host-only and a domain cookie keeps its domain.
     */
    private static Cookie decode(String key, String setCookie) {
        int end = key.indexOf('|');
        HttpUrl url = HttpUrl.parse(end < 0 ? key : key.substring(0, end));
        return url == null ? null : Cookie.parse(url, setCookie);
    }
}
