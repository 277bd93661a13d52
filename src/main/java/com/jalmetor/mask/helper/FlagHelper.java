/*
 * Turns two bit-mask integers into readable, localized lists of names. Each method tests fixed
 * bits in a set order and collects the matching string resources. It then joins them with the
 * localized comma and "and" strings, so the result reads like "A, B and C". The Context is used
 * only to look up those strings.
 */
package com.jalmetor.mask.helper;

import android.content.Context;
import android.text.TextUtils;

import com.jalmetor.mask.R;

import java.util.ArrayList;
import java.util.List;

public class FlagHelper {

    /**
     * Bits 1, 2, 4, 8 and 0x10 each add one field label, in that order, and higher bits add
     * nothing. The phone and email labels carry the given value in parentheses only when that
     * value is non-empty. A flag of 0 gives an empty string. Example: flag 0x19 gives first name,
     * phone number and email address.
     */
    public static String getRevealedInformationFromFlag(Context context,
                                                        int revealedInformationFlag, String emailAddress, String phoneNumber) {
        List<String> fieldsAvailable = new ArrayList<>();

        if ((revealedInformationFlag & 1) > 0) {
            fieldsAvailable.add(context.getString(R.string.first_name));
        }

        if ((revealedInformationFlag & 2) > 0) {
            fieldsAvailable.add(context.getString(R.string.last_name));
        }

        if ((revealedInformationFlag & 4) > 0) {
            fieldsAvailable.add(context.getString(R.string.profile_picture));
        }

        if ((revealedInformationFlag & 8) > 0) {
            fieldsAvailable.add(context.getString(R.string.phone_number)
                    + (TextUtils.isEmpty(phoneNumber) ? "" : String.format(" (%s)", phoneNumber)));
        }

        if ((revealedInformationFlag & 0x10) > 0) {
            fieldsAvailable.add(context.getString(R.string.email_address)
                    + (TextUtils.isEmpty(emailAddress) ? "" : String.format(" (%s)", emailAddress)));
        }

        StringBuffer scrambleFieldsBuff = new StringBuffer("");
        // The first item stands alone, the last item gets a space, the "and" string and a space in
        // front, and each middle item gets the comma string and a space. With one item only the
        // first branch runs; with two items no comma appears.
        for (int i = 0,
             len = fieldsAvailable.size(); i < len; i++) {

            if (i == 0) {
                scrambleFieldsBuff.append(fieldsAvailable.get(i));
            } else if (i == len - 1) {
                scrambleFieldsBuff.append(" ")
                        .append(context.getString(R.string.and))
                        .append(" ").append(fieldsAvailable.get(i));

            } else {
                scrambleFieldsBuff.append(context.getString(R.string.comma_sign))
                        .append(" ").append(fieldsAvailable.get(i));

            }
        }
        return scrambleFieldsBuff.toString();
    }

    /**
     * Uses the same scheme with the four guideline bits 1, 2, 4 and 8. Example: flag 5 gives the
     * bullying title and the profanity title joined by "and".
     */
    public static String getGuidelinesFromFlag(Context context, int guidelinesFlag) {
        List<String> fieldsAvailable = new ArrayList<>();

        if ((guidelinesFlag & 1) > 0) {
            fieldsAvailable.add(context.getString(R.string.no_bullying_allowed_title));
        }

        if ((guidelinesFlag & 2) > 0) {
            fieldsAvailable.add(context.getString(R.string.no_derogatory_slurs_allowed_title));
        }

        if ((guidelinesFlag & 4) > 0) {
            fieldsAvailable.add(context.getString(R.string.no_profanity_allowed_title));
        }

        if ((guidelinesFlag & 8) > 0) {
            fieldsAvailable.add(context.getString(R.string.strict_administrator_enabled_title));
        }

        StringBuffer guildelinesBuff = new StringBuffer("");
        for (int i = 0,
             len = fieldsAvailable.size(); i < len; i++) {

            if (i == 0) {
                guildelinesBuff.append(fieldsAvailable.get(i));
            } else if (i == len - 1) {
                guildelinesBuff.append(" ")
                        .append(context.getString(R.string.and))
                        .append(" ").append(fieldsAvailable.get(i));

            } else {
                guildelinesBuff.append(context.getString(R.string.comma_sign))
                        .append(" ").append(fieldsAvailable.get(i));

            }
        }
        return guildelinesBuff.toString();
    }
}
