/*
 * Supplies the five cards of the chatroom-finding tutorial to CardBasedTutorialFragment. onCreate
 * builds the card list, and the base class later reads it through getContentArray in
 * onActivityCreated, which runs after onCreate. The base class also reads the layout, pager and
 * indicator ids through the other getters, and it sizes the page indicator from the number of
 * cards in this list.
 */
package com.jalmetor.mask.location.guides;

import android.os.Bundle;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;

import java.util.ArrayList;
import java.util.List;

public class ChatroomFinderTutorialFragment extends CardBasedTutorialFragment {

	private List<CardTutorialContent> mContentArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The list is built fresh on every onCreate, so cards are rebuilt from resources rather
		// than restored. The last two numbers on each card are the left and right image margins,
		// which are passed through Util.dpToPixel.
		mContentArray = new ArrayList<CardTutorialContent>();
		mContentArray.add(new CardTutorialContent(Application.get(), R.string.welcome, R.string.this_is_where_you_can_find_existing_chatrooms, R.drawable.walkthrough_map_store_front, 75, 75));
		mContentArray.add(new CardTutorialContent(Application.get(), R.string.create_chatroom, R.string.keep_geofences_as_close_place_size_when_creating, R.drawable.walkthrough_map_geofence_size, 10, 10));
		mContentArray.add(new CardTutorialContent(Application.get(), R.string.incorrect_geofences, R.string.poorly_sized_geofences_may_cause, R.drawable.walkthrough_map_mixed_geofence, 10, 10));
		mContentArray.add(new CardTutorialContent(Application.get(), R.string.search, R.string.use_search_bar_to_find_existing_chatrooms, R.drawable.walkthrough_map_search, 100, 100));
		mContentArray.add(new CardTutorialContent(Application.get(), R.string.pinpoint, R.string.tap_the_pinpoint_button_to_find, R.drawable.walkthrough_location_pinpoint_3399ff, 75, 75));
	}

	@Override
	protected List<CardTutorialContent> getContentArray() {
		return mContentArray;
	}

	@Override
	protected int getLayoutId() {
		// The pager and indicator ids must exist in this layout, because the base class looks them
		// up inside the view it inflates from it.
		return R.layout.location_card_tutorial;
	}

	@Override
	protected int getPageIndicatorId() {
		return R.id.indicator;
	}

	@Override
	protected int getViewPagerId() {
		return R.id.carousel;
	}
}
