/*
 * Describes a web page's Open Graph preview data (type, title, image, description, favicon,
 * canonical URL), or a failed attempt to fetch it. Instances come from parsed values, from the
 * JSON form that toJSONString produces, from the exception a fetch threw, or from a Parcel. Error
 * instances record whether the failure is recoverable. A caller counts retries with
 * incrementRecoverableRetries, and after RECOVERY_RETRY_LIMIT retries the error is reported as
 * non-recoverable. meetsBareMinimum decides whether there is enough data to show a card.
 */
package com.jalmetor.mask.objects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalmetor.library.utils.JSONUtil;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.HttpStatusException;

public class OpenGraphObject implements Parcelable {
    /**
     * With a limit of 5, containsRecoverableError is true while mTotalRetries is 0 to 4 and false
     * from the fifth increment on.
     */
    private static final int RECOVERY_RETRY_LIMIT = 5;

    private String mType;
    private String mTitle;
    private String mImage;
    private String mDescription;
    private String mFavIcon;
    private String mCanonicalUrl;
    /**
     * Parsed form of mCanonicalUrl; it is left null on instances built from an exception or from
     * error JSON.
     */
    private Uri mUri;
    private boolean mErrorOnFetch;
    private boolean mRecoverable;
    /**
     * Carried through a Parcel but not through JSON, so an object rebuilt from JSON starts
     * counting at zero.
     */
    private int mTotalRetries;

    public OpenGraphObject(String favIcon, String canonicalUrl, String type, String title, String image,
            String description) {
        mType = type;
        mImage = image;
        mTitle = title;
        mDescription = description;
        mFavIcon = favIcon;
        mCanonicalUrl = canonicalUrl;
        // The URI must be parsed before correctFavIconIfNeeded runs, because that method resolves
        // relative favicons against mUri.
        mUri = Uri.parse(mCanonicalUrl);
        correctFavIconIfNeeded();
    }

    public OpenGraphObject(JSONObject json) {
        // When "error" is true, only the two flags are read and every page field stays null.
        // Because toJSONString writes containsRecoverableError() as "recoverable", an error whose
        // retries ran out comes back as non-recoverable.
        if (json.optBoolean("error")) {
            mErrorOnFetch = json.optBoolean("error");
            mRecoverable = json.optBoolean("recoverable");
        } else {
            mType = JSONUtil.optString(json, "type");
            mImage = JSONUtil.optString(json, "image");
            mTitle = JSONUtil.optString(json, "title");
            mDescription = JSONUtil.optString(json, "description");
            // The favicon is taken as stored here; correctFavIconIfNeeded is not applied on this
            // path.
            mFavIcon = JSONUtil.optString(json, "fav_icon");
            mCanonicalUrl = JSONUtil.optString(json, "url");
            mUri = Uri.parse(mCanonicalUrl);
        }
    }

    public OpenGraphObject(Exception e) {
        mErrorOnFetch = true;
        // Jsoup's HTTP status failures are judged by status code, for example 404 is not
        // recoverable and 503 is. Any other exception goes to isRecoverable.
        if (e instanceof HttpStatusException) {
            HttpStatusException statusException = (HttpStatusException) e;

            // A request timeout (408) or any server error (5xx) is treated as recoverable.
            mRecoverable = statusException.getStatusCode() == 408
                    || statusException.getStatusCode() >= 500;
        } else {
            mRecoverable = isRecoverable(e);
        }
    }

    protected OpenGraphObject(Parcel in) {
        // Reads the fields in the same order writeToParcel writes them.
        mFavIcon = in.readString();
        mCanonicalUrl = in.readString();
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mType = in.readString();
        mTitle = in.readString();
        mImage = in.readString();
        mDescription = in.readString();
        mErrorOnFetch = in.readByte() != 0;
        mRecoverable = in.readByte() != 0;
        mTotalRetries = in.readInt();
    }

    /**
     * Makes the favicon an absolute URL. A path such as /favicon.ico has no host, so it is
     * appended to the canonical URL's scheme and authority, with http used when that URL has no
     * scheme. A protocol-relative value beginning with two slashes has a host but no scheme, so it
     * gets http.
     */
    private void correctFavIconIfNeeded() {
        if (!TextUtils.isEmpty(mFavIcon)) {
            Uri favIconUri = Uri.parse(mFavIcon);
            String favIconHost = favIconUri.getHost();
            if (favIconHost == null) {
                // Relative fav icon path: resolve it against the scheme and authority of the canonical URL.
                String scheme = mUri.getScheme() != null ? mUri.getScheme() : "http";
                Uri baseUri = new Uri.Builder().scheme(scheme).authority(mUri.getAuthority()).build();
                // Drops a single leading slash before the path is appended to the base URI.
                mFavIcon = mFavIcon.startsWith("/") ? mFavIcon.substring(1) : mFavIcon;
                mFavIcon = Uri.withAppendedPath(baseUri, mFavIcon).toString();
            } else if (favIconUri.getScheme() == null) {
                mFavIcon = favIconUri.buildUpon().scheme("http").build().toString();
            }
        }
    }

    public String getFavIcon() {
        return mFavIcon;
    }

    public String getCanonicalUrl() {
        return mCanonicalUrl;
    }

    public String getBaseUri() {
        // Returns only the host of the canonical URL, not a full URI.
        return mUri.getHost();
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getImage() {
        return mImage;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * @return Whether or not we have enough data to display this in an OG card. That is to say,
     * we have a canonical URL and a title, plus an image or a description.
     */
    public boolean meetsBareMinimum() {
        // For example, a URL and title with only a description qualifies, but a URL and title with
        // neither an image nor a description does not.
        return !TextUtils.isEmpty(mCanonicalUrl) && !TextUtils.isEmpty(mTitle) && (!TextUtils.isEmpty(
                mImage) || !TextUtils.isEmpty(mDescription));
    }

    public boolean containsError() {
        return mErrorOnFetch;
    }

    public boolean containsRecoverableError() {
        // All three conditions must hold, so a recoverable failure stops counting as recoverable
        // once the retry limit is reached.
        return mErrorOnFetch && mRecoverable && mTotalRetries < RECOVERY_RETRY_LIMIT;
    }

    public boolean containsNonRecoverableError() {
        // An exhausted recoverable error lands here. An object without an error returns false from
        // both this and containsRecoverableError.
        return mErrorOnFetch && !containsRecoverableError();
    }

    public boolean isVideo() {
        // This is a substring test, so types such as video.movie or video.other both count.
        return mType != null && mType.contains("video");
    }

    public void incrementRecoverableRetries() {
        mTotalRetries++;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        // org.json's put drops a key whose value is null, so missing page fields are simply absent
        // from the output. The checked exception is ignored, leaving whatever keys were already
        // added.
        try {
            json.put("type", mType);
            json.put("image", mImage);
            json.put("title", mTitle);
            json.put("description", mDescription);
            json.put("fav_icon", mFavIcon);
            json.put("url", mCanonicalUrl);
            json.put("error", mErrorOnFetch);
            // Stores the retry-limited result rather than the raw flag.
            json.put("recoverable", containsRecoverableError());
        } catch (JSONException e) {
        }
        return json.toString();
    }

    @Override public String toString() {
        return toJSONString();
    }

    public static boolean isRecoverable(Exception e) {
        // Both checks are needed, because SocketTimeoutException extends InterruptedIOException,
        // not SocketException.
        return e instanceof SocketTimeoutException || e instanceof SocketException;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(mFavIcon);
        out.writeString(mCanonicalUrl);
        // mUri may be null for error instances; writeParcelable records the null, and
        // readParcelable restores it.
        out.writeParcelable(mUri, flags);
        out.writeString(mType);
        out.writeString(mTitle);
        out.writeString(mImage);
        out.writeString(mDescription);
        // Booleans travel as single bytes and are read back as nonzero tests.
        out.writeByte((byte) (mErrorOnFetch ? 1 : 0));
        out.writeByte((byte) (mRecoverable ? 1 : 0));
        out.writeInt(mTotalRetries);
    }

    public static final Creator<OpenGraphObject> CREATOR = new Creator<OpenGraphObject>() {
        @Override public OpenGraphObject createFromParcel(Parcel in) {
            return new OpenGraphObject(in);
        }

        @Override public OpenGraphObject[] newArray(int size) {
            return new OpenGraphObject[size];
        }
    };
}
