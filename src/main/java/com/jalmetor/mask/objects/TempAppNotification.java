/*
 * Holds a notification's fields as a parcelable snapshot: createFromAppNotification copies them
 * from the stored AppNotification, and the Parcel constructor and writeToParcel carry the same
 * fields in the same order between components.
 */
package com.jalmetor.mask.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalmetor.mask.database.objects.AppNotification;

public class TempAppNotification implements Parcelable
{
	public long						mId;
	public int 						mType;
	public TempAnonymousEntity 		mSenderEntity;
	public long						mPlaceId;
	public String					mPlaceType;
	public String					mPlaceName;
	public String 					mTitle;
	public String 					mContent;
	public String 					mAdditionalInfo;
	public String					mClickUrl;
	public boolean					mSponsored;
	public long						mDateCreated;

	public TempAppNotification()
	{
	}

	/**
	 * Reads in writeToParcel's order; the sponsored byte counts as true when non-zero.
	 */
	protected TempAppNotification(Parcel in)
	{
		mId = in.readLong();
		mType = in.readInt();
		mSenderEntity = in.readParcelable(TempAnonymousEntity.class.getClassLoader());
		mPlaceId = in.readLong();
		mPlaceType = in.readString();
		mPlaceName = in.readString();
		mTitle = in.readString();
		mContent = in.readString();
		mAdditionalInfo = in.readString();
		mClickUrl = in.readString();
		mSponsored = in.readByte() != 0;
		mDateCreated = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(mId);
		dest.writeInt(mType);
		dest.writeParcelable(mSenderEntity, flags);
		dest.writeLong(mPlaceId);
		dest.writeString(mPlaceType);
		dest.writeString(mPlaceName);
		dest.writeString(mTitle);
		dest.writeString(mContent);
		dest.writeString(mAdditionalInfo);
		dest.writeString(mClickUrl);
		// Stores the boolean as one byte, 1 or 0, which the Parcel constructor reads back.
		dest.writeByte((byte) (mSponsored ? 1 : 0));
		dest.writeLong(mDateCreated);
	}

	public static final Creator<TempAppNotification> CREATOR = new Creator<TempAppNotification>()
	{
		@Override
		public TempAppNotification createFromParcel(Parcel in)
		{
			return new TempAppNotification(in);
		}

		@Override
		public TempAppNotification[] newArray(int size)
		{
			return new TempAppNotification[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Copies each field from the stored notification and builds the sender from its id, name,
	 * entity type and image. The click URL is trimmed of surrounding whitespace, so it must not be
	 * null.
	 */
	public static TempAppNotification createFromAppNotification(final AppNotification appNotification)
	{
		TempAppNotification tempAppNotification = new TempAppNotification();
		tempAppNotification.mId = appNotification.getGlobalId();
		tempAppNotification.mType = appNotification.getType();
		tempAppNotification.mSenderEntity = new TempAnonymousEntity(appNotification.getSenderId(), appNotification.getSenderName(),
				appNotification.getSenderEntityType(), appNotification.getSenderImage());
		tempAppNotification.mPlaceId = appNotification.getPlaceId();
		tempAppNotification.mPlaceType = appNotification.getPlaceType();
		tempAppNotification.mPlaceName = appNotification.getPlaceName();
		tempAppNotification.mTitle = appNotification.getTitle();
		tempAppNotification.mContent = appNotification.getContent();
		tempAppNotification.mAdditionalInfo = appNotification.getAdditionalInfo();
		tempAppNotification.mClickUrl = appNotification.getClickUrl().trim();
		tempAppNotification.mSponsored = appNotification.isSponsored();
		tempAppNotification.mDateCreated = appNotification.getDateCreated();
		return tempAppNotification;
	}
}
