/*
 * Pairs a point and its address with a TempGeofence so that all of them can travel together in a
 * Parcel. The nested geofence is written and read as a Parcelable in its own right, after the
 * point and the address. isComplete checks that every coordinate is a number and that an address
 * is present.
 */
package com.jalmetor.mask.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class TempGeofencedLocation implements Parcelable {

    public double mLatitude;
    public double mLongitude;
    public String mAddress = "";
    public TempGeofence mTempGeofence;

    public TempGeofencedLocation(double latitude, double longitude, String address,
                                 TempGeofence tempGeofence) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAddress = address;
        mTempGeofence = tempGeofence;
    }

    public TempGeofencedLocation(double latitude, double longitude, String address,
                                 double gfLatitude, double gfLongitude, double gfRadius) {
        // Wraps the geofence values in a TempGeofence that never expires.
        this(latitude, longitude, address, new TempGeofence("", gfLatitude, gfLongitude, gfRadius));
    }

    protected TempGeofencedLocation(Parcel in) {
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mAddress = in.readString();
        // Must stay in step with writeToParcel: two doubles, the address string, then the
        // geofence.
        mTempGeofence = in.readParcelable(TempGeofence.class.getClassLoader());
    }

    public boolean isComplete() {
        // Throws if mTempGeofence is null. An empty address still counts as complete.
        return !Double.isNaN(mLatitude) && !Double.isNaN(mLongitude) && mAddress != null
                && !Double.isNaN(mTempGeofence.getLatitude()) && !Double.isNaN(mTempGeofence.getLongitude())
                && !Double.isNaN(mTempGeofence.getRadius());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeString(mAddress);
        dest.writeParcelable(mTempGeofence, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TempGeofencedLocation> CREATOR = new Creator<TempGeofencedLocation>() {
        @Override
        public TempGeofencedLocation createFromParcel(Parcel in) {
            return new TempGeofencedLocation(in);
        }

        @Override
        public TempGeofencedLocation[] newArray(int size) {
            return new TempGeofencedLocation[size];
        }
    };
}
