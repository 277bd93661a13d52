/*
 * Fetches a web page, reads its Open Graph metadata and favicon into an OpenGraphObject, and keeps
 * results in a 200-entry LRU cache keyed by URL. getOpenGraphObjectIfReady is a lookup that never
 * touches the network. getOpenGraphObject blocks on an HTTP fetch, so it runs off the main thread.
 * Cached objects that hold a recoverable error are fetched again rather than returned.
 */
package com.jalmetor.mask.net;

import android.util.LruCache;

import com.jalmetor.mask.objects.OpenGraphObject;
import com.jalmetor.mask.util.NetworkUtil;

import java.net.ConnectException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class OpenGraphParser {

    private static final OpenGraphParser ourInstance = new OpenGraphParser();
    private LruCache<String, OpenGraphObject> mCache;

    public static OpenGraphParser getInstance() {
        return ourInstance;
    }

    private OpenGraphParser() {
        // LruCache counts entries by default, so this caps the cache at 200 objects.
        mCache = new LruCache<>(200); // 200 objects max.
    }

    /**
     * Returns null both on a cache miss and when the cached entry holds a recoverable error.
     */
    public OpenGraphObject getOpenGraphObjectIfReady(String url) {
        OpenGraphObject openGraphObject = mCache.get(url);
        if (openGraphObject != null && !openGraphObject.containsRecoverableError()) {
            return openGraphObject;
        }

        return null;
    }

    public OpenGraphObject getOpenGraphObject(String url, OpenGraphObject defaultObject) {
        OpenGraphObject openGraphObject = mCache.get(url);
        if(openGraphObject != null && !openGraphObject.containsRecoverableError()) {
            return openGraphObject;
        }

        try {
            // Sends a link-preview crawler user agent, and parses the page Jsoup fetches
            // synchronously.
            Document doc = Jsoup.connect(url).userAgent("facebookexternalhit/1.1").get();

            String icon = null;
            // The first head link whose href ends in .ico or .png wins and is made absolute; a
            // meta itemprop=image content value is the fallback.
            Element linkIcon = doc.head().selectFirst("link[href~=.*\\.(ico|png)]");
            if (linkIcon != null) {
                icon = linkIcon.absUrl("href");
            } else {
                linkIcon = doc.head().selectFirst("meta[itemprop=image]");
                if (linkIcon != null) {
                    icon = linkIcon.attr("content");
                }
            }

            Element ogUrlTag = doc.selectFirst("meta[property=og:url]");
            // Missing og:url or og:title fall back to the document base URI and page title; other
            // missing tags stay null.
            String ogUrl = ogUrlTag == null ? doc.baseUri() : ogUrlTag.attr("content");

            Element ogType = doc.selectFirst("meta[property=og:type]");
            String type = ogType == null ? null : ogType.attr("content");

            Element ogTitle = doc.selectFirst("meta[property=og:title]");
            String title = ogTitle == null ? doc.title() : ogTitle.attr("content");

            Element ogImage = doc.selectFirst("meta[property=og:image]");
            String image = ogImage == null ? null : ogImage.attr("content");

            Element description = doc.selectFirst("meta[property=og:description]");
            String desc = description == null ? null : description.attr("content");

            openGraphObject = new OpenGraphObject(icon, ogUrl, type, title, image, desc);
        } catch (Exception e) {
            if (!NetworkUtil.isInternetReachable()) {
                // When connectivity is gone, the real error is replaced by a ConnectException
                // before the recoverability check below.
                e = new ConnectException("No internet available");
            }

            // openGraphObject here can only be the cached entry with a recoverable error. It is
            // reused with its retry count raised; otherwise a fresh error object replaces it.
            if(openGraphObject != null && OpenGraphObject.isRecoverable(e)) {
                openGraphObject.incrementRecoverableRetries();
            } else {
                openGraphObject = new OpenGraphObject(e);
            }
        }

        // A usable default supplied by the caller is cached and returned in place of an object
        // with a non-recoverable error.
        if(openGraphObject.containsNonRecoverableError() && defaultObject != null && !defaultObject.containsRecoverableError()) {
            openGraphObject = defaultObject;
        }

        mCache.put(url, openGraphObject);
        return openGraphObject;
    }
}
