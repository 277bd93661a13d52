/*
 * Supplies the five cards of the tutorial for changing a chatroom's address to
 * CardBasedTutorialFragment. onCreate builds the card list, and the base class reads it through
 * getContentArray once its activity is created, which happens after onCreate. The cards mirror
 * those of the chatroom-finder tutorial, using the same layout, the same view ids and the same
 * images, but with text about changing an address.
 */
package com.jalmetor.mask.location.guides;

import android.os.Bundle;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;

import java.util.ArrayList;
import java.util.List;

public class UpdateChatroomAddressTutorialFragment extends CardBasedTutorialFragment {

	private List<CardTutorialContent> mContentArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The list is built fresh on every onCreate, so cards come from resources rather than
		// saved state. The final pair of numbers on each card are the left and right image
		// margins, converted through Util.dpToPixel.
		mContentArray = new ArrayList<CardTutorialContent>();
		mContentArray.add(new CardTutorialContent(Application.get(), R.string.welcome, R.string.this_is_where_you_can_change_the_address, R.drawable.walkthrough_map_store_front, 75, 75));
		mContentArray.add(new CardTutorialContent(Application.get(), R.string.changing_geofences, R.string.keep_geofences_as_close_place_size_when_modifying, R.drawable.walkthrough_map_geofence_size, 10, 10));
		mContentArray.add(new CardTutorialContent(Application.get(), R.string.incorrect_geofences, R.string.poorly_sized_geofences_may_cause, R.drawable.walkthrough_map_mixed_geofence, 10, 10));
		mContentArray.add(new CardTutorialContent(Application.get(), R.string.search, R.string.use_address_bar_to_enter_new_address, R.drawable.walkthrough_map_search, 100, 100));
		mContentArray.add(new CardTutorialContent(Application.get(), R.string.pinpoint, R.string.tap_the_pinpoint_button_to_update_chatroom_address, R.drawable.walkthrough_location_pinpoint_3399ff, 75, 75));
	}

	@Override
	protected List<CardTutorialContent> getContentArray() {
		return mContentArray;
	}

	@Override
	protected int getLayoutId() {
		// The base class inflates this layout and then finds the pager and indicator ids below
		// inside it, so all three must match.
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
