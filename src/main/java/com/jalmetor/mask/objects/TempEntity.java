/*
 * Holds one entity's profile, relationship and location data in memory, built from a JSON
 * response, from a local Entity or Contact record, or from a Parcel. The JSON constructors fill
 * the location through setLocationFromJSON, which falls back to reverse geocoding with the
 * platform Geocoder when the response has coordinates but no address. Free-form labelled lines go
 * into a Bundle of strings, and getAddressForProfile reads one of them back for persons.
 * writeToParcel and the Parcel constructor must list the fields in the same order, and equality
 * and hashing rest on the id alone.
 */
package com.jalmetor.mask.objects;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalmetor.library.interfaces.Mappable;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.helper.TimeHelper;
import com.jalmetor.mask.location.IdentifiableAddress;

import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempEntity implements IdentifiableAddress, Parcelable, Mappable {

    public static final int NO_ID = -1;

    public long mId;

    /**
     * Labelled string lines keyed by their label; every constructor except the Parcel one starts
     * it as an empty Bundle, and the Parcel one restores it from the parcel.
     */
    private Bundle mMiscInfo;
    public String mAddress;
    public double mLat;
    public double mLon;

    public String mPhoneNumber,
            mEmail,
            mName,
            mFirstName,
            mLastName;

    public TempExpertise mExpertise;

    public int mGender, mEntityType;
    /**
     * Long.MIN_VALUE marks an unknown birthday: the JSON constructor keeps it when "birthday" is
     * missing, and the Entity, Contact and four-argument constructors always pass it.
     */
    public long mBirthday = Long.MIN_VALUE;

    private int mBindFlags;
    public String mImage;

    public boolean mIsVerified;

    public boolean mRelationshipExists = false;
    public int mMyRelationshipState, mTheirRelationshipState;

    public TempGeofence mGeofence;

    public long mIntroducerId;
    public String mIntroducerName;
    public String mIntroductionMessage;

    /**
     * Sets only the id, address, phone and email; names, image and type keep their defaults (null
     * or zero).
     */
    public TempEntity(long entityID) {
        mId = entityID;
        mAddress = "";
        mPhoneNumber = "";
        mEmail = "";
        mMiscInfo = new Bundle();
    }

    /**
     * Full constructor that the shorter ones delegate to; a null address becomes an empty string,
     * both relationship states start at 0, and authentic becomes mRelationshipExists.
     */
    public TempEntity(long entityID, String targetPhone, String targetName, long birthday, String address, String imageURL, int entityType, boolean authentic) {
        mId = entityID;
        mPhoneNumber = targetPhone;
        mEmail = "";
        mName = targetName;
        mBirthday = birthday;
        mAddress = address != null ? address : "";
        mImage = imageURL;
        mEntityType = entityType;
        mMyRelationshipState = 0;
        mTheirRelationshipState = 0;
        mRelationshipExists = authentic;
        mIntroducerId = 0L;
        mIntroducerName = "";
        mIntroductionMessage = "";
        mMiscInfo = new Bundle();
    }

    public void addMiscellaneousInfo(String key, String value){
        mMiscInfo.putString(key, value);
    }

    public String getMiscellaneousInfo(String key) {
        return mMiscInfo.getString(key);
    }

    @Override
    public long getId() {
        return mId;
    }

    /**
     * Prefers the separate first name and falls back to the combined name, so it returns null when
     * mFirstName is empty and mName was never set.
     */
    @Override
    public String getFirstName() {
        return !TextUtils.isEmpty(mFirstName) ? mFirstName : mName;
    }

    /**
     * A non-empty mName wins outright; otherwise the parts are joined, e.g. first "Ann" and last
     * "Lee" give "Ann Lee", while only a last name gives " Lee" with its leading space.
     */
    @Override
    public String getFullName() {
        String fullName = "";
        if(TextUtils.isEmpty(mName)) {
            fullName += TextUtils.isEmpty(mFirstName) ? "" : mFirstName;
            fullName += (TextUtils.isEmpty(mLastName) ? "" : (" " + mLastName));
        } else {
            fullName = mName;
        }
        return fullName;
    }

    @Override
    public String getImage() {
        return mImage;
    }

    @Override
    public int getEntityType() {
        return mEntityType;
    }

    /**
     * Maps the type id to a fixed upper-case tag; any id not listed, including the news type that
     * isBusiness accepts, gives an empty string.
     */
    public String getEntityTypeAsAlias(){
        switch (mEntityType){
            case Constants.ENTITY_TYPE_STANDARD_ID:
                return "STANDARD";
            case Constants.ENTITY_TYPE_PUBLIC_ID:
                return  "PUBLIC";
            case Constants.ENTITY_TYPE_DIGNITARY_ID:
                return "DIGNITARY";
            case Constants.ENTITY_TYPE_RETAIL_ID:
                return "RETAIL";
            case Constants.ENTITY_TYPE_CORPORATE_ID:
                return "CORPORATE";
            case Constants.ENTITY_TYPE_ORGANIZATION_ID:
                return "ORGANIZATION";
            default:
                return "";
        }
    }

    /**
     * Persons show their "location" misc line (empty string when absent), and every other type
     * shows mAddress.
     */
    public String getAddressForProfile(){
        if(isPerson(TempEntity.this)) {
            return getMiscellaneousInfo("location") != null ? getMiscellaneousInfo("location") : "";
        }else{
            return mAddress;
        }
    }

    /**
     * Combines the object type and id, e.g. id 42 gives "ENTITY:42".
     */
    @Override
    public String hashLabel() {
        return getObjectType() + ":" + mId;
    }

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
     * Any exception here, from JSON access or the Geocoder, is dropped, leaving whatever fields
     * were already set; mLat and mLon change only when both "lat" and "lon" are present and
     * non-null.
     */
    public void setLocationFromJSON(JSONObject source) {
        try {
            if(!source.isNull("lat") && !source.isNull("lon")) {
                mLat = source.getDouble("lat");
                mLon = source.getDouble("lon");

                if(!source.isNull("address") && !source.getString("address").isEmpty()) {
                    mAddress = source.getString("address");
                } else {
                    // Reverse geocoding runs only when the response has coordinates but no
                    // non-empty address, and it asks for at most one result.
                    Geocoder geocoder = new Geocoder(Application.get());
                    List<Address> addresses = geocoder.getFromLocation(mLat, mLon, 1);

                    if(addresses != null && !addresses.isEmpty()) {
                        String str = "";
                        Address address = addresses.get(0);

                        int index = 0;
                        if(address.getMaxAddressLineIndex() > 0) {
                            index = address.getMaxAddressLineIndex() - 1;
                        }
                        if(address.getAddressLine(index) != null) {
                            // Strips a trailing run of five digits and then trims the result.
                            str = address.getAddressLine(index).replaceAll("\\d{5}$","").trim();
                        } else if(address.getLocality() != null || address.getAdminArea() != null) {
                            // With no usable line, joins locality and admin area, e.g. "A" and "B"
                            // give "A, B", while only an admin area gives "B".
                            str = ((address.getLocality() != null ? address.getLocality() + (address.getAdminArea() != null ? ", " : ""): "") + (address.getAdminArea() != null ? address.getAdminArea() : "")).trim();
                        }
                        mAddress = str;
                    }
                }
            }
        } catch(Exception e) {}
    }

    /**
     * This geofence gets an empty id string, and the radius is narrowed to float.
     */
    public void setGeofence(double lat, double lon, double radius) {
        mGeofence = new TempGeofence("", lat, lon, (float)radius);
    }

    @Override
    public void setBindFlags(int bindFlags) {
        mBindFlags = bindFlags;
    }

    @Override
    public int getBindFlags() {
        return mBindFlags;
    }

    @Override
    public String getObjectType() {
        return "ENTITY";
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
     * shifts every later field.
     */
    protected TempEntity(Parcel in) {
        mId = in.readLong();
        mPhoneNumber = in.readString();
        mEmail = in.readString();

        mName = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();

        mExpertise = in.readParcelable(this.getClass().getClassLoader());

        mGender = in.readInt();
        mBirthday = in.readLong();
        mAddress = in.readString();
        mLat = in.readDouble();
        mLon = in.readDouble();
        mGeofence = in.readParcelable(this.getClass().getClassLoader());
        mImage = in.readString();

        mEntityType = in.readInt();

        mIsVerified = in.readInt() == 1;

        mMyRelationshipState = in.readInt();
        mTheirRelationshipState = in.readInt();
        mRelationshipExists = in.readInt() == 1;

        mIntroducerId = in.readLong();
        mIntroducerName = in.readString();
        mIntroductionMessage = in.readString();

        mMiscInfo = in.readBundle(this.getClass().getClassLoader());

        mBindFlags = in.readInt();
    }

    /**
     * Missing string keys come back through JSONUtil.optString, and their results are trimmed for
     * the names, so these calls assume it never returns null.
     */
    public TempEntity(JSONObject source) {
        mId = source.optLong("id");

        mEmail = JSONUtil.optString(source, "email");
        mPhoneNumber = JSONUtil.optString(source, "phone_number");

        mName = JSONUtil.optString(source, "name").trim();
        mFirstName = JSONUtil.optString(source, "first_name").trim();
        mLastName = JSONUtil.optString(source, "last_name").trim();

        mEntityType = source.optInt("entity_type");

        // An expertise is built only when its id is positive and its name non-empty, with the
        // industry id -1 and an empty industry name.
        if(source.optInt("expertise_id") > 0 && !JSONUtil.optString(source, "expertise_name").isEmpty()) {
            mExpertise = new TempExpertise(source.optLong("expertise_id"), JSONUtil.optString(source, "expertise_name"), -1, "");
        }

        mGender = source.optInt("gender");
        mBirthday = source.optLong("birthday", Long.MIN_VALUE);

        mImage = JSONUtil.optString(source, "image");

        mMyRelationshipState = source.optInt("my_state");
        mTheirRelationshipState = source.optInt("their_state");

        // A response without "relationship_exists" counts as an existing relationship; when the
        // key is present, only the value 1 counts.
        mRelationshipExists = !source.has("relationship_exists") || source.optInt("relationship_exists") == 1;

        mMiscInfo = new Bundle();

        // May run a Geocoder lookup when the response has coordinates but no address.
        setLocationFromJSON(source);

        // A geofence is set only when all three geofence keys are present and non-null.
        if(!source.isNull("geofence_lat") && !source.isNull("geofence_lon") && !source.isNull("geofence_radius")) {
            setGeofence(source.optDouble("geofence_lat"), source.optDouble("geofence_lon"), source.optDouble("geofence_radius"));
        }
    }

    public TempEntity() {
        this(0L);
    }

    public TempEntity(long id, String name, int entityType, String image) {
        this(id, "", name, Long.MIN_VALUE, "", image, entityType, true);
    }

    /**
     * Builds from a local Entity record with no birthday and an empty address, always marking the
     * relationship as existing.
     */
    public TempEntity(Entity entity) {
        this(entity.getGlobalId(), entity.getPhoneNumber(), entity.getFullName(), Long.MIN_VALUE, "", entity.getImageUrl(), (int) entity.getEntityType(), true);

        mEmail = entity.getEmail();

        mFirstName = entity.getFirstName();
        mLastName = entity.getLastName();

        if(entity.getExpertiseId() > 0 && !TextUtils.isEmpty(entity.getExpertiseName())) {
            mExpertise = new TempExpertise(entity.getExpertiseId(), entity.getExpertiseName(), -1, "");
        }

        mGender = entity.getGender();
    }

    public TempEntity(Contact contact) {
        // The relationship exists only when bit value 8 is set in my state, e.g. state 9 gives 9 &
        // 8 = 8 (true) and state 7 gives 0 (false).
        this(contact.getGlobalId(), contact.getPhoneNumber(), contact.getFullName(), Long.MIN_VALUE, "", contact.getImageUrl(), (int)contact.getEntityType(), (contact.getMyRelationshipState() & 8) > 0);

        mFirstName = contact.getFirstName();
        mLastName = contact.getLastName();

        mMyRelationshipState = contact.getMyRelationshipState();
        mTheirRelationshipState = contact.getTheirRelationshipState();

        mIntroducerId = contact.getIntroducerId();
        mIntroducerName = contact.getIntroducerName();
        mIntroductionMessage = contact.getIntroductionMessage();
    }

    /*
    TempEntity incorporating both Relationship & Entity data
    */
    public TempEntity(JSONObject entityJSON, JSONObject relationshipJSON, JSONObject genericPersonalInfoJSON) {
        this(entityJSON);

        // The relationship object may be null, which keeps the states read from the entity JSON;
        // genericPersonalInfoJSON has no such check and must be non-null.
        if(relationshipJSON != null) {
            mMyRelationshipState = relationshipJSON.optInt("my_state");
            mTheirRelationshipState = relationshipJSON.optInt("their_state");
        }

        // Labels are numbered from 1 and read in order; the loop stops at the first missing or
        // null label, so when line_3 is absent, line_4 and later are never read.
        int infoIndex = 1;

        while (!genericPersonalInfoJSON.isNull("line_" + infoIndex + "_label")) { // multiple addMiscellaneousInfo
            String label = JSONUtil.optString(genericPersonalInfoJSON, "line_" + infoIndex + "_label");
            String value = null;
            // The age line matches the localized age string; its stored value is a timestamp
            // turned into text relative to the current time, and a null value is kept as null.
            if(label.equals(Application.get().getString(R.string.age))) {
                if(!genericPersonalInfoJSON.isNull("line_" + infoIndex + "_value")) {
                    value = TimeHelper.convertBirthTimeToString(genericPersonalInfoJSON.optLong("line_" + infoIndex + "_value"), System.currentTimeMillis());
                }
            } else {
                value = JSONUtil.optString(genericPersonalInfoJSON, "line_" + infoIndex + "_value");
            }
            addMiscellaneousInfo(label, value);
            ++infoIndex;
        }
    }

    /**
     * Field order must match the Parcel constructor; nested expertise and geofence objects are
     * written with flags 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mPhoneNumber);
        dest.writeString(mEmail);
        dest.writeString(mName);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);

        dest.writeParcelable(mExpertise, 0);

        dest.writeInt(mGender);
        dest.writeLong(mBirthday);
        dest.writeString(mAddress);
        dest.writeDouble(mLat);
        dest.writeDouble(mLon);
        dest.writeParcelable(mGeofence, 0);
        dest.writeString(mImage);
        dest.writeInt(mEntityType);

        dest.writeInt(mIsVerified ? 1 : 0);

        dest.writeInt(mMyRelationshipState);
        dest.writeInt(mTheirRelationshipState);
        dest.writeInt(mRelationshipExists ? 1 : 0);

        dest.writeLong(mIntroducerId);
        dest.writeString(mIntroducerName);
        dest.writeString(mIntroductionMessage);

        dest.writeBundle(mMiscInfo);

        dest.writeInt(mBindFlags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TempEntity> CREATOR = new Creator<TempEntity>() {
        @Override
        public TempEntity createFromParcel(Parcel in) {
            return new TempEntity(in);
        }

        @Override
        public TempEntity[] newArray(int size) {
            return new TempEntity[size];
        }
    };

    /**
     * Hashes only the id, folding its high and low halves, e.g. id 5 gives 31 + 5 = 36, and id
     * 2^32 gives (int)(2^32 ^ 1) = 1, so 32.
     */
    @Override
    public int hashCode(){
        return 31 + (int) (mId ^ (mId >>> 32));
    }
    /**
     * Two entities are equal when their ids match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o){
        return (o instanceof TempEntity && ((TempEntity) o).mId == mId);
    }

    @Override
    public String toString(){
        return mName;
    }

    /**
     * Persons are the standard, public and dignitary types.
     */
    public static boolean isPerson(TempEntity entity){
        return entity.mEntityType == Constants.ENTITY_TYPE_STANDARD_ID ||
                entity.mEntityType == Constants.ENTITY_TYPE_PUBLIC_ID ||
                entity.mEntityType == Constants.ENTITY_TYPE_DIGNITARY_ID;
    }
    /**
     * Businesses are the retail, corporate and news types.
     */
    public static boolean isBusiness(TempEntity entity){
        return entity.mEntityType == Constants.ENTITY_TYPE_RETAIL_ID ||
                entity.mEntityType == Constants.ENTITY_TYPE_CORPORATE_ID ||
                entity.mEntityType == Constants.ENTITY_TYPE_NEWS_ID;
    }
    /**
     * Only positive ids count, so both 0 (the no-argument default) and NO_ID fail.
     */
    public static boolean isValid(TempEntity entity){
        return (entity.mId>0);
    }


    /**
     * Sorts by mName ignoring case; both names must be non-null.
     */
    public static class NameComparator implements Comparator<TempEntity> {

        @Override
        public int compare(TempEntity o1, TempEntity o2) {
            return o1.mName.compareToIgnoreCase(o2.mName);
        }
    }

    /**
     * Keeps list order and any duplicate ids.
     */
    public static JSONArray convertTempEntityListToJSONArrayOfIds(List<TempEntity> tempEntityList){
        JSONArray recipientIds = new JSONArray();
        int size = tempEntityList.size();
        for(int i=0; i<size; ++i){
            recipientIds.put(tempEntityList.get(i).mId);
        }
        return recipientIds;
    }
}
