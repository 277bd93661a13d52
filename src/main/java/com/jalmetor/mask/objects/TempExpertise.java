/*
 * Describes one expertise with its id, name and industry, built from arguments, from JSON, or from
 * a Parcel. Identity rests on the id, and areEquals compares two references that may be null.
 */
package com.jalmetor.mask.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TempExpertise implements Parcelable {

    public long mId;
    public String mName;
    public int mIndustryId;
    public String mIndustryName;

    public TempExpertise(long id, String name, int indId, String indName) {
        mId = id;
        mName = name;
        mIndustryId = indId;
        mIndustryName = indName;
    }

    /**
     * "id" and "name" are required and throw JSONException when absent, while a null industry
     * gives -1 and an empty name.
     */
    public TempExpertise(JSONObject jsonObject) throws JSONException {
        mId = jsonObject.getLong("id");
        mName = jsonObject.getString("name");
        mIndustryId = jsonObject.isNull("industry_id") ? -1 : jsonObject.getInt("industry_id");
        mIndustryName = jsonObject.isNull("industry_name") ? "" : jsonObject.getString("industry_name");
    }

    protected TempExpertise(Parcel in) {
        mId = in.readLong();
        mName = in.readString();
        mIndustryId = in.readInt();
        mIndustryName = in.readString();
    }

    /**
     * Needs a positive id, a non-empty name, and either a positive industry id or a non-empty
     * industry name.
     */
    public boolean isCompletelyPopulated() {
        return mId > 0 && !TextUtils.isEmpty(mName) && (mIndustryId > 0 || !TextUtils.isEmpty(mIndustryName));
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof TempExpertise && ((TempExpertise)o).mId == mId);
    }

    /**
     * Folds the id's high and low 32 bits, e.g. id 7 hashes to 7.
     */
    @Override
    public int hashCode() {
        return (int) (mId ^ (mId >>> 32));
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeInt(mIndustryId);
        dest.writeString(mIndustryName);
    }

    public static final Creator<TempExpertise> CREATOR = new Creator<TempExpertise>() {
        @Override
        public TempExpertise createFromParcel(Parcel in) {
            return new TempExpertise(in);
        }

        @Override
        public TempExpertise[] newArray(int size) {
            return new TempExpertise[size];
        }
    };

    /**
     * True when both are null, or when either non-null side equals the other by id.
     */
    public static boolean areEquals(TempExpertise o1, TempExpertise o2) {
        return (o1 != null && o1.equals(o2) || o2 != null && o2.equals(o1)) || o1 == o2;
    }
}
