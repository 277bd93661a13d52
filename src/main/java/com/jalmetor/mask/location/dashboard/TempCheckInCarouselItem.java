/*
 * Wraps a TempCheckIn so a carousel can show it as an item with an image, name and description,
 * and so it can be passed through a Parcel. The overlay color is read from the theme once, at
 * construction, and then written into the parcel, so a restored item keeps it without needing a
 * Context. Location, geofence and address calls pass straight through to the wrapped check-in.
 */
package com.jalmetor.mask.location.dashboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.RequestBuilder;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.location.Addressable;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.objects.TempGeofence;

public class TempCheckInCarouselItem implements CarouselDisplayable, Addressable, Parcelable
{

	private TempCheckIn mTempCheckIn;
	private int mImageOverlayColor;

	public TempCheckInCarouselItem(Context context, TempCheckIn checkIn)
	{
		mTempCheckIn = checkIn;

		init(context);
	}

	protected TempCheckInCarouselItem(Parcel in)
	{
		mTempCheckIn = in.readParcelable(TempCheckIn.class.getClassLoader());
		// Fields must be read in the same order writeToParcel writes them: the check-in first,
		// then the overlay color.
		mImageOverlayColor = in.readInt();
	}

	public static final Creator<TempCheckInCarouselItem> CREATOR = new Creator<TempCheckInCarouselItem>()
	{
		@Override
		public TempCheckInCarouselItem createFromParcel(Parcel in)
		{
			return new TempCheckInCarouselItem(in);
		}

		@Override
		public TempCheckInCarouselItem[] newArray(int size)
		{
			return new TempCheckInCarouselItem[size];
		}
	};

	private void init(Context context)
	{
		TypedArray a = context.getTheme()
				.obtainStyledAttributes(new int[]{R.attr.checkInCarouselItemOverlay});
		// Falls back to 0 when the theme does not define checkInCarouselItemOverlay; recycle
		// releases the TypedArray once the color has been copied out.
		mImageOverlayColor = a.getColor(0, 0);
		a.recycle();
	}

	public TempCheckIn getTempCheckIn()
	{
		return mTempCheckIn;
	}

	@Override
	public boolean hasImage()
	{
		// True when either image path is non-empty, which matches the fallback used in
		// createCarouselImageRequest.
		return !TextUtils.isEmpty(mTempCheckIn.mPlaceImage) ||
				!TextUtils.isEmpty(mTempCheckIn.mSecondaryPlaceImage);
	}

	@Override
	public RequestBuilder<Drawable> createCarouselImageRequest(Context context)
	{
		// Callers get null here when there is no image, so they must check hasImage or handle a
		// null builder.
		if(!hasImage())
		{
			return null;
		}

		String imguri = Constants.mediaUrl("https://images.example/");

		// The primary place image wins; the secondary path is used only when the primary is null
		// or empty.
		String placeImagePath = TextUtils.isEmpty(mTempCheckIn.mPlaceImage) ?
				mTempCheckIn.mSecondaryPlaceImage : mTempCheckIn.mPlaceImage;

		// The chosen path is appended directly to the media base, and no separator is added here.
		imguri = imguri + placeImagePath;
		RequestBuilder<Drawable> builder = GlideApp.with(context).load(imguri);

		return builder;
	}


	@Override
	public int getImageOverlayColor()
	{
		return mImageOverlayColor;
	}

	@Override
	public String getDisplayName()
	{
		return mTempCheckIn.mPlaceName;
	}

	@Override
	public String getDescription()
	{
		// Granularity type 1, or a missing description, falls back to the address.
		return (mTempCheckIn.mGranularityType == 1
				|| TextUtils.isEmpty(mTempCheckIn.mPlaceDescription))
				? mTempCheckIn.mAddress
				: mTempCheckIn.mPlaceDescription;
	}

	@Override
	public View getCustomView(Context context)
	{
		// Don't need a special view. Return null.
		return null;
	}

	@Override
	public double getLatitude()
	{
		return mTempCheckIn.getLatitude();
	}

	@Override
	public double getLongitude()
	{
		return mTempCheckIn.getLongitude();
	}

	@Override
	public TempGeofence getGeofence()
	{
		return mTempCheckIn.getGeofence();
	}

	@Override
	public String getAddress()
	{
		return mTempCheckIn.getAddress();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(mTempCheckIn, flags);
		dest.writeInt(mImageOverlayColor);
	}
}
