/*
 * Stand-in for Firebase's RemoteMessage: the push host can't run here. A push as the host hands it
 * over: the sender (e.g. "/topics/news") and the data map. Called members only, plus the public
 * constructor the host makes it with.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
