package com.jalmetor.mask.chatroom.channels;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.databinding.ChannelListItemBinding;
import com.jalmetor.mask.helper.TimeHelper;
import com.jalmetor.mask.settings.ServerSettingsConverter;
import com.jalmetor.mask.views.CircleIndicator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The chatroom's channel list. Each row shows the channel's last message (or its newer draft), the
 * date, the number of unread messages, a mention mark, the active status of a direct message, and
 * a mute button for channels whose notifications are muted or limited to mentions.
 */
public class ChannelAdapter extends BaseChannelAdapter {

    private View.OnClickListener mMuteClickListener;
    /**
     * Whether the current cursor came from the checked-in query, which also carries the last and
     * draft message columns. The nearby query does not.
     */
    private boolean mCheckedIn;
    /**
     * Unread counts keyed by channel global id. Cleared with the cursor and whenever messages
     * change, so counts are read again on the next bind.
     */
    private Map<Long, Long> mUnreadCounts = new HashMap<>();

    private DatabaseManager.DataChangeListener mMessageChangeListener = tableName -> {
        mUnreadCounts.clear();
        notifyDataSetChanged();
    };

    public ChannelAdapter(Context context, Cursor cursor, View.OnClickListener muteClickListener,
                          boolean checkedIn) {
        super(context, R.layout.channel_list_item, cursor);
        mMuteClickListener = muteClickListener;
        mCheckedIn = checkedIn;
        mDbManager.registerDataChangeListener("anonymous_post_item", mMessageChangeListener);
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        ChannelListItemBinding binding = ChannelListItemBinding.bind(view);
        binding.bttnMute.setOnClickListener(mMuteClickListener);
        return new ChannelViewHolder(binding.avatar, binding.indicator, binding.title,
                binding.content, binding.date, binding.messageCount, binding.counter,
                binding.icnAmpersat, binding.muteBackground, binding.icnMute, binding.bttnMute);
    }

    @Override
    protected Channel createNewChannel(DatabaseManager dbManager, Cursor currentCursor) {
        return new Channel(dbManager, currentCursor, false, mCheckedIn, mCheckedIn);
    }

    public Cursor swapCursor(Cursor cursor, boolean checkedIn) {
        mCheckedIn = checkedIn;
        return swapCursor(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        mUnreadCounts.clear();
        return super.swapCursor(cursor);
    }

    /**
     * Shows no unread messages for the channel until its count is read again.
     */
    public void clearUnreadCount(long channelGlobalId, boolean notify) {
        mUnreadCounts.put(channelGlobalId, 0L);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Stops listening for message changes. Called when the list goes away.
     */
    public void cleanup() {
        mDbManager.unregisterDataChangeListener("anonymous_post_item", mMessageChangeListener);
        mUnreadCounts.clear();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        int position = cursor.getPosition();
        Channel channel = retrieveChannel(position);
        ChannelViewHolder viewHolder = (ChannelViewHolder) view.getTag();

        AnonymousPostItem lastMessage = channel.getLastMessage();
        AnonymousPostItem draftMessage = channel.getDraftMessage();
        // The draft is shown when it is newer than the last message, as the checked-in query
        // orders rows.
        boolean showDraft = draftMessage != null
                && (lastMessage == null || draftMessage.getDate() >= lastMessage.getDate());
        AnonymousPostItem shownMessage = showDraft ? draftMessage : lastMessage;
        if (shownMessage == null) {
            viewHolder.mContent.setText(channel.getPurpose());
            viewHolder.mDate.setText("");
        } else {
            String prefix = showDraft ? context.getString(R.string.draft_title)
                    : channel.getChannelType() == Constants.ChannelType.STANDARD ? shownMessage.getUserFriendlySenderName() : null;
            String content = describeMessage(context, shownMessage);
            viewHolder.mContent.setText(TextUtils.isEmpty(prefix) ? content : prefix + ": " + content);
            viewHolder.mDate.setText(TimeHelper.getTimeIntervalAwareDate(context,
                    (long) shownMessage.getDate()));
        }

        long unreadCount = getUnreadCount(channel);
        viewHolder.mCounterContainer.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        viewHolder.mCounter.setText(String.valueOf(unreadCount));
        viewHolder.mMentionIcon.setVisibility(unreadCount > 0 && lastMessage != null
                && isMentioningMe(lastMessage) ? View.VISIBLE : View.GONE);

        // Muted: chatroom notifications are off, or this channel's setting is muted (1) or
        // mentions only (3). The button's tag is the row position the click listener reads.
        int chatroomSetting = ServerSettingsConverter.convertToServerSettingsValue(Application.get()
                .getPreferences().getString("chatroom_notification_settings", "all_notifications"));
        boolean muted = chatroomSetting == Constants.ServerNotificationSettings.Value.OFF || channel.getNotificationSetting() == Constants.ServerNotificationSettings.Value.OFF
                || channel.getNotificationSetting() == Constants.ServerNotificationSettings.Value.SPECIAL_MENTIONING;
        int muteVisibility = muted ? View.VISIBLE : View.GONE;
        viewHolder.mMuteBackground.setVisibility(muteVisibility);
        viewHolder.mMuteIcon.setVisibility(muteVisibility);
        viewHolder.mMuteButton.setVisibility(muteVisibility);
        viewHolder.mMuteButton.setTag(position);

        // Only direct messages show the other person's active status.
        viewHolder.mActiveIndicator.setColor(ChatHelper.getActiveStatusColor(channel.isActive(),
                channel.getActiveLastUpdated()));
        viewHolder.mActiveIndicator.setVisibility(channel.getChannelType() == Constants.ChannelType.STANDARD || !mDisplayActiveStatus
                || viewHolder.mActiveIndicator.getCurrentColor() == Color.TRANSPARENT
                ? View.GONE : View.VISIBLE);
    }

    private long getUnreadCount(Channel channel) {
        Long unreadCount = mUnreadCounts.get(channel.getGlobalId());
        if (unreadCount == null) {
            unreadCount = AnonymousPostItem.retrieveUnreadChannelAnonymousPostItemCount(channel);
            mUnreadCounts.put(channel.getGlobalId(), unreadCount);
        }
        return unreadCount;
    }

    private String describeMessage(Context context, AnonymousPostItem message) {
        String content = message.getUserFriendlyContent();
        if (message.getAttachmentResource() == null) {
            return content;
        }
        String description = ChatHelper.createAttachmentDescription(context, content,
                message.getAttachmentResource());
        return TextUtils.isEmpty(content) ? description : description + " " + content;
    }

    private boolean isMentioningMe(AnonymousPostItem message) {
        return message.hasRecipients() && Arrays.asList(message.getRecipientIds().split(","))
                .contains(String.valueOf(AccountManager.getInstance().getEntityId()));
    }

    /**
     * Holds the channel_list_item views beyond the base row: the counter's container, the mention
     * mark and the mute button with its background and icon.
     */
    static class ChannelViewHolder extends ViewHolder {
        FrameLayout mCounterContainer;
        ImageView mMentionIcon;
        RoundedImageView mMuteBackground;
        ImageView mMuteIcon;
        View mMuteButton;

        ChannelViewHolder(RoundedImageView avatar, CircleIndicator activeIndicator,
                          TextView title, TextView content, TextView date, TextView counter,
                          FrameLayout counterContainer, ImageView mentionIcon,
                          RoundedImageView muteBackground, ImageView muteIcon, View muteButton) {
            super(avatar, activeIndicator, title, content, date, counter);
            mCounterContainer = counterContainer;
            mMentionIcon = mentionIcon;
            mMuteBackground = muteBackground;
            mMuteIcon = muteIcon;
            mMuteButton = muteButton;
        }
    }
}
