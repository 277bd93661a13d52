/*
 * Holds a labelled place with an optional circular geofence, a center and a radius, and moves it
 * between components by Parcel and to or from JSON. A location counts as having a geofence only
 * when a center exists and the radius is positive. The id-only constructor leaves the center null
 * and the radius zero, so it starts with no geofence. The temporary label is kept apart from the
 * real label and is neither parcelled nor written to JSON.
 */
package com.jalmetor.mask.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofencedLocation implements Parcelable {
    /**
     * Null means no geofence is set; toJSONObject then leaves out the latitude and longitude keys.
     */
    LatLng mCenter;
    private long mId;
    private double mRadius;
    private String mAddress;
    private String mLabel;
    private String mTempLabel;

    public GeofencedLocation(long id) {
        // Starts with a null center, radius 0, and empty address and label, so isGeofenceSet stays
        // false until a center and a positive radius are both assigned.
        this(id, null, 0D, "", "");
    }

    public GeofencedLocation(long id, LatLng center, double radius, String address, String label) {
        mId = id;
        mCenter = center;
        mRadius = radius;
        mAddress = address;
        mLabel = label;
    }

    private GeofencedLocation(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them; changing one side
        // requires the same change on the other.
        mId = in.readLong();
        mCenter = in.readParcelable(getClass().getClassLoader());
        mRadius = in.readDouble();
        mAddress = in.readString();
        mLabel = in.readString();
    }

    public long getId() {
        return mId;
    }

    public void setTempLabel(String label) {
        mTempLabel = label;
    }

    public String getTempLabel() {
        return mTempLabel;
    }

    public void clearTempLabel() {
        // Clears to an empty string rather than null.
        mTempLabel = "";
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }

    public double getRadius() {
        return mRadius;
    }

    public boolean isGeofenceSet() {
        // Both parts are needed: a center with radius 0 returns false, and so does radius 50 with
        // a null center.
        return mCenter != null && mRadius > 0;
    }

    public JSONObject toJSONObject() throws JSONException {
        // Writes only the geofence, address and label fields; the id and the temporary label are
        // not included.
        JSONObject json = new JSONObject();
        if (mCenter != null) {
            json.put("geofence_lat", mCenter.latitude);
            json.put("geofence_lon", mCenter.longitude);
        }
        json.put("geofence_radius", mRadius);
        json.put("address", mAddress);
        json.put("label", mLabel);
        return json;
    }

    @Override public String toString() {
        // Returns the label, which is an empty string for a location built by the id-only
        // constructor.
        return mLabel;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeParcelable(mCenter, 0);
        dest.writeDouble(mRadius);
        dest.writeString(mAddress);
        dest.writeString(mLabel);
    }

    public static GeofencedLocation createFromJSONObject(JSONObject json) throws JSONException {
        // Every key read here is required, because getLong, getDouble and getString throw
        // JSONException when a key is missing; the temporary label stays unset.
        GeofencedLocation location = new GeofencedLocation(json.getLong("id"));

        /* Read in attributes */
        double lat = json.getDouble("geofence_lat");
        double lon = json.getDouble("geofence_lon");
        location.mCenter = new LatLng(lat, lon);
        location.mRadius = json.getDouble("geofence_radius");
        location.mAddress = json.getString("address");
        location.mLabel = json.getString("label");

        return location;
    }

    /**
     * Rebuilds instances through the private Parcel constructor.
     */
    public static final Creator<GeofencedLocation> CREATOR = new Creator<GeofencedLocation>() {
        @Override public GeofencedLocation createFromParcel(Parcel in) {
            return new GeofencedLocation(in);
        }

        @Override public GeofencedLocation[] newArray(int size) {
            return new GeofencedLocation[size];
        }
    };
}
