/*
 * Builds a parcelable in-memory view of an anonymous post, either from a database row or from a
 * server JSON object, and passes it between components through a Parcel. mOriginalContent keeps
 * the raw text, while mContent holds the rendered text after recipient placeholders and channel
 * mentions are substituted. The JSON path does that substitution itself and fills
 * mMentionedChannels as a side effect. The database path takes already rendered content and the
 * channel list from the row. writeToParcel and the Parcel constructor must handle the same fields
 * in the same order.
 */
package com.jalmetor.mask.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.objects.AnonymousPostItemRecipientHelper;
import com.jalmetor.mask.database.objects.ChannelHelper;
import com.jalmetor.mask.location.PlaceIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempAnonymousPostItem implements Parcelable
{
	public long					mId;
	public long					mPlaceId;
	public String               mPlaceType;
	public String				mPlaceName;
	/**
	 * Initialised here so an instance from the no-argument constructor, such as a
	 * reference-message stub, still has a sender object.
	 */
	public TempAnonymousEntity mSenderEntity = new TempAnonymousEntity();
	public int					mMessageType;
	public long 				mChannelId;
	/**
	 * Unrendered text; updateRecipientMap re-renders from this, so substitutions are never applied
	 * twice.
	 */
	public String				mOriginalContent;
	public String				mContent;
	public Map<Long, TempAnonymousEntity>			mRecipientMap;
	/**
	 * Null means not yet computed; getMentionedChannels fills it on first use.
	 */
	private List<TempChannel>	mMentionedChannels;
	public AttachmentResource	mAttachment;
	public OpenGraphObject		mOpenGraphObject;
	/**
	 * Holds at most one level of quoted post, or a stub carrying only the id.
	 */
	public TempAnonymousPostItem mReferenceMessage;
	public boolean				mReferenceMessageHidden;
	public int					mMyFlag;
	public int					mTheirFlag;
	/**
	 * Whether or not a personal relationship exists between the viewer and sender
	 */
	public boolean				mPersonalRelationshipExists;
	public int                  mMyVote;
	public int                  mTotalVotes;
	public double				mDate;

	public TempAnonymousPostItem()
	{
	}
	
	/**
	 * Fills the quoted post one level deep when the row has it loaded.
	 */
	public TempAnonymousPostItem(final AnonymousPostItem anonymousPostItem)
	{
		this(anonymousPostItem, true);
	}

	/**
	 * With populateReferenceMessage false, a quoted post becomes an id-only stub; the nested call
	 * passes false, which stops the recursion after one level.
	 */
	public TempAnonymousPostItem(final AnonymousPostItem anonymousPostItem, boolean populateReferenceMessage)
	{
		mId = anonymousPostItem.getGlobalId();
		mPlaceId = anonymousPostItem.getPlaceId();
		mPlaceType = anonymousPostItem.getPlaceType();
		mPlaceName = anonymousPostItem.getPlaceName();
		// An empty sender name is shown as the two-dashes string resource.
		mSenderEntity = new TempAnonymousEntity(anonymousPostItem.getSenderId(), anonymousPostItem.getPhoneNumber(),
				anonymousPostItem.getSenderName().isEmpty() ? Application.get().getString(R.string.two_dashes) : anonymousPostItem.getSenderName(),
				anonymousPostItem.getImageUrl(), (int) anonymousPostItem.getEntityType(), false);
		if (anonymousPostItem.hasExpertise())
			mSenderEntity.mExpertise = new TempExpertise(anonymousPostItem.getExpertiseId(), anonymousPostItem.getExpertiseName(), -1, "");
		mSenderEntity.mGender = anonymousPostItem.getGender();
		mMessageType = anonymousPostItem.getMessageType();
		mChannelId = anonymousPostItem.getChannelId();
		mContent = mOriginalContent = anonymousPostItem.getUserFriendlyContent();
		if (anonymousPostItem.hasRecipients())
		{
			mRecipientMap = AnonymousPostItemRecipientHelper.createRecipientMap(anonymousPostItem.getRecipients());
		}
		mMentionedChannels = (anonymousPostItem.getMentionedChannels() == null ? new ArrayList<TempChannel>() : anonymousPostItem.getMentionedChannels());
		mAttachment = anonymousPostItem.getAttachmentResource();
		mOpenGraphObject = anonymousPostItem.getOpenGraphObject();
		if (anonymousPostItem.getReferenceMessageId() > 0)
		{
			if (anonymousPostItem.getReferenceMessage() != null && populateReferenceMessage)
				mReferenceMessage = new TempAnonymousPostItem(anonymousPostItem.getReferenceMessage(), false);
			else
			{
				// Stub with only the id and empty content, used when the quoted row is absent or
				// nesting is disabled.
				mReferenceMessage = new TempAnonymousPostItem();
				mReferenceMessage.mId = anonymousPostItem.getReferenceMessageId();
				mReferenceMessage.mOriginalContent = mReferenceMessage.mContent = "";
			}
			mReferenceMessageHidden = anonymousPostItem.isReferenceMessageHidden();
		}
		// bit 8 of the relationship state marks a personal relationship
		mPersonalRelationshipExists = AccountManager.getInstance().getEntityId() == mSenderEntity.getId()
									|| (anonymousPostItem.getMyRelationshipState() & 8) > 0;
		// Mirrors the flag onto the sender. For example, state 9 gives 9 & 8 = 8, so true, while
		// state 7 gives 0, so false unless the viewer is the sender.
		mSenderEntity.mRelationshipExists = mPersonalRelationshipExists;
		mMyFlag = anonymousPostItem.getMyFlag();
		mTheirFlag = anonymousPostItem.getTheirFlag();
		mMyVote = anonymousPostItem.getMyVote();
		mTotalVotes = anonymousPostItem.getTotalVotes();
		mDate = anonymousPostItem.getDate();
	}

	/**
	 * With unpackRecipients false, mRecipientMap stays null and recipient placeholders are left
	 * unresolved, but channel links are still substituted. Absent numeric keys read as 0.
	 */
	public TempAnonymousPostItem(final JSONObject jsonObject, final boolean unpackRecipients)
	{
		mId = jsonObject.optLong("id");
		mPlaceId = jsonObject.optLong("place_id");
		mPlaceType = JSONUtil.optString(jsonObject, "place_type_alias");
		mPlaceName = JSONUtil.optString(jsonObject, "place_name");
		String senderName = JSONUtil.optString(jsonObject, "name").isEmpty() ? Application.get().getString(R.string.two_dashes) : JSONUtil.optString(jsonObject, "name");
		mSenderEntity = new TempAnonymousEntity(jsonObject.optLong("sender_id"), JSONUtil.optString(jsonObject, "phone_number"),
				senderName, JSONUtil.optString(jsonObject, "image"), jsonObject.optInt("entity_type"), false);
		// Expertise is set only when the id is positive and the name is non-empty.
		if (jsonObject.optInt("expertise_id") > 0 && !JSONUtil.optString(jsonObject, "expertise_name").isEmpty())
			mSenderEntity.mExpertise = new TempExpertise(jsonObject.optLong("expertise_id"), JSONUtil.optString(jsonObject, "expertise_name"), -1, "");
		mSenderEntity.mGender = jsonObject.optInt("gender");
		mContent = mOriginalContent = JSONUtil.optString(jsonObject, "content");
		mMessageType = jsonObject.optInt("message_type");
		mChannelId = jsonObject.optLong("channel_id");
		// recipients_info is read as text and parsed again as a JSON array.
		if (unpackRecipients && !jsonObject.isNull("recipients_info"))
		{
			// A JSONException drops the remaining recipients and skips rendering. A bad array
			// leaves the map null; a bad element such as a missing id leaves it partly filled,
			// with mContent still the raw text.
			try
			{
				JSONArray recipientsArray = new JSONArray(JSONUtil.optString(jsonObject, "recipients_info"));
				mRecipientMap = new HashMap<Long, TempAnonymousEntity>();
				for (int i = 0, size = recipientsArray.length(); i < size; i++)
				{
					JSONObject recipientJsonObject = recipientsArray.getJSONObject(i);
					// entity_type defaults to 1 when absent, and the image is empty; recipients
					// take the post's place.
					TempAnonymousEntity recipientEntity = new TempAnonymousEntity(recipientJsonObject.getLong("id"),
							JSONUtil.optString(recipientJsonObject, "name"),
							recipientJsonObject.optInt("entity_type", 1), "");
					recipientEntity.mPlaceId = mPlaceId;
					recipientEntity.mPlaceType = mPlaceType;
					recipientEntity.mTheirFlag = recipientJsonObject.optInt("their_flag");
					recipientEntity.mMyRelationshipState = recipientJsonObject.optInt("my_relationship_state");
					// Keyed by id, so a repeated id replaces the earlier entry.
					mRecipientMap.put(recipientEntity.mId, recipientEntity);
				}
				mContent = AnonymousPostItemRecipientHelper.populateContent(mOriginalContent, mRecipientMap);
			}
			catch (JSONException je)
			{
				// ignore
			}
		}
		// Runs whether or not recipients were unpacked, so mMentionedChannels is never null after
		// this constructor.
		updateContentWithChannelLinks(mContent);
		if (!JSONUtil.isNullOrEmpty(jsonObject, "attachment"))
		{
			mAttachment = new AttachmentResource(JSONUtil.optString(jsonObject, "attachment"), jsonObject.optInt("attachment_type"));
			try
			{
				// If the metadata does not parse, the attachment is kept without metadata.
				JSONObject resourceMeta = new JSONObject(JSONUtil.optString(jsonObject, "attachment_metadata"));
				mAttachment.populateMetadata(resourceMeta);
			}
			catch (JSONException je) { }
		}
		// Unlike the database path, the stub's content stays null and mReferenceMessageHidden
		// keeps its default of false.
		if (!jsonObject.isNull("reference_message_id"))
		{
			mReferenceMessage = new TempAnonymousPostItem();
			// optLong gives -1 when the value is not numeric.
			mReferenceMessage.mId = jsonObject.optLong("reference_message_id", -1);
		}
		// The viewer's own post always counts as a relationship. Otherwise bit 8 of my_state
		// decides, and a null my_state leaves the flag false.
		if (AccountManager.getInstance().getEntityId() == mSenderEntity.mId)
			mPersonalRelationshipExists = true;
		else if (!jsonObject.isNull("my_state"))
		{
			mPersonalRelationshipExists = (jsonObject.optInt("my_state") & 8) > 0;
		}
		mSenderEntity.mRelationshipExists = mPersonalRelationshipExists;
		mMyFlag = jsonObject.optInt("my_flag");
		mTheirFlag = jsonObject.optInt("their_flag");
		mMyVote = jsonObject.optInt("my_vote");
		mTotalVotes = jsonObject.optInt("total_votes");
		mDate = jsonObject.optDouble("date");
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; any change must be made in both
	 * places.
	 */
	private TempAnonymousPostItem(final Parcel parcel)
	{
		mId = parcel.readLong();
		mPlaceId = parcel.readLong();
		mPlaceType = parcel.readString();
		mPlaceName = parcel.readString();
		mSenderEntity = parcel.readParcelable(TempAnonymousEntity.class.getClassLoader());
		mMessageType = parcel.readInt();
		mChannelId = parcel.readLong();
		mOriginalContent = parcel.readString();
		mContent = parcel.readString();
		// readHashMap returns a raw map, which is assigned unchecked to the typed field.
		mRecipientMap = parcel.readHashMap(TempAnonymousEntity.class.getClassLoader());
		mMentionedChannels = parcel.createTypedArrayList(TempChannel.CREATOR);
		mAttachment = parcel.readParcelable(AttachmentResource.class.getClassLoader());
		mOpenGraphObject = parcel.readParcelable(OpenGraphObject.class.getClassLoader());
		mReferenceMessage = parcel.readParcelable(TempAnonymousPostItem.class.getClassLoader());
		mReferenceMessageHidden = parcel.readInt() == 1;
		mMyFlag = parcel.readInt();
		mTheirFlag = parcel.readInt();
		mPersonalRelationshipExists = parcel.readInt() == 1;
		mMyVote = parcel.readInt();
		mTotalVotes = parcel.readInt();
		mDate = parcel.readDouble();
	}

	public static final Creator<TempAnonymousPostItem> CREATOR = new Creator<TempAnonymousPostItem>()
	{
		@Override
		public TempAnonymousPostItem createFromParcel(final Parcel parcel)
		{
			return new TempAnonymousPostItem(parcel);
		}

		@Override
		public TempAnonymousPostItem[] newArray(final int size)
		{
			return new TempAnonymousPostItem[size];
		}
	};
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel parcel, final int flags)
	{
		// Field order must match the Parcel constructor.
		parcel.writeLong(mId);
		parcel.writeLong(mPlaceId);
		parcel.writeString(mPlaceType);
		parcel.writeString(mPlaceName);
		parcel.writeParcelable(mSenderEntity, flags);
		parcel.writeInt(mMessageType);
		parcel.writeLong(mChannelId);
		parcel.writeString(mOriginalContent);
		parcel.writeString(mContent);
		parcel.writeMap(mRecipientMap);
		parcel.writeTypedList(mMentionedChannels);
		parcel.writeParcelable(mAttachment, flags);
		parcel.writeParcelable(mOpenGraphObject, flags);
		parcel.writeParcelable(mReferenceMessage, flags);
		parcel.writeInt(mReferenceMessageHidden ? 1 : 0);
		parcel.writeInt(mMyFlag);
		parcel.writeInt(mTheirFlag);
		parcel.writeInt(mPersonalRelationshipExists ? 1 : 0);
		parcel.writeInt(mMyVote);
		parcel.writeInt(mTotalVotes);
		parcel.writeDouble(mDate);
	}

	/**
	 * Returns the "you" string resource when the viewer sent the post, and the sender's own
	 * user-friendly name otherwise.
	 */
	public String getUserFriendlySenderName()
	{
		String userFriendlySenderName = mSenderEntity.getUserFriendlyName();
		return (mSenderEntity.mId == AccountManager.getInstance().getEntityId() ? Application.get().getString(R.string.you_title) : userFriendlySenderName);
	}

	/**
	 * Resets both texts, but neither recipients nor channels are re-substituted until
	 * updateRecipientMap or updateContentWithChannelLinks runs.
	 */
	public void setOriginalContent(final String content)
	{
		mContent = mOriginalContent = content;
	}

	/**
	 * With updateContent true, mContent is rebuilt from mOriginalContent and then channel links
	 * are applied. With false, only the map changes and mContent may no longer match it.
	 */
	public void updateRecipientMap(final Map<Long, TempAnonymousEntity> recipientMap, final boolean updateContent)
	{
		mRecipientMap = recipientMap;
		if (updateContent)
		{
			mContent = AnonymousPostItemRecipientHelper.populateContent(mOriginalContent, recipientMap);
			updateContentWithChannelLinks(mContent);
		}
	}
	
	public List<TempChannel> getMentionedChannels()
	{
		// Computes the list lazily from the current mContent, which also rewrites mContent.
		if (mMentionedChannels == null)
			updateContentWithChannelLinks();
		return mMentionedChannels;
	}

	public void updateContentWithChannelLinks()
	{
		updateContentWithChannelLinks(mContent);
	}

	private void updateContentWithChannelLinks(final String content)
	{
		// A fresh list on each call keeps repeated calls from accumulating channels; ChannelHelper
		// fills it while returning the rewritten text.
		mMentionedChannels = new ArrayList<TempChannel>();
		mContent = ChannelHelper.populateContent(content, mMentionedChannels);
	}

	public PlaceIdentifier getPlaceIdentifier()
	{
		return new PlaceIdentifier(mPlaceId, mPlaceType);
	}
}
