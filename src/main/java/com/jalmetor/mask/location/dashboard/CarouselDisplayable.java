/*
 * Defines what each dashboard carousel page supplies: labels, an optional Glide image request with
 * an overlay colour, and a custom view.
 */
package com.jalmetor.mask.location.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.RequestBuilder;

public interface CarouselDisplayable
{
    String getDisplayName();

    String getDescription();

    boolean hasImage();

    RequestBuilder<Drawable> createCarouselImageRequest(Context context);

    int getImageOverlayColor();

    View getCustomView(Context context);
}
