package com.jalmetor.mask.location.guides;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.jalmetor.library.interfaces.Dumpable;
import com.jalmetor.mask.fragments.RefreshableFragment;

import java.util.List;

/**
 * This adapter is a wrapper class for the ViewPager's adapter of pages.
 *
 */
class CardTutorialContentAdapter extends FragmentStatePagerAdapter implements Dumpable {
	/**
	 * Held by reference, not copied. add and dump change the very list that was passed in.
	 */
	List<CardTutorialContent> mContentArray;
	/**
	 * Holds only the pages the pager currently keeps alive, keyed by position. destroyItem removes
	 * entries, so a lookup may return null.
	 */
	SparseArray<RefreshableFragment> mActiveFragments = new SparseArray<RefreshableFragment>();

	public CardTutorialContentAdapter(FragmentManager fm, List<CardTutorialContent> contentArray) {
		super(fm);
		mContentArray = contentArray;
	}

	@Override
	public int getCount() {
		return mContentArray.size();
	}

	@Override
	public Fragment getItem(int position) {
		return CardTutorialContentFragment.newInstance(mContentArray.get(position));
	}

	@Override
	public int getItemPosition(Object object) {
		if (mContentArray.isEmpty())
			return POSITION_NONE;
		return super.getItemPosition(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object fragment = super.instantiateItem(container, position);
		// The cast holds because getItem only ever creates CardTutorialContentFragment.
		mActiveFragments.put(position, (CardTutorialContentFragment) fragment);

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		mActiveFragments.remove(position);
	}

	/**
	 * Add a new tutorial card to be displayed. The new cards should be displayed to the right side of the
	 * displayed cards, so simply add it to the end of the array and the user can navigate there by swiping
	 * in the right direction.
	 * 
	 * @param newCardContent The added card
	 */
	public void add(CardTutorialContent newCardContent) {
		mContentArray.add(newCardContent);

		// A live fragment at the new last index is refreshed in place. Otherwise getItem later
		// builds one from the list.
		if (null != mActiveFragments.get(mContentArray.size() - 1))
			mActiveFragments.get(mContentArray.size() - 1).updateAndRefreshView(newCardContent);

		// Lets the pager and its count pick up the extra card.
		notifyDataSetChanged();
	}

	/**
	 * Changes the list of CardTutorialContent objects that this adapter will use
	 * @param contentArray The new list of CardTutorialContent objects that this adapter will
	 * use
	 */
	public void refreshList(List<CardTutorialContent> contentArray) {
		// This does not notify the pager; the new count is seen only after the next
		// notifyDataSetChanged.
		mContentArray = contentArray;
	}

	@Override
	public void dump() {
		// Empties the shared list itself, including the list the owning fragment returned from
		// getContentArray.
		mContentArray.clear();
		notifyDataSetChanged();
	}
}
