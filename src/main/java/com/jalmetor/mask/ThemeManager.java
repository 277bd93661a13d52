/*
 * A singleton that picks a style id: the action bar theme when toolbar is true, otherwise the
 * no-action-bar variant. key does not affect the result.
 */
package com.jalmetor.mask;

public class ThemeManager {
    private static final ThemeManager ourInstance = new ThemeManager();

    public static ThemeManager getInstance() {
        return ourInstance;
    }

    private ThemeManager() {
    }


    public int getTheme(String key, boolean toolbar) {
        int id;

        if(toolbar) {
            id = R.style.AppBaseTheme_Panther;
        }
        else {
            id = R.style.AppBaseTheme_Panther_NoActionBar;
        }
        return id;
    }
}
