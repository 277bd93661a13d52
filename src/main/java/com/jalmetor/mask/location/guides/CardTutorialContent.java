/*
 * Describes one tutorial card: its title and body text, an image resource id, and left and right
 * image margins. The class is Parcelable, so a card can be stored in a fragment's saved-state
 * Bundle and rebuilt from it later.
 */
package com.jalmetor.mask.location.guides;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalmetor.library.utils.Util;

public class CardTutorialContent implements Parcelable {
	String mTitle;
	String mContent;
	int mImageResource;
	int mScaledLeftMargin;
	int mScaledRightMargin;

	CardTutorialContent(Context context, int title, int content, int imageResource, int leftMargin, int rightMargin) {
		// Resolves the title and content string resource ids through the context, and passes each
		// margin through Util.dpToPixel, casting the result to int. The other constructor stores
		// its margins unchanged.
		this(context.getString(title), context.getString(content), imageResource, (int) Util.dpToPixel(context, leftMargin), (int) Util.dpToPixel(context, rightMargin));
	}

	CardTutorialContent(String title, String content, int imageResource, int leftMargin, int rightMargin) {
		mTitle = title;
		mContent = content;
		mImageResource = imageResource;
		mScaledLeftMargin = leftMargin;
		mScaledRightMargin = rightMargin;
	}

	/**
	 * Reads the fields in the same order that writeToParcel writes them. Reordering either side
	 * without the other would mix up the two strings and the three ints.
	 */
	protected CardTutorialContent(Parcel parcel) {
		mTitle = parcel.readString();
		mContent = parcel.readString();
		mImageResource = parcel.readInt();
		mScaledLeftMargin = parcel.readInt();
		mScaledRightMargin = parcel.readInt();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mTitle);
		parcel.writeString(mContent);
		parcel.writeInt(mImageResource);
		parcel.writeInt(mScaledLeftMargin);
		parcel.writeInt(mScaledRightMargin);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable restore uses this, for example when a saved Bundle is read back, to rebuild each
	 * card through the Parcel constructor.
	 */
	public static final Creator<CardTutorialContent> CREATOR = new Creator<CardTutorialContent>() {
		@Override
		public CardTutorialContent createFromParcel(Parcel parcel) {
			return new CardTutorialContent(parcel);
		}

		@Override
		public CardTutorialContent[] newArray(int size) {
			return new CardTutorialContent[size];
		}
	};
}
