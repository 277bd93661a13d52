/*
 * Holds a mutable snapshot of a check-in place with an optional secondary place, coordinates,
 * address, geofence and flags. It is built from defaults, a place id and type, a PlaceIdentifier,
 * a server JSON object, a database CheckIn row or a Parcel. Every constructor starts from the
 * no-argument defaults, directly or through the two-argument one, then overwrites what its source
 * provides. The type lookups check the primary place before the secondary. equals and hashCode key
 * on the primary id and type, while isIdentical compares many more fields, and toJSONString writes
 * the same keys the JSON constructor reads.
 */
package com.jalmetor.mask.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.database.objects.CheckIn;
import com.jalmetor.mask.location.Addressable;
import com.jalmetor.mask.location.PlaceIdentifier;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TempCheckIn implements android.os.Parcelable, Addressable {

    public long mPlaceId;
    public String mPlaceName;
    public String mPlaceType;
    public String mPlaceImage;
    /**
     * -1 marks the absence of a secondary place in the defaults and when JSON lacks the key.
     */
    public long mSecondaryPlaceId;
    public String mSecondaryPlaceName;
    public String mSecondaryPlaceType;
    public String mSecondaryPlaceImage;
    public long mCreatorId;
    public double mLatitude;
    public double mLongitude;
    public String mAddress;
    public double mGeofenceLatitude;
    public double mGeofenceLongitude;
    public double mGeofenceRadius;
    public String mPlaceDescription;
    public String mHashtag;
    public boolean mPermittedChannelCreator;
    public int mCount;
    /**
     * Defaults to 1, but a JSON object without granularity_type sets it to 0.
     */
    public int mGranularityType;
    public boolean mWorldwide;
    public boolean mCheckinable;
    /**
     * NaN when built from JSON lacking distance; toJSONString then omits the key.
     */
    public double mDistance;
    /**
     * Starts as an empty HashMap and is not filled by any constructor, the Parcel or JSON.
     */
    public Map<String, Object> mMiscInfo;

    /**
     * Ids start at -1, strings at empty, numbers at zero, and permitted-channel-creator and
     * checkinable at true.
     */
    public TempCheckIn() {
        mPlaceId = -1;
        mPlaceName = "";
        mPlaceType = "";
        mPlaceImage = "";
        mSecondaryPlaceId = -1;
        mSecondaryPlaceName = "";
        mSecondaryPlaceType = "";
        mSecondaryPlaceImage = "";
        mCreatorId = -1;
        mLatitude = 0.0;
        mLongitude = 0.0;
        mAddress = "";
        mGeofenceLatitude = 0;
        mGeofenceLongitude = 0;
        mGeofenceRadius = 0;
        mPlaceDescription = "";
        mHashtag = "";
        mPermittedChannelCreator = true;
        mCount = 0;
        mGranularityType = 1;
        mWorldwide = false;
        mCheckinable = true;
        mDistance = 0.0;
        mMiscInfo = new HashMap<>();
    }

    /**
     * Keeps every other default from the no-argument constructor.
     */
    public TempCheckIn(long place_id, String place_type) {
        this();
        mPlaceId = place_id;
        mPlaceType = place_type;
    }

    public TempCheckIn(PlaceIdentifier identifier) {
        this(identifier.getPlaceId(), identifier.getPlaceType());
    }

    /**
     * Missing place_id reads as 0, secondary_place_id and creator_id as -1, lat, lon and distance
     * as NaN. permitted_channel_creator and checkinable default to true. Geofence and count are
     * not in JSON and keep their zero defaults.
     */
    public TempCheckIn(JSONObject json) {
        this(json.optLong("place_id"), JSONUtil.optString(json, "type"));
        mPlaceName = JSONUtil.optString(json, "name");
        mPlaceImage = JSONUtil.optString(json, "place_image");
        mSecondaryPlaceId = json.optLong("secondary_place_id", -1);
        mSecondaryPlaceName = JSONUtil.optString(json, "secondary_name");
        mSecondaryPlaceType = JSONUtil.optString(json, "secondary_type");
        mSecondaryPlaceImage = JSONUtil.optString(json, "secondary_place_image");
        mCreatorId = json.optLong("creator_id", -1);
        mLatitude = json.optDouble("lat");
        mLongitude = json.optDouble("lon");
        mAddress = JSONUtil.optString(json, "address");
        mPlaceDescription = JSONUtil.optString(json, "description");
        mHashtag = JSONUtil.optString(json, "hashtag");
        mPermittedChannelCreator = json.optInt("permitted_channel_creator", 1) == 1;
        mDistance = json.optDouble("distance");
        mGranularityType = json.optInt("granularity_type");
        mWorldwide = json.optInt("worldwide", 0) == 1;
        mCheckinable = json.optInt("checkinable", 1) == 1;
    }

    /**
     * Copies every row field; mCheckinable is taken from the row's isCheckInRequired, and
     * mMiscInfo stays empty.
     */
    public TempCheckIn(CheckIn row) {
        this();
        mPlaceId = row.getPlaceId();
        mPlaceName = row.getPlaceName();
        mPlaceType = row.getPlaceType();
        mPlaceImage = row.getPlaceImage();
        mSecondaryPlaceId = row.getSecondaryPlaceId();
        mSecondaryPlaceName = row.getSecondaryPlaceName();
        mSecondaryPlaceType = row.getSecondaryPlaceType();
        mSecondaryPlaceImage = row.getSecondaryPlaceImage();
        mCreatorId = row.getCreatorId();
        mLatitude = row.getLatitude();
        mLongitude = row.getLongitude();
        mAddress = row.getAddress();
        mGeofenceLatitude = row.getGeofenceLatitude();
        mGeofenceLongitude = row.getGeofenceLongitude();
        mGeofenceRadius = row.getGeofenceRadius();
        mPlaceDescription = row.getPlaceDescription();
        mHashtag = row.getHashtag();
        mPermittedChannelCreator = row.isPermittedChannelCreator();
        mDistance = row.getDistance();
        mCount = row.getCount();
        mGranularityType = row.getGranularityType();
        mWorldwide = row.isWorldwide();
        mCheckinable = row.isCheckInRequired();
    }

    /**
     * Reads in writeToParcel's order; mCheckinable and mMiscInfo are not in the parcel and keep
     * the defaults from this(): true and an empty map.
     */
    private TempCheckIn(Parcel in) {
        this();
        mPlaceId = in.readLong();
        mPlaceName = in.readString();
        mPlaceType = in.readString();
        mPlaceImage = in.readString();
        mSecondaryPlaceId = in.readLong();
        mSecondaryPlaceName = in.readString();
        mSecondaryPlaceType = in.readString();
        mSecondaryPlaceImage = in.readString();
        mCreatorId = in.readLong();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mAddress = in.readString();
        mGeofenceLatitude = in.readDouble();
        mGeofenceLongitude = in.readDouble();
        mGeofenceRadius = in.readDouble();
        mPlaceDescription = in.readString();
        mHashtag = in.readString();
        mPermittedChannelCreator = in.readInt() == 1;
        mCount = in.readInt();
        mGranularityType = in.readInt();
        mWorldwide = in.readInt() == 1;
        mDistance = in.readDouble();
    }

    public PlaceIdentifier getIdentifier() {
        return new PlaceIdentifier(mPlaceId, mPlaceType);
    }

    /**
     * Case-sensitive, and type must be non-null. Example: primary type "X" with id 7 and secondary
     * type "Y" with id 9 give 9 for "Y" and -1 for "Z". If both types match, the primary id wins.
     */
    public long getPlaceIdFor(String type) {
        return type.equals(mPlaceType) ? mPlaceId : (type.equals(mSecondaryPlaceType) ? mSecondaryPlaceId : -1);
    }

    /**
     * Same matching as getPlaceIdFor, returning an empty string when neither type matches.
     */
    public String getPlaceNameFor(String type) {
        return type.equals(mPlaceType) ? mPlaceName : (type.equals(mSecondaryPlaceType) ? mSecondaryPlaceName : "");
    }

    public String getPlaceImageFor(String type) {
        return type.equals(mPlaceType) ? mPlaceImage : (type.equals(mSecondaryPlaceType) ? mSecondaryPlaceImage : "");
    }

    /**
     * Unlike the getters above, this ignores case and returns false for a null type.
     */
    public boolean isOfPlaceType(String place_type) {
        return (place_type != null) &&
                (place_type.equalsIgnoreCase(mPlaceType) || place_type.equalsIgnoreCase(mSecondaryPlaceType));
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public TempGeofence getGeofence() {
        // Builds a new geofence with an empty name each call; the values are zero unless the
        // object came from a CheckIn row.
        return new TempGeofence("", mGeofenceLatitude, mGeofenceLongitude, mGeofenceRadius);
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    /**
     * Dispatches to the private overloads by the runtime type; any other type, including null,
     * gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TempCheckIn) {
            return equals((TempCheckIn) obj);
        } else if (obj instanceof CheckIn) {
            return equals((CheckIn) obj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals(TempCheckIn): same id and type give the same hash, and a null
        // type contributes 0.
        return 31 * (int) (mPlaceId ^ (mPlaceId >>> 32)) + (mPlaceType == null ? 0 : mPlaceType.hashCode());
    }

    /**
     * Case-sensitive on the type, and the other object's type must be non-null.
     */
    private boolean equals(TempCheckIn temp_check_in) {
        return (temp_check_in != null) &&
                (temp_check_in.mPlaceId == mPlaceId && temp_check_in.mPlaceType.equals(mPlaceType));
    }

    /**
     * Also matches when this primary place equals the row's secondary place, so one row can equal
     * two different TempCheckIn objects.
     */
    private boolean equals(CheckIn check_in) {
        return (check_in != null) && ((check_in.getPlaceId() == mPlaceId && check_in.getPlaceType().equals(mPlaceType)) ||
                (check_in.getSecondaryPlaceId() == mPlaceId && check_in.getSecondaryPlaceType().equals(mPlaceType)));
    }

    // equals() only compares the primary place id and type; this also compares secondary place, names, images, address and coordinates.
    public boolean isIdentical(TempCheckIn temp_check_in) {
        // Only the primary type ignores case. Coordinates use ==, so a NaN latitude or longitude
        // on either side makes the result false.
        return mPlaceId == temp_check_in.mPlaceId &&
                mPlaceType.equalsIgnoreCase(temp_check_in.mPlaceType) &&
                mSecondaryPlaceId == temp_check_in.mSecondaryPlaceId &&
                mSecondaryPlaceType.equals(temp_check_in.mSecondaryPlaceType) &&
                mPlaceName.equals(temp_check_in.mPlaceName) &&
                mSecondaryPlaceName.equals(temp_check_in.mSecondaryPlaceName) &&
                mPlaceImage.equals(temp_check_in.mPlaceImage) &&
                mSecondaryPlaceImage.equals(temp_check_in.mSecondaryPlaceImage) &&
                getAddress().equals(temp_check_in.getAddress()) &&
                getLatitude() == temp_check_in.getLatitude() &&
                getLongitude() == temp_check_in.getLongitude();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; mCheckinable and mMiscInfo are not written.
        dest.writeLong(mPlaceId);
        dest.writeString(mPlaceName);
        dest.writeString(mPlaceType);
        dest.writeString(mPlaceImage);
        dest.writeLong(mSecondaryPlaceId);
        dest.writeString(mSecondaryPlaceName);
        dest.writeString(mSecondaryPlaceType);
        dest.writeString(mSecondaryPlaceImage);
        dest.writeLong(mCreatorId);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeString(mAddress);
        dest.writeDouble(mGeofenceLatitude);
        dest.writeDouble(mGeofenceLongitude);
        dest.writeDouble(mGeofenceRadius);
        dest.writeString(mPlaceDescription);
        dest.writeString(mHashtag);
        dest.writeInt(mPermittedChannelCreator ? 1 : 0);
        dest.writeInt(mCount);
        dest.writeInt(mGranularityType);
        dest.writeInt(mWorldwide ? 1 : 0);
        dest.writeDouble(mDistance);
    }

    /**
     * Android uses this static Creator to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<TempCheckIn> CREATOR = new Creator<TempCheckIn>() {
        @Override
        public TempCheckIn createFromParcel(Parcel in) {
            return new TempCheckIn(in);
        }

        @Override
        public TempCheckIn[] newArray(int size) {
            return new TempCheckIn[size];
        }
    };

    @Override
    public String toString() {
        // Returns only the primary place name, which is empty by default.
        return mPlaceName;
    }

    /**
     * NaN values are skipped because put rejects non-finite numbers, and reparsing restores them
     * as NaN through optDouble. Geofence, count and misc info are not written.
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("place_id", mPlaceId);
            json.put("type", mPlaceType);
            json.put("name", mPlaceName);
            json.put("place_image", mPlaceImage);
            json.put("secondary_place_id", mSecondaryPlaceId);
            json.put("secondary_name", mSecondaryPlaceName);
            json.put("secondary_type", mSecondaryPlaceType);
            json.put("secondary_place_image", mSecondaryPlaceImage);
            json.put("creator_id", mCreatorId);
            if (!Double.isNaN(mLatitude)) json.put("lat", mLatitude);
            if (!Double.isNaN(mLongitude)) json.put("lon", mLongitude);
            json.put("address", mAddress);
            json.put("description", mPlaceDescription);
            json.put("hashtag", mHashtag);
            json.put("permitted_channel_creator", mPermittedChannelCreator ? 1 : 0);
            if (!Double.isNaN(mDistance)) json.put("distance", mDistance);
            json.put("granularity_type", mGranularityType);
            json.put("worldwide", mWorldwide ? 1 : 0);
            json.put("checkinable", mCheckinable ? 1 : 0);
        } catch (JSONException ignore) {}
        return json.toString();
    }

    public static TempCheckIn convertToTempCheckIn(CheckIn check_in) {
        // Null-safe wrapper: a null row gives null instead of a NullPointerException from the
        // constructor.
        return (check_in == null) ? null : new TempCheckIn(check_in);
    }

}
