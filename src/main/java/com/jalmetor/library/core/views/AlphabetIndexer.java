package com.jalmetor.library.core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalmetor.library.R;
import com.jalmetor.library.utils.Util;

import java.text.Collator;
import java.util.Arrays;

/**
 * A viewgroup that shows a list of letters, which can be used to jump to specific parts of a list. Works with
 * {@link android.widget.SectionIndexer}.
 * 
 */
public class AlphabetIndexer extends android.widget.RelativeLayout implements SectionIndexer {

    private static final int DEFAULT_COLOR = Color.parseColor("#cccccc");

    private String[] mAlphabet;

    protected Cursor mDataCursor;
    protected int mColumnIndex;
    private int mStartOffset;
    /**
     * Cache keyed by a letter's first char. A value of 0 or more is that letter's list position. A
     * negative value means the letter was not found, and its absolute value is the nearest end
     * position.
     */
    private SparseIntArray mAlphaMap;
    private DataSetObserver mObserver;
    private Collator mCollator;

    private OnIndexChangeListener mListener;
    private Rect mTempRect = new Rect();
    private int mPrevIndex = -1;

    private int mTextColor;

    LinearLayout mLetterContainer;

    /**
     * Creates an alphabet indexer
     */
    public AlphabetIndexer(Context context) {
        this(context, DEFAULT_COLOR);
    }

    /**
     * Creates an alphabet indexer
     * 
     * @param textColor sets the color of the letters in the slider
     */
    public AlphabetIndexer(Context context, int textColor) {
        super(context);
        mTextColor = textColor;
        init();
    }

    public AlphabetIndexer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphabetIndexer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Milu);
        mTextColor = a.getColor(R.styleable.Milu_textColor, DEFAULT_COLOR);
        a.recycle();
        init();
    }

    private void init() {
        initIndexItems();
        initViews();
    }

    private void initIndexItems() {
        mAlphabet = getContext().getResources().getStringArray(R.array.alphabet);

        mAlphaMap = new SparseIntArray(mAlphabet.length);
        mCollator = Collator.getInstance();
        // PRIMARY strength ignores case and accents, so "a", "A" and "á" compare equal.
        mCollator.setStrength(Collator.PRIMARY);
        // Any change to the cursor's data drops every cached position.
        mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mAlphaMap.clear();
            };

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                mAlphaMap.clear();
            };
        };
    }

    private void initViews() {
        View background = new View(getContext());
        background.setId(R.id.background);
        LayoutParams params = new LayoutParams((int) Util.dpToPixel(getContext(), 25), LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_HORIZONTAL);
        addView(background, params);

        mLetterContainer = new LinearLayout(getContext());
        mLetterContainer.setId(R.id.container);
        mLetterContainer.setOrientation(android.widget.LinearLayout.VERTICAL);

        int padding = (int) Util.dpToPixel(getContext(), 3);
        mLetterContainer.setPadding(0, 0, 0, padding);
        android.widget.LinearLayout.LayoutParams tvParams = new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tvParams.weight = 1;
        tvParams.gravity = Gravity.CENTER_HORIZONTAL;
        tvParams.bottomMargin = padding;
        tvParams.topMargin = padding;

        int numChars = mAlphabet.length;
        for (int i = 0; i < numChars; ++i) {

            TextView textView = new TextView(getContext());
            textView.setText(mAlphabet[i]);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(16);
            textView.setTextColor(mTextColor);
            mLetterContainer.addView(textView, tvParams);
        }
        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mLetterContainer, params2);
    }

    /**
     * Sets the index cursor and column that should be displayed, and immediately precomputes the indices.
     * 
     * @param cursor The cursor with the necessary data for the list.
     * @param columnIndex The column with the desired index data.
     */
    public void setCursor(Cursor cursor, int columnIndex) {
        setCursor(cursor, columnIndex, true);
    }

    /**
     * Sets the index cursor and column that should be displayed.
     * 
     * @param cursor The cursor with the necessary data for the list.
     * @param columnIndex The column with the desired index data.
     * @param precomputeIndices Whether pre-compute the indices.
     */
    public void setCursor(Cursor cursor, int columnIndex, boolean precomputeIndices) {
        // The old cursor is unregistered first, so its changes stop clearing this cache.
        if (mDataCursor != null) {
            mDataCursor.unregisterDataSetObserver(mObserver);
        }
        mDataCursor = cursor;
        mColumnIndex = columnIndex;
        if (cursor != null) {
            cursor.registerDataSetObserver(mObserver);
        }
        mAlphaMap.clear();

        if (precomputeIndices) {
            precomputeIndices();
        }
    }

    private void precomputeIndices() {
        // Look up every fourth section to fill the position cache
        int numChars = mAlphabet.length;
        // With a 26-entry alphabet this looks up sections 0, 4, …, 24 (7 lookups). Later searches
        // use the cached positions as bounds.
        for (int i = 0; i < numChars; i += 4) {
            getPositionForSection(i);
        }
    }

    /**
     * @param startOffset The start offset. Usually 0. But if there is a header before the list's item, this needs to be
     *            adjusted.
     */
    public void setStartOffset(int startOffset) {
        mStartOffset = startOffset;
    }

    /**
     * Get the position for the specified section in the data source. If there's no data, it will return the start
     * position. Otherwise, it will do a binary search for the closest row with the given letter.
     * 
     * @param sectionIndex The index of the letter in the alphabet.
     * @return The position of the item that corresponds to that index.
     */
    public int getPositionForSection(int sectionIndex) {
        SparseIntArray alphaMap = mAlphaMap;
        final Cursor cursor = mDataCursor;
        if (cursor == null || mAlphabet == null) {
            return mStartOffset;
        }
        // Section 0 always maps to the start offset, with no search and no cache entry.
        if (sectionIndex <= 0) {
            return mStartOffset;
        }
        if (sectionIndex >= mAlphabet.length) {
            sectionIndex = mAlphabet.length - 1;
        }
        final int savedCursorPos = cursor.getPosition();
        int count = cursor.getCount();
        int start = mStartOffset;

        // Get the string we're looking for
        String letter = mAlphabet[sectionIndex];
        char firstLetter = letter.charAt(0);
        // Letters that share a first char share one cache entry.
        final int key = firstLetter;

        // Integer.MIN_VALUE marks a letter that has not been cached.
        int pos = alphaMap.get(key, Integer.MIN_VALUE);
        if (Integer.MIN_VALUE != pos) {
            // this letter has already been found, just return its pos
            if (pos >= 0) {
                return pos;
            } else {
                // A negative position means that this letter cannot be
                // found in the list, but its nearest end position is
                // recorded at its absolute value.
                pos = Math.abs(pos);
            }

        } else {

            pos = findNearestEndForCharacterKey(key);
        }
        if (sectionIndex > 0) {
            // Always true here, because sections of 0 or less returned earlier.
            start = findNearestStartForCharacterKey(key);
        }
        // Binary search over [start, pos) for the first row whose first letter compares equal to
        // or after the letter. For example, start 0 and pos 10 give a first pivot of 5.
        int pivotIndex = (start + pos) / 2;

        do {
            if (!(pivotIndex < pos))
                break;
            cursor.moveToPosition(pivotIndex);
            String curName = cursor.getString(mColumnIndex);
            if (curName != null) {
                int diff = compare(curName, letter);
                if (diff != 0) {
                    if (diff < 0) {
                        // The row sorts before the letter, so the search continues past it.
                        // Running off the end yields count.
                        start = pivotIndex + 1;
                        if (start >= count) {
                            pivotIndex = count;
                            break;
                        }
                    } else {
                        pos = pivotIndex;
                    }
                    pivotIndex = (start + pos) / 2;
                } else {
                    // do fast-return if the cursor did not move between two
                    // consecutive search
                    if (start == pivotIndex) {
                        break;
                    }
                    // A match still narrows leftward to find the earliest matching row.
                    pos = pivotIndex;
                    pivotIndex = (start + pos) / 2;
                }
            } else {
                // Move to an earlier place in the list since this happens to be
                // empty.
                if (pivotIndex != 0) {
                    pivotIndex--;
                } else {
                    // break out of the loop since it's the 0th item and it's
                    // null
                    break;
                }
            }
        } while (true);
        // Put it in the map so we don't have to do this again
        alphaMap.put(key, pivotIndex);
        // Restores the cursor so callers see it where they left it.
        cursor.moveToPosition(savedCursorPos);

        return pivotIndex;
    }

    /**
     * Returns the letter's cached position, else the position of the nearest cached key below it,
     * else the start offset. The temporary put gives the insertion index in the key-sorted map.
     * For example, with 'A' and 'E' cached, 'C' gets index 1 and returns 'A''s position.
     */
    private int findNearestStartForCharacterKey(int key) {
        // See if this letter has been fetched
        int startPos = mAlphaMap.get(key, Integer.MIN_VALUE);
        if (startPos > -1) {
            return startPos;
        } else if (startPos == Integer.MIN_VALUE) {
            // put this key temporarily in the map to find where its neighbours are
            mAlphaMap.put(key, startPos);
            int index = mAlphaMap.indexOfKey(key);
            mAlphaMap.delete(key);
            if (index == 0) {
                return mStartOffset;
            } else {
                startPos = mAlphaMap.get(mAlphaMap.keyAt(index - 1));
                return Math.abs(startPos);
            }
        }
        return mStartOffset;
    }

    /**
     * Returns the letter's cached position, else the position of the nearest cached key above it,
     * else the cursor's row count.
     */
    private int findNearestEndForCharacterKey(int key) {
        // See if this letter has been fetched
        int startPos = mAlphaMap.get(key, Integer.MIN_VALUE);
        if (startPos > -1) {
            return startPos;
        }
        int index = 0;
        if (startPos == Integer.MIN_VALUE) {
            // put this key temporarily in the map to find where its neighbours are
            mAlphaMap.put(key, startPos);
            index = mAlphaMap.indexOfKey(key);
            mAlphaMap.delete(key);
        }
        if (index == mAlphaMap.size()) {
            return mDataCursor.getCount();
        }
        startPos = mAlphaMap.get(mAlphaMap.keyAt(index));
        return Math.abs(startPos);
    }

    public int getSectionForPosition(int position) {
        int curPos = mDataCursor.getPosition();
        mDataCursor.moveToPosition(position);
        String name = mDataCursor.getString(mColumnIndex);
        mDataCursor.moveToPosition(curPos);

        for (int i = 0, count = mAlphabet.length; i < count; ++i) {
            if (name != null && compare(name, mAlphabet[i]) == 0) {
                return i;
            }
        }

        // Section 0 when no letter matches the row's first character.
        return 0;
    }

    public Object[] getSections() {
        return mAlphabet;
    }

    public void setTextColor(int color) {
        mTextColor = color;
        int count = mLetterContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            ((TextView) mLetterContainer.getChildAt(i)).setTextColor(mTextColor);
        }
    }

    public void setTextSize(int unit, float size) {
        int count = mLetterContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            ((TextView) mLetterContainer.getChildAt(i)).setTextSize(unit, size);
        }
    }

    public void setSliderBackgroundResource(int resId) {
        findViewById(R.id.background).setBackgroundResource(resId);
    }

    public void setSliderBackgroundColor(int color) {
        findViewById(R.id.background).setBackgroundColor(color);
    }

    public void setOnIndexChangeListener(OnIndexChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!changed) {
            return;
        }

        // The first letter is used as the sample, and the size found is applied to every letter.
        TextView tv = (TextView) mLetterContainer.getChildAt(0);

        TextPaint textPaint = new TextPaint(tv.getPaint());

        StaticLayout layout = new StaticLayout(tv.getText(), textPaint, tv.getMeasuredWidth(), Layout.Alignment.ALIGN_NORMAL,
                1, 0, false);
        // Shrinks by 1px until the text fits the cell height.
        if (layout.getHeight() > tv.getHeight()) {
            float textSize = tv.getTextSize() + 1;
            do {
                textPaint.setTextSize(--textSize);
                layout = new StaticLayout(tv.getText(), textPaint, tv.getMeasuredWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0,
                        false);
            } while (layout.getHeight() > tv.getHeight());
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } else if (layout.getHeight() < tv.getHeight()) {
            float textSize = tv.getTextSize() - 1;
            do {
                textPaint.setTextSize(++textSize);
                layout = new StaticLayout(tv.getText(), textPaint, tv.getMeasuredWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0,
                        false);
            } while (layout.getHeight() <= tv.getHeight());
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Rect rect = mTempRect;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Maps the touch Y to a letter and hit-tests only the five children around it. For
                // example, y=300 on a 600px view with 26 letters gives 13 and checks children
                // 11–15.
                double percent = event.getY() / getHeight();
                int middleIndex = (int) Math.round(percent * (double) mLetterContainer.getChildCount());

                int start = Math.max(0, middleIndex - 2);
                int end = Math.min(middleIndex + 3, mLetterContainer.getChildCount());
                for (int i = start; i < end; i++) {
                    View view = mLetterContainer.getChildAt(i);
                    view.getHitRect(rect);
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        if (mListener != null) {
                            // Relies on mAlphabet being sorted in String natural order.
                            int index = Arrays.binarySearch(mAlphabet, ((TextView) view).getText().toString());
                            // The listener fires only when the touched letter changes. The
                            // previous letter is "" before the first change.
                            if (index != mPrevIndex) {
                                mListener.onIndexChanged(mPrevIndex, (mPrevIndex > -1 ? "" + mAlphabet[mPrevIndex] : ""), index,
                                        "" + mAlphabet[index]);
                                mPrevIndex = index;
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
        // Every touch is consumed, so child views never receive touch events.
        return true;
    }

    public interface OnIndexChangeListener {
        /**
         * @param prevIndex the previous index.
         * @param prevLetter the previous letter.
         * @param index the index that triggers this event.
         * @param letter the letter that triggers this event.
         */
        public void onIndexChanged(int prevIndex, String prevLetter, int index, String letter);
    }

    /**
     * Only the word's first character is compared, and an empty word sorts before every letter.
     */
    protected int compare(String word, String letter) {
        if (word.isEmpty()) {
            return -1;
        }
        String firstLetter = word.substring(0, 1);
        return mCollator.compare(firstLetter, letter);
    }
}
