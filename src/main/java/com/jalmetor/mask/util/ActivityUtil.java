package com.jalmetor.mask.util;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class ActivityUtil {

    /**
     * True while the activity can still be used for UI work: non-null, not finishing and not
     * destroyed.
     */
    public static boolean isActivityPresent(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The toolbar's own TextView that shows the given text (e.g. its title or subtitle), or null.
     */
    public static TextView findToolbarTextView(Toolbar toolbar, CharSequence text) {
        for (int i = 0, count = toolbar.getChildCount(); i < count; i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), text)) {
                return (TextView) child;
            }
        }
        return null;
    }
}
