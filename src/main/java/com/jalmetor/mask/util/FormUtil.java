/*
 * Builds a form label that ends in the asterisk string, adding it only when it is missing, and
 * colours the last character #3399ff with a span.
 */
package com.jalmetor.mask.util;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;

public class FormUtil {
    public static SpannableString asteriskizeFormLabel(CharSequence label) {
        String labelString = label.toString();
        String asterisk = Application.get().getString(R.string.asterisk);

        // An empty label makes substring(-1) throw, so callers must pass at least one character.
        if (!labelString.substring(labelString.length() - 1).equals(asterisk)) {
            labelString += asterisk;
        }

        SpannableString spannedString = new SpannableString(labelString);
        spannedString.setSpan(new ForegroundColorSpan(Color.parseColor("#3399ff")), spannedString.length() - 1, spannedString.length(), 0);

        return spannedString;
    }
}
