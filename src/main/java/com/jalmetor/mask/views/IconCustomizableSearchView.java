/*
 * Subclass of the library search view that takes its search icon from the current theme's
 * actionBarSearch attribute rather than from a fixed drawable.
 */
package com.jalmetor.mask.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.jalmetor.mask.R;

public class IconCustomizableSearchView extends com.jalmetor.library.core.views.IconCustomizableSearchView {
    public IconCustomizableSearchView(Context context) {
        super(context);
    }

    public IconCustomizableSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Drawable getSearchIcon() {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                new int[]{R.attr.actionBarSearch});
        Drawable icon = a.getDrawable(0);
        // The drawable is read before the TypedArray is recycled, so it stays usable afterwards;
        // if the theme lacks the attribute it is null.
        a.recycle();
        return icon;
    }
}
