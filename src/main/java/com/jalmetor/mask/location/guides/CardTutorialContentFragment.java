/*
 * Shows a single tutorial card. newInstance stores a CardTutorialContent, onCreateView looks up
 * the title, description and image views, and onActivityCreated calls refreshView to copy the
 * content into those views. The content is written into the saved-state Bundle, and onCreate reads
 * it back when the fragment is recreated. updateAndRefreshView swaps the content of a card that is
 * already showing. refreshView needs both the views and mContent to be set first.
 */
package com.jalmetor.mask.location.guides;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalmetor.mask.R;
import com.jalmetor.mask.fragments.RefreshableFragment;

/**
 * This fragment is one of the ViewPager's page which is the single card in the stack.
 *
 */
public class CardTutorialContentFragment extends Fragment implements RefreshableFragment {
	TextView mTitle;
	TextView mDescription;
	ImageView mImageView;

	CardTutorialContent mContent;

	public static CardTutorialContentFragment newInstance(CardTutorialContent content) {
		CardTutorialContentFragment contentFragment = new CardTutorialContentFragment();
		contentFragment.update(content);
		return contentFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Content is restored from the bundle only when none was set. The key is then removed
		// before the bundle is passed to super.onCreate.
		if (null != savedInstanceState) {
			// Check if there is any data that needs to be restored.
			if (null == mContent) {
				update(savedInstanceState.get("com.jalmetor.EXTRA_LIST_DATA"));
			}

			savedInstanceState.remove("com.jalmetor.EXTRA_LIST_DATA");
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.card_tutorial_content, container, false);
		mTitle = (TextView) view.findViewById(R.id.title);
		mDescription = (TextView) view.findViewById(R.id.description);
		mImageView = (ImageView) view.findViewById(R.id.image);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		refreshView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved under the same key that onCreate reads, so a recreated fragment gets its card
		// back.
		outState.putParcelable("com.jalmetor.EXTRA_LIST_DATA", mContent);
	}

	@Override
	public void update(Object data) {
		// Data of any other type throws ClassCastException. Null is stored as given.
		mContent = (CardTutorialContent) data;
	}

	@Override
	public void updateAndRefreshView(Object data) {
		update(data);
		refreshView();
	}

	@Override
	public void refreshView() {
		// Requires onCreateView to have run and mContent to be set. The margins are then written
		// into the image's existing LinearLayout params, so the image's parent must be a
		// LinearLayout or the cast throws.
		mTitle.setText(mContent.mTitle);
		mDescription.setText(mContent.mContent);
		mImageView.setImageResource(mContent.mImageResource);

		((LinearLayout.LayoutParams) mImageView.getLayoutParams()).leftMargin = mContent.mScaledLeftMargin;
		((LinearLayout.LayoutParams) mImageView.getLayoutParams()).rightMargin = mContent.mScaledRightMargin;
	}
}
