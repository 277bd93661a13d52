/*
 * Builds the display pieces of a chat row. A generator reads colors and icon ids from the theme
 * and inserts lock, gender and expertise icons as image spans into a SpannableStringBuilder at a
 * given index. Static helpers pick the linkable mentions, an activity tint, attachment summaries
 * and flag tests. The generator reads the theme once in its constructor, so an instance keeps the
 * theme of the context it was built with. Each insert shifts all later text to the right, so a
 * caller adding several pieces must count the characters already added.
 */
package com.jalmetor.mask.chatroom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.jalmetor.library.utils.TextUtil;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.helper.TimeHelper;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempAnonymousPostItem;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.media.DrawableUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatHelper {

    /**
     * Holds theme colors and icon resource ids, read once and reused for every span this instance
     * adds to chat text.
     */
    public static class IconSpanGenerator {

        int mActionBarItemColor;
        int mExpertiseNameColor;
        int mGenderFemaleIcon;
        int mGenderMaleIcon;
        int mGenderNeutroisIcon;

        public IconSpanGenerator(Context context) {
            // The order of this attribute array fixes the indexes read below: 0 is the item color,
            // 1 is the header color used for expertise names, and 2 to 4 are the female, male and
            // neutrois icons. A missing attribute yields color 0 or resource id 0. recycle hands
            // the TypedArray back to the system, so it must come after the last read.
            TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {
                    R.attr.actionBarItemColor, R.attr.standardHeaderColor,
                    R.attr.iconGenderFemaleMini, R.attr.iconGenderMaleMini, R.attr.iconGenderNeutroisMini});
            mActionBarItemColor = a.getColor(0, 0);
            mExpertiseNameColor = a.getColor(1, 0);
            mGenderFemaleIcon = a.getResourceId(2, 0);
            mGenderMaleIcon = a.getResourceId(3, 0);
            mGenderNeutroisIcon = a.getResourceId(4, 0);
            a.recycle();
        }

        public void addAccessTypeLock(SpannableStringBuilder chatText, Context context, int accessType, int position) {
            // Uses the theme's item color and a 15 by 15 icon.
            addAccessTypeLock(chatText, context, accessType, position, mActionBarItemColor,
                    15, 15);
        }

        public void addAccessTypeLock(SpannableStringBuilder chatText, Context context, int accessType, int position, int color, int drawableWidth, int drawableHeight) {
            // An access type other than the three known constants reaches this call as resource id
            // 0.
            Drawable drawable = DrawableUtil.createTintedDrawable(
                    context, getIconForAccessType(accessType), color, drawableWidth, drawableHeight);
            addDrawableToSpannable(chatText, drawable, position);
        }

        public void addExpertise(SpannableStringBuilder chatText, Context context, String expertiseName, int position, int expertiseColor) {
            // Starting at position, this inserts a bulleted separator, an expertise icon, a space
            // and the name, each after the one before. Example with position 10 and a
            // one-character bullet: " • " fills 10 to 13, the icon space is at 13, a plain space
            // is at 14, and the name starts at 15.
            String append = " " + context.getString(R.string.bullet) + " ";
            chatText.insert(position, append);
            chatText.setSpan(new ForegroundColorSpan(expertiseColor), position, position + append.length(), 0);
            chatText.setSpan(new AbsoluteSizeSpan(14, true), position, position + append.length(), 0);
            // position is moved past each insert so the next span lands after the text already
            // placed.
            position += append.length();

            chatText.insert(position, " ");
            Drawable drawable = DrawableUtil.createTintedDrawable(context, R.drawable.icn_expertise, mActionBarItemColor, 12, 12);
            ImageSpan icon = new ImageSpan(drawable, 1);
            chatText.setSpan(icon, position, position + 1, 0);
            position += 1;

            chatText.insert(position, " ");
            // The name goes after the space, and position steps one ahead so the size and color
            // spans cover only the name, not the space.
            chatText.insert(position + 1, expertiseName);
            position++;
            chatText.setSpan(new AbsoluteSizeSpan(14, true), position, position + expertiseName.length(), 0);
            chatText.setSpan(new ForegroundColorSpan(mExpertiseNameColor), position, position + expertiseName.length(), 0);
        }

        public void addGender(SpannableStringBuilder chatText, Context context, int gender, int position) {
            Drawable drawable = getGenderDrawable(context, gender);
            addDrawableToSpannable(chatText, drawable, position);
        }

        private Drawable getGenderDrawable(Context context, int gender) {
            int genderRes = getIconForGender(gender);
            // A gender with no icon yields null, which addDrawableToSpannable treats as nothing to
            // add.
            if (genderRes == 0) {
                return null;
            }
            return DrawableUtil.createTintedDrawable(context, genderRes, null, 10, 10);
        }

        /**
         * Any gender other than the three constants, or a theme lacking the attribute, gives 0.
         */
        public int getIconForGender(int gender) {
            switch (gender) {
                case Constants.GENDER_MALE:
                    return mGenderMaleIcon;
                case Constants.GENDER_FEMALE:
                    return mGenderFemaleIcon;
                case Constants.GENDER_NEUTROIS:
                    return mGenderNeutroisIcon;
            }
            return 0;
        }

        public void addDrawableToSpannable(SpannableStringBuilder chatText, Drawable drawable, int position) {
            // Two spaces are inserted at position and the icon replaces the second, so the first
            // space separates the icon from the text before it. Text after position shifts right
            // by two. Alignment 1 is ImageSpan's baseline alignment. A null drawable leaves the
            // text unchanged.
            if (drawable != null) {
                chatText.insert(position, " ");
                chatText.insert(position, " ");
                ImageSpan icon = new ImageSpan(drawable, 1);
                chatText.setSpan(icon, position + 1, position + 2, 0);
            }
        }

        public int getActionBarItemColor() {
            return mActionBarItemColor;
        }

        /**
         * Access types not matched by the switch keep resId at 0.
         */
        private int getIconForAccessType(int accessType) {
            int resId = 0;
            switch (accessType) {
                case Constants.CHANNEL_ACCESS_TYPE_PUBLIC: {
                    resId = R.drawable.icn_lock_opened;
                    break;
                }
                case Constants.CHANNEL_ACCESS_TYPE_PRIVATE: {
                    resId = R.drawable.icn_lock_closed;
                    break;
                }
                case Constants.CHANNEL_ACCESS_TYPE_PASSCODE: {
                    resId = R.drawable.icn_lock_passcode;
                    break;
                }
            }
            return resId;
        }

    }

    /**
     * Messages without a recipient are allowed in any check-in except a legacy worldwide one.
     * There only its creator may post them, matched by comparing the account's entity id with
     * mCreatorId.
     */
    public static boolean recipientlessMessagesAllowed(TempCheckIn checkIn) {
        boolean isWorldwide = PlaceHelper.isLegacyWorldwide(checkIn);
        if (!isWorldwide) {
            return true;
        } else if (AccountManager.getInstance().getEntityId() == checkIn.mCreatorId) {
            return true;
        }
        return false;
    }

    /**
     * Keeps only recipients whose user-friendly name is not blank, in the map's value order, then
     * appends the post's mentioned channels. With youifyRecipients set, youifyNameIfNeeded is
     * called on the entity objects held in postItem's map itself, not on copies.
     */
    public static List<TextUtil.Linkify.Linkable> getLinkables(TempAnonymousPostItem postItem, boolean youifyRecipients) {
        Map<Long, TempAnonymousEntity> recipientMap = postItem.mRecipientMap;
        List<TextUtil.Linkify.Linkable> mentionedEntities = new ArrayList<>();
        if (recipientMap != null && !recipientMap.isEmpty()) {
            Iterator<TempAnonymousEntity> iterator = recipientMap.values().iterator();
            while (iterator.hasNext()) {
                TempAnonymousEntity entity = iterator.next();
                if (!entity.getUserFriendlyName().trim().isEmpty()) {
                    if (youifyRecipients) {
                        entity.youifyNameIfNeeded(true);
                    }
                    mentionedEntities.add(entity);
                }
            }
        }
        mentionedEntities.addAll(postItem.getMentionedChannels());
        return mentionedEntities;
    }

    public static int getActiveStatusColor(boolean lockDrawableVisible, double lastActiveTimestamp) {
        // 900000 ms is 15 minutes. A millisecond timestamp within that window of now counts as
        // active; anything older gives transparent.
        boolean isActive = System.currentTimeMillis() - lastActiveTimestamp <= 900000.0;
        // Color.parseColor reads the eight-digit string as alpha followed by RGB, so it is the
        // same color as the six-digit one with partial alpha. The opaque form is used when the
        // lock drawable is visible.
        return !isActive ? Color.TRANSPARENT : Color.parseColor((lockDrawableVisible ? "#66ccff" : "#7066ccff"));
    }

    public static String createAttachmentDescription(Context context, String caption, AttachmentResource attachmentResource) {
        // Each type gets a symbol prefix, followed by a localized title only when the caption is
        // empty. Video, audio and voice notes then get a formatted duration when their adjusted
        // duration is positive. Example: audio with caption "hi" and duration 0 returns just the
        // audio symbol. The default branch covers images and any unlisted type, so an unknown type
        // reads as an image.
        boolean hasCaption = !TextUtils.isEmpty(caption);
        String description = "";
        switch (attachmentResource.getAttachmentType()) {
            case Constants.AttachmentType.VIDEO: {
                description = "\uD83C\uDF9E";
                if (!hasCaption) {
                    description = description + " " + context.getString(R.string.video_title);
                }
                if (attachmentResource.getAdjustedDuration() > 0) {
                    description = description + String.format(" (%s)", TimeHelper.formattedMediaDurationString(attachmentResource.getAdjustedDuration()));
                }
                break;
            }
            default: {
                description = "\uD83D\uDDBC";
                if (!hasCaption) {
                    description = description + " " + context.getString(R.string.image_title);
                }
                break;
            }
            case Constants.AttachmentType.AUDIO: {
                description = "\uD83C\uDFA7";
                if (!hasCaption) {
                    description = description + " " + context.getString(R.string.audio_title);
                }
                if (attachmentResource.getAdjustedDuration() > 0) {
                    description = description + String.format(" (%s)", TimeHelper.formattedMediaDurationString(attachmentResource.getAdjustedDuration()));
                }
                break;
            }
            case Constants.AttachmentType.VOICE_NOTE: {
                description = "\uD83C\uDF99";
                if (!hasCaption) {
                    description = description + " " + context.getString(R.string.voice_note_title);
                }
                if (attachmentResource.getAdjustedDuration() > 0) {
                    description = description + String.format(" (%s)", TimeHelper.formattedMediaDurationString(attachmentResource.getAdjustedDuration()));
                }
                break;
            }
            case Constants.AttachmentType.FILE: {
                description = "\uD83D\uDCC4";
                if (!hasCaption) {
                    description = description + " " + context.getString(R.string.file_title);
                }//there are no durations for files
                break;
            }
        }
        return description;
    }

    public static void populateTextViewWithDurationString(TextView textView, String duration) {
        // Places a white 12 by 12 camera icon at the start edge of the view, with a 2 dp gap
        // converted to pixels.
        Drawable iconDrawable = DrawableUtil.createTintedDrawable(textView.getContext(), R.drawable.icn_video_camera, Color.WHITE, 12, 12);
        textView.setText(duration);
        textView.setCompoundDrawablesRelative(iconDrawable, null, null, null);
        textView.setCompoundDrawablePadding((int) Util.dpToPx(2));
    }

    /**
     * The masks are 32768, 65536 and 131072, all below the int sign bit, so "> 0" works as a
     * nonzero test. Example: flags 65536 return true, while flags 16384 return false.
     */
    public static boolean isChannelGeneratedMessage(int postItemFlags) {
        // any of the flag bits 15, 16 or 17 marks a channel generated message
        return (postItemFlags & (int) Math.pow(2, 15)) > 0 || (postItemFlags & (int) Math.pow(2, 16)) > 0 || (postItemFlags & (int) Math.pow(2, 17)) > 0;
    }

}
