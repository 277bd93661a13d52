package com.jalmetor.mask.message.searcher;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import static com.jalmetor.mask.message.searcher.Mentionable.UNFINALIZED_MENTIONABLE_ID;

/** This class represents a labeled "chunk" of text, which may be:
 *  1) a potential match (eg, "@Ra" or "#anim") in the midst of an EditText that the user
 *     is actively typing,
 *  2) a valid mention (eg, "[[[u:12345:Jane Doe]]]", "[[[c:1:anime]]]")
 *  3) a "serialized" valid mention ready to send in an actual Mask
 *
 *  This label is by no means that smart about figuring out whether it's a potential match,
 *  a valid mention, or a "serialized" valid mention - that's all up to the TextSearcher.
 */
public class SearchableLabel<T extends Mentionable> implements Parcelable{

    /**
     * Changed only by finalize, unfinalize and the parcel constructor.
     */
    private boolean mIsFinal = false;

    public Character mTriggerSymbol; // e.g. "@" or "#"
    public int mStringPosition; // index in EditText string where the mention starts
    public int mStringLength; // length of mention
    public T mMentionable;
    public List<T> mPotentialMatches;

    /** Searchable label, containing mention in string or rich (final) form.
     *
     * @param triggerSymbol - The char that started this searchable label - e.g., "@" or "#"
     * @param startingPosition - The index in editText's Spannable where this label starts
     * @param mentionable - The mentionable item either as a temp or actual object
     */
    public SearchableLabel(Character triggerSymbol, int startingPosition, T mentionable) {
        mTriggerSymbol = triggerSymbol;
        mStringPosition = startingPosition;
        // Starts at 0, so a new label's mention end equals its start.
        mStringLength = 0;
        mMentionable = mentionable;
        mPotentialMatches = new ArrayList<>();
    }

    /** Finalize subset - e.g. now that the mention has actually been found, store it as a Mentionable,
     * instead of as a string
     * We do this when we've finally found a valid mention
     * @param mentionable- The member that matched
     */
    public void finalize(T mentionable) {
        mMentionable = mentionable;
        // The length is taken from the mentioned name, so the span covers the name exactly. E.g.
        // position 5 with name "anime" ends at 10.
        mStringLength = mentionable.getMentionedName().length();
        // Matches are dropped here. unfinalize neither restores them nor resets the length.
        mPotentialMatches.clear();
        mIsFinal = true;
    }

    /** Unfinalize subset - i.e., turn this back into a searchable subset, since
     *  this mention is no longer valid
     * @param mentionable- The mentionable to store instead
     */
    public void unfinalize(T mentionable) {
        mMentionable = mentionable;
        mIsFinal = false;
    }

    /** Get whether subset has been finalized yet
     * @return Whether or not this subset contains some actual Mentionable rather than just an
     * unfinalized String
     */
    public boolean isFinalized() {
        return mIsFinal;
    }

    /** Get label start - i.e., where the label (matches label character) starts (e.g. '@')
     * @return X position start of this label
     */
    public int getLabelStart() {
        // Assumes the trigger sits directly before the mention. E.g. a mention at 6 with '@' gives
        // a label start of 5.
        return getMentionStart() - mTriggerSymbol.toString().length();
    }


    /** Get mention start - i.e., where the mention starts (e.g. 'M')
     * @return X Position start of this label
     */
    public int getMentionStart() {
        return mStringPosition;
    }

    /**
     * Get mention end - i.e., where the mention ends
     * @return X Position end of this label
     */
    public int getMentionEnd() {
        return mStringPosition+mStringLength;
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    @SuppressWarnings("unchecked")
    protected SearchableLabel(Parcel in) {
        mStringPosition = in.readInt();
        mStringLength = in.readInt();
        mIsFinal = in.readByte() != 0;
        ClassLoader loader = SearchableLabel.class.getClassLoader();
        mTriggerSymbol = (Character) in.readValue(loader);
        mMentionable = (T) in.readValue(loader);
        mPotentialMatches = new ArrayList<>();
        in.readList(mPotentialMatches, loader);
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if(o instanceof SearchableLabel) {
            SearchableLabel subset = (SearchableLabel) o;
            // Labels holding different Mentionable classes never compare equal.
            if(subset.mMentionable.getClass() == mMentionable.getClass()) {
                // Two placeholders match on position and length. Otherwise position and
                // Mentionable.equals decide, ignoring length.
                if(mMentionable.getId() == UNFINALIZED_MENTIONABLE_ID &&
                        subset.mMentionable.getId() == UNFINALIZED_MENTIONABLE_ID) {
                    // Only if they're not yet finalized
                    ret = mStringPosition == subset.mStringPosition &&
                            mStringLength == subset.mStringLength;
                } else {
                    ret = mStringPosition == subset.mStringPosition &&
                        mMentionable.equals(subset.mMentionable);
                }
            }
        }
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is position, length, the final flag as one byte, then the trigger symbol,
        // mentionable and potential matches; the Parcel constructor must read the same order.
        dest.writeInt(mStringPosition);
        dest.writeInt(mStringLength);
        dest.writeByte((byte) (mIsFinal ? 1 : 0));
        dest.writeValue(mTriggerSymbol);
        dest.writeValue(mMentionable);
        dest.writeList(mPotentialMatches);
    }

    public static final Creator<SearchableLabel> CREATOR = new Creator<SearchableLabel>() {
        @Override
        public SearchableLabel createFromParcel(Parcel in) {
            return new SearchableLabel(in);
        }

        @Override
        public SearchableLabel[] newArray(int size) {
            return new SearchableLabel[size];
        }
    };
}
