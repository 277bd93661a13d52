/*
 * Supplies the carousel card shown when no city chatroom exists yet: a stock background, a title
 * from resources, a description from resources, a fixed overlay color and a custom prompt view.
 * The fragment calls these CarouselDisplayable methods on each refresh and may parcel the item
 * into its saved state. Only the image id and the two strings travel through the Parcel, so the
 * custom view is rebuilt lazily after the item is restored.
 */
package com.jalmetor.mask.location.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.glide.GlideApp;

public class CityRequestCarouselItem implements CarouselDisplayable, Parcelable {
    private View mCustomView;
    private int mImage;
    private String mTitle;
    private String mDescription;

    public CityRequestCarouselItem() {
        mImage = R.drawable.city_stock_background;
        // The strings are resolved once, at construction, from the application context, so an
        // existing item keeps them after a later locale change.
        mTitle = Application.get().getString(R.string.no_city_chatroom_title);
        mDescription = Application.get().getString(R.string.empty_string);
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: the int, then the title,
     * then the description.
     */
    protected CityRequestCarouselItem(Parcel in) {
        mImage = in.readInt();
        mTitle = in.readString();
        mDescription = in.readString();
    }

    public static final Creator<CityRequestCarouselItem> CREATOR = new Creator<CityRequestCarouselItem>() {
        @Override
        public CityRequestCarouselItem createFromParcel(Parcel in) {
            return new CityRequestCarouselItem(in);
        }

        @Override
        public CityRequestCarouselItem[] newArray(int size) {
            return new CityRequestCarouselItem[size];
        }
    };

    @Override
    public RequestBuilder<Drawable> createCarouselImageRequest(Context context) {
        // This loads the fixed stock drawable directly and does not consult mImage.
        return GlideApp.with(context).load(R.drawable.city_stock_background);
    }

    @Override
    public int getImageOverlayColor() {
        // The color is parsed on every call from an #AARRGGBB string.
        return Color.parseColor("#803399ff");
    }

    @Override
    public String getDisplayName() {
        return mTitle;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public View getCustomView(Context context) {
        // The view is inflated once and cached. The context from the first call is the one used
        // for inflation, and every later call returns the same View, which the fragment detaches
        // from any previous parent before adding it.
        if (mCustomView == null) {
            mCustomView = View.inflate(context, R.layout.checkin_dashboard_request_carousel_custom_item, null);
            ImageView skyline = (ImageView) mCustomView.findViewById(R.id.skyline);
            // SRC_IN keeps only the drawable's opaque shape and paints it in the given color.
            skyline.setColorFilter(Color.parseColor("#cccccc"), PorterDuff.Mode.SRC_IN);

            TextView requestCityPrompt = (TextView) mCustomView.findViewById(R.id.tap_to_request);
            SpannableString ss = new SpannableString(requestCityPrompt.getText());
            String target = context.getString(R.string.request_a_chatroom);
            // Only the first occurrence of the target is italicized: for a match at index 7 with a
            // 10-character target, the span covers indexes 7 to 17. If the prompt does not contain
            // the target, the text stays as it was inflated.
            int startingIndex = requestCityPrompt.getText().toString().indexOf(target);
            if (startingIndex > -1) {
                ss.setSpan(new StyleSpan(Typeface.ITALIC), startingIndex, startingIndex + target.length(), 0x0);
                requestCityPrompt.setText(ss);
            }
        }
        return mCustomView;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mImage);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public boolean hasImage() {
        // Always true, so the fragment always shows the image and the address container for this
        // item.
        return true;
    }
}
