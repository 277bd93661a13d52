/*
 * Holds a mutable snapshot of a channel, built from explicit values, a server JSON object, a
 * database Channel row or a Parcel, and written back to a Parcel or a JSON string. The short, JSON
 * and Channel constructors all delegate to the thirteen-argument constructor, then fill the fields
 * it leaves out: passcode state, avatar, recipient, nearby bounds, worldwide and active status.
 * Equality and hashing use only the id and channel type, so an instance also matches a Channel row
 * with the same pair. The class also acts as a mentionable, linkable item labelled by its
 * user-friendly name. It can carry one MessagePart that is handed over once through setMessagePart
 * and consumeMessagePart.
 */
package com.jalmetor.mask.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.library.utils.TextUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.message.MessagePart;
import com.jalmetor.mask.message.searcher.Mentionable;

import org.json.JSONException;
import org.json.JSONObject;

public class TempChannel implements android.os.Parcelable, Mentionable, TextUtil.Linkify.Linkable {

    /**
     * -1 from the no-argument constructor; forms the identity key with mChannelType in equals and
     * hashCode.
     */
    public long mId;
    public int mChannelType;
    public long mPlaceId;
    public String mPlaceType;
    public String mPlaceName;
    public int mAccessType;
    public boolean mPasscodeValidated;
    /**
     * Private because it is the source for mUserFriendlyName in private-messaging channels; it is
     * parceled, serialized and compared in doNoteworthyChangesExist.
     */
    private String mName;
    public String mUserFriendlyName;
    public String mAvatar;
    public String mPurpose;
    public int mGuidelineFlag;
    public long mCreatorId;
    public long mRecipientId;
    /**
     * NaN when built from JSON that lacks the key (optDouble's default), but 0.0 when built only
     * from the explicit-value constructors; toJSONString writes NaN as null.
     */
    public double mNearbyMinLatitude;
    public double mNearbyMinLongitude;
    public double mNearbyMaxLatitude;
    public double mNearbyMaxLongitude;
    public boolean mWorldwide;
    public int mSubscriptionState;
    public int mNotificationSetting;
    public boolean mActive;
    /**
     * NaN when missing from JSON; it is compared only through ChatHelper.getActiveStatusColor,
     * together with mActive.
     */
    public double mActiveLastUpdated;

    /**
     * Not written to the Parcel or to JSON, so it never survives either round trip.
     */
    private MessagePart mMessagePart;

    /**
     * Id -1, channel type 1 and an empty name, with an empty place identifier.
     */
    public TempChannel() {
        this(-1, 1, "");
    }

    public TempChannel(long id, int channel_type, String name) {
        this(id, channel_type, name, PlaceIdentifier.createEmptyIdentifier());
    }

    /**
     * Uses the name for both name and user-friendly name, with an empty place name and purpose,
     * access type 1, guideline flag 3, creator -1, subscription state 0 and notification setting
     * 2.
     */
    public TempChannel(long id, int channel_type, String name, PlaceIdentifier place_identifier) {
        this(id, channel_type, place_identifier.getPlaceId(), place_identifier.getPlaceType(), "",
                1, name, name, "", 3, -1,
                0, 2);
    }

    /**
     * Sets the avatar to the empty string. Passcode, recipient, nearby bounds, worldwide and
     * active fields keep Java defaults (false, 0, 0.0) unless the calling constructor sets them.
     */
    public TempChannel(long id, int channel_type, long place_id, String place_type, String place_name,
                       int access_type, String name, String user_friendly_name, String purpose,
                       int guideline_flag, long creator_id, int subscription_state, int notification_setting) {
        mId = id;
        mChannelType = channel_type;
        mPlaceId = place_id;
        mPlaceType = place_type;
        mPlaceName = place_name;
        mAccessType = access_type;
        mName = name;
        mUserFriendlyName = user_friendly_name;
        mAvatar = "";
        mPurpose = purpose;
        mGuidelineFlag = guideline_flag;
        mCreatorId = creator_id;
        mSubscriptionState = subscription_state;
        mNotificationSetting = notification_setting;
    }

    /**
     * Missing numeric keys read as 0, except guideline_flag (3), notification_setting (2) and
     * recipient_id (-1); missing doubles read as NaN. user_friendly_name falls back to name.
     */
    public TempChannel(JSONObject json) {
        this(json.optLong("id"), json.optInt("type"), json.optLong("place_id"),
                JSONUtil.optString(json, "place_type_alias"), JSONUtil.optString(json, "place_name"),
                json.optInt("access_type"), JSONUtil.optString(json, "name"),
                JSONUtil.optString(json, "user_friendly_name", JSONUtil.optString(json, "name")),
                JSONUtil.optString(json, "purpose"), json.optInt("guideline_flag", 3),
                json.optLong("creator_id"), json.optInt("subscription_state"),
                json.optInt("notification_setting", 2));
        mPasscodeValidated = json.optInt("passcode_validated") == 1;
        // Type 2 channels get their display name derived from the name and the peer's flags
        if (mChannelType == Constants.ChannelType.PRIVATE_MESSAGING) {
            // Bit 8 of my_state is passed as the blocked flag.
            assignUserFriendlyName((json.optInt("my_state") & 8) > 0,
                    json.optInt("their_flag"));
        }
        // Overwrites the empty avatar set by the delegated constructor.
        mAvatar = JSONUtil.optString(json, "image");
        mRecipientId = json.optLong("recipient_id", -1);
        mNearbyMinLatitude = json.optDouble("nearby_min_latitude");
        mNearbyMinLongitude = json.optDouble("nearby_min_longitude");
        mNearbyMaxLatitude = json.optDouble("nearby_max_latitude");
        mNearbyMaxLongitude = json.optDouble("nearby_max_longitude");
        mWorldwide = json.optInt("worldwide") == 1;
        mActive = json.optInt("active", 0) == 1;
        mActiveLastUpdated = json.optDouble("active_last_updated");
    }

    public TempChannel(Channel channel) {
        this(channel.getGlobalId(), channel.getChannelType(), channel.getPlaceId(), channel.getPlaceType(),
                channel.getPlaceName(), channel.getAccessType(), channel.getName(),
                channel.getUserFriendlyName(), channel.getPurpose(), channel.getGuidelineFlag(),
                channel.getCreatorId(), channel.getSubscriptionState(), channel.getNotificationSetting());
        mPasscodeValidated = channel.isPasscodeValidated();
        mAvatar = channel.getImage();
        mRecipientId = channel.getRecipientId();
        mNearbyMinLatitude = channel.getNearbyMinLatitude();
        mNearbyMinLongitude = channel.getNearbyMinLongitude();
        mNearbyMaxLatitude = channel.getNearbyMaxLatitude();
        mNearbyMaxLongitude = channel.getNearbyMaxLongitude();
        mWorldwide = channel.isWorldwide();
        mActive = channel.isActive();
        mActiveLastUpdated = channel.getActiveLastUpdated();
    }

    /**
     * Always trims the name. Example: name " 4711 ", not blocked, their_flag 4 (bits 1 and 2
     * clear) gives the visitor_id string formatted with "4711". The same name with their_flag 1,
     * or when blocked, or a non-numeric name, gives just the trimmed name.
     */
    private void assignUserFriendlyName(boolean blocked, int their_flag) {
        mUserFriendlyName = NumberUtil.isNumber(mName.trim()) && !blocked && ((their_flag & 3) == 0) ?
                Application.get().getString(R.string.visitor_id, mName.trim()) : mName.trim();
    }

    public PlaceIdentifier getPlaceIdentifier() {
        return new PlaceIdentifier(mPlaceId, mPlaceType);
    }

    /**
     * Tests bit 8 only, so the default flag 3 leaves strict mode off.
     */
    public boolean isStrictModeEnabled() {
        return (mGuidelineFlag & 8) > 0;
    }

    /**
     * Any setting not matched by a case falls to default and accepts notifications.
     */
    public boolean isAcceptingNotifications(boolean is_my_direct_message) {
        switch (mNotificationSetting) {
            case Constants.ServerNotificationSettings.Value.OFF:
                return false;
            case Constants.ServerNotificationSettings.Value.SPECIAL_MENTIONING:
                return is_my_direct_message;
            case Constants.ServerNotificationSettings.Value.ON:
            default:
                return true;
        }
    }

    public void setMessagePart(MessagePart part) {
        mMessagePart = part;
    }

    /**
     * Hand-off semantics: the stored part is returned once, and later calls return null until
     * setMessagePart is called again.
     */
    public MessagePart consumeMessagePart() {
        MessagePart part = mMessagePart;
        mMessagePart = null;
        return part;
    }

    @Override
    public boolean equals(Object obj) {
        // All other fields are ignored, so objects with different names or states still compare
        // equal.
        if (obj instanceof TempChannel) {
            TempChannel channel = (TempChannel) obj;
            return (channel.mId == mId) && (channel.mChannelType == mChannelType);
        } else if (obj instanceof Channel) {
            Channel channel = (Channel) obj;
            return (channel.getGlobalId() == mId) && (channel.getChannelType() == mChannelType);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the long id into an int and combines it with the type. Example: id 5, type 2 gives
        // 31*5+2 = 157. Equal id and type pairs always give equal hashes.
        return 31 * (int) (mId ^ (mId >>> 32)) + mChannelType;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly, since reads are positional;
        // booleans travel as 1 or 0 ints.
        dest.writeLong(mId);
        dest.writeInt(mChannelType);
        dest.writeLong(mPlaceId);
        dest.writeString(mPlaceType);
        dest.writeString(mPlaceName);
        dest.writeInt(mAccessType);
        dest.writeInt(mPasscodeValidated ? 1 : 0);
        dest.writeString(mName);
        dest.writeString(mUserFriendlyName);
        dest.writeString(mAvatar);
        dest.writeString(mPurpose);
        dest.writeInt(mGuidelineFlag);
        dest.writeLong(mCreatorId);
        dest.writeLong(mRecipientId);
        dest.writeDouble(mNearbyMinLatitude);
        dest.writeDouble(mNearbyMinLongitude);
        dest.writeDouble(mNearbyMaxLatitude);
        dest.writeDouble(mNearbyMaxLongitude);
        dest.writeInt(mWorldwide ? 1 : 0);
        dest.writeInt(mSubscriptionState);
        dest.writeInt(mNotificationSetting);
        dest.writeInt(mActive ? 1 : 0);
        dest.writeDouble(mActiveLastUpdated);
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    protected TempChannel(Parcel in) {
        mId = in.readLong();
        mChannelType = in.readInt();
        mPlaceId = in.readLong();
        mPlaceType = in.readString();
        mPlaceName = in.readString();
        mAccessType = in.readInt();
        mPasscodeValidated = in.readInt() == 1;
        mName = in.readString();
        mUserFriendlyName = in.readString();
        mAvatar = in.readString();
        mPurpose = in.readString();
        mGuidelineFlag = in.readInt();
        mCreatorId = in.readLong();
        mRecipientId = in.readLong();
        mNearbyMinLatitude = in.readDouble();
        mNearbyMinLongitude = in.readDouble();
        mNearbyMaxLatitude = in.readDouble();
        mNearbyMaxLongitude = in.readDouble();
        mWorldwide = in.readInt() == 1;
        mSubscriptionState = in.readInt();
        mNotificationSetting = in.readInt();
        mActive = in.readInt() == 1;
        mActiveLastUpdated = in.readDouble();
    }

    /**
     * Android uses this static Creator to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<TempChannel> CREATOR = new Creator<TempChannel>() {
        @Override
        public TempChannel createFromParcel(Parcel in) {
            return new TempChannel(in);
        }

        @Override
        public TempChannel[] newArray(int size) {
            return new TempChannel[size];
        }
    };

    /**
     * A null value makes org.json's put remove the key. So a non-positive recipient id and NaN
     * doubles are omitted, and the JSON constructor reads them back as -1 and NaN. The NaN checks
     * also keep put from throwing, since it rejects non-finite numbers.
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", mId);
            json.put("type", mChannelType);
            json.put("place_id", mPlaceId);
            json.put("place_type_alias", mPlaceType);
            json.put("place_name", mPlaceName);
            json.put("access_type", mAccessType);
            json.put("passcode_validated", mPasscodeValidated ? 1 : 0);
            json.put("name", mName);
            json.put("user_friendly_name", mUserFriendlyName);
            json.put("image", mAvatar);
            json.put("purpose", mPurpose);
            json.put("guideline_flag", mGuidelineFlag);
            json.put("creator_id", mCreatorId);
            json.put("recipient_id", (mRecipientId > 0) ? mRecipientId : null);
            json.put("nearby_min_latitude", Double.isNaN(mNearbyMinLatitude) ? null : mNearbyMinLatitude);
            json.put("nearby_min_longitude", Double.isNaN(mNearbyMinLongitude) ? null : mNearbyMinLongitude);
            json.put("nearby_max_latitude", Double.isNaN(mNearbyMaxLatitude) ? null : mNearbyMaxLatitude);
            json.put("nearby_max_longitude", Double.isNaN(mNearbyMaxLongitude) ? null : mNearbyMaxLongitude);
            json.put("worldwide", mWorldwide ? 1 : 0);
            json.put("subscription_state", mSubscriptionState);
            json.put("notification_setting", mNotificationSetting);
            json.put("active", mActive ? 1 : 0);
            json.put("active_last_updated", Double.isNaN(mActiveLastUpdated) ? null : mActiveLastUpdated);
        } catch (JSONException ignore) {}
        return json.toString();
    }

    /**
     * Passes true, so a change in passcode validation counts as noteworthy.
     */
    public static boolean doNoteworthyChangesExist(TempChannel e1, TempChannel e2) {
        return doNoteworthyChangesExist(e1, e2, true);
    }

    /**
     * Active state counts only when it changes the status color from ChatHelper, not when the raw
     * flag or timestamp changes alone. Channel type, place, user-friendly name, creator,
     * recipient, nearby bounds and worldwide are not compared. e1's name, avatar and purpose must
     * be non-null.
     */
    public static boolean doNoteworthyChangesExist(TempChannel e1, TempChannel e2, boolean acceptable_for_view) {
        return (e1.mId != e2.mId) ||
                (e1.mAccessType != e2.mAccessType) ||
                (acceptable_for_view && (e1.mPasscodeValidated != e2.mPasscodeValidated)) ||
                !e1.mName.equals(e2.mName) ||
                !e1.mAvatar.equals(e2.mAvatar) ||
                !e1.mPurpose.equals(e2.mPurpose) ||
                e1.mGuidelineFlag != e2.mGuidelineFlag ||
                (e1.mSubscriptionState != e2.mSubscriptionState) ||
                e1.mNotificationSetting != e2.mNotificationSetting ||
                ChatHelper.getActiveStatusColor(e1.mActive, e1.mActiveLastUpdated) !=
                        ChatHelper.getActiveStatusColor(e2.mActive, e2.mActiveLastUpdated);
    }

    @Override
    public String getLinkPrefix() {
        // The prefix comes from the hash_sign string resource, so it follows the app's resources.
        return Application.get().getString(R.string.hash_sign);
    }

    @Override
    public String getLinkLabel() {
        return getMentionedName();
    }

    @Override
    public String toLink() {
        // Substitutes the id and the user-friendly name into the query string; toSerializedString
        // returns this same text.
        return String.format("mask://channels?id=%s&name=%s", getId(), getMentionedName());
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getMentionedName() {
        // For private-messaging channels this may be the formatted visitor_id text, not the raw
        // name.
        return mUserFriendlyName;
    }

    @Override
    public String getImage() {
        return mAvatar;
    }

    @Override
    public String toSerializedString() {
        return toLink();
    }

}
