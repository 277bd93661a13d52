/*
 * Supplies the string resources for the joined-channels screen, leaving the behaviour to
 * BaseJoinedChannelsFragment; each override returns a fixed resource id.
 */
package com.jalmetor.mask.chatroom.channels;

import com.jalmetor.mask.R;

public class ChannelSubscriptionsFragment extends BaseJoinedChannelsFragment {

    @Override
    protected int getTitle() {
        return R.string.channel_memberships_title;
    }

    @Override
    protected int getSecondSubtitleForEmptyView(boolean isFilteringSearch) {
        // With a search filter active the empty list suggests checking the spelling; otherwise it
        // says no channels in this chatroom have been joined.
        return isFilteringSearch ? R.string.make_sure_youve_spelt_the_name_of_the_channel_correctly
                : R.string.looks_like_you_havent_joined_channels_in_this_chatroom;
    }

    @Override
    protected int getFirstSubtitleForEmptyView() {
        return R.string.no_channels_to_display;
    }

    @Override
    protected int getQueryHintString() {
        return R.string.find_channels_you_have_joined;
    }

    @Override
    protected int getNeedMoreTimeForChangesString() {
        return R.string.looks_like_we_still_need_more_time_completing_channel_membership_changes;
    }

    @Override
    protected int getLeavePrivateChannelTitle() {
        return R.string.leave_private_channel_title;
    }

    @Override
    protected int getLeavePrivateChannelDescription() {
        return R.string.leave_private_channel_desc;
    }
}
