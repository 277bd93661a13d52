/*
 * Holds a circular region with an id, passes it between Android components as a Parcelable, and
 * turns it into a Play services Geofence. Instances come from the constructors, from a Parcel
 * through CREATOR, or from JSON through createFromJSON. convertToGeofence reads the stored
 * expiration as an absolute time in epoch milliseconds, or as never-expire when it is negative.
 */
package com.jalmetor.mask.objects;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

public class TempGeofence implements Parcelable {

    private static final String ID_SEPARATOR = "---";

    private final String mId;
    private final double mLat;
    private final double mLon;
    private final double mRadius;
    /**
     * Not final. convertToGeofence treats it as a wall-clock time in milliseconds, and a negative
     * value means no expiry.
     */
    private long mExpirationDate;

    public TempGeofence(String id, double latitude, double longitude, double radius) {
        // Geofence.NEVER_EXPIRE is negative, so geofences built through this constructor never
        // expire once converted.
        this(id, latitude, longitude, radius, Geofence.NEVER_EXPIRE);
    }

    public TempGeofence(String id, double latitude, double longitude, double radius, long expiration) {
        mId = id;
        mLat = latitude;
        mLon = longitude;
        mRadius = radius;
        mExpirationDate = expiration;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every later field.
     */
    private TempGeofence(Parcel in) {
        mId = in.readString();
        mLat = in.readDouble();
        mLon = in.readDouble();
        mRadius = in.readDouble();
        mExpirationDate = in.readLong();
    }

    public String getId() {
        return mId;
    }

    public double getLatitude() {
        return mLat;
    }

    public double getLongitude() {
        return mLon;
    }

    public double getRadius() {
        return mRadius;
    }

    /**
     * Returns the stored expiration as it is, not a duration computed from the current time.
     */
    public long getExpirationDuration() {
        return mExpirationDate;
    }

    @Override
    public boolean equals(Object o) {
        /*
            Good enough for identifying if 2 TempGeofences could be referring to the same thing:
            same id, centres less than a metre apart and radii differing by less than a metre.
         */
        if (!(o instanceof TempGeofence)) {
            // A null argument also returns here, since instanceof is false for null.
            return false;
        }

        TempGeofence that = (TempGeofence) o;

        float[] dist = new float[1];
        Location.distanceBetween(mLat, mLon, that.mLat, that.mLon, dist);

        // mId must be non-null. Example: same id, centres 0.6 m apart, radii 50 and 50.9 gives
        // true; radii 50 and 51 gives false.
        return ((mId.equals(that.mId) && dist[0] < 1) && Math.abs(mRadius - that.mRadius) < 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeDouble(mLat);
        dest.writeDouble(mLon);
        dest.writeDouble(mRadius);
        dest.writeLong(mExpirationDate);
    }

    public static final Creator<TempGeofence> CREATOR = new Creator<TempGeofence>() {
        @Override
        public TempGeofence createFromParcel(Parcel in) {
            return new TempGeofence(in);
        }

        @Override
        public TempGeofence[] newArray(int size) {
            return new TempGeofence[size];
        }
    };

    public static Geofence convertToGeofence(TempGeofence tempGeofence) {

        long durationMilli;
        if (tempGeofence.mExpirationDate >= 0) {
            // Example: an expiration of now + 60000 gives 60000 ms. A time already past is clamped
            // to 0, so it is not read as never-expire.
            durationMilli = Math.max(0, tempGeofence.mExpirationDate - System.currentTimeMillis());
        } else {
            durationMilli = Geofence.NEVER_EXPIRE;
        }

        // Reports both enter and exit transitions; the loitering delay is 1000*60*3 = 180000 ms.
        return new Geofence.Builder()
                .setRequestId(tempGeofence.mId)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(tempGeofence.mLat, tempGeofence.mLon, ( float ) tempGeofence.mRadius)
                .setExpirationDuration(durationMilli)
                .setLoiteringDelay(1000*60*3)
                .build();
    }

    /**
     * Throws JSONException if any of the four keys is missing or not numeric. The id is not taken
     * from the JSON.
     */
    public static TempGeofence createFromJSON(JSONObject tempGeofenceJSON) throws JSONException {
        double lat = tempGeofenceJSON.getDouble("geofence_lat");
        double lon = tempGeofenceJSON.getDouble("geofence_lon");
        float rad = (float)tempGeofenceJSON.getDouble("geofence_radius");
        long expiry = tempGeofenceJSON.getLong("expiration");

        return new TempGeofence("", lat, lon, rad, expiry);
    }
}
