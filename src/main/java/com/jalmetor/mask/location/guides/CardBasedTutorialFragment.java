package com.jalmetor.mask.location.guides;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.jalmetor.library.core.views.PageIndicator;
import com.jalmetor.mask.R;
import com.jalmetor.mask.interfaces.OnViewDismissedListener;

import java.util.List;

/**
 * This is a fragment that utilises a ViewPager to display a stack of tutorial cards. This
 * fragment plays the role of the parent fragment for control. Child classes will be needed to
 * actually define the cards to be shown.
 *
 */
public abstract class CardBasedTutorialFragment extends Fragment {

	/**
	 * Set in onAttach and never null afterwards; the button handlers call it without checking.
	 */
	OnViewDismissedListener mCardDismissedListener;

	ViewPager mViewPager;
	PageIndicator mIndicator;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented the callback interface. If not, it throws an exception.
		try {
			// Rethrowing with the activity's name makes a host that lacks the interface fail when
			// the fragment attaches, not later on the first button click.
			mCardDismissedListener = (OnViewDismissedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnViewDismissedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(getLayoutId(), container, false);
		mViewPager = (ViewPager) view.findViewById(getViewPagerId());
		mIndicator = (PageIndicator) view.findViewById(getPageIndicatorId());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// These ids are fixed here, so every subclass layout must contain bttn_got_it and bttn_x,
		// whatever getLayoutId returns.
		getView().findViewById(R.id.bttn_got_it).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCardDismissedListener.onViewDismissed();
			}
		});

		getView().findViewById(R.id.bttn_x).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCardDismissedListener.onViewCancelled();
			}
		});

		// This runs after onCreateView has set mViewPager and mIndicator and after the subclass
		// onCreate has built its list. getContentArray must not return null by this point.
		configureViewPager();
	}

	/**
	 * Returns the unique layout ID of this fragment/card in the stack
	 * @return The unique layout ID of this fragment/card in the stack
	 */
	protected abstract int getLayoutId();

	/**
	 * Returns the unique resource ID of the ViewPager defined in this fragment/card
	 * @return The unique resource ID of the ViewPager defined in this fragment/card
	 */
	protected abstract int getViewPagerId();

	/**
	 * Returns the unique resource ID of the PageIndictor defined in this fragment/card
	 * @return The unique resource ID of the PageIndicator defined in this fragment/card
	 */
	protected abstract int getPageIndicatorId();

	/**
	 * The child fragment manager makes the card fragments owned by this fragment, not by the
	 * activity.
	 */
	private void configureViewPager() {
		mViewPager.setAdapter(new CardTutorialContentAdapter(getChildFragmentManager(), getContentArray()));

		/**
		 * Setup a listener for scroll/slide events to find which page is currently seen
		 * when the swipper stops.
		 */
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			//This is triggered if user actually swiped to a different page.
			@Override
			public void onPageSelected(int position) {
				mIndicator.setSelectedPage(position);
			}

			//This is triggered if user is in the middle of swiping.
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Currently not in use
			}

			//This is triggered if the state of the scrolling/swiping changes for some reason.
			@Override
			public void onPageScrollStateChanged(int state) {
				// Currently not in use
			}
		});

		/**
		 * Provide the total number of pages of which the PageIndicator class will generate based on.
		 * The provided total page count should match the total count of content fragments. So we can
		 * get it from the ViewPager's adapter.
		 */
		mIndicator.setTotalPages(mViewPager.getAdapter().getCount());

		/**
		 * If the number of pages is greater than 0 then we need to set the current page and to be the first one.
		 */
		if (mIndicator.getTotalPages() > 0) {
			// This makes the indicator match the pager's starting position 0 before any swipe.
			// With an empty list, no page is selected.
			mIndicator.setSelectedPage(0);
		}
	}

	/**
	 * Retrieves the Content Array that is needed for the ViewPager's adapter.
	 * @return A ArrayList of CardTutorialContent objects that will be consumed by the ViewPager
	 */
	protected abstract List<CardTutorialContent> getContentArray();
}
