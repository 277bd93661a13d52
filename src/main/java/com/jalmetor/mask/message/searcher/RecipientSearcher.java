/*
 * Sets up TextSearcher for '@' mentions, with a pattern that matches any character other than an
 * ASCII letter or digit.
 */
package com.jalmetor.mask.message.searcher;

import android.app.Activity;

import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.views.SuggestibleEditText;

/**
 * The impl for a "tag" searcher
 */

public class RecipientSearcher extends TextSearcher<TempAnonymousEntity> {
    public RecipientSearcher(Activity activity, SuggestibleEditText suggestibleEditText, TextSearcherSynchronizer synchronizer) {
        super(activity, suggestibleEditText, synchronizer, '@', "[^a-zA-Z0-9]");
    }

    @Override
    TempAnonymousEntity createUnfinalizedMentionable() {
        // An empty TempAnonymousEntity is the placeholder for a label still being typed.
        return new TempAnonymousEntity();
    }
}
