/*
 * Hosts the app's main screen, a drawer layout with three containers: the left panel holds a
 * navigation menu fragment, the middle holds the current content (a chatroom at first), and the
 * right drawer holds an optional fragment supplied by embedded fragments. onCreate needs a local
 * entity for the logged-in account. It then builds the drawers, the subtitle presenter and the
 * feature highlighter, and registers with the application message center until onDestroy.
 * Notification, share and profile-link intents are routed in onPostCreate and onNewIntent to a
 * panel item, a selected place and channel, or a child activity. Embedded fragments drive the
 * drawers, subtitle and highlights back through the delegate and coordinator methods. Location
 * permission requests pass through a one-time disclaimer dialog first.
 */
package com.jalmetor.mask;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.activities.ThemedActivity;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.ChatroomMemberListFragment;
import com.jalmetor.mask.chatroom.SubtitleModifier;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.contacts.ContactCardDialogFragment;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.fragments.DrawerLayoutEmbeddedFragment;
import com.jalmetor.mask.guide.WalkthroughManager;
import com.jalmetor.mask.guide.highlights.FeatureHighlight;
import com.jalmetor.mask.guide.highlights.FeatureHighlightHandler;
import com.jalmetor.mask.guide.highlights.FeatureHighlightHandlerCoordinator;
import com.jalmetor.mask.guide.highlights.MainActivityFeatureHighlighter;
import com.jalmetor.mask.helper.PermissionHelper;
import com.jalmetor.mask.interfaces.BackButtonInterceptor;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.location.dashboard.PlaceRequesterActivity;
import com.jalmetor.mask.location.guides.LocationAccessDisclaimerDialogFragment;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.message.MessagePart;
import com.jalmetor.mask.message.ViewMessageActivity;
import com.jalmetor.mask.notifications.NotificationManager;
import com.jalmetor.mask.notifications.NotificationUrlRoutingActivity;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempAnonymousPostItem;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.CollectionsUtil;
import com.jalmetor.mask.util.FragmentUtil;
import com.jalmetor.mask.widgets.ConfigurableActionBarDrawerToggle;
import com.jalmetor.mask.widgets.DropdownSubtitlePresenter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MainActivity extends ThemedActivity
		implements DrawerLayoutEmbeddedFragment.DrawerLayoutEmbededFragmentDelegate, SubtitleModifier, FeatureHighlightHandlerCoordinator,
		ApplicationMessageHandler {

	/**
	 * Bundle key under which the highlighter's count survives recreation; written in
	 * onSaveInstanceState and read back in initFeatureHighlighter.
	 */
	private final String INSTANCE_FEATURE_HIGHLIGHTER_HIGHLIGHT_COUNT = "feature_highlighter_highlight_count";

	/**
	 * Local record of the logged-in account, loaded in onCreate and reloaded whenever
	 * MSG_ENTITY_CHANGED arrives.
	 */
	Entity mEntity;

	DatabaseManager mDbManager;
	DrawerLayout mDrawerLayout;
	Toolbar mToolbar;
	/**
	 * Either created fresh or looked up again in the left container after recreation; every panel
	 * launch from notifications, shares and messages goes through it.
	 */
	LeftPanelMenuFragment mLeftMenuFragment;
	/**
	 * Shared by the toolbar home button and the drawer listener; replaceMainContent and
	 * handleMessage hand it work through performOnDrawerStateChange just before they move a
	 * drawer.
	 */
	ConfigurableActionBarDrawerToggle mDrawerToggle;
	InputMethodManager mInputManager;
	DropdownSubtitlePresenter mSubtitlePresenter;
	/**
	 * Set in initFeatureHighlighter before onStart uses it; while it reports pending highlights,
	 * panel launch messages are dropped.
	 */
	MainActivityFeatureHighlighter mFeatureHighlighter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mDbManager = DatabaseManager.getInstance();
		// With no local entity for the account the user is logged out and the activity finishes
		// before any view or field below is set.
		if(null == (mEntity = Entity.findOneByGlobalId(mDbManager, AccountManager.getInstance().getEntityId()))) {
			Application.get().performLogout(true);
			finish();
			return;
		}

		WalkthroughManager.getInstance().abortWalkthrough(WalkthroughManager.MAIN_TOOLTIP);

		setContentView(R.layout.main);
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		initDrawer(savedInstanceState);
		configureActionBar();

		// On recreation the fragment manager restores the middle fragment itself, so a new
		// chatroom is added only on a fresh start.
		if(null == savedInstanceState) {
			initMainFragment();
		}

		// Must run before onStart and onSaveInstanceState, which both call into
		// mFeatureHighlighter.
		initFeatureHighlighter(savedInstanceState);

		// Register as a message handler
		ApplicationMessageCenter.getInstance().addHandlerAsync(this);

		// Runs last, after the message handler is registered, so the permission flow can start
		// while the rest of the screen is already set up.
		requestLocationPermissionIfPossible(savedInstanceState);
	}


	/**
	 * Wires the toggle to the drawer layout and forwards open and close events to the fragment in
	 * that drawer's container, but only if it implements DrawerLayoutEmbeddedFragment.
	 */
	private void initDrawer(Bundle savedInstanceState) {
		mDrawerLayout = findViewById(R.id.drawer);
		mDrawerToggle = new ConfigurableActionBarDrawerToggle(this, mDrawerLayout,
				0, 0) {

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				FragmentManager fragmentManager = MainActivity.this.getFragmentManager();
				// The drawer view's id doubles as its container id, so the fragment found under it
				// is the one shown in that drawer.
				if(fragmentManager.findFragmentById(drawerView.getId()) instanceof DrawerLayoutEmbeddedFragment) {
					((DrawerLayoutEmbeddedFragment) fragmentManager.findFragmentById(drawerView.getId())).onDrawerContainerOpened();
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				FragmentManager fragmentManager = MainActivity.this.getFragmentManager();
				if(fragmentManager.findFragmentById(drawerView.getId()) instanceof DrawerLayoutEmbeddedFragment) {
					((DrawerLayoutEmbeddedFragment) fragmentManager.findFragmentById(drawerView.getId())).onDrawerContainerClosed();
				}
			}

		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);

		// On a fresh start the left menu is created and placed. After recreation the fragment
		// manager has restored it, so it is only looked up, and the right drawer width is
		// reapplied if a right fragment came back too.
		if(null == savedInstanceState) {
			mLeftMenuFragment = new LeftPanelMenuFragment();
			getFragmentManager().beginTransaction().replace(R.id.left_container,
					mLeftMenuFragment).commit();
		} else {
			mLeftMenuFragment = (LeftPanelMenuFragment) getFragmentManager().findFragmentById(R.id.left_container);
			if(getFragmentManager().findFragmentById(R.id.right_container) != null) {
				setRightDrawerWidth();
			}
		}
	}

	/**
	 * Only a MATCH_PARENT or WRAP_CONTENT width is replaced, so an explicit width from the layout
	 * is kept. The new width is 320dp, capped at the screen width minus the action bar height so a
	 * strip of content stays visible. For example, a 1080 px screen at density 3 with a 56dp (168
	 * px) action bar gives min(960, 912) = 912 px. If the attribute does not resolve, 320dp is
	 * used as is.
	 */
	private void setRightDrawerWidth() {
		View rightDrawer = findViewById(R.id.right_container);
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) rightDrawer.getLayoutParams();
		if(params.width == DrawerLayout.LayoutParams.MATCH_PARENT || params.width == DrawerLayout.LayoutParams.WRAP_CONTENT) {
			int maxDrawerWidth = (int) Util.dpToPx(320);
			TypedValue typedValue = new TypedValue();
			if(!getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
				params.width = maxDrawerWidth;
			else {
				DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
				params.width = Math.min(maxDrawerWidth, dm.widthPixels - TypedValue.complexToDimensionPixelSize(typedValue.data, dm));
			}
			rightDrawer.setLayoutParams(params);
		}
	}

	private void configureActionBar() {
		setTitle(R.string.app_name);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Created here and reused by updateSubtitle and markAsDropdown for every subtitle change.
		mSubtitlePresenter = new DropdownSubtitlePresenter();
	}

	private void initMainFragment() {
		getFragmentManager().beginTransaction().replace(R.id.middle_container,
				new ChatroomFragment()).commit();
	}

	/**
	 * Highlights are enabled only when the app was not opened from a notification and both the
	 * main walkthrough tour and the location disclaimer have already been shown. In that case the
	 * second argument is 1, otherwise 0. The count starts from the saved value, or 0 on a fresh
	 * start.
	 */
	private void initFeatureHighlighter(Bundle savedInstanceState) {
		int initialHighlightCount = savedInstanceState == null ? 0 : savedInstanceState.getInt(INSTANCE_FEATURE_HIGHLIGHTER_HIGHLIGHT_COUNT);
		boolean enableHighlighter = !getIntent().hasExtra("com.jalmetor.EXTRA_NOTIFICATION_TYPE") &&
				Application.get().getPreferences().getBoolean("main_tooltip_walkthrough_tour_shown", false) &&
				Application.get().getPreferences().getBoolean("location_access_disclaimer", false);
		mFeatureHighlighter = new MainActivityFeatureHighlighter(initialHighlightCount, enableHighlighter ? 1 : 0);
	}

	private void requestLocationPermissionIfPossible(Bundle savedInstanceState) {
		// A disclaimer dialog restored with the activity is dismissed, so that only the request
		// made below can show a new one.
		if(savedInstanceState != null) {
			LocationAccessDisclaimerDialogFragment dialog = (LocationAccessDisclaimerDialogFragment)
					getSupportFragmentManager().findFragmentByTag("LocationAccessDisclaimerDialog");
			if(dialog != null) {
				dialog.dismiss();
			}
		}

		// While the main tooltip walkthrough is active the request is skipped;
		// MSG_WALKTHROUGH_ENDED in handleMessage asks again later.
		if(!WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP, true)) {
			LocationUpdater.getInstance().requestPermissionToAccessLocationIfNeeded(this);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Launch intents are handled only on a fresh start; after recreation getIntent returns the
		// same intent, which would otherwise be handled a second time.
		if(null == savedInstanceState) {
			handleLaunchOutsideHomeScreen(getIntent());
		}

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }

        // Called after syncState, so each embedded fragment sees the drawer state as restored.
        notifyDrawerEmbeddedFragmentsOfDrawerRestoration();
	}

	/**
	 * Covers all three containers, including the middle one, and skips empty ones and fragments
	 * that do not implement DrawerLayoutEmbeddedFragment.
	 */
	private void notifyDrawerEmbeddedFragmentsOfDrawerRestoration() {
		FragmentManager fragmentManager = getFragmentManager();
		int[] drawerContainers = new int[] { R.id.left_container, R.id.middle_container, R.id.right_container };
		for (int drawerContainer : drawerContainers) {
			Fragment drawerFragment = fragmentManager.findFragmentById(drawerContainer);
			if (drawerFragment instanceof DrawerLayoutEmbeddedFragment) {
				((DrawerLayoutEmbeddedFragment) drawerFragment).onDrawerStateRestored();
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A left panel item in the intent replaces the middle content, using the in and out
		// animations carried by the intent, with 0 when they are missing.
		Serializable extra = intent.getSerializableExtra("com.jalmetor.EXTRA_GENERIC_TYPE");
		if(extra instanceof LeftPanelMenuFragment.LeftPanelItem) {
			getFragmentManager().beginTransaction().setCustomAnimations(FragmentUtil.createBatterySaverCompatibleAnimation(intent.getIntExtra("com.jalmetor.mask.EXTRA_IN_ANIMATION", 0)),
					FragmentUtil.createBatterySaverCompatibleAnimation(intent.getIntExtra("com.jalmetor.mask_EXTRA_OUT_ANIMATION", 0)))
					.replace(R.id.middle_container, mLeftMenuFragment.createFragmentForLeftPanelItem((LeftPanelMenuFragment.LeftPanelItem) extra,
							null)).commit();
		}

		// A profile link is considered only when the intent was neither a notification nor a share
		// launch that returned true.
		if(!handleLaunchOutsideHomeScreen(intent) && intent.getData() != null) {
			Uri uri = intent.getData();
			if(uri.toString().startsWith(Constants.CALLBACK_URL_PROFILE)) {
				// id, entity_type, place_id and their_flag must be present and numeric, otherwise
				// the link is ignored. A missing relationship_exists reads as false.
				try {
				// The name and place_type values may be null; the constructor's last argument is
				// an empty string.
				TempAnonymousEntity entity = new TempAnonymousEntity(Long.parseLong(uri.getQueryParameter("id")),
						uri.getQueryParameter("name"), Integer.parseInt(uri.getQueryParameter("entity_type")), "");
				entity.mPlaceId = Long.parseLong(uri.getQueryParameter("place_id"));
				entity.mPlaceType = uri.getQueryParameter("place_type");
				entity.mRelationshipExists = Boolean.parseBoolean(uri.getQueryParameter("relationship_exists"));
				entity.mTheirFlag = Integer.parseInt(uri.getQueryParameter("their_flag"));

				launchProfileDialog(entity);
				} catch(NumberFormatException e) {
					// A profile link with a missing or non-numeric value is ignored.
				}
			}

		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on each start, not only after creation, so the highlighter is asked again whenever
		// the activity becomes visible.
		mFeatureHighlighter.highlightBasicFeaturesIfNecessary(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Notify the message center that the handler is ready
		ApplicationMessageCenter.getInstance().onHandlerResumed(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets initFeatureHighlighter resume from this count instead of 0 after recreation.
		outState.putInt(INSTANCE_FEATURE_HIGHLIGHTER_HIGHLIGHT_COUNT, mFeatureHighlighter.getHighlightCount());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate, so the message center stops calling this
		// handler.
		ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Returning true lets the menu be displayed; this method adds no items of its own.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When the toggle consumes the home button, the keyboard is hidden and focus cleared
		// before the drawer moves.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			hideKeyboard();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}


	/**
	 * Notification handling takes precedence; the share path runs only when no notification type
	 * was handled.
	 */
	private boolean handleLaunchOutsideHomeScreen(Intent intent) {
		return handlePotentialNotificationLaunch(intent) || handlePotentialShareLaunch(intent);
	}

	/**
	 * Returns false without acting while the main tooltip walkthrough is active. Otherwise the
	 * notification type, read with a default of -1, picks a panel to launch and often a place and
	 * channel to select. Any type other than -1 counts as handled, even one the switch does not
	 * match, while drawers are closed only for positive types. For example, a type of 0 returns
	 * true with the drawers left as they were.
	 */
	private boolean handlePotentialNotificationLaunch(Intent intent) {
		if(WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP, true)) {
			return false;
		}

		FragmentManager fragmentManager = getFragmentManager();
		int notificationType = intent.getIntExtra("com.jalmetor.EXTRA_NOTIFICATION_TYPE", -1);
		if(notificationType > 0) {
			mDrawerLayout.closeDrawers();
		}

		switch(notificationType) {
            case NotificationManager.TYPE_NOTIF_NEW_MESSAGE:
                mLeftMenuFragment.launch(LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM, null);
                TempChannel channel = intent.getParcelableExtra("com.jalmetor.mask.EXTRA_CHANNEL");

                if(channel != null) {
                    List<Long> recipients = (List<Long>) intent.getSerializableExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA");
                    // An empty or missing recipient list leaves the channel with a null message
                    // part; duplicate ids collapse in the set.
                    MessagePart.Recipients recipientArray = CollectionsUtil.isEmpty(recipients) ? null : new MessagePart.Recipients(new HashSet<>(recipients));
                    channel.setMessagePart(recipientArray);
                    TempChannel oldSelectedChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
                    // If the place is selected and the channel differs noteworthily from the
                    // current one, it becomes selected. Otherwise, when recipients exist, the
                    // chatroom's pending transactions are run first so it is in place to receive
                    // the reply message.
                    if(PlaceHelper.selectPlace(new PlaceIdentifier(channel.mPlaceId, channel.mPlaceType), channel)) {
                        if(TempChannel.doNoteworthyChangesExist(oldSelectedChannel, channel, false)) {
                            ChatroomChannelCoordinator.getInstance().setSelectedChannel(channel);
                        } else if(recipientArray != null) {
							((ChatroomFragment) fragmentManager.findFragmentById(R.id.middle_container)).executeAllPendingTransactions();
							// consumeMessagePart hands over the recipients set on the channel
							// above.
							ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null,
									Constants.MSG_REPLY_MESSAGE, channel.consumeMessagePart()));
						}
                    }
                }

                break;

			// Without a channel the default channel is forced. Here the two-argument
			// doNoteworthyChangesExist is used, not the three-argument form used for new messages.
			case NotificationManager.TYPE_NOTIF_NEW_REVEAL:
				mLeftMenuFragment.launch(LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM, null);
				channel = intent.getParcelableExtra("com.jalmetor.mask.EXTRA_CHANNEL");
				if(channel == null) {
					ChatroomChannelCoordinator.getInstance().forceDefaultChannel();
				} else if(PlaceHelper.selectPlace(new PlaceIdentifier(channel.mPlaceId, channel.mPlaceType), channel)) {
					if(TempChannel.doNoteworthyChangesExist(ChatroomChannelCoordinator.getInstance().getSelectedChannel(),
							channel)) {
						ChatroomChannelCoordinator.getInstance().setSelectedChannel(channel);
					}
				}

				break;

			case NotificationManager.TYPE_NOTIF_NEW_PARTICIPANT:
                mLeftMenuFragment.launch(LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM, null);
				TempCheckIn checkIn = intent.getParcelableExtra("com.jalmetor.EXTRA_CHECKIN");
				// The member list opens in a child activity only after the check-in's place is
				// selected.
				if(checkIn != null) {
					if(PlaceHelper.selectPlace(new PlaceIdentifier(checkIn.mPlaceId, checkIn.mPlaceType))) {
						startActivity(new Intent(this, FragmentContainerChildActivity.class)
								.putExtra("com.jalmetor.EXTRA_IDENTIFIER", ChatroomMemberListFragment.class.getName()));
					}
				}
				break;

			// All three contact-related types open the contacts panel and nothing else.
			case NotificationManager.TYPE_NOTIF_CONTACT_REQUEST:
			case NotificationManager.TYPE_NOTIF_NEW_CONTACT:
			case NotificationManager.TYPE_NOTIF_CONTACT_INTRODUCTION:
				mLeftMenuFragment.launch(LeftPanelMenuFragment.LeftPanelItem.ITEM_CONTACTS, null);
				break;

            // Opens the post carried in the intent over the notifications panel, sliding it in
            // from the right.
            case NotificationManager.TYPE_NOTIF_MESSAGE_VOTE:
                mLeftMenuFragment.launch(LeftPanelMenuFragment.LeftPanelItem.ITEM_NOTIFICATIONS, null);
                startActivity(new Intent(this, ViewMessageActivity.class).putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA",
                                (TempAnonymousPostItem) intent.getParcelableExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA")),
                        ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_right_to_left_200, R.anim.slide_out_right_to_left_200).toBundle());
                break;

            case NotificationManager.TYPE_NOTIF_NEW_CHANNEL_INVITE:
                mLeftMenuFragment.launch(LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM, null);
                channel = intent.getParcelableExtra("com.jalmetor.mask.EXTRA_CHANNEL");
				// Selects the channel's place, then forces the default channel instead of
				// selecting the invited channel.
				PlaceHelper.selectPlace(channel.getPlaceIdentifier());
				ChatroomChannelCoordinator.getInstance().forceDefaultChannel();
				break;

			case NotificationManager.TYPE_NOTIF_MANUALLY_GENERATED:
				mLeftMenuFragment.launch(LeftPanelMenuFragment.LeftPanelItem.ITEM_NOTIFICATIONS, null);
				// All extras are passed on, so the routing activity sees the same notification
				// data.
				startActivity(new Intent(this, NotificationUrlRoutingActivity.class).putExtras(intent.getExtras()));
				break;

			case NotificationManager.TYPE_NOTIF_REQUEST_CITY:
				// No panel is launched for this type; the requester activity receives 2 as its
				// generic type.
				startActivity(new Intent(this, PlaceRequesterActivity.class).putExtra("com.jalmetor.EXTRA_GENERIC_TYPE", 2));
				break;
		}

		return notificationType != -1;
	}

	/**
	 * Builds a message part from shared text and streams: text alone gives TextContent, streams
	 * alone give Attachments, and both give a Multipart. Returns true only when the channel's
	 * place is selected. A channel without content, or content without a channel, shows an error
	 * toast and returns false; an intent with neither returns false silently.
	 */
	private boolean handlePotentialShareLaunch(Intent intent) {
		if(WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP, true)) {
			return false;
		}

		TempChannel channel = intent.getParcelableExtra("com.jalmetor.mask.EXTRA_CHANNEL");
		MessagePart messagePart;

		if(intent.hasExtra(Intent.EXTRA_TEXT)) {
			messagePart = new MessagePart.TextContent(intent.getStringExtra(Intent.EXTRA_TEXT));
		} else {
			messagePart = null;
		}

		if(intent.hasExtra(Intent.EXTRA_STREAM)) {
			MessagePart.Attachments attachments = new MessagePart.Attachments(intent.<com.jalmetor.mask.objects.AttachmentResource>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
			// At this point messagePart is either null or a TextContent, so the cast holds.
			messagePart = messagePart == null ? attachments : new MessagePart.Multipart((MessagePart.TextContent) messagePart, attachments);

		}

		if(channel != null && messagePart != null) {
			mDrawerLayout.closeDrawers();
			mLeftMenuFragment.launch(LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM, null);
			channel.setMessagePart(messagePart);
			TempChannel oldSelectedChannel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
			if(PlaceHelper.selectPlace(new PlaceIdentifier(channel.mPlaceId, channel.mPlaceType), channel)) {
				// Unlike the notification path, the reply is sent whenever the channel is
				// unchanged, because messagePart is known to be non-null here.
				if(TempChannel.doNoteworthyChangesExist(oldSelectedChannel, channel, false)) {
					ChatroomChannelCoordinator.getInstance().setSelectedChannel(channel);
				} else {
					((ChatroomFragment) getFragmentManager().findFragmentById(R.id.middle_container)).executeAllPendingTransactions();
					ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null,
							Constants.MSG_REPLY_MESSAGE, channel.consumeMessagePart()));
				}

				return true;
			}
		} else if(channel != null || messagePart != null) {
			Toast.makeText(this, R.string.error_something_went_wrong_try_again_later, Toast.LENGTH_LONG).show();
		}

		return false;
	}

    private void hideKeyboard() {
        // The drawer layout's window token stands for the whole window, so the keyboard closes
        // whichever view held focus.
        mInputManager.hideSoftInputFromWindow(mDrawerLayout.getWindowToken(), 0);
        mDrawerLayout.clearFocus();
    }

    private void launchProfileDialog(TempAnonymousEntity entity) {
        ContactCardDialogFragment dialog = new ContactCardDialogFragment();
        Bundle args = new Bundle();
		// The entity travels as a parcelable argument, so the dialog can be rebuilt with it after
		// recreation.
		args.putParcelable("com.jalmetor.EXTRA_ENTITY", entity);
		dialog.setArguments(args);
        dialog.show(getFragmentManager(), "ProfileDialog");
    }

	/**
	 * A drawer counts as visible while only partly on screen, so this is true during a slide as
	 * well as when a drawer is fully open.
	 */
	public boolean areDrawersVisible() {
		return mDrawerLayout.isDrawerVisible(Gravity.START) || mDrawerLayout.isDrawerVisible(Gravity.END);
	}

	@Override
	public boolean openDrawer(int gravity) {
		// Returns true only when the drawer was not already open and an open was started.
		boolean didOpen = !mDrawerLayout.isDrawerOpen(gravity);
		if(didOpen) {
			mDrawerLayout.openDrawer(gravity);
		}

		return didOpen;
	}

	@Override
	public boolean closeDrawer(int gravity) {
		// Returns true only when the drawer was open and a close was started.
		boolean isOpen = mDrawerLayout.isDrawerOpen(gravity);
		if(isOpen) {
			mDrawerLayout.closeDrawer(gravity);
		}

		return isOpen;
	}

    @Override
    public void toggleDrawer(int gravity) {
        if(mDrawerLayout.isDrawerOpen(gravity)) {
            mDrawerLayout.closeDrawer(gravity);
        } else {
            mDrawerLayout.openDrawer(gravity);
        }
    }

    /**
     * Clears the subtitle first. With no drawer visible, the middle fragment is swapped at once
     * with fades. Otherwise the swap is handed to the toggle to run 250 ms after the drawer state
     * changes, and the drawers are then closed. The activity is checked again before committing,
     * since it may be gone after the delay.
     */
    @Override
    public void replaceMainContent(Fragment fragment) {
	    updateSubtitle("", false);

        if(!areDrawersVisible()) {
            getFragmentManager().beginTransaction().setCustomAnimations(FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.alpha_in_500), FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.alpha_out_500))
                    .replace(R.id.middle_container, fragment).commit();
            return;
        }

        mDrawerToggle.performOnDrawerStateChange(() -> mDrawerLayout.postDelayed(() -> {
		    if(ActivityUtil.isActivityPresent(this)) {
                getFragmentManager().beginTransaction().setCustomAnimations(FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.alpha_in_500),
                        FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.alpha_out_500))
                        .replace(R.id.middle_container, fragment).commit();
            }
        }, 250));

        mDrawerLayout.closeDrawers();
    }

	@Override
	public void addFragmentToDrawer(int gravity, Fragment fragment) {
		if(fragment == null || isDestroyed()) {
			mDrawerLayout.setDrawerLockMode(getFragmentManager().findFragmentById(R.id.right_container) == null ?
			    DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
		} else {
            setRightDrawerWidth();
			Fragment currentDrawerFragment = getFragmentManager().findFragmentById(R.id.right_container);
			// A different fragment replaces the current one. The same fragment is reattached if
			// removeFragmentFromDrawer detached it with keepState.
			if(!fragment.equals(currentDrawerFragment)) {
				getFragmentManager().beginTransaction().replace(R.id.right_container, fragment).commit();
			} else if(currentDrawerFragment.isDetached()) {
				getFragmentManager().beginTransaction().attach(currentDrawerFragment).commit();
			}

			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
		}
	}

    @Override
    public void removeFragmentFromDrawer(int gravity, Fragment fragment, boolean keepState) {
        if(fragment == null || isDestroyed()) {
            mDrawerLayout.setDrawerLockMode(getFragmentManager().findFragmentById(R.id.right_container) != null ?
                    DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        } else {
            if(fragment.equals(getFragmentManager().findFragmentById(R.id.right_container))) {
            	if(keepState) {
					getFragmentManager().beginTransaction().detach(fragment).commit();
				} else {
					getFragmentManager().beginTransaction().remove(fragment).commit();
				}
			}

            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        }
    }

    @Override
    public void updateLeftDrawerInteraction(boolean isEnabled) {
        // Locking the left drawer also hides the toggle's indicator; syncState on re-enabling
        // brings the indicator back in line with the drawer position.
        mDrawerLayout.setDrawerLockMode(isEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        mDrawerToggle.setDrawerIndicatorEnabled(isEnabled);
        if(isEnabled) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public boolean isLeftDrawerInteractionEnabled() {
        return mDrawerLayout.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    @Override
    public Fragment getDrawerFragment(int gravity) {
        // Relative gravity is resolved against the layout direction, so START maps to the left
        // container in left-to-right layouts and to the right container in right-to-left ones. Any
        // other gravity returns null.
        if(Gravity.getAbsoluteGravity(gravity, mDrawerLayout.getLayoutDirection()) == Gravity.LEFT) {
            return getFragmentManager().findFragmentById(R.id.left_container);
        } else if(Gravity.getAbsoluteGravity(gravity, mDrawerLayout.getLayoutDirection()) == Gravity.RIGHT) {
            return getFragmentManager().findFragmentById(R.id.right_container);
        }

        return null;
    }

    @Override
    public void updateSubtitle(String subtitle, boolean isDropdown) {
	    // The text is stored first, then presented on the toolbar in the requested dropdown style.
	    mSubtitlePresenter.setSubtitle(subtitle);
        markAsDropdown(isDropdown);
    }

    @Override
    public void markAsDropdown(boolean isDropdown) {
        mSubtitlePresenter.presentSubtitle(mToolbar, isDropdown);
    }

    @Override
    public void checkForFeatureHighlight(FeatureHighlightHandler featureHighlightHandler, FeatureHighlight[] highlightSequence) {
		// Both highlight methods pass straight through to the highlighter, which decides whether
		// the sequence can be shown now.
		mFeatureHighlighter.highlightFeaturesIfPossible(featureHighlightHandler, highlightSequence);
    }

    @Override
    public void restoreFeatureHighlight(FeatureHighlightHandler featureHighlightHandler, FeatureHighlight feature) {
		mFeatureHighlighter.restoreFeatureHighlightIfPossible(featureHighlightHandler, feature);
    }

    @Override
	public void onBackPressed() {
		// Back goes first to an open left drawer, then to an open right drawer, then to the middle
		// fragment, and each may intercept it. An open drawer that does not intercept is closed.
		// The default behaviour runs only when no drawer is open and the middle fragment does not
		// consume the press.
		Fragment middle = getFragmentManager().findFragmentById(R.id.middle_container);
		if(mDrawerLayout.isDrawerOpen(Gravity.START)) {
            Fragment drawerFrag = getFragmentManager().findFragmentById(R.id.left_container);
            if(!(drawerFrag instanceof BackButtonInterceptor) || !((BackButtonInterceptor) drawerFrag).handleBackButtonPressed()) {
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        } else if(mDrawerLayout.isDrawerOpen(Gravity.END)) {
            Fragment drawerFrag = getFragmentManager().findFragmentById(R.id.right_container);
            if(!(drawerFrag instanceof BackButtonInterceptor) || !((BackButtonInterceptor) drawerFrag).handleBackButtonPressed()) {
                mDrawerLayout.closeDrawer(Gravity.END);
            }
        } else if(!(middle instanceof BackButtonInterceptor) || !((BackButtonInterceptor) middle).handleBackButtonPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// Drawer navigation and location permission requests wait until the activity is resumed
		if(!isActivityResumed() && Arrays.asList(Constants.MSG_LAUNCH_PANEL_FRAGMENT, Constants.MSG_WALKTHROUGH_ENDED).contains(msg.what)) {
			ApplicationMessageCenter.getInstance().deferMessage(this, msg);
			return;
		}

		switch(msg.what) {
			case Constants.MSG_WALKTHROUGH_ENDED:
				LocationUpdater.getInstance().requestPermissionToAccessLocationIfNeeded(this);
				break;

			// Reloads the account entity, which becomes null if it no longer exists locally.
			case Constants.MSG_ENTITY_CHANGED:
                mEntity = Entity.findOneByGlobalId(mDbManager, AccountManager.getInstance().getEntityId());

				break;

			case Constants.MSG_LAUNCH_PANEL_FRAGMENT:
			    // Panel launches are dropped, not deferred, while highlights are pending.
			    if(mFeatureHighlighter.areHighlightsPending()) {
			        break;
                }

				@SuppressWarnings("unchecked") HashMap<String, Object> params = (HashMap<String, Object>) msg.obj;
				// The drawer animation defaults to on when the key is absent. If it applies and
				// the left drawer is closed, the launch runs 400 ms after the drawer state change
				// and the drawer is opened; otherwise the panel is launched at once.
				boolean shouldOpenDrawer = params.containsKey("AnimateDrawerKey") ? (boolean) params.get("AnimateDrawerKey") : true;
				if(!mDrawerLayout.isDrawerOpen(Gravity.START) && shouldOpenDrawer) {
				    mDrawerToggle.performOnDrawerStateChange(() -> mDrawerLayout.postDelayed(() -> mLeftMenuFragment.launch((LeftPanelMenuFragment.LeftPanelItem)
                        params.get("com.jalmetor.EXTRA_GENERIC_TYPE"), (Bundle) params.get("com.jalmetor.EXTRA_PREPOPULATED_DATA")), 400));

					mDrawerLayout.openDrawer(Gravity.START);
				} else {
					mLeftMenuFragment.launch((LeftPanelMenuFragment.LeftPanelItem) params.get("com.jalmetor.EXTRA_GENERIC_TYPE"),
							(Bundle) params.get("com.jalmetor.EXTRA_PREPOPULATED_DATA"));
				}

				break;
		}
	}

	@Override
	public void checkForPermission(PermissionHelper.PermissionRequestObject requestObject) {
		// A fine location request without the permission granted first shows the disclaimer
		// dialog, unless the disclaimer was already shown. Every other request goes straight to
		// the base handling.
		if(requestObject.getPermissionName().equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
				!LocationUpdater.getInstance().isLocationPermissionGranted()) {
			if(Application.get().getPreferences().getBoolean("location_access_disclaimer", false)) {
				super.checkForPermission(requestObject);
			} else {
				showLocationAccessDisclaimerDialog(requestObject);
			}
		} else {
			super.checkForPermission(requestObject);
		}
	}

	private void showLocationAccessDisclaimerDialog(final PermissionHelper.PermissionRequestObject requestObject) {
		LocationAccessDisclaimerDialogFragment fragment = new LocationAccessDisclaimerDialogFragment();
		// The preference is set whatever the answer, so the dialog appears once. Only a positive
		// answer continues the request, passing false as the second argument.
		fragment.setListener((isPositive) -> {
			if(isPositive) {
				super.checkForPermission(requestObject, false);
			}

			Application.get().getPreferences().edit().putBoolean("location_access_disclaimer", true).apply();
		});
		// The tag matches the one requestLocationPermissionIfPossible looks up to dismiss a
		// restored dialog.
		fragment.show(getSupportFragmentManager(), "LocationAccessDisclaimerDialog");
	}

	@Override
    protected boolean isThemed() {
        return true;
    }

    @Override
    protected int getTheme(String variant) {
        // Every theme variant is resolved by ThemeManager with true as the second argument.
        return ThemeManager.getInstance().getTheme(variant, true);
    }

	@Override
	protected boolean canLaunchPictureInPictureVideoPlayer() {
		return true;
	}
}
