/*
 * Supplies the checked-out variant of the channel message adapter: isCheckedIn is false, the
 * reciprocate container is never shown, and the binder is told to leave out place details. Its
 * options map has nine keys against the checked-in adapter's thirteen, with no retry, reveal,
 * reply or chat entries. Delete visibility keeps the authorship and strict-mode creator rules but
 * drops the transfer-in-progress condition.
 */
package com.jalmetor.mask.chatroom.channels;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.objects.TempChannel;

import java.util.HashMap;
import java.util.Map;

public class CheckedOutChannelMessageAdapter extends ChannelMessageAdapter {

    public CheckedOutChannelMessageAdapter(Context context, DatabaseManager db,
                                           Cursor cursor, View.OnClickListener linkClickListener,
                                           View.OnLongClickListener longClickListener) {
        super(context, db, cursor, linkClickListener, longClickListener);

        //We want to hide the location information if we're not checked into the
        //channel.
        mBinder.setIncludePlaceWhenCheckedOut(false);
    }

    @Override
    protected boolean isCheckedIn() {
        return false;
    }

    /**
     * Returns GONE whatever the post, so the post's type, flags and relationships are never read.
     */
    @Override
    protected int getReciprocateContainerVisibility(AnonymousPostItem post) {
        return View.GONE;
    }

    @Override
    protected Map<Integer, Boolean> getMessageOptionsConfiguration(ViewHolder vh, AnonymousPostItem item) {
        // Assumes a selected channel; it is dereferenced in the delete rule.
        TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();

        Map<Integer, Boolean> visibilityMap = new HashMap<>();
        // Expand is always offered here, whereas the checked-in adapter ties it to isTransferred.
        visibilityMap.put(R.id.bttn_expand, true);
        visibilityMap.put(R.id.bttn_copy, true);
        visibilityMap.put(R.id.bttn_link, vh.mContent.getLinkCount() > 0);
        visibilityMap.put(R.id.bttn_share, item.isTransferred());
        visibilityMap.put(R.id.bttn_hide, (item.getSenderId() != mEntity.getGlobalId()));
        visibilityMap.put(R.id.bttn_report, (item.getSenderId() != mEntity.getGlobalId()));
        visibilityMap.put(R.id.bttn_block, (item.getSenderId() != mEntity.getGlobalId()));
        visibilityMap.put(R.id.bttn_add, !item.doesPersonalRelationshipExist());
        // Unlike the checked-in adapter, a post still being transferred can be offered for
        // deletion.
        visibilityMap.put(R.id.bttn_delete, (item.getSenderId() == mEntity.getGlobalId()
                || (channel.mCreatorId == AccountManager.getInstance().getEntityId() && channel.isStrictModeEnabled())));
        return visibilityMap;
    }
}
