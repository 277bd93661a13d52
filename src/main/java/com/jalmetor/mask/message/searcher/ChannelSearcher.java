/*
 * Sets up TextSearcher for '#' channel mentions, passing the trigger character, a negated
 * character-class pattern and a factory for empty TempChannel placeholders.
 */
package com.jalmetor.mask.message.searcher;

import android.app.Activity;

import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.views.SuggestibleEditText;

/**
 * The impl for a "hash-tag" searcher (usually a channel/board, etc.)
 */

public class ChannelSearcher extends TextSearcher<TempChannel> {
    public ChannelSearcher(Activity activity, SuggestibleEditText suggestibleEditText, TextSearcherSynchronizer synchronizer) {
        super(activity, suggestibleEditText, synchronizer, '#', "[^\\w\\d-_!?]");
    }

    @Override
    TempChannel createUnfinalizedMentionable() {
        // Placeholder for a label the user is still typing.
        return new TempChannel(0L, 1, "");
    }
}
