/*
 * Supplies the checked-in variant of the channel message adapter, filling in hooks declared by
 * ChannelMessageAdapter. It reports isCheckedIn as true and decides for each post whether the
 * reciprocate container shows. It also builds a map from option button ids to visibility flags.
 * The flags depend on transfer state, on whether the viewer sent the post, on the channel
 * currently selected in ChatroomChannelCoordinator and on whether a personal relationship exists.
 */
package com.jalmetor.mask.chatroom.channels;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.objects.TempChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * When you're checked into a channel, a reciprocate container can be shown on
 * messages from other users. This container is hidden if a personal
 * relationship with the sender already exists.
 */
public class CheckedInChannelMessageAdapter extends ChannelMessageAdapter {

    public CheckedInChannelMessageAdapter(Context context, DatabaseManager db,
                                          Cursor cursor, View.OnClickListener linkClickListener,
                                          View.OnLongClickListener longClickListener) {
        super(context, db, cursor, linkClickListener, longClickListener);
    }

    @Override
    protected boolean isCheckedIn() {
        return true;
    }

    /**
     * Visible only for posts that are not channel-generated, have a positive message type, keep a
     * type bit outside getMyFlag and have no personal relationship; e.g. type 12, my flag 4 leaves
     * 8, which survives only when a phone number is set, so the result is GONE without one and
     * VISIBLE with one.
     */
    @Override
    protected int getReciprocateContainerVisibility(AnonymousPostItem post) {
        // TextUtils.isEmpty treats null and "" alike, so either counts as not revealed.
        boolean wasRevealed = !TextUtils.isEmpty(mEntity.getPhoneNumber());

        // Flag bit 8 only counts when a phone number is set
        return (!ChatHelper.isChannelGeneratedMessage(post.getMessageType())
                && post.getMessageType() > 0
                && ((post.getMessageType() & ~post.getMyFlag()) & ~(wasRevealed ? 0 : 8)) > 0
                && !post.doesPersonalRelationshipExist()) ? View.VISIBLE : View.GONE;
    }

    @Override
    protected Map<Integer, Boolean> getMessageOptionsConfiguration(ViewHolder vh, AnonymousPostItem item) {
        // A channel must be selected, since its fields are read below without a null check.
        TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();

        // A new map on each call, keyed by button view id, 13 entries in all.
        Map<Integer, Boolean> visibilityMap = new HashMap<>();
        // Retry and expand are exclusive, both driven by isTransferred.
        visibilityMap.put(R.id.bttn_retry, !item.isTransferred());
        visibilityMap.put(R.id.bttn_expand, item.isTransferred());
        visibilityMap.put(R.id.bttn_copy, true);
        visibilityMap.put(R.id.bttn_link, vh.mContent.getLinkCount() > 0);
        visibilityMap.put(R.id.bttn_share, item.isTransferred());
        visibilityMap.put(R.id.bttn_reveal, !item.doesPersonalRelationshipExist());
        visibilityMap.put(R.id.bttn_reply, item.isTransferred());
        // Chat is hidden for the viewer's own posts and for posts whose sender is the channel's
        // mRecipientId.
        visibilityMap.put(R.id.bttn_chat, (item.getSenderId() != mEntity.getGlobalId()
                && (channel.mRecipientId != item.getSenderId())));
        visibilityMap.put(R.id.bttn_hide, (item.getSenderId() != mEntity.getGlobalId()));
        visibilityMap.put(R.id.bttn_report, (item.getSenderId() != mEntity.getGlobalId()));
        visibilityMap.put(R.id.bttn_block, (item.getSenderId() != mEntity.getGlobalId()));
        visibilityMap.put(R.id.bttn_add, !item.doesPersonalRelationshipExist());
        // Delete needs no transfer in progress, plus either own authorship or the current account
        // being the channel creator with strict mode on; authorship compares mEntity's global id
        // while creator checks use AccountManager's entity id.
        visibilityMap.put(R.id.bttn_delete, (!item.isTransferInProgress()
                && ((item.getSenderId() == mEntity.getGlobalId())
                || (channel.mCreatorId == AccountManager.getInstance().getEntityId() && channel.isStrictModeEnabled()))));
        return visibilityMap;
    }
}
