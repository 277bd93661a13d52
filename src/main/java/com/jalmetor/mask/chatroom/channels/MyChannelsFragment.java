/*
 * Supplies the channel-specific strings to BaseCreatedChannelsFragment: title, empty-view
 * subtitles, deletion dialog, deletion error, search hint and a still-deleting message. The list
 * loading, searching and deletion logic are not here and come from the base class.
 */
package com.jalmetor.mask.chatroom.channels;

import com.jalmetor.mask.R;

public class MyChannelsFragment extends BaseCreatedChannelsFragment {
    public MyChannelsFragment() {}

    @Override
    protected int getTitle() {
        return R.string.my_channels_title;
    }

    @Override
    protected int getFirstSubtitleForEmptyView() {
        return R.string.no_channels_to_display;
    }

    @Override
    protected int getSecondSubtitleForEmptyView(boolean isSearching) {
        // While searching, the empty view suggests checking the spelling; otherwise it says no
        // channels were created in this chatroom.
        return isSearching ? R.string.make_sure_youve_spelt_the_name_of_the_channel_correctly :
                R.string.looks_like_you_havent_created_any_channels_in_this_chatroom;
    }

    @Override
    protected int getDeleteChannelTitle() {
        return R.string.delete_channel_title;
    }

    @Override
    protected int getDeleteChannelDescription() {
        return R.string.delete_channel_desc;
    }

    @Override
    protected int getDeletionErrorString() {
        return R.string.error_channel_not_deleted;
    }

    @Override
    protected int getQueryHintString() {
        return R.string.find_channels_you_have_created;
    }

    @Override
    protected int getNeedMoreTimeForChangesString() {
        return R.string.looks_like_we_still_need_more_time_deleting_your_other_channel;
    }
}
