package com.jalmetor.library.core.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;

/**
 * SearchView whose magnifier icon, collapsed and expanded, comes from getSearchIcon(). Subclasses
 * override the hook; by default the theme's icon stays.
 */
public class IconCustomizableSearchView extends SearchView {

    public IconCustomizableSearchView(Context context) {
        super(context);
        applySearchIcon();
    }

    public IconCustomizableSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applySearchIcon();
    }

    /**
     * Called once from the constructor.
     *
     * @return the magnifier icon, or null to keep the theme's icon
     */
    protected Drawable getSearchIcon() {
        return null;
    }

    private void applySearchIcon() {
        final Drawable icon = getSearchIcon();
        if (icon == null) {
            return;
        }
        ImageView searchButton = findViewById(androidx.appcompat.R.id.search_button);
        if (searchButton != null) {
            searchButton.setImageDrawable(icon);
        }
        ImageView magIcon = findViewById(androidx.appcompat.R.id.search_mag_icon);
        if (magIcon != null) {
            // The two views may be shown together, so each gets its own copy of the state.
            Drawable.ConstantState state = icon.getConstantState();
            magIcon.setImageDrawable(state != null ? state.newDrawable(getResources()) : icon);
        }
    }
}
