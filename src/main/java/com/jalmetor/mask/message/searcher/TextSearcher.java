/*
 * Tracks trigger-prefixed mentions ("labels") typed into a suggestion-capable input, keeping each
 * label's position, length and chosen mentionable in step with every edit. Text changes reach the
 * inner ContentTextWatcher through the synchronizer: beforeTextChanged records the text about to
 * be replaced, and onTextChanged uses it and the inserted text to create, shorten or drop labels,
 * shift the other labels and start or end searches through SearchListener. The outer methods then
 * finalize the current label with a picked mentionable, highlight it, and turn the labels into
 * JSON ids or serialized text. Programmatic edits must first raise the ignore counter so the
 * watcher skips analysing them. Subclasses supply the placeholder mentionable for unfinalized
 * labels.
 */
package com.jalmetor.mask.message.searcher;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;

import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.library.utils.TextUtil;
import com.jalmetor.mask.R;
import com.jalmetor.mask.util.LogWriter;
import com.jalmetor.mask.views.SuggestibleEditText;
import com.jalmetor.mask.views.TypefacedEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public abstract class TextSearcher<T extends Mentionable> {
    private Activity mActivity;
    private SuggestibleEditText mInputArea;

    private ContentTextWatcher mTextWatcher;
    private SearchListener mSearchListener;

    private boolean mShouldSearchOnEmptyLabel;

    private String mDisallowedCharacters;

    /**
     * Maps each finalized label to the highlight span added for it, so the span can be found and
     * removed when the label is unfinalized or deleted.
     */
    HashMap<SearchableLabel<T>, ForegroundColorSpan> mSpanMap;

    /**
     * The watcher is registered both for cursor moves on the input and with the synchronizer, so
     * text changes reach it through the synchronizer's dispatch order.
     */
    public TextSearcher(Activity activity, SuggestibleEditText inputArea, TextSearcherSynchronizer searcher, Character triggerSymbol, String disallowedPattern) {
        mActivity = activity;
        mInputArea = inputArea;
        mTextWatcher = new ContentTextWatcher(triggerSymbol);
        mInputArea.addSelectionMovedListener(mTextWatcher);

        searcher.addTextWatcher(mTextWatcher);
        mSpanMap = new HashMap<>();
        mDisallowedCharacters = disallowedPattern;
    }

    //-------------------- Phone book setup. --------------------
    public void applyItemClickListener() {
        // Clicking a suggestion finalizes the current label with that adapter item; the unchecked
        // cast relies on the adapter holding items of type T.
        mInputArea.setOnItemClickListener((adapterView, view, i, l) -> {
            @SuppressWarnings("unchecked")
            T entry = (T) adapterView.getItemAtPosition(i);
            finalizeLabelSelection(entry);
        });
    }

    //-------------------- Searching. --------------------

    public void setSearchListener(SearchListener listener) {
        mSearchListener = listener;
    }

    /**
     * Only forwards the query to the listener; the listener does the actual lookup and shows
     * results.
     */
    public void performSearch(String originalQuery) {
        if (mSearchListener != null) {
            mSearchListener.onSearchStart(originalQuery);
        }
    }

    //-------------------- Text modification. --------------------

    public boolean isCurrentLabelNull() {
        return mTextWatcher.mCurrentLabel == null;
    }

    public void clearCurrentLabel() {
        if (mTextWatcher.mCurrentLabel != null) {
            mTextWatcher.setCurrentLabel(null);
        }
    }

    public String getCurrentQuery() {
        return mTextWatcher.getCurrentQuery();
    }

    public void handleLabelOverlap(int start, int code) {
        mTextWatcher.handleLabelOverlap(start, code);
    }

    /**
     * Tell the fields to not update labels when there are unintended text changes.
     * @param notifyListener Whether to notify the listener of this action
     */
    public void ignoreTextChange(boolean notifyListener) {
        // Each call makes the next onTextChanged skip label analysis once, though it still shifts
        // positions.
        mTextWatcher.incrementTextChangeIgnore(notifyListener);
    }

    /**
     * When false, an empty query under the current label ends the search instead of starting one.
     */
    public void shouldSearchOnEmptyLabel(boolean should) {
        mShouldSearchOnEmptyLabel = should;
    }

    /**
     * The appended text is analysed by the watcher like typed text; finalizeLabelSelection then
     * needs a current label to exist, since it reads mCurrentLabel directly.
     */
    public void manuallyInsertLabel(T mentionable) {
        mInputArea.append(mActivity.getString(R.string.ampersat));
        finalizeLabelSelection(mentionable);
    }

    /**
     * Among labels whose range from mStringPosition to mStringPosition + mStringLength contains
     * position (per NumberUtil.isBetween), returns the one starting closest before it, or null.
     * With labels at 3 (length 5) and 6 (length 2) and position 7, the differences are 4 and 1, so
     * the second wins; on ties the later label in the list wins because of <=.
     */
    public SearchableLabel<T> findNearestAccessibleLabelFromPosition(List<SearchableLabel<T>> labels, int position) {
        SearchableLabel<T> closestLabel = null;
        int currentDifference = Integer.MAX_VALUE;
        for (SearchableLabel<T> lbl : labels) {
            if (NumberUtil.isBetween(lbl.mStringPosition, lbl.mStringPosition + lbl.mStringLength, position)) {
                int difference = position - lbl.mStringPosition;
                if (difference <= currentDifference) {
                    closestLabel = lbl;
                    currentDifference = difference;
                }
            }
        }
        return closestLabel;
    }

    /**
     * Keeps only groups whose name equals the current query ignoring case, replacing the label's
     * previous matches; does nothing without a current label.
     */
    public void setPotentialMatchesForCurrentLabel(List<T> groups) {
        if (mTextWatcher.mCurrentLabel == null)
            return;
        String currentQuery = getCurrentQuery().toLowerCase(Locale.getDefault());
        List <T> matches = new ArrayList<>();
        for (T group : groups) {
            if (group.getMentionedName().toLowerCase(Locale.getDefault()).equals(currentQuery))
                matches.add(group);
        }
        mTextWatcher.mCurrentLabel.mPotentialMatches = matches;
    }

    /**
     * Finalizes the current label with the first potential match whose name makes up the current query,
     * apart from disallowed characters.
     * @return whether the current label was finalized
     */
    public boolean finalizeIfPossible() {
        if (mTextWatcher.mCurrentLabel == null)
            return false;
        String currentQuery = getCurrentQuery().toLowerCase(Locale.getDefault());
        boolean hasFinalized = false;
        // Matches are tried in list order and the first that fits wins.
        for (Mentionable match : mTextWatcher.mCurrentLabel.mPotentialMatches) {
            // replace removes every occurrence of the name, so with query "anna." and name "Anna"
            // the rest is ".", which passes only if mDisallowedCharacters matches "."; for example
            // "[.,]" gives the regex "^[.,]*$".
            String queryWithoutGroupName = currentQuery.replace(match.getMentionedName().toLowerCase(Locale.getDefault()), "");
            if (queryWithoutGroupName.isEmpty() || queryWithoutGroupName.matches("^" + mDisallowedCharacters + "*$")) {
                // Shrinking the length to the name leaves the trailing disallowed characters
                // outside the replaced range.
                mTextWatcher.mCurrentLabel.mStringLength = match.getMentionedName().length();
                @SuppressWarnings("unchecked")
                T searchableLabel = (T) match;
                finalizeLabelSelection(searchableLabel);
                hasFinalized = true;
                break;
            }
        }
        return hasFinalized;
    }

    /**
     * Sets the text for the current label to the selected item's name, highlights it and moves the cursor past it.
     * @param selectedItem the mentionable to finalize the current label with
     */
    private void finalizeLabelSelection(T selectedItem) {
        // This replace and the optional space insert each fire onTextChanged, so each is preceded
        // by its own increment to keep the watcher from treating them as typing.
        mTextWatcher.incrementTextChangeIgnore(true);

        // Insert the selected phonebook shortcut.
        int start = mTextWatcher.mCurrentLabel.mStringPosition;
        int end = mTextWatcher.mCurrentLabel.mStringPosition + mTextWatcher.mCurrentLabel.mStringLength;
        mTextWatcher.mCurrentLabel.finalize(selectedItem);
        // For a label at 5 with length 3 and name "Anna", characters 5–8 become "Anna" and the
        // cursor lands at 9.
        mInputArea.getText().replace(start, end, mTextWatcher.mCurrentLabel.mMentionable.getMentionedName(), 0, selectedItem.getMentionedName().length());

        // Add span over name after insertion.
        addSelectionSpan(mTextWatcher.mCurrentLabel);

        // Put the cursor at the end of the inserted name and insert space.
        int newCursorPosition = mTextWatcher.mCurrentLabel.mStringPosition + selectedItem.getMentionedName().length();
        mInputArea.setSelection(newCursorPosition);

        // A space is added only when the name ends the text or is not already followed by one;
        // either way the cursor is then placed one past the name.
        if (newCursorPosition == mInputArea.getText().length() || !mInputArea.getText().subSequence(newCursorPosition, newCursorPosition + 1).toString().equals(" ")) {
            mTextWatcher.incrementTextChangeIgnore(true);
            mInputArea.getText().replace(newCursorPosition, newCursorPosition, " ", 0, 1);
        }

        mInputArea.setSelection(newCursorPosition + 1);

        // Reset the current label to be null for the next insertion.
        mTextWatcher.setCurrentLabel(null);
    }

    private void addSelectionSpan(SearchableLabel<T> label) {
        // The span starts one character before the mention start and is exclusive at both ends, so
        // text typed at its edges does not take the colour.
        int start = label.getMentionStart() - 1;
        int end = label.getMentionEnd();
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#3399ff"));
        mInputArea.getText().setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpanMap.put(label, span);
    }

    //-------------------- Phone book retrieval. --------------------

    public boolean containsLabels() {
        return !mTextWatcher.mAllLabels.isEmpty();
    }

    public boolean containsLabelWithMentionable(Mentionable m) {
        // Only finalized labels count; an unfinalized label with an equal mentionable is ignored.
        int size = mTextWatcher.mAllLabels.size();
        for (int i = 0; i < size; i++) {
            SearchableLabel<T> label = mTextWatcher.mAllLabels.get(i);
            if (label.isFinalized() && label.mMentionable.equals(m))
                return true;
        }
        return false;
    }

    /**
     * Collects the ids of labels in list order; the same id can appear more than once if several
     * labels hold it.
     */
    public JSONArray convertPhoneBookToJSONArray() {
        JSONArray phoneBook = new JSONArray();
        int size = mTextWatcher.mAllLabels.size();
        for (int i = 0; i < size; i++) {
            SearchableLabel<T> entry = mTextWatcher.mAllLabels.get(i);
            // Skip labels whose text does not match their mentionable's name.
            if (!mInputArea.getText().subSequence(entry.mStringPosition, entry.mStringPosition + entry.mStringLength).toString().equals(entry.mMentionable.getMentionedName()))
                continue;
            // Skip mentionables without an id.
            if (entry.mMentionable.getId() == 0) continue;
            phoneBook.put(entry.mMentionable.getId());
        }
        return phoneBook;
    }

    //-------------------- Other helper methods. --------------------

    public List<SearchableLabel<T>> getLabels() {
        return mTextWatcher.mAllLabels;
    }

    public TextWatcher getTextWatcher() {
        return mTextWatcher;
    }

    //-------------------- Serialization / deserialization. --------------------

    /**
     * Replaces each finalized label in the text with its mentionable's serialized form.
     */
    public static String serialize(String processedText, List<SearchableLabel> labels) {
        // Sorts the caller's list in place by mention start.
        Collections.sort(labels, (o1, o2) -> o1.getMentionStart() - o2.getMentionStart());
        StringBuilder builder = new StringBuilder(processedText);
        // Replacing from the last label backwards keeps earlier positions valid even when the
        // serialized form has a different length: with labels at 0 and 10, rewriting the one at 10
        // first leaves offsets 0 onwards unchanged for the next step.
        for (int i = labels.size() - 1; i >= 0; i--) {
            SearchableLabel entry = labels.get(i);
            // If the span's text does not match the label's, or the label has not been finalized, continue.
            if (!builder.subSequence(entry.mStringPosition, entry.mStringPosition + entry.mStringLength).toString().equals(entry.mMentionable.getMentionedName()) || !entry.isFinalized()) {
                continue;
            }
            String serializedString = entry.mMentionable.toSerializedString();
            builder.replace(entry.mStringPosition, entry.mStringPosition + entry.mStringLength, serializedString);
        }
        // Surrounding whitespace, such as the space added after a finalized name, is trimmed from
        // the result.
        return builder.toString().trim();
    }

    /**
     * Rebuilds the labels of the searcher's input text from the given mentionables.
     */
    public static <T extends Mentionable> void deserialize(TextSearcher<T> searcher, List<T> mentionables) {
        // All existing labels and the ignore counter are discarded before rebuilding, but spans
        // already on the text are not removed here.
        searcher.mTextWatcher.reset();
        // Organize the mentionables in a hash map for quick label retrieval.
        HashMap<String, List<T>> possibleLabels = new HashMap<>();
        for (T mentionable : mentionables) {
            // Keys are the trigger symbol followed by the name, so mentionables with the same name
            // share one list in their given order.
            String key = searcher.mTextWatcher.mTriggerSymbol + mentionable.getMentionedName();
            List<T> list = possibleLabels.get(key);
            if (list == null) {
                list = new ArrayList<>();
                possibleLabels.put(key, list);
            }
            list.add(mentionable);
        }
        Pattern pattern = TextUtil.Patterns.generateMentionPattern(possibleLabels.keySet());
        if (pattern != null) {
            Matcher matcher = pattern.matcher(searcher.mInputArea.getText());
            HashMap<String, Integer> labelCounter = new HashMap<>();
            while (matcher.find()) {
                // Retrieve the count of each label.
                int counter = 0;
                String match = matcher.group(0);
                String lowerCase = match.toLowerCase();
                if (labelCounter.get(lowerCase) != null) {
                    counter = labelCounter.get(lowerCase);
                }
                // Find the mentionable with the matching counter.
                List<T> list = possibleLabels.get(match);
                // The n-th occurrence of a key in the text takes the n-th mentionable of that
                // name, clamped to the last: with two "Sam" entries and three "@Sam" mentions,
                // they map to the first, second and second.
                T mentionable = list.get(Math.min(counter, list.size() - 1));
                // The label's position is set just past the trigger symbol, matching labels
                // created while typing.
                SearchableLabel<T> label = new SearchableLabel<>(searcher.mTextWatcher.mTriggerSymbol, matcher.start() + searcher.mTextWatcher.mTriggerSymbol.toString().length(), null);
                // Set the matching mentionable to the label.
                label.finalize(mentionable);
                // Add to list of all labels.
                searcher.mTextWatcher.appendToAllLabels(label);
                // Add identifying span to the label.
                searcher.addSelectionSpan(label);
                // Counts are kept per lower-cased match text and increase after each use.
                labelCounter.put(lowerCase, ++counter);
            }
        }
    }


    /**
     * Supplies the placeholder mentionable attached whenever a label is created or unfinalized.
     */
    abstract T createUnfinalizedMentionable();
    /**
     * Receives both text-change callbacks and cursor moves; it owns the list of all labels and the
     * current label being edited, and all label bookkeeping goes through it.
     */
    protected class ContentTextWatcher implements TextWatcher, TypefacedEditText.SelectionMovedListener {
        /**
         * Number of upcoming onTextChanged calls to pass over without analysis; raised before
         * programmatic edits and lowered by one per change.
         */
        private int mTextChangeIgnore = 0;
        private SearchableLabel<T> mCurrentLabel = null;
        ArrayList <SearchableLabel<T>> mAllLabels = new ArrayList<>();
        /**
         * Text that the pending change is about to replace, captured in beforeTextChanged and read
         * in onTextChanged, so the two calls must come in that order.
         */
        private String mReplacementRange = "";
        Character mTriggerSymbol;

        ContentTextWatcher(Character triggerSymbol) {
            mTriggerSymbol = triggerSymbol;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // For an insertion count is 0, so this is empty and only inserted characters are
            // analysed.
            mReplacementRange = s.toString().substring(start, count + start);
            LogWriter.writeCrashLog(mTextWatcher.mTriggerSymbol + ": Replacement range: " + mReplacementRange);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // If the input area was cleared:
            if (s.length() == 0) {
                // An empty input discards every label, so later edits start from a clean list.
                reset();
                return;
            }
            LogWriter.writeCrashLog(mTextWatcher.mTriggerSymbol + ": Current text: " + mInputArea.getText());
            List<SearchableLabel<T>> list;
            // A skipped change still shifts label positions, using the live list, but creates,
            // shortens or finalizes nothing.
            if (mTextChangeIgnore != 0) {
                mTextChangeIgnore = Math.max(mTextChangeIgnore - 1, 0);
                list = mAllLabels;
            }
            else {
                performAnalysisForReplacedCharacters(s, start);
                // The snapshot is taken before new characters are analysed, so labels created for
                // newly typed trigger symbols, already at their right positions, are not shifted
                // again below.
                list = (List<SearchableLabel<T>>) mAllLabels.clone();
                performAnalysisForNewCharacters(s, start, before, count);
                if (count > 0) {
                    // Removes every foreground span overlapping the inserted range, so typing
                    // inside a highlighted name drops its colour.
                    removeNewTextForegroundSpan(start, start + count);
                }
                if (mCurrentLabel != null) {
                    // If the changing label was previously finalized:
                    if (mCurrentLabel.isFinalized()) {
                        // Any edit to a finalized current label turns it back into a plain query
                        // and removes its highlight.
                        removeCurrentLabelSpan();
                        mCurrentLabel.unfinalize(createUnfinalizedMentionable());
                    }
                    LogWriter.writeCrashLog(mTextWatcher.mTriggerSymbol + ": Current label position: " + mCurrentLabel.mStringPosition + ". Current label length: " + mCurrentLabel.mStringLength);
                    String originalQuery = s.subSequence(mCurrentLabel.mStringPosition, mCurrentLabel.mStringPosition + mCurrentLabel.mStringLength).toString();
                    if (!mShouldSearchOnEmptyLabel && originalQuery.isEmpty()) {
                        mSearchListener.onSearchEnd();
                    }
                    else {
                        performSearch(originalQuery);
                    }
                }
            }
            // Adjust the positions for all of the other labels.
            int size = list.size();
            for (int i = 0; i < size; i++) {
                SearchableLabel<T> entry = list.get(i);
                // If the change starts before the label, shift it.
                if (mCurrentLabel != entry && start <= entry.mStringPosition - 1)
                    entry.mStringPosition += count - before;
                LogWriter.writeCrashLog(mTextWatcher.mTriggerSymbol + " : " + String.format(Locale.US, "Label data - Position: %d. Length: %d. Word: %s", entry.mStringPosition, entry.mStringLength, s.subSequence(entry.mStringPosition, entry.mStringPosition + entry.mStringLength)));
            }
            if (mCurrentLabel != null)
                LogWriter.writeCrashLog(mTextWatcher.mTriggerSymbol + ": Current label: " + s.toString().substring(mCurrentLabel.mStringPosition, mCurrentLabel.mStringPosition + mCurrentLabel.mStringLength));
        }

        private void performAnalysisForReplacedCharacters(CharSequence s, int start) {
            // Replaced characters are walked from last to first.
            for (int i = mReplacementRange.length() - 1; i >= 0; i--) {
                if (mReplacementRange.charAt(i) == mTriggerSymbol.charValue()) {
                    // Removed trigger symbol.
                    int position = start + i + 1;
                    SearchableLabel<T> label = findNearestAccessibleLabelFromPosition(mAllLabels, position);

                    if (label != null) {
                        // Remove the label from the list of all.
                        mAllLabels.remove(label);
                        if (label.isFinalized()) {
                            removeArbitraryLabelSpan(label);
                        }
                        if (mCurrentLabel == label) {
                            setCurrentLabel(null);
                        }
                    }
                    mSearchListener.onSearchEnd();
                }
                else if (mCurrentLabel != null) {
                    // Otherwise shorten the current label to end where the replacement begins.
                    mCurrentLabel.mStringLength = Math.max(0, (mReplacementRange.length() > 1 ? start : mInputArea.getSelectionStart()) - mCurrentLabel.mStringPosition);
                }
                // If a current label is not already set.
                else {
                    // If the replaced string starts with whitespace and the trigger symbol occurs directly before it:
                    int selectionStart = start + i;
                    // Replacing a whitespace character that directly follows a trigger symbol
                    // starts a new label right after the symbol, as in changing "@ x" at its
                    // space.
                    if (i == 0 && Character.isWhitespace(mReplacementRange.charAt(i)) && selectionStart > 0 && s.toString().charAt(Math.max(0, selectionStart - 1)) == mTriggerSymbol) {
                        // Create a new label with the specified position.
                        SearchableLabel<T> label = new SearchableLabel<>(mTriggerSymbol, selectionStart, createUnfinalizedMentionable());
                        setCurrentLabel(appendToAllLabels(label));
                        continue;
                    }
                    // Keep the position within the text.
                    int validSelectionStart = Math.min(start + i + 1, s.length());
                    // Find nearest closest label within current replacement range.
                    SearchableLabel<T> label = findNearestAccessibleLabelFromPosition(mAllLabels, validSelectionStart);
                    if (label != null) {
                        label.mStringLength = Math.max(0, (mReplacementRange.length() > 1 ? start : mInputArea.getSelectionStart()) - label.mStringPosition);
                    }
                    // The label found, or null if none covers the position, becomes current,
                    // trimmed as in the branch above.
                    setCurrentLabel(label);
                }
            }
        }

        private void performAnalysisForNewCharacters(CharSequence s, int start, int before, int count) {
            String newString = s.subSequence(start, start + count).toString();
            LogWriter.writeCrashLog(mTextWatcher.mTriggerSymbol + ": New string: " + newString);
            int length = newString.length();
            for (int i = 0; i < length; i++) {
                // Find newly found trigger symbols.
                if (newString.charAt(i) == mTriggerSymbol) {
                    // The new label begins right after the typed symbol, with length 0 until more
                    // text follows.
                    int position = start + i + 1;
                    // In case an unfinalized span's start is placed over the symbol itself.
                    handleLabelOverlap(start, i);
                    // Create a new label with the specified position.
                    SearchableLabel<T> toAppend = new SearchableLabel<>(mTriggerSymbol, position, createUnfinalizedMentionable());
                    // If an equal label is already in the list, that one becomes current instead
                    // of a duplicate.
                    setCurrentLabel(appendToAllLabels(toAppend));
                    mSearchListener.onLabelStarted(start, i);
                }
                // Otherwise extend or drop the current label.
                else if (mCurrentLabel != null) {
                    // If whitespace is added right at the start of the current label, remove the current label.
                    if (start + i == mCurrentLabel.mStringPosition && Character.isWhitespace(newString.charAt(i))) {
                        mAllLabels.remove(mCurrentLabel);
                        setCurrentLabel(null);
                        mSearchListener.onSearchEnd();
                    } else {
                        // The label is extended to the next trigger symbol later in the inserted
                        // text, else to the cursor: with a label at 1 of length 0, typing "a" at 1
                        // puts the cursor at 2 and gives length 1.
                        int index = newString.indexOf(mTriggerSymbol, i);
                        if (index == -1)
                            index = mInputArea.getSelectionEnd();
                        else
                            index += start;
                        mCurrentLabel.mStringLength = Math.max(0, index - mCurrentLabel.mStringPosition);
                    }
                }
            }
        }

        private void handleLabelOverlap(int start, int code) {
            if (mCurrentLabel != null) {
                removeCurrentLabelSpan();
                mCurrentLabel.unfinalize(createUnfinalizedMentionable());
                // code is the symbol's offset within the inserted text, so the label is cut to end
                // at start + code.
                mCurrentLabel.mStringLength = Math.max(0, start + code - mCurrentLabel.mStringPosition);
            }
        }

        private void removeCurrentLabelSpan() {
            removeArbitraryLabelSpan(mCurrentLabel);
        }

        private void removeArbitraryLabelSpan(SearchableLabel<T> label) {
            ForegroundColorSpan span = mSpanMap.get(label);
            if (span != null) {
                mInputArea.getText().removeSpan(span);
            }
        }

        /**
         * Used to remove replaced foreground spans when one types over them (prevents overlaps).
         */
        private void removeNewTextForegroundSpan(int start, int code) {
            // The second argument is the end of the range; all ForegroundColorSpans overlapping it
            // are removed, whether or not they belong to a label.
            ForegroundColorSpan[] spans = mInputArea.getText().getSpans(start, code, ForegroundColorSpan.class);
            for (ForegroundColorSpan span : spans) {
                mInputArea.getText().removeSpan(span);
            }
        }

        private SearchableLabel<T> appendToAllLabels(SearchableLabel<T> label) {
            int index = mAllLabels.indexOf(label);
            if (index < 0) {
                mAllLabels.add(label);
                return label;
            }
            return mAllLabels.get(index);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Do nothing.
        }

        public void incrementTextChangeIgnore(boolean notifyListener) {
            mTextChangeIgnore++;
            if (notifyListener) {
                if (mSearchListener != null)
                    mSearchListener.onTextChangeIgnoreIncremented();
            }
        }

        public String getCurrentQuery() {
            // Empty when there is no current label or its position is negative; otherwise the
            // label's text with its original case.
            if (mCurrentLabel == null || mCurrentLabel.mStringPosition < 0) return "";
            else return mInputArea.getText().toString().subSequence(mCurrentLabel.mStringPosition, mCurrentLabel.mStringPosition + mCurrentLabel.mStringLength).toString();
        }

        public void reset() {
            mTextChangeIgnore = 0;
            setCurrentLabel(null);
            mAllLabels.clear();
            mReplacementRange = "";
        }

        @Override
        public void onMove(int fromPosition, int toPosition) {
            // Moving the cursor makes the label containing the new position current, or clears it
            // when none does.
            setCurrentLabel(findNearestAccessibleLabelFromPosition(mAllLabels, toPosition));
        }

        private void setCurrentLabel(SearchableLabel<T> label) {
            SearchableLabel<T> copyLabel = mCurrentLabel;
            mCurrentLabel = label;
            // The search ends only when the current label actually changes while the suggestion
            // popup is showing.
            if (copyLabel != label && mInputArea.isPopupShowing()) {
                mSearchListener.onSearchEnd();
            }
        }

    }

    //-------------------- Nested interface declarations. --------------------

    public interface SearchListener {
        void onSearchStart(String originalQuery);
        void onSearchEnd();
        void onLabelStarted(int start, int code);
        void onTextChangeIgnoreIncremented();
    }
}
