/*
 * Fans each text-change callback out to every registered watcher, holding back the active
 * searcher's watcher so it runs after all the others. Watchers sit in a hash set, so one watcher
 * is registered only once and the others run in no fixed order. The active searcher is read once
 * per callback, so a change to it during dispatch takes effect from the next callback; with no
 * active searcher every watcher runs in set order.
 */
package com.jalmetor.mask.message.searcher;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.HashSet;
import java.util.Set;

public class TextSearcherSynchronizer implements TextWatcher {
    private Set<TextWatcher> mTextWatchers = new HashSet<>();
    private TextSearcher mActiveTextSearcher;

    public void setActiveTextSearcher(TextSearcher searcher) {
        mActiveTextSearcher = searcher;
    }

    public boolean isActiveTextSearcher(TextSearcher searcher) {
        return mActiveTextSearcher == searcher;
    }

    public void addTextWatcher(TextWatcher watcher) {
        mTextWatchers.add(watcher);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Apply the inactive text searcher's text changes first.
        TextSearcher copyActive = mActiveTextSearcher;
        for (TextWatcher watcher : mTextWatchers) {
            // The active searcher's watcher is recognised by identity, so it is skipped here and
            // called exactly once afterwards.
            if (copyActive == null || watcher != copyActive.getTextWatcher())
                watcher.beforeTextChanged(s, start, count, after);
        }
        // Apply the active text searcher's text changes last.
        if (copyActive != null) {
            copyActive.getTextWatcher().beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        TextSearcher copyActive = mActiveTextSearcher;
        // Apply the inactive text searcher's text changes first.
        for (TextWatcher watcher : mTextWatchers) {
            if (copyActive == null || watcher != copyActive.getTextWatcher())
                watcher.onTextChanged(s, start, before, count);
        }
        // Apply the active text searcher's text changes last.
        if (copyActive != null) {
            copyActive.getTextWatcher().onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        TextSearcher copyActive = mActiveTextSearcher;
        for (TextWatcher watcher : mTextWatchers) {
            if (copyActive == null || watcher != copyActive.getTextWatcher())
                watcher.afterTextChanged(s);
        }
        if (copyActive != null) {
            copyActive.getTextWatcher().afterTextChanged(s);
        }
    }
}
