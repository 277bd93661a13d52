/*
 * Builds display names for channels and rewrites channel mention links inside message text into
 * plain hashtags. While rewriting, populateContent adds a TempChannel to the caller's list for
 * each mention it finds.
 */
package com.jalmetor.mask.database.objects;

import android.text.TextUtils;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.objects.TempChannel;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChannelHelper {

    public static String getDisplayName(TempChannel channel) {
        return getDisplayName(channel.getPlaceIdentifier(), channel.mChannelType, channel.mUserFriendlyName);
    }

    public static String getDisplayName(Channel channel) {
        return getDisplayName(channel.getPlaceIdentifier(), channel.getChannelType(), channel.getUserFriendlyName());
    }

    /**
     * A non-"anywhere" STANDARD channel always gets the hashtag prefix, even when its name is
     * empty; any other channel with an empty name shows the two_dashes string.
     */
    private static String getDisplayName(PlaceIdentifier placeIdentifier, int channelType, String userFriendlyName) {
        if (!PlaceHelper.isAnywherePlaceIdentifier(placeIdentifier) && channelType == Constants.ChannelType.STANDARD) {
            return Application.get().getString(R.string.hashtag_prefix, userFriendlyName);
        }
        else if (TextUtils.isEmpty(userFriendlyName)) {
            return Application.get().getString(R.string.two_dashes);
        }
        return userFriendlyName;
    }

    public static String populateContent(String content, List<TempChannel> channels) {
        // The "?" in the link is escaped before the groups are inserted, so the "?" inside the
        // name's character class stays untouched. Group 1 is the id and group 2 is the name.
        Pattern mentionPattern = Pattern.compile(String.format("#%s", String.format(Locale.US, "mask://channels?id=%s&name=%s".replace("?", "\\?"), "(\\d+)", String.format(Locale.US, "([%s]+)", "\\w\\d-_!?"))));
        // Map out where the locations of the matches are on the string to be displayed
        Matcher matcher = mentionPattern.matcher(content);
        StringBuffer result = new StringBuffer();
        Long channelGlobalId;
        String userFriendlyName;
        while (matcher.find()) {
            // A digit run too long for a long makes parseLong throw NumberFormatException.
            channelGlobalId = Long.parseLong(matcher.group(1));
            userFriendlyName= matcher.group(2);
            matcher.appendReplacement(result, Matcher.quoteReplacement("#" + userFriendlyName));
            // The list must be modifiable, and a channel mentioned twice is added twice.
            channels.add(new TempChannel(channelGlobalId, 1, userFriendlyName));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
