/*
 * Extends TempEntity with anonymous-chat data: a place id and type, an anonymous id, two flag
 * values, activity state, and a saved copy of the name from before it was replaced by a "you"
 * label. Instances are built from JSON, from database chat participants, contacts and post
 * recipients, from another TempEntity, or from a Parcel. A name that NumberUtil.isNumber accepts
 * is treated as a visitor id when no relationship exists and neither low bit of mTheirFlag is set,
 * and getUserFriendlyName then wraps it in the visitor_id string. That same name logic feeds the
 * mention and link output of the Mentionable and Linkable methods.
 */
package com.jalmetor.mask.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.library.utils.TextUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.objects.AnonymousPostItemRecipient;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.message.searcher.Mentionable;

import java.util.Locale;

import org.json.JSONObject;

public class TempAnonymousEntity extends TempEntity implements Mentionable, TextUtil.Linkify.Linkable {
    public long mPlaceId = 0;
    public String mPlaceType = "";
    public String mAnonymousId = "";
    public int mMyFlag;
    public int mTheirFlag;
    public boolean mActive;
    public double mActiveLastUpdated;
    /**
     * Stays null until youifyNameIfNeeded runs for the current account. It is set only the first
     * time, so repeated calls keep the real name rather than the "you" text.
     */
    public String mNonYouifiedName;

    public TempAnonymousEntity(long id) {
        this(id, "", 1, "");
    }

    public TempAnonymousEntity(long id, String name, int entityType, String imageUrl) {
        // Fills in an empty phone number and address, birthday 0, and no relationship.
        super(id, "", name, 0, "", imageUrl, entityType, false);
    }

    public TempAnonymousEntity(long id, String phoneNumber, String name, String imageUrl, int entityType, boolean relationshipExists) {
        super(id, phoneNumber, name, 0, "", imageUrl, entityType, relationshipExists);
    }

    public TempAnonymousEntity(TempEntity tempEntity) {
        // Copies the shared entity fields plus email, expertise and gender; the place,
        // anonymous-id and flag fields keep their defaults.
        super(tempEntity.mId, tempEntity.mPhoneNumber, tempEntity.getFullName(), tempEntity.mBirthday, tempEntity.mAddress,
                tempEntity.getImage(), tempEntity.mEntityType, tempEntity.mRelationshipExists);
        mEmail = tempEntity.mEmail;
        mExpertise = tempEntity.mExpertise;
        mGender = tempEntity.mGender;
    }

    public TempAnonymousEntity(JSONObject json) {
        super(json);
        // Missing keys fall back to defaults: place id 0, empty place type, and active only when
        // the value is exactly 1. org.json's optDouble gives NaN when active_last_updated is
        // absent.
        mPlaceId = json.optLong("place_id", 0);
        mPlaceType = JSONUtil.optString(json, "place_type_alias", "");
        mAnonymousId = JSONUtil.optString(json, "anonymous_id");
        mMyFlag = json.optInt("my_flag");
        mTheirFlag = json.optInt("their_flag");
        mActive = json.optInt("active", 0) == 1;
        mActiveLastUpdated = json.optDouble("active_last_updated");
    }

    public TempAnonymousEntity(ChatParticipant participant) {
        super(participant.getGlobalId(), participant.getPhoneNumber(), participant.getName(),
                Long.MIN_VALUE, "", participant.getImageUrl(), (int) participant.getEntityType(),
                participant.doesPersonalRelationshipExist());
        mEmail = participant.getEmail();
        mPlaceId = participant.getPlaceId();
        mPlaceType = participant.getPlaceType();
        mAnonymousId = participant.getAnonymousId();
        // An expertise is attached only when the id is positive and the name is non-empty;
        // otherwise the field keeps whatever the superclass set.
        if (participant.getExpertiseId() > 0 && !TextUtils.isEmpty(participant.getExpertiseName())) {
            mExpertise = new TempExpertise(participant.getExpertiseId(), participant.getExpertiseName(), -1, "");
        }
        mGender = participant.getGender();
        mMyRelationshipState = participant.getMyRelationshipState();
        mTheirRelationshipState = participant.getTheirRelationshipState();
        mMyFlag = participant.getMyFlag();
        mTheirFlag = participant.getTheirFlag();
        mActive = participant.isActive();
        mActiveLastUpdated = participant.getActiveLastUpdated();
    }

    public TempAnonymousEntity(Contact contact) {
        super(contact);
    }

    public TempAnonymousEntity(AnonymousPostItemRecipient recipient, boolean youify) {
        // youifyNameIfNeeded reads only mId and mName, so it can run before the place,
        // anonymous-id and relationship fields below are filled in.
        this(recipient.getGlobalId(), recipient.getUserFriendlyName(), (int) recipient.getEntityType(), "");
        if (youify) {
            youifyNameIfNeeded(true);
        }
        mPlaceId = recipient.getPlaceId();
        mPlaceType = recipient.getPlaceType();
        mAnonymousId = recipient.getAnonymousId();
        mMyRelationshipState = recipient.getMyRelationshipState();
        mTheirFlag = recipient.getTheirFlag();
        // A relationship is treated as existing when the state is personal or when this recipient
        // is the signed-in account itself. That also keeps the account's own numeric name from
        // being shown as a visitor id.
        mRelationshipExists = mMyRelationshipState == Constants.RELA_FLAG_PERSONAL
                || mId == AccountManager.getInstance().getEntityId();
    }

    public String getNonVisitorName() {
        // Returns an empty string instead of a visitor-id name.
        return hasVisitorName() ? "" : mName;
    }

    public String getUserFriendlyName() {
        return getUserFriendlyName(true);
    }

    public String getUserFriendlyName(boolean youified) {
        // Asking for the non-youified name returns the saved original only after youify has run;
        // otherwise it falls through to the normal path using mName.
        if (!youified && mNonYouifiedName != null) {
            return mNonYouifiedName;
        }
        // For example, mName " 42 " with no relationship and mTheirFlag 0 is trimmed to 42 and
        // formatted through visitor_id, while a revealed flag or an existing relationship returns
        // mName unchanged.
        return hasVisitorName() ? Application.get().getString(R.string.visitor_id, mName.trim()) : mName;
    }

    public void youifyNameIfNeeded(boolean short_form) {
        // Acts only when this entity is the signed-in account; short_form chooses between the two
        // "you" strings.
        boolean isMe = mId == AccountManager.getInstance().getEntityId();
        if (isMe) {
            if (mNonYouifiedName == null) {
                mNonYouifiedName = mName;
            }
            mName = Application.get().getString(short_form ? R.string.you : R.string.you_title);
        }
    }

    public String getDisplayReadyName() {
        String name = getUserFriendlyName();
        // An empty friendly name is shown as two dashes.
        return TextUtils.isEmpty(name) ? Application.get().getString(R.string.two_dashes) : name;
    }

    public boolean isNoNameRevealed() {
        // Neither of the two lowest flag bits is set
        return (mTheirFlag & 3) == 0;
    }

    public PlaceIdentifier getPlaceIdentifier() {
        return new PlaceIdentifier(mPlaceId, mPlaceType);
    }

    public boolean hasVisitorName() {
        return needsVisitorNameConversion(mName);
    }

    private boolean needsVisitorNameConversion(String name) {
        // Trims before the number test, so surrounding spaces do not stop a numeric name from
        // counting as a visitor id.
        return NumberUtil.isNumber(name.trim()) && !mRelationshipExists && isNoNameRevealed();
    }

    @Override public String getLinkPrefix() {
        return Application.get().getString(R.string.ampersat);
    }

    @Override public String getLinkLabel() {
        // Falls back to the full name when the friendly name is empty.
        return TextUtils.isEmpty(getUserFriendlyName()) ? getFullName() : getUserFriendlyName();
    }

    @Override public String toLink() {
        // Locale.US keeps the numbers in ASCII digits. The non-youified name is used so that a
        // link names the actual entity rather than "you".
        return String.format(Locale.US, "id=%d&name=%s&entity_type=%d&relationship_exists=%b&their_flag=%d&place_id=%d&place_type=%s",
                mId, getUserFriendlyName(false), mEntityType, mRelationshipExists, mTheirFlag, mPlaceId, mPlaceType);
    }

    @Override public String getMentionedName() {
        return getUserFriendlyName();
    }

    @Override public String toSerializedString() {
        // Serializes to the mask scheme followed by the entity id.
        return "mask://" + getId();
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        // Writes the superclass fields first; the Parcel constructor reads them back in the same
        // order before the fields here.
        super.writeToParcel(out, flags);
        out.writeLong(mPlaceId);
        out.writeString(mPlaceType);
        out.writeString(mAnonymousId);
        out.writeInt(mMyFlag);
        out.writeInt(mTheirFlag);
        // The boolean travels as an int and is read back as equal to 1.
        out.writeInt(mActive ? 1 : 0);
        out.writeDouble(mActiveLastUpdated);
        out.writeString(mNonYouifiedName);
    }

    public TempAnonymousEntity(Parcel in) {
        super(in);
        mPlaceId = in.readLong();
        mPlaceType = in.readString();
        mAnonymousId = in.readString();
        mMyFlag = in.readInt();
        mTheirFlag = in.readInt();
        mActive = in.readInt() == 1;
        mActiveLastUpdated = in.readDouble();
        mNonYouifiedName = in.readString();
    }

    public TempAnonymousEntity() {
        // Delegates to the id constructor with id 0.
        this(0);
    }

    public static final Parcelable.Creator<TempAnonymousEntity> CREATOR = new Parcelable.Creator<TempAnonymousEntity>() {
        public TempAnonymousEntity createFromParcel(Parcel in) {
            return new TempAnonymousEntity(in);
        }

        public TempAnonymousEntity[] newArray(int size) {
            return new TempAnonymousEntity[size];
        }
    };
}
