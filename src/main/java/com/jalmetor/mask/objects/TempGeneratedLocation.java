/*
 * Holds one place with its id, type, creator, coordinates, address, geofence and contact details,
 * built from JSON, from a local GeneratedLocation record, from a check-in, or from a Parcel. Every
 * constructor except the Parcel one first runs the no-argument constructor, so the strings start
 * empty rather than null. Its geofence id combines the place's id and name, so setGeofence must
 * run after those are set. It answers the identifiable-address methods with its own name and
 * image, ignores bind flags, and compares and hashes by id alone.
 */
package com.jalmetor.mask.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.database.objects.GeneratedLocation;
import com.jalmetor.mask.location.IdentifiableAddress;

import org.json.JSONObject;

public class TempGeneratedLocation implements Parcelable, IdentifiableAddress {

    /**
     * Non-final static type ids; the check-in constructor stores the business one.
     */
    public static int TYPE_BUSINESS_ID = 1;
    public static int TYPE_PERSONAL_ID = 2;

    public long mId;
    public int mType;
    public long mCreatorId;

    public double mLat;
    public double mLon;
    public String mAddress;

    public String mName,
            mImage;
    public TempGeofence mGeofence;
    public String mPhone;
    public String mWebsite;

    public TempGeneratedLocation() {
        mName = "";
        mImage = "";
        mAddress="";
        mPhone="";
        mWebsite="";
    }

    public TempGeneratedLocation(long id, String name, String image, int type) {
        this();
        mId = id;
        mName = name;
        mImage = image;
        mType = type;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    private TempGeneratedLocation(Parcel in) {
        mId = in.readLong();
        mName = in.readString();
        mImage = in.readString();
        mType = in.readInt();
        mCreatorId = in.readLong();
        mLat = in.readDouble();
        mLon = in.readDouble();
        mAddress = in.readString();
        mGeofence = in.readParcelable(this.getClass().getClassLoader());
        mPhone = in.readString();
        mWebsite = in.readString();
    }

    /**
     * Sets the id and name through this(...) before setGeofence builds its id; a geofence is made
     * only when all three geofence keys are non-null.
     */
    public TempGeneratedLocation(JSONObject source) {
        this(source.optLong("id"), JSONUtil.optString(source, "name"), JSONUtil.optString(source, "image"), source.optInt("type"));
        mCreatorId = source.optLong("creator_id");
        setLocationFromJSON(source);

        if(!source.isNull("geofence_lat") && !source.isNull("geofence_lon") && !source.isNull("geofence_radius")) {
            setGeofence(source.optDouble("geofence_lat"), source.optDouble("geofence_lon"), source.optDouble("geofence_radius"));
        }

        mPhone= JSONUtil.optString(source, "phone");
        mWebsite = JSONUtil.optString(source, "website");
    }

    /**
     * Always builds a geofence from the record, even when its values are zero.
     */
    public TempGeneratedLocation(GeneratedLocation location) {
        this(location.getGlobalId(), location.getName(), location.getImageUrl(), location.getType());
        mCreatorId = location.getCreatorId();
        mLat = location.getLatitude();
        mLon = location.getLongitude();
        mAddress = location.getAddress();
        mPhone = location.getPhone();
        mWebsite = location.getWebsite();
        setGeofence(location.getGeofenceLatitude(), location.getGeofenceLongitude(), location. getGeofenceRadius());
    }


    /**
     * Check-in places get creator -1 and the business type; phone and website stay empty.
     */
    public TempGeneratedLocation(TempCheckIn checkIn){
        this(checkIn.mPlaceId, checkIn.mPlaceName, checkIn.mPlaceImage, TYPE_BUSINESS_ID);
        mCreatorId = -1L;
        mLat = checkIn.getLatitude();
        mLon = checkIn.getLongitude();
        mAddress = checkIn.getAddress();
        setGeofence(checkIn.mGeofenceLatitude, checkIn.mGeofenceLongitude, checkIn.mGeofenceRadius);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeString(mImage);
        dest.writeInt(mType);
        dest.writeLong(mCreatorId);
        dest.writeDouble(mLat);
        dest.writeDouble(mLon);
        dest.writeString(mAddress);
        dest.writeParcelable(mGeofence, 0);
        dest.writeString(mPhone);
        dest.writeString(mWebsite);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TempGeneratedLocation> CREATOR = new Creator<TempGeneratedLocation>() {
        @Override
        public TempGeneratedLocation createFromParcel(Parcel in) {
            return new TempGeneratedLocation(in);
        }

        @Override
        public TempGeneratedLocation[] newArray(int size) {
            return new TempGeneratedLocation[size];
        }
    };

    @Override
    public double getLatitude() {
        return mLat;
    }

    @Override
    public double getLongitude() {
        return mLon;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public TempGeofence getGeofence() {
        return mGeofence;
    }

    /**
     * Bind flags are neither stored nor parceled, so getBindFlags always returns 0.
     */
    @Override
    public void setBindFlags(int bindFlags) {}

    @Override
    public int getBindFlags() {
        return 0;
    }

    /**
     * Returns the same fixed value whatever mType holds.
     */
    @Override
    public int getEntityType() {
        return 5;
    }

    @Override
    public String getObjectType() {
        return "ENTITY";
    }


    @Override
    public long getId() {
        return mId;
    }

    /**
     * A place has one name, so the first and full names are both mName.
     */
    @Override
    public String getFirstName() {
        return mName;
    }

    @Override
    public String getFullName() {
        return mName;
    }

    @Override
    public String getImage() {
        return mImage;
    }

    /**
     * Changes the coordinates only when both are present and non-null; unlike the entity version
     * it does no geocoding and keeps the previous address when "address" is empty.
     */
    public void setLocationFromJSON(JSONObject source) {
        if(!source.isNull("lat") && !source.isNull("lon")) {
            mLat = source.optDouble("lat");
            mLon = source.optDouble("lon");

            if(!JSONUtil.optString(source, "address").isEmpty()) {
                mAddress = JSONUtil.optString(source, "address");
            }
        }
    }

    /**
     * The geofence id joins the id and name, e.g. id 12 and name "Cafe" give "12_Cafe".
     */
    public void setGeofence(double lat, double lon, double radius) {
        mGeofence = new TempGeofence(mId + "_" + mName, lat, lon, (float)radius);
    }

    /**
     * Hashes only the id, e.g. id 5 gives 36.
     */
    @Override
    public int hashCode(){
        return 31 + (int) (mId ^ (mId >>> 32));
    }
    @Override
    public boolean equals(Object o){
        return (o instanceof TempGeneratedLocation && ((TempGeneratedLocation) o).mId == mId);
    }
    @Override
    public String toString(){
        return mName;
    }

}
