package com.jalmetor.library.utils;

import android.content.Context;
import android.content.res.Resources;
import android.location.Address;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;

public class Util {

    public static float dpToPixel(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Same as dpToPixel, on the system display metrics, so it needs no context.
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static String addressToString(Address address) {
        return addressToString(address, true);
    }

    /**
     * Joins the address lines, with ", " on a single line or one line each otherwise. An address
     * with no lines gives "".
     */
    public static String addressToString(Address address, boolean singleLine) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (TextUtils.isEmpty(line)) continue;
            if (builder.length() > 0) builder.append(singleLine ? ", " : "\n");
            builder.append(line);
        }
        return builder.toString();
    }

    public static boolean isUriEmpty(Uri uri) {
        return uri == null || TextUtils.isEmpty(uri.toString());
    }
}
