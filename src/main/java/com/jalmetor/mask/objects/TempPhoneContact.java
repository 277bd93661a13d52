/*
 * Holds a contact's id, names, phone numbers and emails as a Parcelable, together with a combined
 * list of both. Instances are built directly, from a database PhoneContact through
 * convertToTempPhoneContact, or from a Parcel through CREATOR. The combined list is parcelled as
 * it is, not rebuilt when read back.
 */
package com.jalmetor.mask.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmetor.mask.database.objects.PhoneContact;

import java.util.ArrayList;
import java.util.List;

public class TempPhoneContact implements Parcelable {

    public long mPhoneId;
    public String mFirstName;
    public String mLastName;

    private List<String> mPhoneNumbers;
    private List<String> mEmails;
    private List<String> mAllContactInfo;

    public TempPhoneContact(long contactId, String firstName, String lastName,
                            List<String> phoneNumbers, List<String> emails) {
        mPhoneId = contactId;
        mFirstName = firstName;
        mLastName = lastName;
        mPhoneNumbers = phoneNumbers;
        mEmails = emails;

        // Phone numbers come first, then emails. Both lists must be non-null. The combined list is
        // a copy, so later changes to either source list do not reach it.
        mAllContactInfo = new ArrayList<>(mPhoneNumbers);
        mAllContactInfo.addAll(mEmails);
    }

    protected TempPhoneContact(Parcel in) {
        mPhoneId = in.readLong();
        mFirstName = in.readString();
        mLastName = in.readString();
        mPhoneNumbers = in.createStringArrayList();
        mEmails = in.createStringArrayList();
        // Read in the same order writeToParcel writes, including the combined list.
        mAllContactInfo = in.createStringArrayList();
    }

    public String getFullName() {
        // mLastName must be non-null. Example: "Sam" with "" gives "Sam", and "Sam" with "Lee"
        // gives "Sam Lee".
        return mFirstName + (mLastName.isEmpty() ? "" : " " + mLastName);
    }

    public List<String> getPhoneNumbers() {
        // Returns the stored list itself, so changes made by the caller alter this contact.
        return mPhoneNumbers;
    }

    public List<String> getEmails() {
        return mEmails;
    }

    public List<String> getAllContactInfo() {
        return mAllContactInfo;
    }

    public static TempPhoneContact convertToTempPhoneContact(PhoneContact phoneContact) {
        return new TempPhoneContact(phoneContact.getPhoneId(), phoneContact.getFirstName(),
                phoneContact.getLastName(), phoneContact.getPhoneNumberList(),
                phoneContact.getEmailsList());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mPhoneId);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeStringList(mPhoneNumbers);
        dest.writeStringList(mEmails);
        dest.writeStringList(mAllContactInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TempPhoneContact> CREATOR = new Creator<TempPhoneContact>() {
        @Override
        public TempPhoneContact createFromParcel(Parcel in) {
            return new TempPhoneContact(in);
        }

        @Override
        public TempPhoneContact[] newArray(int size) {
            return new TempPhoneContact[size];
        }
    };
}
