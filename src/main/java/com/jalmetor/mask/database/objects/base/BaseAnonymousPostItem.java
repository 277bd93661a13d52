/*
 * Maps one row of the anonymous_post_item SQLite table to a mutable object with one field per
 * column, on top of PersistentObject's id, dirty and complete flags. A row comes in through
 * hydrate, which reads the cursor's current row, optionally with a column-name prefix so the same
 * table can be read from a joined or aliased query. The row goes back out through
 * getContentValues. Every setter marks the object dirty, and a successful hydrate clears that flag
 * at its end. The rank column is not read from the cursor: it is recomputed from the transfer
 * status whenever that status is assigned, so the two stored values stay consistent. Static
 * helpers count rows, delete by id and load one row by global id, each opening the database
 * through the helper passed in.
 */
package com.jalmetor.mask.database.objects.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.jalmetor.mask.database.PersistentObject;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.net.TransferStatus;

import org.json.JSONObject;

/**
 * Abstract base holding the column state; findOneByGlobalId builds the concrete AnonymousPostItem
 * from a cursor. Fields are private, so subclasses reach them only through these getters and
 * setters, which keep the dirty flag and the rank in step.
 */
public abstract class BaseAnonymousPostItem extends PersistentObject {

    /**
     * Default for every text field in initNewObject, so a freshly initialised object holds no null
     * strings until a setter or hydrate puts one there.
     */
    private static final String EMPTY_STRING = "";
	/**
	 * Base of getCount; a where clause, when given, is appended after " WHERE ". COUNT(_id) counts
	 * rows whose _id is not NULL.
	 */
	private static final String COUNT_STATEMENT = "SELECT COUNT(_id) FROM anonymous_post_item";
	/**
	 * The %s receives the full prefixed alias that failed, for example "post__id" when the prefix
	 * is "post_", so the message shows the exact name looked up.
	 */
	private static final String ERROR_MSG_HYDRATE = "Error fetching column '%s' from table 'anonymous_post_item'";
	private static final String ERROR_MSG_CLOSED_CURSOR = "Tried to hydrate AnonymousPostItem from closed cursor.";

	/**
	 * Stored in the rank column and derived only in assignRankFromTransferStatus. Numerically
	 * DRAFT (-1) < SENT (0) < SENDING < FAILED, with the last two at the top of the int range. An
	 * ascending order on rank therefore places drafts first, sent items next, and in-flight and
	 * failed items after all of them.
	 */
	interface Rank{
        int DRAFT = -1;
        int SENT = 0;
        int SENDING = Integer.MAX_VALUE - 1 ;
        int FAILED = Integer.MAX_VALUE ;
    }

	public static final String TABLE_NAME = "anonymous_post_item";

	/* Name of simple columns */
	public static final String F_ID = "_id";
	public static final String F_GLOBAL_ID = "global_id";
	public static final String F_PLACE_ID = "place_id";
    public static final String F_PLACE_TYPE = "place_type";
    public static final String F_PLACE_NAME = "place_name";
    public static final String F_CHANNEL_ID = "channel_id";
    public static final String F_CHANNEL_CREATOR_ID = "channel_creator_id";
    public static final String F_LATITUDE = "latitude";
    public static final String F_LONGITUDE = "longitude";
    public static final String F_NEARBY_MIN_LATITUDE = "nearby_min_latitude";
	public static final String F_NEARBY_MIN_LONGITUDE = "nearby_min_longitude";
    public static final String F_NEARBY_MAX_LATITUDE = "nearby_max_latitude";
	public static final String F_NEARBY_MAX_LONGITUDE = "nearby_max_longitude";
    public static final String F_WORLDWIDE = "worldwide";
    public static final String F_REFERENCE_MESSAGE_ID = "reference_message_id";
    public static final String F_REFERENCE_MESSAGE_HIDDEN = "reference_message_hidden";
    public static final String F_SENDER_ID = "sender_id";
    public static final String F_EMAIL = "email";
    public static final String F_PHONE_NUMBER = "phone_number";
    public static final String F_SENDER_NAME = "sender_name";
    public static final String F_ENTITY_TYPE = "entity_type";
    public static final String F_IMAGE_URL = "image_url";
    public static final String F_EXPERTISE_ID = "expertise_id";
    public static final String F_EXPERTISE_NAME = "expertise_name";
    public static final String F_GENDER = "gender";
    public static final String F_RECIPIENT_IDS = "recipient_ids";
    public static final String F_MESSAGE_TYPE = "message_type";
    public static final String F_CONTENT = "content";
    public static final String F_ATTACHMENTS = "attachments";
    public static final String F_ATTACHMENT_TYPE = "attachment_type";
    public static final String F_ATTACHMENT_METADATA = "attachment_metadata";
    public static final String F_CONTENT_LINK_GRAPH_OBJECT = "content_link_graph_object";
    public static final String F_MY_FLAG = "my_flag";
    public static final String F_THEIR_FLAG = "their_flag";
    public static final String F_MY_REL_STATE = "my_relationship_state";
    public static final String F_THEIR_REL_STATE = "their_relationship_state";
    public static final String F_TOTAL_VOTES = "total_votes";
    public static final String F_MY_VOTE = "my_vote";
    public static final String F_DATE = "date";
    public static final String F_LAST_UPDATED = "last_updated";
    public static final String F_TRANSFER_STATUS = "transfer_status";
    public static final String F_RANK = "rank";


    /**
     * Projection used by findOneByGlobalId. Its order differs from the field order (nearby max
     * latitude comes before nearby min longitude), which does no harm because hydrate finds each
     * column by name, not by position. It includes rank, which hydrate does not read.
     */
    public static final String[] ALL_COLUMN_NAMES = new String[] {
        F_ID, F_GLOBAL_ID, F_PLACE_ID, F_PLACE_TYPE, F_PLACE_NAME, F_CHANNEL_ID, F_CHANNEL_CREATOR_ID, F_LATITUDE, F_LONGITUDE, F_NEARBY_MIN_LATITUDE, F_NEARBY_MAX_LATITUDE, F_NEARBY_MIN_LONGITUDE, F_NEARBY_MAX_LONGITUDE, F_WORLDWIDE, F_REFERENCE_MESSAGE_ID, F_REFERENCE_MESSAGE_HIDDEN, F_SENDER_ID, F_EMAIL, F_PHONE_NUMBER, F_SENDER_NAME, F_ENTITY_TYPE, F_IMAGE_URL, F_EXPERTISE_ID, F_EXPERTISE_NAME, F_GENDER, F_RECIPIENT_IDS, F_MESSAGE_TYPE, F_CONTENT, F_ATTACHMENTS, F_ATTACHMENT_TYPE, F_ATTACHMENT_METADATA, F_CONTENT_LINK_GRAPH_OBJECT, F_MY_FLAG, F_THEIR_FLAG, F_MY_REL_STATE, F_THEIR_REL_STATE, F_TOTAL_VOTES, F_MY_VOTE, F_DATE, F_LAST_UPDATED, F_TRANSFER_STATUS, F_RANK
	};
	
    private long mGlobalId;

    private long mPlaceId;

    private String mPlaceType;

    private String mPlaceName;

    private long mChannelId;

    private long mChannelCreatorId;

    private double mLatitude;

    private double mLongitude;

    private double mNearbyMinLatitude;

	private double mNearbyMinLongitude;

    private double mNearbyMaxLatitude;

	private double mNearbyMaxLongitude;

    /**
     * Written through ContentValues as a Boolean, which Android binds as 1 or 0; hydrate turns it
     * back with an == 1 test.
     */
    private boolean mWorldwide;

    /**
     * Starts at -1 in initNewObject, unlike the other ids, which start at 0.
     */
    private long mReferenceMessageId;

    private boolean mReferenceMessageHidden;

    private long mSenderId;

    private String mEmail;

    private String mPhoneNumber;

    private String mSenderName;

    private long mEntityType;

    private String mImageUrl;

    private long mExpertiseId;

    private String mExpertiseName;

    private int mGender;

    private String mRecipientIds;

    private int mMessageType;

    private String mContent;

    private String mAttachments;

    private int mAttachmentType;

    private String mAttachmentMetadata;

    private String mContentLinkGraphObject;

    private int mMyFlag;

    private int mTheirFlag;

    private int mMyRelationshipState;

    private int mTheirRelationshipState;

    private int mTotalVotes;

    private int mMyVote;

    /**
     * Kept as a double, although initNewObject fills it from System.currentTimeMillis(), a long
     * count of milliseconds; it is read and written as a double column.
     */
    private double mDate;

    private double mLastUpdated;

    private int mTransferStatus;

    /**
     * Never set directly from outside; assignRankFromTransferStatus writes it each time
     * mTransferStatus is assigned, so it always matches the current status.
     */
    private int mRank;

    /**
     * Builds an object bound to pHelper without reading any row; the superclass sets the starting
     * state.
     */
    public BaseAnonymousPostItem(SQLiteOpenHelper pHelper) {
        super(pHelper);
    }
	
	/**
	 * Hands the cursor and the flag to the superclass constructor. findOneByGlobalId uses this
	 * form with false.
	 */
	public BaseAnonymousPostItem(SQLiteOpenHelper pHelper, Cursor pCursor, boolean pIsClosed) {
		super(pHelper, pCursor, pIsClosed);
	}
	
	/**
	 * Unlike the two-argument cursor constructor, this one calls the prefixed hydrate itself and
	 * passes pIsClosed as allowMissingFields. With prefix "post_", the id is read from column
	 * "post__id" and the global id from "post_global_id".
	 */
	public BaseAnonymousPostItem(SQLiteOpenHelper pHelper, Cursor pCursor, boolean pIsClosed, String pPrefix) {
		super(pHelper);
		this.hydrate(pCursor, pIsClosed, pPrefix);
	}
	
	/**
	 * Resets every column field to its default by assigning the fields directly rather than
	 * through the setters, so this does not mark the object dirty. Text fields become empty
	 * strings, numbers become 0, and the reference message id becomes -1.
	 */
	@Override
	protected void initNewObject() {
		super.initNewObject();
        mGlobalId = 0;

        mPlaceId = 0;

        mPlaceType = EMPTY_STRING;

        mPlaceName = EMPTY_STRING;

        mChannelId = 0;

        mChannelCreatorId = 0;

        mLatitude = 0;

        mLongitude = 0;

        mNearbyMinLatitude = 0;

		mNearbyMinLongitude = 0;

        mNearbyMaxLatitude = 0;

		mNearbyMaxLongitude = 0;

        mWorldwide = false;

        mReferenceMessageId = -1;

        mReferenceMessageHidden = false;

        mSenderId = 0;

        mEmail = EMPTY_STRING;

        mPhoneNumber = EMPTY_STRING;

        mSenderName = EMPTY_STRING;

        mEntityType = 0;

        mImageUrl = EMPTY_STRING;

        mExpertiseId = 0;

        mExpertiseName = EMPTY_STRING;

        mGender = 0;

        mRecipientIds = EMPTY_STRING;

        mMessageType = 0;

        mContent = EMPTY_STRING;

        mAttachments = EMPTY_STRING;

        mAttachmentType = 0;

        mAttachmentMetadata = EMPTY_STRING;

        mContentLinkGraphObject = EMPTY_STRING;

        mMyFlag = 0;

        mTheirFlag = 0;

        mMyRelationshipState = 0;

        mTheirRelationshipState = 0;

        mTotalVotes = 0;

        mMyVote = 0;

        // The date and last-updated values come from two separate clock reads, so they can differ
        // by a millisecond.
        mDate = System.currentTimeMillis();

        mLastUpdated = System.currentTimeMillis();

        // The status has to be assigned before the rank call below, because that method reads
        // mTransferStatus; reversing the two lines would derive the rank from the previous status.
        mTransferStatus = TransferStatus.STATUS_VALIDATED.getValue();
        assignRankFromTransferStatus();

	}
	
    /**
     * Returns the shared static array itself, so a caller that writes into it changes the
     * projection for every other user, including findOneByGlobalId.
     */
    public String[] getAllColumnNames() {
        return ALL_COLUMN_NAMES;
    }
	
    /**
     * An empty prefix makes every alias the bare column name, for example "_id".
     */
    @Override  
    public void hydrate(Cursor pCursor, boolean allowMissingFields) {
    	this.hydrate(pCursor, allowMissingFields, "");
    }
    
	/**
	 * Reads the cursor's current row, so the caller must have positioned it first. Each column is
	 * found by prefixed name with getColumnIndexOrThrow, and any exception from the lookup or the
	 * read is caught. When allowMissingFields is false, the first failing column aborts the method
	 * with a PersistentObjectHydrateException that names it, and the columns before it stay
	 * assigned. When it is true, the field keeps its previous value, the object is marked
	 * incomplete, and reading goes on with the next column.
	 */
	public void hydrate(Cursor pCursor, boolean allowMissingFields, String pPrefix) {
		// Checked up front so that a closed cursor fails with one clear message instead of a
		// per-column error.
		if (pCursor.isClosed()) {
			throw new PersistentObjectHydrateException(ERROR_MSG_CLOSED_CURSOR);
		}
		// Each alias is the prefix followed by the column name; with prefix "a." the id column is
		// looked up as "a._id".
		final String idAlias = pPrefix + F_ID;

		try {
			// setId comes from the superclass, which holds the row id used with getIdColumnName.
			this.setId(pCursor.getLong(pCursor.getColumnIndexOrThrow(idAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, idAlias), e);
			}
			// This method only ever sets the complete flag to false; nothing in it sets the flag
			// back to true.
			this.setIsComplete(false);
		}
		final String globalIdAlias = pPrefix + F_GLOBAL_ID;

		try {
			this.setGlobalId(pCursor.getLong(pCursor.getColumnIndexOrThrow(globalIdAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, globalIdAlias), e);
			}
			this.setIsComplete(false);
		}
		final String placeIdAlias = pPrefix + F_PLACE_ID;

		try {
			this.setPlaceId(pCursor.getLong(pCursor.getColumnIndexOrThrow(placeIdAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, placeIdAlias), e);
			}
			this.setIsComplete(false);
		}
		final String placeTypeAlias = pPrefix + F_PLACE_TYPE;

		try {
			this.setPlaceType(pCursor.getString(pCursor.getColumnIndexOrThrow(placeTypeAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, placeTypeAlias), e);
			}
			this.setIsComplete(false);
		}
		final String placeNameAlias = pPrefix + F_PLACE_NAME;

		try {
			this.setPlaceName(pCursor.getString(pCursor.getColumnIndexOrThrow(placeNameAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, placeNameAlias), e);
			}
			this.setIsComplete(false);
		}
		final String channelIdAlias = pPrefix + F_CHANNEL_ID;

		try {
			this.setChannelId(pCursor.getLong(pCursor.getColumnIndexOrThrow(channelIdAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, channelIdAlias), e);
			}
			this.setIsComplete(false);
		}
		final String channelCreatorIdAlias = pPrefix + F_CHANNEL_CREATOR_ID;

		try {
			this.setChannelCreatorId(pCursor.getLong(pCursor.getColumnIndexOrThrow(channelCreatorIdAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, channelCreatorIdAlias), e);
			}
			this.setIsComplete(false);
		}
		final String latitudeAlias = pPrefix + F_LATITUDE;

		try {
			this.setLatitude(pCursor.getDouble(pCursor.getColumnIndexOrThrow(latitudeAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, latitudeAlias), e);
			}
			this.setIsComplete(false);
		}
		final String longitudeAlias = pPrefix + F_LONGITUDE;

		try {
			this.setLongitude(pCursor.getDouble(pCursor.getColumnIndexOrThrow(longitudeAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, longitudeAlias), e);
			}
			this.setIsComplete(false);
		}
		final String nearbyMinLatitudeAlias = pPrefix + F_NEARBY_MIN_LATITUDE;

		try {
			this.setNearbyMinLatitude(pCursor.getDouble(pCursor.getColumnIndexOrThrow(nearbyMinLatitudeAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, nearbyMinLatitudeAlias), e);
			}
			this.setIsComplete(false);
		}
		final String nearbyMinLongitudeAlias = pPrefix + F_NEARBY_MIN_LONGITUDE;

		try {
			this.setNearbyMinLongitude(pCursor.getDouble(pCursor.getColumnIndexOrThrow(nearbyMinLongitudeAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, nearbyMinLongitudeAlias), e);
			}
			this.setIsComplete(false);
		}
		final String nearbyMaxLatitudeAlias = pPrefix + F_NEARBY_MAX_LATITUDE;

		try {
			this.setNearbyMaxLatitude(pCursor.getDouble(pCursor.getColumnIndexOrThrow(nearbyMaxLatitudeAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, nearbyMaxLatitudeAlias), e);
			}
			this.setIsComplete(false);
		}
		final String nearbyMaxLongitudeAlias = pPrefix + F_NEARBY_MAX_LONGITUDE;

		try {
			this.setNearbyMaxLongitude(pCursor.getDouble(pCursor.getColumnIndexOrThrow(nearbyMaxLongitudeAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, nearbyMaxLongitudeAlias), e);
			}
			this.setIsComplete(false);
		}
		final String worldwideAlias = pPrefix + F_WORLDWIDE;

		try {
			// SQLite keeps booleans as integers, so only a stored 1 yields true; 0, and any other
			// value such as 2, yields false.
			this.setWorldwide(pCursor.getInt(pCursor.getColumnIndexOrThrow(worldwideAlias)) == 1);
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, worldwideAlias), e);
			}
			this.setIsComplete(false);
		}
		final String referenceMessageIdAlias = pPrefix + F_REFERENCE_MESSAGE_ID;

		try {
			this.setReferenceMessageId(pCursor.getLong(pCursor.getColumnIndexOrThrow(referenceMessageIdAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, referenceMessageIdAlias), e);
			}
			this.setIsComplete(false);
		}
		final String referenceMessageHiddenAlias = pPrefix + F_REFERENCE_MESSAGE_HIDDEN;

		try {
			// Same 1-or-0 decoding as the worldwide column.
			this.setReferenceMessageHidden(pCursor.getInt(pCursor.getColumnIndexOrThrow(referenceMessageHiddenAlias)) == 1);
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, referenceMessageHiddenAlias), e);
			}
			this.setIsComplete(false);
		}
		final String senderIdAlias = pPrefix + F_SENDER_ID;

		try {
			this.setSenderId(pCursor.getLong(pCursor.getColumnIndexOrThrow(senderIdAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, senderIdAlias), e);
			}
			this.setIsComplete(false);
		}
		final String emailAlias = pPrefix + F_EMAIL;

		try {
			this.setEmail(pCursor.getString(pCursor.getColumnIndexOrThrow(emailAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, emailAlias), e);
			}
			this.setIsComplete(false);
		}
		final String phoneNumberAlias = pPrefix + F_PHONE_NUMBER;

		try {
			this.setPhoneNumber(pCursor.getString(pCursor.getColumnIndexOrThrow(phoneNumberAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, phoneNumberAlias), e);
			}
			this.setIsComplete(false);
		}
		final String senderNameAlias = pPrefix + F_SENDER_NAME;

		try {
			this.setSenderName(pCursor.getString(pCursor.getColumnIndexOrThrow(senderNameAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, senderNameAlias), e);
			}
			this.setIsComplete(false);
		}
		final String entityTypeAlias = pPrefix + F_ENTITY_TYPE;

		try {
			this.setEntityType(pCursor.getLong(pCursor.getColumnIndexOrThrow(entityTypeAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, entityTypeAlias), e);
			}
			this.setIsComplete(false);
		}
		final String imageUrlAlias = pPrefix + F_IMAGE_URL;

		try {
			this.setImageUrl(pCursor.getString(pCursor.getColumnIndexOrThrow(imageUrlAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, imageUrlAlias), e);
			}
			this.setIsComplete(false);
		}
		final String expertiseIdAlias = pPrefix + F_EXPERTISE_ID;

		try {
			this.setExpertiseId(pCursor.getLong(pCursor.getColumnIndexOrThrow(expertiseIdAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, expertiseIdAlias), e);
			}
			this.setIsComplete(false);
		}
		final String expertiseNameAlias = pPrefix + F_EXPERTISE_NAME;

		try {
			this.setExpertiseName(pCursor.getString(pCursor.getColumnIndexOrThrow(expertiseNameAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, expertiseNameAlias), e);
			}
			this.setIsComplete(false);
		}
		final String genderAlias = pPrefix + F_GENDER;

		try {
			this.setGender(pCursor.getInt(pCursor.getColumnIndexOrThrow(genderAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, genderAlias), e);
			}
			this.setIsComplete(false);
		}
		final String recipientIdsAlias = pPrefix + F_RECIPIENT_IDS;

		try {
			this.setRecipientIds(pCursor.getString(pCursor.getColumnIndexOrThrow(recipientIdsAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, recipientIdsAlias), e);
			}
			this.setIsComplete(false);
		}
		final String messageTypeAlias = pPrefix + F_MESSAGE_TYPE;

		try {
			this.setMessageType(pCursor.getInt(pCursor.getColumnIndexOrThrow(messageTypeAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, messageTypeAlias), e);
			}
			this.setIsComplete(false);
		}
		final String contentAlias = pPrefix + F_CONTENT;

		try {
			this.setContent(pCursor.getString(pCursor.getColumnIndexOrThrow(contentAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, contentAlias), e);
			}
			this.setIsComplete(false);
		}
		final String attachmentsAlias = pPrefix + F_ATTACHMENTS;

		try {
			this.setAttachments(pCursor.getString(pCursor.getColumnIndexOrThrow(attachmentsAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, attachmentsAlias), e);
			}
			this.setIsComplete(false);
		}
		final String attachmentTypeAlias = pPrefix + F_ATTACHMENT_TYPE;

		try {
			this.setAttachmentType(pCursor.getInt(pCursor.getColumnIndexOrThrow(attachmentTypeAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, attachmentTypeAlias), e);
			}
			this.setIsComplete(false);
		}
		final String attachmentMetadataAlias = pPrefix + F_ATTACHMENT_METADATA;

		try {
			this.setAttachmentMetadata(pCursor.getString(pCursor.getColumnIndexOrThrow(attachmentMetadataAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, attachmentMetadataAlias), e);
			}
			this.setIsComplete(false);
		}
		final String contentLinkGraphObjectAlias = pPrefix + F_CONTENT_LINK_GRAPH_OBJECT;

		try {
			this.setContentLinkGraphObject(pCursor.getString(pCursor.getColumnIndexOrThrow(contentLinkGraphObjectAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, contentLinkGraphObjectAlias), e);
			}
			this.setIsComplete(false);
		}
		final String myFlagAlias = pPrefix + F_MY_FLAG;

		try {
			this.setMyFlag(pCursor.getInt(pCursor.getColumnIndexOrThrow(myFlagAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, myFlagAlias), e);
			}
			this.setIsComplete(false);
		}
		final String theirFlagAlias = pPrefix + F_THEIR_FLAG;

		try {
			this.setTheirFlag(pCursor.getInt(pCursor.getColumnIndexOrThrow(theirFlagAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, theirFlagAlias), e);
			}
			this.setIsComplete(false);
		}
		final String myRelationshipStateAlias = pPrefix + F_MY_REL_STATE;

		try {
			this.setMyRelationshipState(pCursor.getInt(pCursor.getColumnIndexOrThrow(myRelationshipStateAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, myRelationshipStateAlias), e);
			}
			this.setIsComplete(false);
		}
		final String theirRelationshipStateAlias = pPrefix + F_THEIR_REL_STATE;

		try {
			this.setTheirRelationshipState(pCursor.getInt(pCursor.getColumnIndexOrThrow(theirRelationshipStateAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, theirRelationshipStateAlias), e);
			}
			this.setIsComplete(false);
		}
		final String totalVotesAlias = pPrefix + F_TOTAL_VOTES;

		try {
			this.setTotalVotes(pCursor.getInt(pCursor.getColumnIndexOrThrow(totalVotesAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, totalVotesAlias), e);
			}
			this.setIsComplete(false);
		}
		final String myVoteAlias = pPrefix + F_MY_VOTE;

		try {
			this.setMyVote(pCursor.getInt(pCursor.getColumnIndexOrThrow(myVoteAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, myVoteAlias), e);
			}
			this.setIsComplete(false);
		}
		final String dateAlias = pPrefix + F_DATE;

		try {
			// Read with getDouble to match the double field, even though new objects fill it from
			// the clock in milliseconds.
			this.setDate(pCursor.getDouble(pCursor.getColumnIndexOrThrow(dateAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, dateAlias), e);
			}
			this.setIsComplete(false);
		}
		final String lastUpdatedAlias = pPrefix + F_LAST_UPDATED;

		try {
			this.setLastUpdated(pCursor.getDouble(pCursor.getColumnIndexOrThrow(lastUpdatedAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, lastUpdatedAlias), e);
			}
			this.setIsComplete(false);
		}
		final String transferStatusAlias = pPrefix + F_TRANSFER_STATUS;

		try {
			// The rank column is not read at all; setTransferStatus recomputes mRank from this
			// value, so a stored rank that disagrees with the stored status is replaced in memory.
			this.setTransferStatus(pCursor.getInt(pCursor.getColumnIndexOrThrow(transferStatusAlias)));
		}
		catch (Exception e) {
			if (!allowMissingFields) {
				e.printStackTrace();
				throw new PersistentObjectHydrateException(	String.format(ERROR_MSG_HYDRATE, transferStatusAlias), e);
			}
			this.setIsComplete(false);
		}
		// Every setter above marked the object dirty, so this final step is what leaves a freshly
		// loaded object clean. If an exception ends the method early, this line is not reached and
		// the dirty flag stays set.
		this.setIsDirty(false);
	}

	/**
	 * JSON input is always rejected with UnsupportedOperationException, whatever
	 * allowMissingFields is; only cursor hydration fills this object.
	 */
	@Override
    public void hydrate(JSONObject pJson, boolean allowMissingFields) {
        throw new UnsupportedOperationException("Hydrating a persistent object through json is not supported");
    }

    /**
     * Produces the values for an insert or update keyed by column name. F_ID is not included, so
     * the id is handled outside this map. The rank is included, written as the value last derived
     * from the transfer status.
     */
    @Override
	public ContentValues getContentValues() {
		// 14 is only the starting capacity; ContentValues grows to hold all the columns put below.
		final ContentValues cv = new ContentValues(14);

        cv.put(F_GLOBAL_ID, mGlobalId);

        cv.put(F_PLACE_ID, mPlaceId);

        cv.put(F_PLACE_TYPE, mPlaceType);

        cv.put(F_PLACE_NAME, mPlaceName);

        cv.put(F_CHANNEL_ID, mChannelId);

        cv.put(F_CHANNEL_CREATOR_ID, mChannelCreatorId);

        cv.put(F_LATITUDE, mLatitude);

        cv.put(F_LONGITUDE, mLongitude);

        cv.put(F_NEARBY_MIN_LATITUDE, mNearbyMinLatitude);

		cv.put(F_NEARBY_MIN_LONGITUDE, mNearbyMinLongitude);

        cv.put(F_NEARBY_MAX_LATITUDE, mNearbyMaxLatitude);

		cv.put(F_NEARBY_MAX_LONGITUDE, mNearbyMaxLongitude);

        // ContentValues keeps this as a Boolean, which Android binds as 1 or 0, the form hydrate
        // decodes.
        cv.put(F_WORLDWIDE, mWorldwide);

        cv.put(F_REFERENCE_MESSAGE_ID, mReferenceMessageId);

        cv.put(F_REFERENCE_MESSAGE_HIDDEN, mReferenceMessageHidden);

        cv.put(F_SENDER_ID, mSenderId);

        cv.put(F_EMAIL, mEmail);

        cv.put(F_PHONE_NUMBER, mPhoneNumber);

        cv.put(F_SENDER_NAME, mSenderName);

        cv.put(F_ENTITY_TYPE, mEntityType);

        cv.put(F_IMAGE_URL, mImageUrl);

        cv.put(F_EXPERTISE_ID, mExpertiseId);

        cv.put(F_EXPERTISE_NAME, mExpertiseName);

        cv.put(F_GENDER, mGender);

        cv.put(F_RECIPIENT_IDS, mRecipientIds);

        cv.put(F_MESSAGE_TYPE, mMessageType);

        cv.put(F_CONTENT, mContent);

        cv.put(F_ATTACHMENTS, mAttachments);

        cv.put(F_ATTACHMENT_TYPE, mAttachmentType);

        cv.put(F_ATTACHMENT_METADATA, mAttachmentMetadata);

        cv.put(F_CONTENT_LINK_GRAPH_OBJECT, mContentLinkGraphObject);

        cv.put(F_MY_FLAG, mMyFlag);

        cv.put(F_THEIR_FLAG, mTheirFlag);

        cv.put(F_MY_REL_STATE, mMyRelationshipState);

        cv.put(F_THEIR_REL_STATE, mTheirRelationshipState);

        cv.put(F_TOTAL_VOTES, mTotalVotes);

        cv.put(F_MY_VOTE, mMyVote);

        cv.put(F_DATE, mDate);

        cv.put(F_LAST_UPDATED, mLastUpdated);

        cv.put(F_TRANSFER_STATUS, mTransferStatus);

        // Written even though hydrate never reads it back; its value always follows from
        // mTransferStatus through assignRankFromTransferStatus.
        cv.put(F_RANK, mRank);

		return cv;
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	@Override
	public String getIdColumnName() {
		return F_ID;
	}

	/**
	 * Always returns null, so callers that serialise to JSON get nothing from this class and must
	 * handle null.
	 */
	@Override
	public JSONObject getJSONObject() {
		return null;
	}
	
	/**
	 * Counts every row in the table by passing no where clause.
	 */
	public static long getCount(SQLiteOpenHelper pHelper) {
		return getCount(pHelper, null);
	}
	
	/**
	 * Compiles a one-off statement on the readable database and returns the single long it yields.
	 * pWhereClause is appended as raw SQL text without binding, so it must already be valid SQL.
	 * For example "rank = -1" runs "SELECT COUNT(_id) FROM anonymous_post_item WHERE rank = -1".
	 */
	public static long getCount(SQLiteOpenHelper pHelper, String pWhereClause) {
		final SQLiteStatement countQuery;

		if (pWhereClause == null) {
			countQuery = pHelper.getReadableDatabase().compileStatement(COUNT_STATEMENT);
		} else {
			countQuery = pHelper.getReadableDatabase()
					.compileStatement(COUNT_STATEMENT + " WHERE " + pWhereClause);
		}

		final long count = countQuery.simpleQueryForLong();
		// Closes the compiled statement once the count has been taken, because each call compiles
		// a new statement.
		countQuery.close();

		return count;
	}

	/**
	 * True exactly when the unfiltered count is 0.
	 */
	public static boolean isTableEmpty(SQLiteOpenHelper pHelper) {
		return getCount(pHelper, null) == 0;
	}
	
	/**
	 * Returns the number of rows removed. With id 5, pNotEqual false builds "_id = 5" and deletes
	 * at most that one row, while true builds "_id <> 5" and deletes every row except row 5, or
	 * every row if no row has that id.
	 */
	public static int deleteById(SQLiteOpenHelper pHelper, long id, boolean pNotEqual) {
		final SQLiteDatabase database = pHelper.getWritableDatabase();

		return database.delete(TABLE_NAME, F_ID + (pNotEqual ? " <> " : " = ") + id, null);
	}

    public long getGlobalId() {
        return mGlobalId;
    }

    /**
     * All setters follow this pattern: store the value, then mark the object dirty. The dirty flag
     * is set even when the new value equals the old one.
     */
    public void setGlobalId(long pGlobalId) {
        mGlobalId = pGlobalId;
        setIsDirty(true);
    }

	/**
	 * Queries with limit "1" on an equality against the global id, with the id number concatenated
	 * into the selection. If several rows share the global id, only one is returned, and with no
	 * order given which one is not defined. Returns null when nothing matches.
	 */
	public static AnonymousPostItem findOneByGlobalId(SQLiteOpenHelper pHelper, long id) {
		final Cursor cursor = pHelper.getReadableDatabase().query(TABLE_NAME, ALL_COLUMN_NAMES,
				F_GLOBAL_ID + " = " + id, null, null, null, null, "1");
		AnonymousPostItem item = null;

		// On an empty result, moveToFirst finds no row and isAfterLast reports true, so the item
		// stays null.
		cursor.moveToFirst();

		if (!cursor.isAfterLast()) {
			// The constructor copies the row's values into fields, so the item remains usable
			// after the cursor is closed below.
			item = new AnonymousPostItem(pHelper, cursor, false);
		}
		cursor.close();

		return item;
	}

    public long getPlaceId() {
        return mPlaceId;
    }

    public void setPlaceId(long pPlaceId) {
        mPlaceId = pPlaceId;
        setIsDirty(true);
    }

    public String getPlaceType() {
        return mPlaceType;
    }

    public void setPlaceType(String pPlaceType) {
        mPlaceType = pPlaceType;
        setIsDirty(true);
    }

    public String getPlaceName() {
        return mPlaceName;
    }

    public void setPlaceName(String pPlaceName) {
        mPlaceName = pPlaceName;
        setIsDirty(true);
    }

    public long getChannelId() {
        return mChannelId;
    }

    public void setChannelId(long pChannelId) {
        mChannelId = pChannelId;
        setIsDirty(true);
    }

    public long getChannelCreatorId() {
        return mChannelCreatorId;
    }

    public void setChannelCreatorId(long pChannelCreatorId) {
        mChannelCreatorId = pChannelCreatorId;
        setIsDirty(true);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double pLatitude) {
        mLatitude = pLatitude;
        setIsDirty(true);
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double pLongitude) {
        mLongitude = pLongitude;
        setIsDirty(true);
    }

    public double getNearbyMinLatitude() {
        return mNearbyMinLatitude;
    }

    public void setNearbyMinLatitude(double pNearbyMinLatitude) {
        mNearbyMinLatitude = pNearbyMinLatitude;
        setIsDirty(true);
    }

    public double getNearbyMinLongitude() {
		return mNearbyMinLongitude;
	}

	public void setNearbyMinLongitude(double pNearbyMinLongitude) {
		mNearbyMinLongitude = pNearbyMinLongitude;
        setIsDirty(true);
	}

    public double getNearbyMaxLatitude() {
        return mNearbyMaxLatitude;
    }

    public void setNearbyMaxLatitude(double pNearbyMaxLatitude) {
        mNearbyMaxLatitude = pNearbyMaxLatitude;
        setIsDirty(true);
    }

    public double getNearbyMaxLongitude() {
		return mNearbyMaxLongitude;
	}

	public void setNearbyMaxLongitude(double pNearbyMaxLongitude) {
		mNearbyMaxLongitude = pNearbyMaxLongitude;
        setIsDirty(true);
	}

    public boolean isWorldwide() {
        return mWorldwide;
    }

    public void setWorldwide(boolean pWorldwide) {
        mWorldwide = pWorldwide;
        setIsDirty(true);
    }

    public long getReferenceMessageId() {
        return mReferenceMessageId;
    }

    public void setReferenceMessageId(long pReferenceMessageId) {
        mReferenceMessageId = pReferenceMessageId;
        setIsDirty(true);
    }

    public boolean isReferenceMessageHidden() {
        return mReferenceMessageHidden;
    }

    public void setReferenceMessageHidden(boolean pReferenceMessageHidden) {
        mReferenceMessageHidden = pReferenceMessageHidden;
        setIsDirty(true);
    }

    public long getSenderId() {
        return mSenderId;
    }

    public void setSenderId(long pSenderId) {
        mSenderId = pSenderId;
        setIsDirty(true);
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String pEmail) {
        mEmail = pEmail;
        setIsDirty(true);
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String pPhoneNumber) {
        mPhoneNumber = pPhoneNumber;
        setIsDirty(true);
    }

    public String getSenderName() {
        return mSenderName;
    }

    public void setSenderName(String pSenderName) {
        mSenderName = pSenderName;
        setIsDirty(true);
    }

    public long getEntityType() {
        return mEntityType;
    }

    public void setEntityType(long pEntityType) {
        mEntityType = pEntityType;
        setIsDirty(true);
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String pImageUrl) {
        mImageUrl = pImageUrl;
        setIsDirty(true);
    }

    public long getExpertiseId() {
        return mExpertiseId;
    }

    public void setExpertiseId(long pExpertiseId) {
        mExpertiseId = pExpertiseId;
        setIsDirty(true);
    }

    public String getExpertiseName() {
        return mExpertiseName;
    }

    public void setExpertiseName(String pExpertiseName) {
        mExpertiseName = pExpertiseName;
        setIsDirty(true);
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int pGender) {
        mGender = pGender;
        setIsDirty(true);
    }

    public String getRecipientIds() {
        return mRecipientIds;
    }

    public void setRecipientIds(String pRecipientIds) {
        mRecipientIds = pRecipientIds;
        setIsDirty(true);
    }

    public int getMessageType() {
        return mMessageType;
    }

    public void setMessageType(int pMessageType) {
        mMessageType = pMessageType;
        setIsDirty(true);
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String pContent) {
        mContent = pContent;
        setIsDirty(true);
    }

    public String getAttachments() {
        return mAttachments;
    }

    public void setAttachments(String pAttachments) {
        mAttachments = pAttachments;
        setIsDirty(true);
    }

    public int getAttachmentType() {
        return mAttachmentType;
    }

    public void setAttachmentType(int pAttachmentType) {
        mAttachmentType = pAttachmentType;
        setIsDirty(true);
    }

    public String getAttachmentMetadata() {
        return mAttachmentMetadata;
    }

    /**
     * Protected, unlike the other setters, so code outside subclasses and this package cannot set
     * it; hydrate still fills it from the cursor.
     */
    protected void setAttachmentMetadata(String pAttachmentMetadata) {
        mAttachmentMetadata = pAttachmentMetadata;
        setIsDirty(true);
    }

    public String getContentLinkGraphObject() {
        return mContentLinkGraphObject;
    }

    public void setContentLinkGraphObject(String pContentLinkGraphObject) {
        mContentLinkGraphObject = pContentLinkGraphObject;
        setIsDirty(true);
    }

    public int getMyFlag() {
        return mMyFlag;
    }

    public void setMyFlag(int pMyFlag) {
        mMyFlag = pMyFlag;
        setIsDirty(true);
    }

    public int getTheirFlag() {
        return mTheirFlag;
    }

    public void setTheirFlag(int pTheirFlag) {
        mTheirFlag = pTheirFlag;
        setIsDirty(true);
    }

    public int getMyRelationshipState() {
        return mMyRelationshipState;
    }

    public void setMyRelationshipState(int pMyRelationshipState) {
        mMyRelationshipState = pMyRelationshipState;
        setIsDirty(true);
    }

    public int getTheirRelationshipState() {
        return mTheirRelationshipState;
    }

    public void setTheirRelationshipState(int pTheirRelationshipState) {
        mTheirRelationshipState = pTheirRelationshipState;
        setIsDirty(true);
    }

    public int getTotalVotes() {
        return mTotalVotes;
    }

    public void setTotalVotes(int pTotalVotes) {
        mTotalVotes = pTotalVotes;
        setIsDirty(true);
    }

    public int getMyVote() {
        return mMyVote;
    }

    public void setMyVote(int pMyVote) {
        mMyVote = pMyVote;
        setIsDirty(true);
    }

    public double getDate() {
        return mDate;
    }

    public void setDate(double pDate) {
        mDate = pDate;
        setIsDirty(true);
    }

    public double getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(double pLastUpdated) {
        mLastUpdated = pLastUpdated;
        setIsDirty(true);
    }

    public int getTransferStatus() {
        return mTransferStatus;
    }

    /**
     * The rank is recomputed before the dirty mark. This keeps the pair consistent for every
     * caller, including hydrate and initNewObject.
     */
    public void setTransferStatus(int pTransferStatus) {
        mTransferStatus = pTransferStatus;
        assignRankFromTransferStatus();
        setIsDirty(true);
    }

    /**
     * Maps the transfer status to a rank by testing values in order. A status equal to
     * STATUS_FAILED's value gives Rank.FAILED (Integer.MAX_VALUE), STATUS_TRANSFERRING gives
     * SENDING (Integer.MAX_VALUE - 1), and STATUS_DRAFT gives DRAFT (-1). Any other value,
     * including one that matches no TransferStatus, falls to the last branch and gives SENT (0).
     */
    private void assignRankFromTransferStatus(){
        if(mTransferStatus == TransferStatus.STATUS_FAILED.getValue()){
            mRank = Rank.FAILED;
        }else if(mTransferStatus == TransferStatus.STATUS_TRANSFERRING.getValue()){
            mRank = Rank.SENDING;
        }else if(mTransferStatus == TransferStatus.STATUS_DRAFT.getValue()){
            mRank = Rank.DRAFT;
        }else{
            mRank = Rank.SENT;
        }
    }
	
}
