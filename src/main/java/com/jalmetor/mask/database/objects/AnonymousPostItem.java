/*
 * Models one row of the anonymous_post_item table and the logic around it. Rows come from three
 * sources: server JSON merged in by update, local sends built by createLocalAnonymousPostItem, and
 * cursors read through the constructors. The join queries select a second copy of the table under
 * COLUMN_PREFIX_REFERENCE_MESSAGE, so a post and the message it references can be read from one
 * cursor row. Derived values are computed on first use and cached in the instance fields:
 * recipients, readable content, mentioned channels, attachment, link preview and reference
 * message. setReferenceMessageId clears the reference cache, and getMentionedChannels depends on
 * getUserFriendlyContent having filled the channel list. The static methods query timestamps,
 * unread counts, draft attachment files, and lists or maps of items.
 */
package com.jalmetor.mask.database.objects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseHelper;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.base.BaseAnonymousPostItem;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.net.TransferStatus;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.OpenGraphObject;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AnonymousPostItem extends BaseAnonymousPostItem {

    /**
     * Prefix given to every column of the joined reference message in
     * getAnonymousPostItemsInChannelCursor and findDraftAnonymousPostItem;
     * populateReferenceMessage reads those prefixed columns back with the same value.
     */
    public static String COLUMN_PREFIX_REFERENCE_MESSAGE = "reference_message_";

    /**
     * Builds an empty item and lets update fill and save it. If the JSON carries a non-null
     * deleted_on, update deletes the item and returns early, so the returned object then holds no
     * server fields.
     */
    public static AnonymousPostItem createNewAnonymousPostItem(SQLiteOpenHelper databaseManager, 
            JSONObject jsonObject,
            Map<Long, List<AnonymousPostItemRecipient>> alreadySentAnonymousPostItemRecipients, 
            boolean setDirtyFlag) {
        AnonymousPostItem anonymousPostItem = new AnonymousPostItem(databaseManager);
        anonymousPostItem.update(
                jsonObject, alreadySentAnonymousPostItemRecipients, setDirtyFlag);
        return anonymousPostItem;
    }

    /**
     * Creates a temporary anonymous post item. This AnonymousPostItem will have a globalId before it is actually sent to the network.
     * */
    public static long createTemporaryAnonymousPostItem(TempCheckIn checkIn, TempChannel tempChannel, String content, AttachmentResource attachmentResource, List<TempAnonymousEntity> recipients, Long referenceId) {
                // A single attachment is wrapped in a singleton list, or null when there is none.
                // The item is saved at once with status transferring, and its id is returned.
                AnonymousPostItem anonymousPostItem = createLocalAnonymousPostItem(checkIn, tempChannel, content, attachmentResource == null ? null : Collections.singletonList(attachmentResource), recipients, referenceId, TransferStatus.STATUS_TRANSFERRING, true);
        return anonymousPostItem.getGlobalId();
    }

    /**
     * Used for messages that haven't been sent to the server
     */
    public static AnonymousPostItem createLocalAnonymousPostItem(TempCheckIn currentPlace, TempChannel channel, final String content, final List<AttachmentResource> attachmentResources, final List<TempAnonymousEntity> recipients, final Long replyToMessageId, final TransferStatus transferStatus, final boolean save) {
        // Uses the DatabaseManager singleton rather than a caller-supplied helper. The current
        // account's Entity row must exist, because its fields are read below to fill in the
        // sender.
        DatabaseManager databaseManager = DatabaseManager.getInstance();

        // The local id comes from the wall clock in milliseconds; the same clock reading is also
        // used for the date further down.
        long localGlobalId = System.currentTimeMillis();

        Entity mySelf = Entity.findOneByGlobalId(databaseManager, AccountManager.getInstance().getEntityId());

        AnonymousPostItem anonymousPostItem = new AnonymousPostItem(databaseManager);
        anonymousPostItem.setGlobalId(localGlobalId);
        // Place id, type and name all come from PlaceHelper for the same check-in, so recipient
        // rows created below share the place id and type.
        anonymousPostItem.setPlaceId(PlaceHelper.getPlaceIdForChat(currentPlace));
        anonymousPostItem.setPlaceType(PlaceHelper.getPlaceTypeForChat(currentPlace));
        anonymousPostItem.setPlaceName(PlaceHelper.getPlaceNameForChat(currentPlace));
        anonymousPostItem.setChannelId(channel.mId);
        // Only a positive reply id is stored; null, 0 or a negative value leaves the reference id
        // at whatever the base class holds.
        if (replyToMessageId != null && replyToMessageId > 0) {
            anonymousPostItem.setReferenceMessageId(Long.valueOf(replyToMessageId));
        }

        // Set up sender information
        anonymousPostItem.setSenderId(mySelf.getGlobalId());
        anonymousPostItem.setPhoneNumber(mySelf.getPhoneNumber());
        anonymousPostItem.setSenderName(mySelf.getFullName());
        anonymousPostItem.setEntityType(mySelf.getEntityType());
        anonymousPostItem.setImageUrl(mySelf.getImageUrl());

        anonymousPostItem.setMessageType(0);

        // Set up recipients
        if (recipients != null && !recipients.isEmpty()) {
            final int recipientsSize = recipients.size();

            String recipientIds = "";
            for (int i = 0; i < recipientsSize; i++) {
                TempAnonymousEntity recipient = recipients.get(i);

                // Counts existing recipient rows for this recipient at this place id and place
                // type. Each recipient therefore gets at most one row per place from this method;
                // an existing row is reused and not rewritten.
                long recipientCount = AnonymousPostItemRecipient.getCount(
                        databaseManager, String.format(Locale.US,
                                "%1$s = %2$d AND %3$s = %4$d AND %5$s = '%6$s'",
                                "global_id", recipient.mId,
                                "place_id",
                                anonymousPostItem.getPlaceId(),
                                "place_type",
                                anonymousPostItem.getPlaceType()));

                if (recipientCount == 0) {
                    // Create the recipient entry for the place the message is sent from.

                    AnonymousPostItemRecipient recipientItem = new AnonymousPostItemRecipient(
                            databaseManager);
                    recipientItem.setGlobalId(recipient.mId);
                    recipientItem.setAnonymousId("");
                    recipientItem.setName(recipient.getFullName());
                    recipientItem.setEntityType(recipient.mEntityType);
                    recipientItem.setTheirFlag(recipient.mTheirFlag);
                    recipientItem.setMyRelationshipState(recipient.mMyRelationshipState);
                    recipientItem.setPlaceId(anonymousPostItem.getPlaceId());
                    recipientItem.setPlaceType(anonymousPostItem.getPlaceType());

                    // Recipient rows are written here whatever the save argument is, so they exist
                    // even when the item itself is passed save false.
                    recipientItem.save();
                }

                // Builds a comma-separated id list. For recipients 5 then 9, the first pass gives
                // "5" because the string is still empty, and the second appends ",9" to give
                // "5,9".
                recipientIds += (TextUtils.isEmpty(recipientIds) ? "" : ",")
                        + recipient.mId;
            }
            anonymousPostItem.setRecipientIds(recipientIds);
        }

        // Set up content
        anonymousPostItem.setContent(content);

        if (!CollectionsUtil.isEmpty(attachmentResources)) {
            // One attachment is stored as a bare URI string; several are stored as a JSON array of
            // serialized objects. getAttachmentResource and
            // retrieveTemporaryFileAttachmentsFromDraftMessages both accept either form.
            if (attachmentResources.size() == 1) {
                AttachmentResource attachmentResource = attachmentResources.get(0);
                anonymousPostItem.setAttachments(attachmentResource.getUri().toString());
                anonymousPostItem.setAttachmentType(attachmentResource.getAttachmentType());
                anonymousPostItem.setAttachmentMetadata(attachmentResource.getAllMetadataAsJson()
                        .toString());
            } else {
                List<JSONObject> jsonResults = new ArrayList<>();
                for (AttachmentResource attachment : attachmentResources) {
                    jsonResults.add(attachment.serialize());
                }
                anonymousPostItem.setAttachments(new JSONArray(jsonResults).toString());

                // Type and metadata are taken from the first attachment only
                anonymousPostItem.setAttachmentType(attachmentResources.get(0).getAttachmentType());
                anonymousPostItem.setAttachmentMetadata(attachmentResources.get(0)
                        .getAllMetadataAsJson().toString());
            }

        }

        // Locally created items start with every flag and relationship state at zero, so
        // isNameHidden and doesPersonalRelationshipExist depend only on the sender fields copied
        // above.
        anonymousPostItem.setMyFlag(0);
        anonymousPostItem.setTheirFlag(0);
        anonymousPostItem.setMyRelationshipState(0);
        anonymousPostItem.setTheirRelationshipState(0);

        anonymousPostItem.setDate(System.currentTimeMillis());

        // Status comes from the caller; createTemporaryAnonymousPostItem passes
        // STATUS_TRANSFERRING, which makes isTransferInProgress true.
        anonymousPostItem.setTransferStatus(transferStatus.getValue());

        // The flag goes to the same save(boolean) that update calls with its setDirtyFlag
        // argument.
        anonymousPostItem.save(save);

        return anonymousPostItem;
    }

    /**
     * Cached recipients of this item.
     * **/
    private List<AnonymousPostItemRecipient> mRecipients;

    /**
     * Cache for getOpenGraphObject. On a parse failure it holds an object built from the
     * exception, so the failed parse is not retried.
     */
    private OpenGraphObject mContentLinkOpenGraphObject;

    /**
     * Cached content with recipient and channel mentions filled in.
     */
    private String mUserFriendlyContent;
    /**
     * Null until getUserFriendlyContent runs. It is then replaced by a fresh list each time the
     * readable content is computed.
     */
    private List<TempChannel> mMentionedChannels;

    /**
     * Cache for getAttachmentResource, built from the attachments, type and metadata columns.
     */
    private AttachmentResource mAttachmentResource;

    /**
     * True once a lookup of the reference message has been made, even when it found nothing, so a
     * missing reference is not queried again. setReferenceMessageId clears it when the id changes.
     */
    private boolean mReferenceMessageAlreadyFetched;

    private AnonymousPostItem mReferenceMessage;

    public AnonymousPostItem(SQLiteOpenHelper databaseManager) {
        super(databaseManager);
    }

    // Database methods
    public AnonymousPostItem(SQLiteOpenHelper dbHelper, Cursor cursor, boolean queryResultsContainAllColumns) {
        // Passes the row straight to the base class, which reads the columns; no reference message
        // is read from the cursor.
        super(dbHelper, cursor, queryResultsContainAllColumns);
    }

    public AnonymousPostItem(SQLiteOpenHelper dbHelper, Cursor cursor, boolean queryResultsContainAllColumns, String columnPrefix) {
        // Reads columns under the given prefix without populating the reference message.
        // populateReferenceMessage uses this form to build the referenced item itself.
        this(dbHelper, cursor, queryResultsContainAllColumns, columnPrefix, false);
    }

    /**
     * With populateReference true, the cursor must come from a query that also selects the
     * reference_message_ prefixed columns; getColumnIndexOrThrow fails otherwise.
     */
    public AnonymousPostItem(SQLiteOpenHelper dbHelper, Cursor cursor, boolean queryResultsContainAllColumns, String columnPrefix, boolean populateReference) {
        super(dbHelper, cursor, queryResultsContainAllColumns, columnPrefix);

        if (populateReference) {
            populateReferenceMessage(cursor, COLUMN_PREFIX_REFERENCE_MESSAGE);
        }
    }

    /**
     * Merges server JSON into this item and saves it. Most keys fall back to the current value
     * when absent, but id, worldwide and attachment_type do not, so a missing key resets them to 0
     * or false.
     */
    public void update(JSONObject jsonObject,
            Map<Long, List<AnonymousPostItemRecipient>> alreadySentAnonymousPostItemRecipients,
            boolean setDirtyFlag) {

        // isNull is true for a missing key as well as an explicit null, so only a present,
        // non-null deleted_on deletes. When it does, no other field is touched.
        if (!jsonObject.isNull("deleted_on")) {
            // We want to delete AnonymousPostItem if it comes with a deleted_on
            // value
            delete(setDirtyFlag);
            return;
        }

        setGlobalId(jsonObject.optLong("id"));
        setPlaceName(JSONUtil.optString(jsonObject, "place_name",
                getPlaceName()));
        setLatitude(jsonObject.optDouble("latitude", getLatitude()));
        setLongitude(jsonObject.optDouble("longitude", getLongitude()));
        setNearbyMinLatitude(jsonObject.optDouble("nearby_min_latitude",
                getNearbyMinLatitude()));
        setNearbyMinLongitude(jsonObject.optDouble("nearby_min_longitude",
                getNearbyMinLongitude()));
        setNearbyMaxLatitude(jsonObject.optDouble("nearby_max_latitude",
                getNearbyMaxLatitude()));
        setNearbyMaxLongitude(jsonObject.optDouble("nearby_max_longitude",
                getNearbyMaxLongitude()));
        // Only the number 1 sets worldwide; a missing key reads as 0 and clears a previously set
        // value.
        setWorldwide((jsonObject.optInt("worldwide") == 1));

        setPlaceId(jsonObject.optLong("place_id", getPlaceId()));
        // The place type is read from the key place_type_alias, not place_type.
        setPlaceType(JSONUtil.optString(jsonObject, "place_type_alias", getPlaceType()));
        setChannelId(jsonObject.optLong("channel_id", getChannelId()));
        setChannelCreatorId(jsonObject.optLong("channel_creator_id",
                getChannelCreatorId()));
        setReferenceMessageId(jsonObject.optLong("reference_message_id",
                getReferenceMessageId()));
        setSenderId(jsonObject.optLong("sender_id", getSenderId()));
        setEmail(JSONUtil.optString(jsonObject, "email", getEmail()));
        setPhoneNumber(JSONUtil.optString(jsonObject, "phone_number",
                getPhoneNumber()));
        setSenderName(JSONUtil.optString(jsonObject, "name",
                getSenderName()));
        setEntityType(jsonObject.optLong("entity_type", getEntityType()));
        setImageUrl(JSONUtil.optString(jsonObject, "image",
                getImageUrl()));
        setExpertiseId(jsonObject.optLong("expertise_id", getExpertiseId()));
        setExpertiseName(JSONUtil.optString(jsonObject, "expertise_name",
                getExpertiseName()));
        setGender(jsonObject.optInt("gender", getGender()));

        setMessageType(jsonObject.optInt("message_type", getMessageType()));
        setContent(JSONUtil.optString(jsonObject, "content", getContent()));

        // Recipients
        if (!jsonObject.isNull("recipient_ids")
                && !jsonObject.isNull("recipients_info")) {
            setRecipientIds(JSONUtil.optString(jsonObject,
                    "recipient_ids"));
            // recipients_info is read as a string and then parsed. Malformed JSON is swallowed
            // after the recipient ids have already been replaced, so the ids can change while the
            // recipient rows stay as they were.
            try {
                JSONArray jsonResults = new JSONArray(JSONUtil.optString(jsonObject,
                        "recipients_info"));
                updateRecipients(jsonResults, alreadySentAnonymousPostItemRecipients);
            } catch (JSONException e) {
            }
        }

        setAttachments(JSONUtil.optString(jsonObject, "attachment",
                getAttachments()));
        // There is no fallback for this key; a missing attachment_type becomes 0, which
        // getAttachmentResource treats as type 1.
        setAttachmentType(jsonObject.optInt("attachment_type"));
        setAttachmentMetadata(JSONUtil.optString(jsonObject, "attachment_metadata", getAttachmentMetadata()));

        setMyFlag(jsonObject.optInt("my_flag", getMyFlag()));
        setTheirFlag(jsonObject.optInt("their_flag", getTheirFlag()));
        setMyRelationshipState(jsonObject.optInt("my_state", getMyRelationshipState()));
        setTheirRelationshipState(jsonObject.optInt("their_state", getTheirRelationshipState()));
        setTotalVotes(jsonObject.optInt("total_votes", getTotalVotes()));
        setMyVote(jsonObject.optInt("my_vote", getMyVote()));
        
        setDate(jsonObject.optDouble("date", getDate()));
        setLastUpdated(jsonObject.optDouble("last_updated", getLastUpdated()));

        // Saved once, after every field, including recipients, has been applied.
        save(setDirtyFlag);
    }

    /**
     * The map is keyed by recipient id and holds that recipient's rows, one per place. It is
     * supplied by the caller and filled in here, so posts processed later in the same batch find
     * rows inserted for earlier ones. For example, two posts at one place both naming recipient 7:
     * the first inserts a row and adds it to the list, and the second finds it by place.
     */
    private void updateRecipients(JSONArray recipients, Map<Long, List<AnonymousPostItemRecipient>> alreadySentAnonymousPostItemRecipients) {
        final int jsonArrayLength    = recipients.length();

        for (int i = 0; i < jsonArrayLength; i++) {
            final JSONObject recipientJSONObject = recipients.optJSONObject(i);

            final long recipientId               = recipientJSONObject.optLong("id");
            List<AnonymousPostItemRecipient> alreadySentRecipients = alreadySentAnonymousPostItemRecipients.get(recipientId);

            if (alreadySentRecipients == null) {
                alreadySentRecipients = new ArrayList<>();
                // The new list is put into the caller's map before anything is added to it, so
                // later additions are visible to the caller.
                alreadySentAnonymousPostItemRecipients.put(recipientId, alreadySentRecipients);
            }

            AnonymousPostItemRecipient alreadySentRecipient = null;

            for (AnonymousPostItemRecipient anonymousPostItemRecipient : alreadySentRecipients) {
                // A row matches on place id and a case-insensitive comparison of place type; the
                // first match ends the search.
                if (anonymousPostItemRecipient.getPlaceId() == getPlaceId() && anonymousPostItemRecipient.getPlaceType().equalsIgnoreCase(getPlaceType())) {
                    alreadySentRecipient = anonymousPostItemRecipient;
                    break;
                }
            }

            // insertOrUpdate is given this item's place identifier, and its result is added to the
            // list so it can be matched for later posts.
            if (alreadySentRecipient == null) {
                // Entity Recipient with the same place id is not found. Create
                // a new one

                alreadySentRecipients.add(AnonymousPostItemRecipient
                        .insertOrUpdate(getDatabaseManager(),
                                recipientJSONObject,
                                getPlaceIdentifier(), false));
            } else {
                // Entry with the same place id exists already. We should update
                // it

                if (alreadySentRecipient.getSaveCount() == 0) {
                    // An existing row is updated only when its getSaveCount() is 0; otherwise the
                    // JSON for it is ignored.
                    alreadySentRecipient.update(recipientJSONObject,
                            getPlaceIdentifier(), false);
                }
            }
        }
    }

    private void populateReferenceMessage(Cursor cursor, final String columnPrefix) {
        // The reference id is read from the unprefixed column of the main row, while the
        // referenced item's own columns carry the prefix.
        long referenceMessageId = cursor.getLong(cursor.getColumnIndex("reference_message_id"));

        // Both checks must pass: the post names a reference, and the LEFT JOIN actually found that
        // row, since an unmatched join leaves the prefixed columns null. The flag is set either
        // way, so getReferenceMessage will not query again when the row was missing.
        if (referenceMessageId > 0 && cursor.getLong(cursor.getColumnIndexOrThrow(columnPrefix + "global_id")) > 0) {
            // Built through the four-argument constructor, which does not populate references, so
            // only one level of reference is read.
            mReferenceMessage = new AnonymousPostItem(getDatabaseManager(), cursor, false, columnPrefix);
        }
        mReferenceMessageAlreadyFetched = true;
    }

    /**
     * Loads the referenced item by global id on first call and caches it, including a null result
     * when the id is 0 or no row exists.
     */
    public AnonymousPostItem getReferenceMessage() {
        if (!mReferenceMessageAlreadyFetched) {
            if (getReferenceMessageId() > 0) {
                mReferenceMessage = AnonymousPostItem.findOneByGlobalId(getDatabaseManager(), getReferenceMessageId());
            }
            mReferenceMessageAlreadyFetched = true;
        }
        return mReferenceMessage;
    }

    @Override
    public void setReferenceMessageId(long referenceMessageId) {
        // The comparison must run before the super call, because getReferenceMessageId still
        // returns the old value here. Setting the same id keeps the cached message.
        if (getReferenceMessageId() != referenceMessageId) {
            mReferenceMessageAlreadyFetched = false;
            mReferenceMessage = null;
        }
        super.setReferenceMessageId(referenceMessageId);
    }

    public String getUserFriendlySenderName() {
        return getUserFriendlySenderName(true);
    }

    /**
     * Three outcomes in order. A hidden name gives the visitor_id string formatted with the
     * trimmed sender name. Otherwise, if the current account is the sender and includeYouIfSelf is
     * true, it gives you_title. Otherwise it gives the trimmed sender name.
     */
    public String getUserFriendlySenderName(boolean includeYouIfSelf) {

        return isNameHidden() ? Application.get().getString(
                R.string.visitor_id, getSenderName().trim())
                : getSenderId() == AccountManager.getInstance().getEntityId()
                        && includeYouIfSelf ? Application
                        .get().getString(R.string.you_title)
                        : getSenderName().trim();
    }

    /**
     * Computed on the first call and returned from the cache afterwards; getMentionedChannels
     * relies on this call to fill the channel list.
     */
    public String getUserFriendlyContent() {
        if (mUserFriendlyContent == null) {
            if (hasRecipients() || getContent().matches("(?s).*\\[mask://\\d+\\].*")) {
                mUserFriendlyContent = populateContentWithRecipients(getContent());
            } else {
                mUserFriendlyContent = getContent();
            }

            // A new list is made before ChannelHelper.populateContent is handed it below; if the
            // content has no channel link it stays empty rather than null.
            mMentionedChannels = new ArrayList<>();
            final String channelPattern = String.format(Locale.US, "mask://channels?id=%s&name=%s".replace("?", "\\?"), "\\d+", String.format(Locale.US, "[%s]+", "\\w\\d-_!?"));

            // Channel links count only when preceded by '#'. The whole string is matched, across
            // line breaks.
            if (mUserFriendlyContent.matches(String.format("(?s).*#%s.*", channelPattern))) {
                mUserFriendlyContent = populateContentWithChannels(mUserFriendlyContent);
            }
        }
        return mUserFriendlyContent;
    }

    private boolean isNameHidden() {
        // Hidden only when all three hold: the trimmed name is numeric, there is no personal
        // relationship, and neither of the two lowest bits of their flag is set. For example,
        // theirFlag 4 gives 4 & 3 = 0 and can hide, while theirFlag 2 gives 2 and never does.
        return NumberUtil.isNumber(getSenderName().trim())
                && !doesPersonalRelationshipExist()
                && (getTheirFlag() & 3) == 0;
    }

    public List<AnonymousPostItemRecipient> getRecipients() {
        // Queried once, only when recipient ids are present; otherwise an empty list is cached.
        // The cached list is returned on later calls.
        if (mRecipients == null) {
            mRecipients = (hasRecipients()) ? AnonymousPostItemRecipient.findAllRecipients(getDatabaseManager(), AnonymousPostItem.this) : new ArrayList<AnonymousPostItemRecipient>();
        }
        return mRecipients;
    }

    public boolean hasRecipients() {
        return (!TextUtils.isEmpty(getRecipientIds()));
    }

    private String populateContentWithRecipients(String content) {
        // Builds a lookup from the cached recipients, so calling this loads them through
        // getRecipients if needed.
        return AnonymousPostItemRecipientHelper.populateContent(content, AnonymousPostItemRecipientHelper.createRecipientMap(getRecipients()));
    }

    private String populateContentWithChannels(String content) {
        return ChannelHelper.populateContent(content, mMentionedChannels);
    }

    public List<TempChannel> getMentionedChannels() {
        // Running getUserFriendlyContent is what creates and fills the list, so this never returns
        // null.
        if (mMentionedChannels == null) {
            getUserFriendlyContent();
        }

        return mMentionedChannels;
    }

    public AttachmentResource getAttachmentResource() {
        // Empty attachments give null without touching the cache; otherwise the first built
        // resource is reused.
        if (TextUtils.isEmpty(getAttachments())) {
            return null;
        }

        if (mAttachmentResource != null) {
            return mAttachmentResource;
        }

        // A missing attachment type (0) is treated as type 1
        int attachmentType = (getAttachmentType() == 0) ? 1 : getAttachmentType();

        // Several attachments are stored as a JSON array; the first one's uri is used
        String attachments = getAttachments();
        // This is the JSON-array form written for several attachments. The first element's "uri"
        // is used. If the array is empty, its first element is not an object, or it has no "uri",
        // the raw string is kept; malformed JSON also keeps the raw string.
        if (attachments.trim().startsWith("[")) {
            try {
                JSONObject firstAttachment = new JSONArray(attachments).optJSONObject(0);
                if (firstAttachment != null) {
                    attachments = firstAttachment.optString("uri", attachments);
                }
            } catch (JSONException e) {
            }
        }

        mAttachmentResource = new AttachmentResource(Uri.parse(attachments), attachmentType);

        // Metadata is optional; empty or malformed metadata leaves the resource with only its URI
        // and type.
        try {
            if (!TextUtils.isEmpty(getAttachmentMetadata())) {
                mAttachmentResource.populateMetadata(new JSONObject(getAttachmentMetadata()));
            }
        } catch (JSONException e) {
        }

        return mAttachmentResource;
    }

    public OpenGraphObject getOpenGraphObject() {
        // Empty link data gives null. Otherwise the object is parsed once and cached, whether the
        // parse succeeded or not.
        if (TextUtils.isEmpty(getContentLinkGraphObject())) {
            return null;
        }
        if (mContentLinkOpenGraphObject != null) {
            return mContentLinkOpenGraphObject;
        }

        try {
            JSONObject jsonObject = new JSONObject(getContentLinkGraphObject());
            mContentLinkOpenGraphObject = new OpenGraphObject(jsonObject);
        } catch (JSONException e) {
            mContentLinkOpenGraphObject = new OpenGraphObject(e);
        }

        return mContentLinkOpenGraphObject;
    }

    public PlaceIdentifier getPlaceIdentifier() {
        // A new identifier is built on each call from the current place id and type.
        return new PlaceIdentifier(getPlaceId(), getPlaceType());
    }

    public boolean doesPersonalRelationshipExist() {
        long myEntityId = AccountManager.getInstance().getEntityId();
        // True when the current account sent the post, or when the bit with value 8 is set in my
        // relationship state. For example, state 9 gives 9 & 8 = 8, which is true; state 7 gives
        // 0, which is false.
        return ((getSenderId() == myEntityId)
                || ((getMyRelationshipState() & 8) > 0));
    }

    public boolean isTransferred() {
        // Both sent and validated count as transferred; isTransferInProgress checks only the
        // transferring status.
        return getTransferStatus() == TransferStatus.STATUS_SENT.getValue() || getTransferStatus() == TransferStatus.STATUS_VALIDATED.getValue();
    }

    public boolean isTransferInProgress() {
        return getTransferStatus() == TransferStatus.STATUS_TRANSFERRING.getValue();
    }

    public boolean hasExpertise() {
        // Needs both a positive expertise id and a non-empty name.
        return (getExpertiseId() > 0 && !TextUtils.isEmpty(getExpertiseName()));
    }

    // Database Queries
    public static double retrieveMostRecentLastUpdatedTime(final LatLng location) {
        // Returns the newest last_updated among rows whose nearby box contains the point, or which
        // are worldwide. Locale.US keeps '.' as the decimal separator in %f, which prints six
        // decimals; for example, latitude 10.5 is written as 10.500000.
        final SQLiteDatabase database = DatabaseManager.getInstance().getReadableDatabase();

        final Cursor cursor = database.query("anonymous_post_item", new String[] { "last_updated" },
            String.format(Locale.US, "(%1$s <= %2$f AND %3$s >= %4$f AND %5$s <= %6$f AND %7$s >= %8$f) OR worldwide == 1",
                "nearby_min_latitude", location.latitude,
                "nearby_max_latitude", location.latitude,
                "nearby_min_longitude", location.longitude,
                "nearby_max_longitude", location.longitude), null, null, null,
                "last_updated DESC", "1");

        // On an empty result, moveToFirst leaves the cursor after the last row, so 0 is returned;
        // the cursor is closed in both cases.
        cursor.moveToFirst();
        final double lastUpdatedTime = cursor.isAfterLast() ? 0 : cursor.getDouble(cursor.getColumnIndex("last_updated"));
        cursor.close();

        return lastUpdatedTime;
    }

    public static double retrieveMostRecentLastUpdatedTime(final PlaceIdentifier placeIdentifier) {
        final SQLiteDatabase database = DatabaseManager.getInstance().getReadableDatabase();

        // The place id is concatenated into the SQL while the place type is bound as an argument.
        final Cursor cursor = database.query("anonymous_post_item", new String[] { "last_updated" },
                "place_id = " + placeIdentifier.getPlaceId() + " AND place_type = ?",
                new String[] { String.valueOf(placeIdentifier.getPlaceType()) }, null, null,
                "last_updated DESC", "1");

        cursor.moveToFirst();
        final double lastUpdatedTime = cursor.isAfterLast() ? 0 : cursor.getDouble(cursor.getColumnIndex("last_updated"));
        cursor.close();

        return lastUpdatedTime;
    }

    public static double retrieveMostRecentLastUpdatedTime(final long channelId) {
        final SQLiteDatabase database = DatabaseManager.getInstance().getReadableDatabase();

        // Newest last_updated in the channel, or 0 when it has no rows.
        final Cursor cursor = database.query("anonymous_post_item", new String[] { "last_updated" },
            "channel_id = " + channelId, null, null, null,
                "last_updated DESC", "1");

        cursor.moveToFirst();
        final double lastUpdatedTime = cursor.isAfterLast() ? 0: cursor.getDouble(cursor.getColumnIndex("last_updated"));
        cursor.close();

        return lastUpdatedTime;
    }

    public static double retrieveOldestMessageTime(final long channelId) {
        final SQLiteDatabase database = DatabaseManager.getInstance().getReadableDatabase();

        // Earliest date in the channel, or 0 when it has no rows. The variable name aside, the
        // value read is the date column.
        final Cursor cursor = database.query("anonymous_post_item", new String[] { "date" },
            "channel_id = " + channelId, null, null, null,
                "date ASC", "1");

        cursor.moveToFirst();
        final double lastUpdatedTime = cursor.isAfterLast() ? 0: cursor.getDouble(cursor.getColumnIndex("date"));
        cursor.close();

        return lastUpdatedTime;
    }

    public static double retrieveOldestMessageTime(final long channelId, final Set<Long> myMessagesGlobalIds) {
        final SQLiteDatabase database = DatabaseManager.getInstance().getReadableDatabase();

        // Same as the channel-only form, but restricted to rows whose global id is in the given
        // set.
        final Cursor cursor = database.query("anonymous_post_item", new String[] { "date" }, "channel_id = " + channelId
                + " AND global_id IN (" + convertCollectionToSQLList(myMessagesGlobalIds) + ")", null, null, null,
                "date ASC", "1");

        cursor.moveToFirst();
        final double lastUpdatedTime = cursor.isAfterLast() ? 0: cursor.getDouble(cursor.getColumnIndex("date"));
        cursor.close();

        return lastUpdatedTime;
    }

    /**
     * Counts the number of un-viewed channel anonymous post items newer than the last viewed time that were sent by
     * others and have been validated.
     * 
     * @param channelId
     *            Channel to query from.
     * @param lastViewedRelationshipTime
     *            The latest time the user has seen the messages for this channel.
     * @return Returns the number of un-viewed anonymous post items.
     */
    public static long retrieveUnseenChannelAnonymousPostItemCount(final long channelId, final double lastViewedRelationshipTime) {
        // %f writes the last viewed time with six decimals, so values are compared after rounding
        // to that precision. Only validated items count here, while the unread variant also
        // accepts sent ones.
        return getCount(DatabaseManager.getInstance(), String.format(Locale.US, "%s = %d AND %s > %f AND %s != %d AND %s = %d", "channel_id", channelId, "date", lastViewedRelationshipTime,
                "sender_id", AccountManager.getInstance().getEntityId(), "transfer_status", TransferStatus.STATUS_VALIDATED.getValue()));
    }

    /**
     * Counts the number of unread channel anonymous post items whose date is greater than the channel's last viewed time,
     * that were sent by others and have been sent or validated.
     * 
     * @param channel
     *            Channel to query from.
     * @return Returns the number of unread anonymous post items.
     */
    public static long retrieveUnreadChannelAnonymousPostItemCount(final Channel channel) {
        // Reads the last viewed time from the channel object itself, and counts both sent and
        // validated statuses.
        return getCount(DatabaseManager.getInstance(), String.format(Locale.US, "%s = %d AND %s > %f AND %s != %d AND (%s = %d OR %s = %d)", "channel_id", channel.getGlobalId(),
                "date", channel.getLastViewedTime(), "sender_id", AccountManager.getInstance().getEntityId(), "transfer_status",
                 TransferStatus.STATUS_SENT.getValue(), "transfer_status",
                TransferStatus.STATUS_VALIDATED.getValue()));
    }

    /**
     * Gets all files attached to a draft anonymous post item that is in temporary storage
     *
     * Note: We expect files in temporary storage to have the <code>mask_temporary_external_content_</code> prefix.
     */
    public static List<Uri> retrieveTemporaryFileAttachmentsFromDraftMessages() {
        // Draft rows are pre-filtered with a LIKE pattern on the prefix built by likeEscapeString,
        // then each row's attachments value is expanded into URIs.
        final List<Uri> attachments = new ArrayList<>();

        final SQLiteDatabase database = DatabaseManager.getInstance().getReadableDatabase();
        final Cursor cursor = database.query("anonymous_post_item", new String[] { "attachments" },
                String.format(Locale.US, "%s = %d AND %s LIKE %s ", "transfer_status",
                        TransferStatus.STATUS_DRAFT.getValue(), "attachments",
                        DatabaseHelper.likeEscapeString("mask_temporary_external_content_", '\\', true, true)), null, null, null, null);

        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return attachments;
        }

        while (!cursor.isAfterLast()) {
            String uriPathForImageAttachment = cursor.getString(cursor.getColumnIndex("attachments"));
            try {
                // A JSON array yields each element's "uri" that contains the prefix. A value that
                // is not an array raises JSONException or ClassCastException, and the whole string
                // is then taken as one URI, relying on the LIKE filter alone.
                JSONArray jsonResults = (JSONArray) new JSONTokener(uriPathForImageAttachment).nextValue();
                final int jsonResultsLength = jsonResults.length();

                for (int i = 0; i < jsonResultsLength; i++) {
                    JSONObject jsonObject = jsonResults.optJSONObject(i);
                    uriPathForImageAttachment =  JSONUtil.optString(jsonObject, "uri", "");
                    if (uriPathForImageAttachment.contains("mask_temporary_external_content_")) {
                        attachments.add(Uri.parse(uriPathForImageAttachment));
                    }
                }
            } catch (JSONException | ClassCastException e) {
                // Not a JSON array: the column holds a single URI
                attachments.add(Uri.parse(uriPathForImageAttachment));
            }

            // Advances after every row, including rows handled by the catch, so the loop ends at
            // the cursor's end.
            cursor.moveToNext();
        }

        cursor.close();
        return attachments;
    }

    // Queries
    public static Cursor getAnonymousPostItemsInChannelCursor(TempChannel tempChannel, int limit) {
        // Selects the main table's columns unprefixed and a self-joined copy under the alias
        // reference_message with the reference prefix. Rows can then be read with the constructor
        // that populates the reference.
        String allColumnsNamesSubQuery2 = AnonymousPostItem.convertToSelectColumns(AnonymousPostItem.ALL_COLUMN_NAMES, "anonymous_post_item", "") + ", " + AnonymousPostItem.convertToSelectColumns(AnonymousPostItem.ALL_COLUMN_NAMES, "reference_message", COLUMN_PREFIX_REFERENCE_MESSAGE);

        // Rank comes first; date only orders rows of equal rank.
        final String orderByClause = String.format(Locale.US, "%s.%s DESC, %s.%s DESC", "anonymous_post_item", "rank", "anonymous_post_item", "date");
        // The LEFT JOIN keeps posts whose reference is missing. Drafts are excluded, and at most
        // limit rows are returned.
        final String whereClause = String.format(Locale.US, "SELECT %s FROM %s LEFT JOIN %s AS %s ON (%s.%s=%s.%s) WHERE %s.%s = %d AND %s.%s != %d ORDER BY %s LIMIT %d",
                allColumnsNamesSubQuery2, "anonymous_post_item", "anonymous_post_item", "reference_message", "anonymous_post_item", "reference_message_id", "reference_message", "global_id",
                "anonymous_post_item", "channel_id", tempChannel.mId,
                "anonymous_post_item", "transfer_status", TransferStatus.STATUS_DRAFT.getValue(),
                orderByClause, limit);


        Cursor cursor = DatabaseManager.getInstance().getReadableDatabase().rawQuery(whereClause, null);

        cursor.moveToFirst();
        // The cursor is returned open and on its first row; the caller must read and close it.
        return cursor;
    }

    public static Cursor getAnonymousPostItemsContainingAttachments(long channelId, String orderedStringCSVForPriority, final String orderColumn, final int limit) {
        final SQLiteDatabase database = DatabaseManager.getInstance().getReadableDatabase();
        // The caller's string is inserted verbatim, in parentheses, as an extra condition.
        // LENGTH(TRIM()) excludes rows whose attachments are empty or only whitespace.
        final Cursor cursor = database.query("anonymous_post_item", AnonymousPostItem.ALL_COLUMN_NAMES,
                String.format(Locale.US, "%s = %d AND LENGTH(TRIM(%s)) > 0 AND (%s)", "channel_id",
                        channelId, "attachments", orderedStringCSVForPriority), null, null, null,
                orderColumn, String.valueOf(limit));

        cursor.moveToFirst();
        return cursor;
    }

    // Queries that return a collection of certain objects
    public static List<AnonymousPostItem> findAnonymousPostItemsByGlobalIds(SQLiteOpenHelper databaseManager, Set<Long> globalIds, String orderClause) {
        final List<AnonymousPostItem> anonymousPostItems = new ArrayList<>();

        final SQLiteDatabase database = databaseManager.getReadableDatabase();
        // Items are returned in the order given by orderClause; a null clause leaves the order to
        // SQLite.
        final Cursor cursor = database.query("anonymous_post_item", AnonymousPostItem.ALL_COLUMN_NAMES,
                "global_id IN (" + convertCollectionToSQLList(globalIds) + ")", null, null, null, orderClause);

        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            return anonymousPostItems;
        }

        while (!cursor.isAfterLast()) {
            anonymousPostItems.add(new AnonymousPostItem(databaseManager, cursor, false));
            cursor.moveToNext();
        }

        cursor.close();
        return anonymousPostItems;
    }

    // Queries that return one object
    public static AnonymousPostItem findDraftAnonymousPostItem(SQLiteOpenHelper databaseManager, long channelId) {
        // Uses the same joined select as the channel cursor so the draft's reply target is read
        // along with it.
        String allColumnsNamesSubQuery2 = AnonymousPostItem.convertToSelectColumns(AnonymousPostItem.ALL_COLUMN_NAMES, "anonymous_post_item", "") + ", " + AnonymousPostItem.convertToSelectColumns(AnonymousPostItem.ALL_COLUMN_NAMES, "reference_message", COLUMN_PREFIX_REFERENCE_MESSAGE);

        final String orderByClause = String.format(Locale.US, "%s.%s DESC", "anonymous_post_item", "date");

        // Picks the newest draft in the channel by date; LIMIT 1 means any older drafts are
        // ignored.
        final String whereClause = String.format(Locale.US, "SELECT %s FROM %s LEFT JOIN %s AS %s ON (%s.%s=%s.%s) WHERE %s.%s = %d AND %s.%s = %d ORDER BY %s LIMIT 1",
                 allColumnsNamesSubQuery2, "anonymous_post_item", "anonymous_post_item", "reference_message", "anonymous_post_item",  "reference_message_id", "reference_message",  "global_id",
                "anonymous_post_item",  "channel_id", channelId,
                "anonymous_post_item", "transfer_status", TransferStatus.STATUS_DRAFT.getValue(),
                orderByClause);

        Cursor cursor = DatabaseManager.getInstance().getReadableDatabase().rawQuery(whereClause, null);

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        // The empty prefix reads the main columns, and true makes the constructor also read the
        // joined reference columns.
        AnonymousPostItem draftAnonymousPostItem = new AnonymousPostItem(databaseManager, cursor, false, "", true);
        cursor.close();

        return draftAnonymousPostItem;
    }

    public static AnonymousPostItem findLastAnonymousPostItem(SQLiteOpenHelper databaseManager, long channelId) {
        final SQLiteDatabase database = databaseManager.getReadableDatabase();
        // Newest item in the channel by date, of any transfer status, including drafts; null when
        // the channel has no rows.
        final Cursor cursor = database.query("anonymous_post_item", AnonymousPostItem.ALL_COLUMN_NAMES, "channel_id = " + channelId, null, null, null,
                "date DESC", "1");

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        }

        AnonymousPostItem lastAnonymousPostItem = new AnonymousPostItem(databaseManager, cursor, false);
        cursor.close();

        return lastAnonymousPostItem;
    }

    // Maps
    public static Map<Long, AnonymousPostItem> createAnonymousPostItemsMapByGlobalIds(SQLiteOpenHelper databaseManager, Set<Long> ids, String orderClause) {
        final Map<Long, AnonymousPostItem> anonymousPostItems = new HashMap<>();

        final SQLiteDatabase database = databaseManager.getReadableDatabase();
        final Cursor cursor =
                database.query("anonymous_post_item", AnonymousPostItem.ALL_COLUMN_NAMES, "global_id IN (" + convertCollectionToSQLList(ids) + ")", null, null, null,
                        orderClause);

        cursor.moveToFirst();

        if (cursor.isAfterLast()) {
            cursor.close();
            return anonymousPostItems;
        }
        while (!cursor.isAfterLast()) {
            AnonymousPostItem anonymousPostItem = new AnonymousPostItem(databaseManager, cursor, false);
            // Keyed by global id; if two rows shared one, the later row in orderClause order would
            // replace the earlier.
            anonymousPostItems.put(anonymousPostItem.getGlobalId(), anonymousPostItem);
            cursor.moveToNext();
        }

        cursor.close();
        return anonymousPostItems;
    }
}
