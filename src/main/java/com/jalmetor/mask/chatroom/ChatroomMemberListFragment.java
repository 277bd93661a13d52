/*
 * Shows the people at the currently selected place, or a given channel's members, as an expandable
 * list under a map centred on that place, filtered by a search query. onActivityCreated needs a
 * selected place, otherwise it finishes the activity; it then sets up the map and list, starts
 * loader 0 and registers for application messages. It also broadcasts a participant refresh
 * request. The loader asks the adapter for a cursor built from the place and the current query,
 * and onLoadFinished swaps that cursor into the adapter. Row buttons all go through one click
 * listener and find their adapter position in the view's Integer tag. Network actions are tracked
 * in the adapter as pending per button id and position, and each response checks that the same
 * participant is still at that position before changing row state.
 */
package com.jalmetor.mask.chatroom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.contacts.ContactCardDialogFragment;
import com.jalmetor.mask.contacts.EnterContactInfoDialogActivity;
import com.jalmetor.mask.contacts.RelationshipHelper;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.CursorLoader;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.notifications.NotificationAwareFragment;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.ActivityUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lists the visitors of the selected place, or the members of a channel if one is given.
 * Filters by the query from a {@link SearchView}.
 */
public class ChatroomMemberListFragment extends NotificationAwareFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, ApplicationMessageHandler {
	private ListView mListView;
	private ChatroomMemberAdapter mAdapter;
	private SearchView mSearchView;
	/**
	 * Written on the UI thread by the query listener and read by the loader's background thread
	 * through getCurrentQuery, hence volatile; empty text is stored as "" so it is never null.
	 */
	private volatile String mCurrentQuery = "";

	/**
	 * Subtitle views of the empty view, set in configureAndReturnEmptyView and rewritten after
	 * each cursor swap by updateEmptyViewSubtitlesIfNeeded.
	 */
	TextView mEmptyViewSubtitleOne;
	TextView mEmptyViewSubtitleTwo;

	/**
	 * When null, the fragment runs in visitor mode: visitor adapter, visitors title, and a refresh
	 * message without channel keys.
	 */
	TempChannel mTempChannel; // If the chatroom member list is displaying a channel
	/**
	 * Set in onActivityCreated from PlaceHelper; the map, loader, direct messages and removals all
	 * dereference it, so they rely on that step having run.
	 */
	TempCheckIn mTempCheckIn; // The checkin information

	DatabaseManager mDbManager;
	/**
	 * The signed-in user's entity; handleRowClick compares its global id with each row's
	 * participant to recognise the user's own row, and MSG_ENTITY_CHANGED reloads it.
	 */
	private Entity mEntity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDbManager = DatabaseManager.getInstance();
		mEntity = Entity.findOneByGlobalId(mDbManager,
				AccountManager.getInstance().getEntityId());

		Bundle bundle = getArguments();
		// The argument read here fixes the mode for the fragment's lifetime; with no arguments the
		// fragment shows visitors.
		mTempChannel = bundle == null ? null : (TempChannel) bundle.getParcelable("com.jalmetor.EXTRA_PREPOPULATED_DATA");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chatroom_member_list, container, false);
		mListView = (ListView) view.findViewById(android.R.id.list);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Finishing before any setup means the loader, the message handler and the refresh request
		// are never started when no place is selected.
		if ((mTempCheckIn = PlaceHelper.getSelectedPlace()) == null) {
			// If there is no place selected, just quit
			getActivity().finish();
			return;
		}

		getActivity().setTitle(mTempChannel == null ? R.string.visitors_title : R.string.members_title);
		setHasOptionsMenu(true);
		configureMapView();
		configureListView();
		// Loader id 0 is the only loader; handleQueryChange restarts the same id so each query
		// replaces the previous load.
		getLoaderManager().restartLoader(0, null, this);
		// Paired with removeHandlerAsync in onDestroy so messages stop reaching this fragment
		// after it is destroyed.
		ApplicationMessageCenter.getInstance().addHandlerAsync(this);
		// The request gets no direct reply here; the list shows only what the loader reads.
		fetchMembers();
	}

	private void configureMapView() {
		MapFragment mapFragment = (MapFragment) getChildFragmentManager()
				.findFragmentById(R.id.mapview);
		if (mapFragment == null) {
			// Fall back to the map in the activity's fragment manager
			mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapview);
		}
		// Once the map is ready its camera jumps, without animation, to the checked-in place's
		// coordinates at zoom level 9.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mTempCheckIn.mLatitude, mTempCheckIn.mLongitude), 9.0f));
			}
		});
	}

	private void configureListView() {
		// The empty view is attached before the adapter, which has no cursor yet, so it shows
		// until the first load returns rows.
		mListView.setEmptyView(configureAndReturnEmptyView(getView()));
		// Adapter starts empty; its cursor is swapped in during onLoadFinished
		mAdapter = mTempChannel == null ?
				new ChatroomVisitorAdapter(getActivity(),
						mChatroomMemberListSubItemClickListener)
				: new ChannelMemberAdapter(mTempChannel, getActivity(),
						mChatroomMemberListSubItemClickListener);
		mListView.setAdapter(mAdapter);
		mListView.setItemsCanFocus(false);
	}

	/**
	 * Configure the view displayed when there are no items to be displayed in the list.
	 * @param emptyLoadingLayout Root view containing the empty view.
	 * @return View to use for empty view
	 */
	public View configureAndReturnEmptyView(View emptyLoadingLayout) {
		// Attribute indices follow this array order: 0 is the empty icon resource, 1 the first
		// subtitle colour, 2 the second; the getResourceId and getColor calls below must use the
		// same indices.
		TypedArray theme = getActivity().getTheme().obtainStyledAttributes(new int[]{
				R.attr.contactsEmptyIcon, R.attr.textColorTierThree, R.attr.textColorTierFour});
		View emptyView = emptyLoadingLayout.findViewById(R.id.empty);

		((ImageView) emptyView.findViewById(R.id.icon)).setImageResource(theme.getResourceId(0, 0));

		mEmptyViewSubtitleOne = ((TextView) emptyView.findViewById(R.id.subtitle_1));
		mEmptyViewSubtitleOne.setTextColor(theme.getColor(1, 0));
		mEmptyViewSubtitleOne.setText(getString(R.string.there_is_nobody_else_here));

		mEmptyViewSubtitleTwo = ((TextView) emptyView.findViewById(R.id.subtitle_2));
		mEmptyViewSubtitleTwo.setTextColor(theme.getColor(2, 0));
		mEmptyViewSubtitleTwo.setText("");

		// The typed array is recycled only after every attribute has been read and applied.
		theme.recycle();
		return emptyView;
	}

	/**
	 * Only required when there are no members to display.
	 * In which case, changes the appropriate sub-titles of the empty view based on whether
	 * there's an active search query.
	 */
	private void updateEmptyViewSubtitlesIfNeeded() {
		// Only a visible empty view is rewritten. For example, a query of "zz" with no matches
		// gives the "no one here with that name" text plus the spelling hint, and clearing the
		// query restores "nobody else here" with an empty second line.
		if (mListView.getEmptyView().getVisibility() == View.VISIBLE) {
			mEmptyViewSubtitleOne.setText(TextUtils.isEmpty(getCurrentQuery())
					? R.string.there_is_nobody_else_here : R.string.no_one_here_with_that_name);
			mEmptyViewSubtitleTwo.setText(TextUtils.isEmpty(getCurrentQuery())
					? R.string.empty_string
					: R.string.make_sure_youve_spelt_name_or_expertise_correctly);
		}
	}

	/**
	 * Called from the delayed runnable in onCreateOptionsMenu, so mSearchView stays null until
	 * that runnable has run.
	 */
	private void initSearch(MenuItem mi) {
		mSearchView = (SearchView) mi.getActionView();
		mSearchView.setQueryHint(getString(R.string.find_person_by_name_or_expertise));

		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submission to SearchView's default handling; filtering
				// already happens on every text change.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				mCurrentQuery = TextUtils.isEmpty(newText) ? "" : newText;
				handleQueryChange();
				// Returning true marks the change as handled after the loader has been restarted
				// with the new query.
				return true;
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.search, menu);

		// The search item is wired up 250 ms after inflation through a post on the window's decor
		// view; the runnable returns early if the activity is no longer present by then.
		getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!ActivityUtil.isActivityPresent(getActivity())) {
					return;
				}

				initSearch(menu.findItem(R.id.search));
			}
		}, 250L);
	}


	private void fetchMembers() {
		final Map<String, Object> data = new HashMap<String, Object>();
		// In visitor mode the payload holds only the update type; in channel mode it also carries
		// the channel's place identifier and channel id.
		data.put("update_type", ChatroomContentCoordinator.UPDATE_PARTICIPANT);
		if (mTempChannel != null) {
			data.put("checkin_identifier", mTempChannel.getPlaceIdentifier());
			data.put("channel_id", mTempChannel.mId);
		}


		// The message has no target handler and carries the map as its obj;
		// ApplicationMessageCenter delivers it.
		final Message message = Message.obtain(null, Constants.MSG_REFRESH_CHAT, data);
		ApplicationMessageCenter.getInstance().sendLocalMessage(message);
	}

	// Click callbacks from the adapter's row views for buttons and such
	private View.OnClickListener mChatroomMemberListSubItemClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Each clickable row sub-view must carry its adapter position as an Integer tag, which
			// the handlers below read; ids not listed here are ignored.
			switch (view.getId()) {
				case R.id.row:
					onRowClicked(view);
					break;
				case R.id.bttn_block:
					onBlockClicked(view);
					break;
				case R.id.bttn_remove:
					onRemoveClicked(view);
					break;
				case R.id.bttn_chat:
					onChatClicked(view);
					break;
				case R.id.bttn_friend:
					onFriendClicked(view);
					break;
				case R.id.bttn_reveal:
					onRevealClicked(view);
					break;
				case R.id.bttn_profile:
					onProfileClicked(view);
					break;
				case R.id.image_overlay:
					onMemberImageClicked(view);
					break;
			}
		}
	};

	public void onMemberImageClicked(View view) {
		launchContactCardDialog(getItemAssociatedWithView(view));
	}

	public void onProfileClicked(View view) {
		launchContactCardDialog(getItemAssociatedWithView(view));
	}

	public void onRevealClicked(View view) {
		final ChatParticipant item = getItemAssociatedWithView(view);
		// Checks run in order: a checked-out participant is refused first, then one the user has
		// already revealed everything to, and only otherwise is the reveal dialog shown.
		if (!item.isCheckedIn()) {
			Toast.makeText(getActivity(), R.string.error_could_not_reveal_information_to_checked_out_user, Toast.LENGTH_LONG).show();
		} else if (item.getMyFlag() == Constants.FLAG_REVEAL_ALL) {
			Toast.makeText(Application.get(), R.string.error_cannot_reveal_anymore, Toast.LENGTH_LONG).show();
		} else {
			final RevealInformationDialogFragment dialog = new RevealInformationDialogFragment();
			final Bundle bundle = new Bundle();
			// The dialog gets the user's own entity, the chosen participant and the channel, which
			// is null in visitor mode.
			bundle.putParcelable("com.jalmetor.EXTRA_ENTITY", new TempEntity(mEntity));
			bundle.putParcelable("com.jalmetor.EXTRA_TRIGGER_VIEW_ID",
					new TempAnonymousEntity(item));
			bundle.putParcelable("com.jalmetor.mask.EXTRA_CHANNEL", mTempChannel);
			dialog.setArguments(bundle);
			dialog.show(getChildFragmentManager(), "RevealInformationDialog");
		}
	}


	@SuppressWarnings("ConstantConditions")
	private void onChatClicked(View view) {
		final Integer position = (Integer) view.getTag();

		// The pending state is keyed by button id and position, so a second tap on the same row's
		// chat button while a request runs only shows a toast.
		if (mAdapter.isNetworkActionPending(R.id.bttn_chat, position)) {
			Toast.makeText(getActivity(), R.string.a_direct_message_conversation_is_already_being_created,
					Toast.LENGTH_LONG).show();
			return;
		}

		final ChatParticipant entity = getItemAssociatedWithView(view);
		// An existing direct message with this participant at the checked-in place is opened
		// directly in the else branch below, with no network call.
		final Channel directMessage = Channel.findDirectMessage(mDbManager, entity.getGlobalId(),
				mTempCheckIn.getIdentifier());
		if (directMessage == null) {
			if (!entity.isCheckedIn()) {
				Toast.makeText(getActivity(), R.string.error_could_not_direct_message_checked_out_user, Toast.LENGTH_LONG).show();
			} else {
				// The chat icon is swapped for a progress bar and the action is marked pending
				// before the request starts, so a repeat tap hits the guard above.
				final ChatroomMemberAdapter.ViewHolder viewHolder = getViewHolderAssociatedWithPosition(position);
				viewHolder.mChatIcon.setVisibility(View.INVISIBLE);
				viewHolder.mChatProgressBar.setVisibility(View.VISIBLE);
				mAdapter.addPendingNetworkAction(R.id.bttn_chat, position);
				ChannelRetrofitClient.getInstance().createDirectMessageChannel(mTempCheckIn.getIdentifier(),
						entity.getGlobalId(), new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
							@Override
							public void onSuccess(TempChannel channel) {
								// On success the new channel becomes the selected one and the
								// activity finishes with RESULT_OK; nothing happens if the
								// activity is already gone.
								if (ActivityUtil.isActivityPresent(getActivity())) {
									ChatroomChannelCoordinator.getInstance().setSelectedChannel(channel);
									getActivity().setResult(Activity.RESULT_OK);
									getActivity().finish();
								}
							}

							@Override
							public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
								// The pending entry is cleared only if the same participant is
								// still at that position, because the list may have reloaded while
								// the request ran.
								if (isListViewContentUnchanged(position, entity.getGlobalId())) {
									mAdapter.removePendingNetworkAction(R.id.bttn_chat, position);
								}

								// 53: the account's email address is not verified
								if (ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
									AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
								} else {
									Toast.makeText(Application.get(),
											TextUtils.isEmpty(errorMessage) ? Application.get()
													.getString(R.string.direct_message_conversation_could_not_be_started_now) : errorMessage,
											Toast.LENGTH_LONG).show();
								}
							}
						}
				);
			}
		} else {
			ChatroomChannelCoordinator.getInstance().setSelectedChannel(new TempChannel(directMessage));
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}

	private void onFriendClicked(View view) {
		launchEnterContactInfoActivity(view);
	}

	private void launchEnterContactInfoActivity(View view) {
		// Because && binds tighter than ||, the check below reads as (phone flag set and phone
		// non-empty) or email flag set. For example, their flag 0x10 with no phone number passes,
		// and 0x08 with an empty phone number fails and shows the toast.
		final ChatParticipant item = getItemAssociatedWithView(view);
		// Flag 8: phone number revealed, flag 0x10: email revealed
		if ((item.getTheirFlag() & 8) != 0 &&
				!TextUtils.isEmpty(item.getPhoneNumber())
				|| (item.getTheirFlag() & 0x10) != 0) {
			Intent intent = new Intent(getActivity(), EnterContactInfoDialogActivity.class);
			// The phone number wins when both qualify; when the email flag is set but the email is
			// empty, neither branch adds an extra and the activity starts without one.
			if ((item.getTheirFlag() & 8) > 0 &&
					!TextUtils.isEmpty(item.getPhoneNumber())) {
				intent.putExtra("com.jalmetor.mask.EXTRA_PHONE_NUMBER", item.getPhoneNumber());
			} else if ((item.getTheirFlag() & 0x10) > 0 &&
					!TextUtils.isEmpty(item.getEmail())) {
				intent.putExtra("com.jalmetor.mask.EXTRA_EMAIL", item.getEmail());
			}
			startActivity(intent);
		} else {
			Toast.makeText(getActivity(), R.string.this_user_must_reveal_their_phone_number_or_email_before_you_can_add_them,
					Toast.LENGTH_LONG).show();
		}
	}

	private void onRemoveClicked(View view) {
		final Integer position = (Integer) view.getTag();

		// Same per-button pending guard as the chat button, keyed on the remove button id.
		if (mAdapter.isNetworkActionPending(R.id.bttn_remove, position)) {
			Toast.makeText(getActivity(), R.string.this_user_is_already_being_removed, Toast.LENGTH_LONG).show();
			return;
		}
		showRemoveUserDialog(position);
	}

	private void showRemoveUserDialog(final int position) {
		// The place's channel category label is inserted into the confirmation message.
		final String placePrefix = PlaceHelper.getChannelCategoryLabel(mTempCheckIn.getIdentifier());
		// The participant is captured when the dialog opens so that removeSubscriber can tell
		// whether the list changed before the user confirmed.
		final ChatParticipant item = mAdapter.retrieveChatParticipant(position);
		final SimpleDialogFragment dialog = new SimpleDialogFragment();
		dialog.setTitle(getString(R.string.remove_user_title));
		dialog.setMessage(getString(R.string.remove_user_desc, placePrefix));
		dialog.setPositiveButton(R.string.bttn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeSubscriber(position, item);
			}
		});
		dialog.setNegativeButton(R.string.bttn_no, null);
		dialog.show(getFragmentManager(), "RemoveUserConfirmation");
	}

	private void removeSubscriber(final int position, final ChatParticipant item) {
		// Compares the captured participant's id with whoever is at the position now. If a reload
		// moved that participant from position 3 to 2, the id at 3 differs and the removal stops.
		if (!isListViewContentUnchanged(position, item.getGlobalId())) {
			// The list may have changed since the dialog was shown
			Toast.makeText(getActivity(),
					R.string.woops_looks_like_something_changed_please_try_again,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Marked pending before the request; both callbacks clear it through handleResponse.
		mAdapter.addPendingNetworkAction(R.id.bttn_remove, position);
		// Dereferences mTempChannel, so this path relies on the remove button being reached only
		// in channel mode.
		ChannelRetrofitClient.getInstance().removeSubscriberFromChannel(mTempChannel.mId, mTempCheckIn,
				item.getGlobalId(), new RetrofitResponseHandlers.JSONResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						handleResponse();
						// After a successful removal, the opened-row state is dropped if it
						// belonged to this participant and the row is still in place.
						clearOpenedRowIfAtPosition(position, item.getGlobalId());
					}

					@Override
					public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
						handleResponse();

						// 53: the account's email address is not verified
						if (ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
							AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
						} else {
							Toast.makeText(Application.get(),
									TextUtils.isEmpty(errorMessage) ? Application.get().getString(R.string.error_something_went_wrong_try_again_later)
											: errorMessage, Toast.LENGTH_LONG).show();
						}
					}

					// Shared by both callbacks so the pending entry is cleared the same way on
					// success and on failure.
					private void handleResponse() {
						if (isListViewContentUnchanged(position, item.getGlobalId())) {
							mAdapter.removePendingNetworkAction(R.id.bttn_remove, position);
						}
					}
				});
	}

	private void onBlockClicked(View view) {
		final Integer position = (Integer) view.getTag();

		if (mAdapter.isNetworkActionPending(R.id.bttn_block, position)) {
			Toast.makeText(getActivity(), R.string.this_user_is_already_being_blocked,
					Toast.LENGTH_LONG).show();
			return;
		}
		showBlockUserDialog(position);
	}

	private void showBlockUserDialog(final int position) {
		final ChatParticipant item = mAdapter.retrieveChatParticipant(position);
		final SimpleDialogFragment dialog = new SimpleDialogFragment();
		dialog.setTitle(getString(R.string.block_user_title));
		dialog.setMessage(getString(R.string.block_user_long_desc));
		dialog.setPositiveButton(R.string.bttn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				blockUser(position, item);
			}
		});
		dialog.setNegativeButton(R.string.bttn_no, null);
		dialog.show(getFragmentManager(), "DeleteChannelConfirmation");
	}

	private void blockUser(final int position, final ChatParticipant item) {
		if (!isListViewContentUnchanged(position, item.getGlobalId())) {
			Toast.makeText(getActivity(),
					R.string.woops_looks_like_something_changed_please_try_again,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Marked pending before the request; both callbacks clear it through handleResponse.
		mAdapter.addPendingNetworkAction(R.id.bttn_block, position);
		ContactRetrofitClient.getInstance().blockUser(item.getGlobalId(),
				new RetrofitResponseHandlers.JSONResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						handleResponse();
						clearOpenedRowIfAtPosition(position, item.getGlobalId());
						// The local relationship is updated only after the server confirms the
						// block.
						RelationshipHelper.blockContact(item.getGlobalId());
						Toast.makeText(Application.get(), R.string.user_has_been_blocked,
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
						handleResponse();

						// 53: the account's email address is not verified
						if (ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
							AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
						} else {
							Toast.makeText(Application.get(),
									TextUtils.isEmpty(errorMessage) ? Application.get().getString(R.string.error_something_went_wrong_try_again_later)
											: errorMessage,
									Toast.LENGTH_LONG).show();
						}
					}

					private void handleResponse() {
						if (isListViewContentUnchanged(position, item.getGlobalId())) {
							mAdapter.removePendingNetworkAction(R.id.bttn_block, position);
						}
					}
				});
	}

	public void onRowClicked(final View row) {
		final long openedRowId = mAdapter.getOpenedRowId();
		final ChatParticipant item = getItemAssociatedWithView(row);
		// Long.MIN_VALUE means no row is opened
		if (openedRowId != Long.MIN_VALUE
				&& openedRowId != item.getGlobalId()) {
			// When the other row's view is visible, closeOpenedRow re-enters onRowClicked on that
			// row, which animates it closed and clears the state. This call then goes on to open
			// the clicked row, because no row is recorded as opened any more.
			closeOpenedRow();
		}
		// The row's tag gives its adapter position, which is then used to find the view holder on
		// screen.
		final int position = (Integer) row.getTag();
		final ViewGroup container = mListView;
		final ChatroomMemberAdapter.ViewHolder viewHolder = getViewHolderAssociatedWithView(row); // Caution - may be reused
		handleRowClick(container, viewHolder, position);
	}

	private void handleRowClick(final ViewGroup container, final ChatroomMemberAdapter.ViewHolder viewHolder, final int position) {
		// The user's own row never expands; clicking it only opens the contact card.
		final ChatParticipant clickedParticipant = mAdapter.retrieveChatParticipant(position);
		if (clickedParticipant.getGlobalId() == mEntity.getGlobalId()) {
			launchContactCardDialog(clickedParticipant);
		} else {
			// By this point onRowClicked has closed any other opened row, so a row still recorded
			// as opened is this one and the click closes it; otherwise this row is recorded as
			// opened.
			if (mAdapter.hasOpenedRow()) { // Can either be the user's opened row (which is now closing)
				// or may be a different user's row which is opening
				mAdapter.clearOpenedRow();
			} else { // If no row was previously opened and we're opening one, save it
				mAdapter.setOpenedRow(mAdapter.retrieveChatParticipant(position).getGlobalId(), position);
			}

			final HorizontalScrollView messageOptionsContainer = (HorizontalScrollView)
					viewHolder.mMessageOptions.getParent();
			// The direction comes from the options strip's current visibility: GONE means the row
			// is opening, anything else means it is closing.
			final boolean opening = messageOptionsContainer.getVisibility() == View.GONE;

			if (opening) {
				mAdapter.prepareRowAtPositionForDisplay(position, viewHolder);
			}
			// The strip and shadow are made visible in both directions so a closing row can shrink
			// visibly; onAnimationEnd hides them when closing.
			messageOptionsContainer.setVisibility(View.VISIBLE);
			viewHolder.mRowDropShadow.setVisibility(View.VISIBLE);

			// Target height of the options strip in dp. Opening animates the layout height from 0
			// to Util.dpToPx(60), and closing runs the same range backwards.
			final int optionsHeight = 60;

			final ValueAnimator animator = ValueAnimator.ofInt(opening ? 0 :
							(int) Util.dpToPx(optionsHeight),
					opening ? (int) Util.dpToPx(optionsHeight)
							: 0);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					final Integer value = (Integer) valueAnimator.getAnimatedValue();
					final ViewGroup.LayoutParams layoutParams =
							messageOptionsContainer.getLayoutParams();
					layoutParams.height = value;
					messageOptionsContainer.setLayoutParams(layoutParams);
					messageOptionsContainer.requestLayout();

					// While the last row grows, the list keeps selecting it so the expanding strip
					// stays on screen.
					if (opening && position == mAdapter.getCount() - 1) {
						mListView.setSelection(position);
					}
				}
			});

			// The drop shadow fades in or out alongside the height change.
			final ObjectAnimator dropShadowAnimator = ObjectAnimator.ofFloat(viewHolder.mRowDropShadow,
					"alpha", opening ? 0f : 1f, opening ? 1f : 0f);

			final AnimatorSet animatorSet = new AnimatorSet();
			// Both animators run together for the platform's short animation time.
			animatorSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
			animatorSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);

					messageOptionsContainer.setVisibility(opening ? View.VISIBLE : View.GONE);

					final ViewGroup.LayoutParams layoutParams = messageOptionsContainer.getLayoutParams();

					// The height goes back to the full value even after a close ended at 0, so the
					// stored layout height is the same whichever way the animation ran.
					layoutParams.height = (int) Util.dpToPx(optionsHeight);
					messageOptionsContainer.setLayoutParams(layoutParams);

					viewHolder.mRowDropShadow.setVisibility(opening ? View.VISIBLE : View.GONE);

					if (opening) {
						// If final row, keep it in view after the animation
						if (position == mAdapter.getCount() - 1) {
							mListView.setSelection(position);
						}

						// Posted so the strip scrolls back to its left edge after the pending
						// layout pass has run.
						messageOptionsContainer.post(new Runnable() {
							@Override
							public void run() {
								messageOptionsContainer.fullScroll(View.FOCUS_LEFT);
							}
						});
					}
				}
			});
			animatorSet.playTogether(animator, dropShadowAnimator);
			animatorSet.start();
		}
	}

	/**
	 * Closes the opened row in the member list. If its view is not visible,
	 * only clears the opened row state.
	 *
	 * @return true if a visible row was closed, false otherwise.
	 */
	public boolean closeOpenedRow() {
		// Looks up the stored opened position; the view holder is null when that row is scrolled
		// off screen.
		final ChatroomMemberAdapter.ViewHolder viewHolder =
				getViewHolderAssociatedWithPosition(mAdapter.getOpenedRowPosition());
		boolean closed;
		if (viewHolder != null) {
			// Replays a click on the opened row so it closes with the normal animation.
			onRowClicked(viewHolder.mRow);
			closed = true;
		} else {
			mAdapter.clearOpenedRow();
			closed = false;
		}
		return closed;
	}

	private void clearOpenedRowIfAtPosition(final int position, final long entityId) {
		// Cleared only when the row is unchanged and the opened row is this participant, so a
		// different row opened meanwhile stays open.
		if (isListViewContentUnchanged(position, entityId)
				&& mAdapter.getOpenedRowId() == entityId) {
			mAdapter.clearOpenedRow();
		}
	}

	/**
	 * Convenience function to ensure the list view is synchronized with mAdapter changes
	 *
	 * @param position position in mAdapter
	 * @param entityId global id of the expected participant
	 * @return true if {@code entityId} is at the specified position in mAdapter
	 */
	private boolean isListViewContentUnchanged(final int position, final long entityId) {
		// The bounds check runs first and short-circuits, so with 5 rows a position of 5 returns
		// false without looking up a participant.
		return position < mAdapter.getCount() && entityId == mAdapter.retrieveChatParticipant(position).getGlobalId();
	}

	private void launchContactCardDialog(final ChatParticipant clickedParticipant) {
		final ContactCardDialogFragment dialog = new ContactCardDialogFragment();
		final Bundle bundle = new Bundle();
		bundle.putParcelable("com.jalmetor.EXTRA_ENTITY", new TempAnonymousEntity(clickedParticipant));
		dialog.setArguments(bundle);
		dialog.show(getFragmentManager(), "ProfileDialog");
	}

	public void updateForEntityChange() {
		// Reloads the user's entity for the account's current id and hands it to the adapter so
		// rows are redrawn.
		mEntity = Entity.findOneByGlobalId(mDbManager, AccountManager.getInstance().getEntityId());
		refreshAdapterEntity(mEntity);
	}

	/**
	 * Sets a new entity and refreshes the UI
	 *
	 * @param entity Entity to set and refresh the UI
	 */
	private void refreshAdapterEntity(final Entity entity) {
		mAdapter.setEntity(entity);
		mAdapter.notifyDataSetChanged();
	}

	// Callback from SearchView
	public void handleQueryChange() {
		// The selection state is cleared before the loader restarts, so no row stays recorded as
		// opened when the new results arrive.
		mAdapter.clearOpenedRow(); // Swapping cursor results in clearing selection state - ensure reflected accordingly
		// Restarting loader 0 drops the running load and builds a new one through onCreateLoader,
		// which reads the updated query.
		getLoaderManager().restartLoader(0, null, this);
	}

	public String getCurrentQuery() {
		return mCurrentQuery;
	}

	public ChatroomMemberAdapter.ViewHolder getViewHolderAssociatedWithView(final View itemView) {
		return getViewHolderAssociatedWithPosition((Integer) itemView.getTag());
	}

	private ChatroomMemberAdapter.ViewHolder getViewHolderAssociatedWithPosition(final int position) {
		// Adapter positions are shifted by the header count to get list indices. For example, with
		// one header, position 3 becomes index 4; if positions 2 to 8 are visible, the holder
		// comes from child 2.
		final int index = position + mListView.getHeaderViewsCount();
		final int firstVisiblePosition = mListView.getFirstVisiblePosition();
		final int lastVisiblePosition = mListView.getLastVisiblePosition();

		if (index >= firstVisiblePosition && index <= lastVisiblePosition) {
			// Only visible rows have child views; for any other position this returns null and
			// callers must handle that.
			return (ChatroomMemberAdapter.ViewHolder) mListView.getChildAt(index - firstVisiblePosition).getTag();
		} else {
			return null;
		}
	}

	public ChatParticipant getItemAssociatedWithView(final View itemView) {
		return mAdapter.retrieveChatParticipant((Integer) itemView.getTag());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader is built around the table the adapter names, and its background load asks the
		// adapter for a cursor.
		return new CursorLoader(getActivity(), mDbManager, mAdapter.getRefreshTriggeringTable()) {
			@Override
			public Cursor loadInBackground() {
				// Runs off the UI thread, so the query is read through getCurrentQuery from the
				// volatile field.
				return mAdapter.fetchDataCursor(mTempCheckIn, getCurrentQuery());
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
		// The new cursor is swapped in before the empty-view subtitles are updated, so they
		// reflect the query that produced it.
		mAdapter.swapCursor(data);
		updateEmptyViewSubtitlesIfNeeded();

		// Can happen if the last row in the list was opened and then removed
		if (mAdapter.getOpenedRowPosition() > mAdapter.getCount() - 1) {
			mAdapter.clearOpenedRow();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A null cursor makes the adapter drop the loader's cursor before that cursor is released.
		mAdapter.swapCursor(null);
		updateEmptyViewSubtitlesIfNeeded();
	}

	@Override
	public void handleMessage(Message msg) {
		// Any other message type is ignored.
		switch (msg.what) {
			// Display active: let the adapter update its active status
			case Constants.ApplicationMessage.DISPLAY_ACTIVE_STATUS_CHANGE:
				mAdapter.updateDisplayActiveStatus(true);
				break;
			// The current user's entity changed
			case Constants.MSG_ENTITY_CHANGED:
				updateForEntityChange();
				break;
		}
	}
}
