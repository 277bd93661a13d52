package com.jalmetor.mask.chatroom.channels;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.LeftPanelMenuFragment;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.AnnouncementOverlayFragment;
import com.jalmetor.mask.chatroom.ChatroomContentCoordinator;
import com.jalmetor.mask.chatroom.SubtitleModifier;
import com.jalmetor.mask.chatroom.channels.selectors.DirectMessageSelectorActivity;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.CursorLoader;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.MetadataInfusedCursor;
import com.jalmetor.mask.database.objects.AppNotification;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.guide.FaqActivity;
import com.jalmetor.mask.guide.MainTooltipWalkthroughCoordinator;
import com.jalmetor.mask.guide.WalkthroughCoordinator;
import com.jalmetor.mask.guide.WalkthroughManager;
import com.jalmetor.mask.guide.WalkthroughPresenter;
import com.jalmetor.mask.guide.WalkthroughSceneSynchronizer;
import com.jalmetor.mask.interfaces.BackButtonInterceptor;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceManager;
import com.jalmetor.mask.location.PlacePopupWindow;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.EntitySettingRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.notifications.NotificationAwareFragment;
import com.jalmetor.mask.notifications.NotificationManager;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.settings.ServerSettingsConverter;
import com.jalmetor.mask.settings.SettingsListActivity;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.FragmentUtil;
import com.jalmetor.mask.util.LogWriter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays the chatroom channels for the selected place, or for the current location when no place is selected
 */
public class ChannelsListFragment extends NotificationAwareFragment implements WalkthroughSceneSynchronizer,
  LoaderManager.LoaderCallbacks<Cursor>, ApplicationMessageHandler, BackButtonInterceptor {
  /**
   * This key is shared by the loader, which writes the metadata, and onLoadFinished, which reads
   * it.
   */
  private static String KEY_CURSOR_METADATA_CHECKED_IN = "checked_in";

  private ChannelAdapter mAdapter;
  private LatLng mCurrentLocation;
  private TempCheckIn mSelectedCheckIn;
  ListView mListView;
  private View mListDisablerView;

  private MenuItem mCheckinManagerMenuItem;
  private MenuItem mSearchMenuItem;

  private ChannelSearchResultsListFragment mSearchResultsFragment;
  private SearchView mSearchView;

  private SubtitleModifier mSubtitleModifier;

  private FloatingActionButton mFloatingActionButton;
  private ChannelCreatorPanelDisplayHelper mChannelCreatorPanelDisplayHelper;
  private PlacePopupWindow mPlacePopupWindow;

  private TextView mEmptyViewSubtitleOne;
  private TextView mEmptyViewSubtitleTwo;

  DatabaseManager mDbManager;

  private boolean mShouldScrollToTopAfterLoad = false;

  private WalkthroughPresenter mWalkthroughPresenter;

  View mAnnouncementContainer;
  private AnnouncementOverlayFragment mAnnouncementsFragment;
  boolean mIsAnnouncementAnimating;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDbManager = DatabaseManager.getInstance();
    mCurrentLocation = LocationUpdater.getInstance().getCurrentLatLngOrZero();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    //Ensure that the containing activity implements the various listener interfaces
    try {
      // A host that does not implement SubtitleModifier fails at attach time, not later at the
      // first subtitle update.
      mSubtitleModifier = (SubtitleModifier) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity + " must implement SubtitleModifier");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    View returnValue = inflater.inflate(R.layout.channels_list, container, false);
    mAnnouncementContainer = returnValue.findViewById(R.id.announcements_container);
    mListView = (ListView) returnValue.findViewById(android.R.id.list);
    mListDisablerView = returnValue.findViewById(R.id.list_disabler);
    mFloatingActionButton = (FloatingActionButton) returnValue.findViewById(R.id.action_button);
    return returnValue;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    //Pan the window for the soft input by default, and have the menu enabled
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    setHasOptionsMenu(true);
    configureToolbar();
    configureListView();
    configureCreateChannelArea();
    initSearchFragment(savedInstanceState);
    initAnnouncementFragment(savedInstanceState);
    setupCheckIns();

    ApplicationMessageCenter.getInstance().addHandlerAsync(this);
  }

  /**
   * Configures the toolbar for the view
   */
  private void configureToolbar() {
    Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    toolbar.setOnClickListener(view -> {
      // Toolbar taps are ignored while search is expanded.
      if(mSearchView != null && !mSearchView.isIconified()) {
        return;
      }

      // The creator panel is hidden before the place drop-down opens, so the two are never shown
      // together.
      if(!mPlacePopupWindow.isShowing()) {
        if(mChannelCreatorPanelDisplayHelper.isPanelVisible()) {
          mChannelCreatorPanelDisplayHelper.hidePanel();
        }

        mPlacePopupWindow.showDropDown();
      }
    });

    mPlacePopupWindow = new PlacePopupWindow(getActivity(), toolbar);
    mPlacePopupWindow.setOnItemClickListener((adapterView, view, position, id) -> {
      TempCheckIn selectedPlace = mPlacePopupWindow.getTempPlace(position);
      // The scroll flag is raised and notifications cleared only when selectPlace returns true.
      if(PlaceManager.getInstance().selectPlace(selectedPlace)) {
        mShouldScrollToTopAfterLoad = true;
        clearNotifications();
      }
    });
    mPlacePopupWindow.setFooterClickListener(new PlacePopupWindow.FooterClickListener() {
      @Override
      public void onNearbyChannelsClicked() {
        // Choosing nearby channels does not clear notifications, unlike the other two choices.
        if(PlaceManager.getInstance().selectPlace(null)) {
          mShouldScrollToTopAfterLoad = true;
        }
      }

      @Override
      public void onAnywhereClicked() {
        if(PlaceHelper.selectAnywherePlaceIfPossible()) {
          mShouldScrollToTopAfterLoad = true;
          clearNotifications();
        }
      }

      @Override
      public void onCheckInManagerClicked() {
        launchCheckInDashboardFragment(false);
      }
    });
  }

  /**
   * Configures the adapter for the view's list
   */
  public void configureListView() {
    mListView.setEmptyView(configureAndReturnEmptyView());
    // The last argument reflects the check-in at setup time. Later changes reach the adapter
    // through the swapCursor flag.
    mAdapter = new ChannelAdapter(getActivity(), null, this::onMutedChannelClick, mSelectedCheckIn != null);
    mListView.setAdapter(mAdapter);

    mListView.setOnItemClickListener((adapterView, view, position, id) -> {
      Channel selectedChannel = mAdapter.retrieveChannel(position);
      ChatroomChannelCoordinator.getInstance().setSelectedChannel(new TempChannel(selectedChannel));
      // The unread count is cleared locally as soon as the channel is opened.
      mAdapter.clearUnreadCount(selectedChannel.getGlobalId(), false);
    });
  }

  /**
   * Configures the view for when we have no channels to display
   */
  private View configureAndReturnEmptyView() {
    //Fetch the appropriate resources
    TypedArray themeResources = getActivity().getTheme().obtainStyledAttributes(new int[] {R.attr.channelsEmptyIcon,
      R.attr.textColorTierThree, R.attr.textColorTierFour});

    //Get a handle on the subviews we want to configure
    View returnValue = getView().findViewById(R.id.empty);
    ((ImageView) returnValue.findViewById(R.id.icon)).setImageResource(themeResources.getResourceId(0, 0));
    mEmptyViewSubtitleOne = (TextView) returnValue.findViewById(R.id.subtitle_1);
    mEmptyViewSubtitleOne.setTextColor(themeResources.getColor(1, 0));
    mEmptyViewSubtitleTwo = (TextView) returnValue.findViewById(R.id.subtitle_2);
    mEmptyViewSubtitleTwo.setTextColor(themeResources.getColor(2, 0));
    // The subtitles depend on the selected place and check-in, so they are refreshed again after
    // every load and reset.
    updateEmptyViewSubtitlesIfNeeded();

    //Set the on click callback, and recycle the obtained resources
    returnValue.setOnClickListener(view -> onEmptyViewClicked(view));
    themeResources.recycle();

    return returnValue;
  }

  private void updateEmptyViewSubtitlesIfNeeded() {
    boolean onAnywhere = PlaceHelper.isAnywherePlaceSelected();
    mEmptyViewSubtitleOne.setText(onAnywhere ? R.string.no_conversations_to_display :
      R.string.no_channels_to_display);
    // With no check-in, the check-in prompt is shown whether or not the anywhere place is
    // selected.
    mEmptyViewSubtitleTwo.setText(mSelectedCheckIn == null ?
      R.string.none_of_the_channels_youve_joined_are_nearby_tap_here_to_check_into_a_chatroom :
      onAnywhere ? R.string.tap_here_to_create_a_group_chat_or_start_a_direct_message_with_friends :
        R.string.tap_here_to_create_a_channel_or_start_a_direct_message
    );
  }

  private void configureCreateChannelArea() {
    //Get a handle to the create channel area's ViewGroup and the one which conceals it
    mChannelCreatorPanelDisplayHelper = new ChannelCreatorPanelDisplayHelper(getActivity(),
      (ViewGroup) getView().findViewById(R.id.create_channel_action_sheet),
      getView().findViewById(R.id.create_channel_dismisser), mFloatingActionButton);

    //Bind onclick events to going to the appropriate screens when either the start channel or
    //start direct message buttons are clicked
    getView().findViewById(R.id.bttn_start_channel).setOnClickListener(view -> onStartChannelClicked());
    getView().findViewById(R.id.bttn_start_direct_message).setOnClickListener(view -> onStartDirectMessageClicked());
  }

  private void initSearchFragment(Bundle savedState) {
    // On first creation the results fragment is added hidden. After recreation the child manager
    // has restored it, so it is looked up and hidden again, because search always starts
    // collapsed.
    if(savedState == null) {
      mSearchResultsFragment = new ChannelSearchResultsListFragment();
      getChildFragmentManager()
        .beginTransaction()
        .add(R.id.search_results_container, mSearchResultsFragment)
        .hide(mSearchResultsFragment)
        .commit();
    } else {
      mSearchResultsFragment = (ChannelSearchResultsListFragment) getChildFragmentManager()
        .findFragmentById(R.id.search_results_container);
      getChildFragmentManager().beginTransaction().hide(mSearchResultsFragment).commit();
    }

    // The listener is set on both paths, since a restored fragment comes back without it.
    mSearchResultsFragment.setChannelSearchResultsListener(channel -> {
      closeSearch();
      ChatroomChannelCoordinator.getInstance().setSelectedChannel(channel);
    });
  }

  /**
   * Initializes search for the {@link ChannelsListFragment}
   * @param searchItem the {@link MenuItem} whose action view is the {@link SearchView}
   */
  private void initSearch(MenuItem searchItem) {
    //Create the interface we want to use for search
    mSearchView = (SearchView) searchItem.getActionView();
    mSearchView.setQueryHint(getAppropriateSearchQueryHint());

    //Add a callback for when the interface for the search results needs to be updated
    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextChange(String newText) {
        mSearchResultsFragment.updateSearchQuery(newText);
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling. Results already
        // follow every text change.
        return false;
      }
    });

    //Add a callback for when the search view is opened and closed
    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(android.view.MenuItem item) {
        displaySearchResults();
        // Returning true lets the action view expand and collapse.
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(android.view.MenuItem item) {
        hideSearchResults();
        return true;
      }
    });
  }

  /**
   * Initializes the fragment that handles displaying announcements for the user
   */
  private void initAnnouncementFragment(Bundle savedState) {
    if(savedState == null) {
      mAnnouncementsFragment = new AnnouncementOverlayFragment();
      getChildFragmentManager()
        .beginTransaction()
        .add(R.id.announcements_container, mAnnouncementsFragment)
        .commit();
    } else {
      mAnnouncementsFragment = (AnnouncementOverlayFragment) getChildFragmentManager()
        .findFragmentById(R.id.announcements_container);
    }

    mAnnouncementsFragment.setAnnouncementVisibilityDelegate(new AnnouncementOverlayFragment.AnnouncementVisibilityDelegate() {
      private final int mAnimationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

      @Override
      public void showAnnouncement() {
        LogWriter.writeLog("ANNOUNCEMENT_MONITOR", "Showing the announcement started");
        // While the main tooltip walkthrough is active no announcement is shown, and the flag
        // stays false so scrolling is not held back.
        if(WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP)) {
          return;
        }

        // The flag is set before the post, so a load that finishes in the gap does not scroll
        // before the container has moved.
        mIsAnnouncementAnimating = true;
        mAnnouncementContainer.post(() ->
          mAnnouncementContainer.animate()
          .setDuration(mAnimationTime)
          .y(0)
          .setUpdateListener(valueAnimator -> updateListPosition())
          .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              LogWriter.writeLog("ANNOUNCEMENT_MONITOR", "Showing the announcement ended");
              // The list is shifted down by the container height, and an equal bottom padding
              // keeps its last rows reachable. For example, with a 120px container the list has Y
              // 120 and a bottom padding of 120.
              mListView.setY(mAnnouncementContainer.getHeight());
              mListView.getEmptyView().setY(mAnnouncementContainer.getHeight());
              mListView.setPadding(0, 0, 0, mAnnouncementContainer.getHeight());
              mIsAnnouncementAnimating = false;
              scrollListViewToTopIfNeeded();
            }
          })
        );
      }

      @Override
      public void hideAnnouncement() {
        LogWriter.writeLog("ANNOUNCEMENT_MONITOR", "Hiding the announcement started");
        mIsAnnouncementAnimating = true;
        mAnnouncementContainer.post(() ->
          mAnnouncementContainer.animate()
          .setDuration(mAnimationTime)
          .y(-mAnnouncementContainer.getHeight())
          .setUpdateListener(valueAnimator -> updateListPosition())
          .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              LogWriter.writeLog("ANNOUNCEMENT_MONITOR", "Hiding the announcement ended");
              // Once hidden, the list returns to the top with no padding, the reverse of the show
              // path.
              mListView.setY(0);
              mListView.getEmptyView().setY(0);
              mListView.setPadding(0, 0, 0, 0);
              mIsAnnouncementAnimating = false;
              scrollListViewToTopIfNeeded();
            }
          })
        );
      }

      /**
       * Adjusts {@link #mListView} as the announcement container animates in and out of view.
       */
      private void updateListPosition() {
        //Keep the list and its empty view directly below the announcement container
        mListView.setY(mAnnouncementContainer.getTranslationY() + mAnnouncementContainer.getHeight());
        mListView.getEmptyView().setY(mAnnouncementContainer.getTranslationY() + mAnnouncementContainer.getHeight());
        mListView.setPadding(0, 0, 0, (int) (mAnnouncementContainer.getTranslationY() + mAnnouncementContainer
          .getHeight()));
      }
    });

    //Begin monitoring for potential announcements if we're not hidden yet
    if(!isHidden()) {
      startAnnouncementMonitoring();
    }
  }

  /**
   * Loads the list for the selected place and fetches the relevant channels and chatroom content
   */
  private void setupCheckIns() {
    updateListForCheckInSelectionChange();
    ChatroomChannelCoordinator.getInstance().fetchRelevantChannels();
    ChatroomContentCoordinator.getInstance().fetchRelevantChatroomContent(false);
  }

  /**
   * Called when we attempt a transition for the fragment. While the parent fragment is being removed,
   * this view is kept fully visible for the duration of the transition
   */
  @SuppressWarnings("ConstantConditions")
  @Override
  public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
    if(getParentFragment() != null && getParentFragment().isRemoving()) {
      // An alpha animator from 1 to 1 keeps this view fully shown for the short animation time
      // while the parent is removed, instead of it vanishing at once.
      ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(getView(), "alpha", 1, 1);
      objectAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
      return objectAnimator;
    }

    return super.onCreateAnimator(transit, enter, nextAnim);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);

    // The place drop-down is disabled whenever this fragment is hidden.
    mPlacePopupWindow.setEnabled(!hidden);
    if(!hidden) {
      // When monitoring is already running, only the list position is corrected.
      if(mAnnouncementsFragment.isMonitoring()) {
        adjustListViewPositionForAnnouncementIfNeeded();
      } else {
        startAnnouncementMonitoring();
      }

      //Instruct the walkthrough manager that the interface is ready for the main tooltip, if it is active
      if(WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP)) {
        // Announcements are hidden whenever the main tooltip starts here, and showAnnouncement
        // refuses to show them while it runs.
        mAnnouncementsFragment.hideAnnouncement();

        // Scenes 3, 2 and 1 are reported together. Scene 0 is added only when the button is
        // visible, the same rule prepareScene applies.
        List<Integer> argumentList = new ArrayList<>(Arrays.asList(3, 2, 1));
        if(mFloatingActionButton.getVisibility() == View.VISIBLE) {
          argumentList.add(0);
        }

        WalkthroughManager.getInstance().interfacePrepared(WalkthroughManager.MAIN_TOOLTIP, argumentList, 250);
      }
    }
  }

  @Override
  public void onNotificationAvailabilityChange(boolean areNotificationsAvailable) {
    super.onNotificationAvailabilityChange(areNotificationsAvailable);
    // Notifications are cleared each time they become available while this fragment can show them.
    if(areNotificationsAvailable) {
      clearNotifications();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // This reports the resume to the message center, which holds the messages deferred in
    // handleMessage.
    ApplicationMessageCenter.getInstance().onHandlerResumed(this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    //Remove the click listener from the toolbar
    getActivity().findViewById(R.id.toolbar).setOnClickListener(null);

    //Dismiss the place drop-down if it's showing
    if(mPlacePopupWindow != null && mPlacePopupWindow.isShowing()) {
      mPlacePopupWindow.dismissDropDown();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    //Release the resources held by the list view's adapter
    if(mAdapter != null) {
      mAdapter.cleanup();
    }

    ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
  }

  private void clearNotifications() {
    NotificationManager.get().removeNotificationsInGroup(1);
    // When no place is selected, a check-in built with -1 is passed instead of null.
    AppNotification.updateViewedStateAsAlreadyViewed(DatabaseManager.getInstance(), Arrays.asList(1, 2, 4),
      mSelectedCheckIn != null ? mSelectedCheckIn : new TempCheckIn(-1, ""));
  }

  /**
   * Begins to monitor for incoming announcements, after waiting a small period of time
   */
  private void startAnnouncementMonitoring() {
    //Translate the announcement container across the top of the interface and begin monitoring for any incoming announcements
    RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) mAnnouncementContainer.getLayoutParams();
    // The layout-param height is used because the container may not have been measured yet, and
    // getHeight() would then be 0.
    mAnnouncementContainer.setY(-layoutParam.height);

    // The delay can outlast the activity, hence the presence check before monitoring starts.
    getActivity().getWindow().getDecorView().postDelayed(() -> {
      //Only begin monitoring if our activity is still present
      if(ActivityUtil.isActivityPresent(getActivity())) {
        mAnnouncementsFragment.monitorForAnnouncements();
      }
    }, 100);
  }

  /**
   * When an announcement is animating in and out of view, we adjust the {@link #mListView} to coincide.
   * However, if we leave the screen during this animation and then come back to the screen, we need to ensure
   * the list is shifted down accordingly. This method does that for us.
   */
  private void adjustListViewPositionForAnnouncementIfNeeded() {
    // A measured height of 0 means the container has not been laid out since coming back. The
    // layout-param height stands in, and Math.max turns negative size constants into 0.
    if(mAnnouncementContainer.getMeasuredHeight() == 0 && mAnnouncementsFragment.isActive()) {
      mListView.setY(Math.max(0, mAnnouncementContainer.getLayoutParams().height));
    }
  }

  /**
   * Scrolls the {@link #mListView} if we're allowed to -- {@link #mShouldScrollToTopAfterLoad} has been set and
   * we've finished animating the announcement container in or out of view.
   */
  final void scrollListViewToTopIfNeeded() {
    // The scroll needs both the load and the announcement animation to be finished, and both paths
    // call this. Whichever finishes last performs it, and clearing the flag limits it to once per
    // place change.
    if(!mShouldScrollToTopAfterLoad || mIsAnnouncementAnimating) {
      return;
    }

    mShouldScrollToTopAfterLoad = false;
    // The call is posted so the selection is applied after the list has laid out the swapped
    // cursor.
    mListView.post(() -> mListView.setSelection(0));
  }

  /* Depending on the selected Place, we prepare the interface for when we have checked into a place,
   * or for when we have checked out */
  private void updateListForCheckInSelectionChange() {
    TempCheckIn mostRecentCheckIn = PlaceHelper.getSelectedPlace();
    if(PlaceHelper.isLocationChatAppropriate(mostRecentCheckIn)) {
      // The menu and the button change only when going from no check-in to a check-in. Switching
      // between places skips this.
      if(mSelectedCheckIn == null) {
        //Invalidate the menu so we can update the check-in / search options
        getActivity().invalidateOptionsMenu();

        //Make the floating action button visible
        LogWriter.writeCrashLog("We've checked into place. About to show floating action button");
        changeFloatingActionButtonVisibility(true);
      }

      // This also runs when a place was already selected, to refresh the subtitle, place list and
      // panel for the new place.
      prepareInterfaceForNewCheckIn(mostRecentCheckIn);
    } else {
      prepareInterfaceForCheckOut();
    }

    // Search is closed before reloading, so results for the previous place are not left on screen.
    closeSearch();
    loadChannels();
  }

  /**
   * Prepares the view for being used when a new check in has occurred
   * @param mostRecentCheckIn the {@link TempCheckIn}
   */
  private void prepareInterfaceForNewCheckIn(TempCheckIn mostRecentCheckIn) {
    mSelectedCheckIn = mostRecentCheckIn;
    mSubtitleModifier.updateSubtitle(PlaceHelper.getPlaceNameForChat(mSelectedCheckIn),
      !ChatroomChannelCoordinator.getInstance().isRealChannelSelected());
    // The place list is refreshed on both check-in and check-out.
    mPlacePopupWindow.updateAvailablePlaces(PlaceHelper.getAllCurrentPlaces(true));
    mChannelCreatorPanelDisplayHelper.update();
  }

  /**
   * Prepares the interface after the user has checked out of a location
   */
  private void prepareInterfaceForCheckOut() {
    //Clear the selected check-in and reset the subtitle
    mSelectedCheckIn = null;
    mSubtitleModifier.updateSubtitle(getString(R.string.nearby_chatroom_channels_title),
      !ChatroomChannelCoordinator.getInstance().isRealChannelSelected());

    //Invalidate the menu so we can update the check-in / search options
    getActivity().invalidateOptionsMenu();

    //Hide the create panel, and finally hide the create action button
    mChannelCreatorPanelDisplayHelper.hidePanel(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        LogWriter.writeCrashLog("We've checked out of place. About to hide floating action button");
        changeFloatingActionButtonVisibility(false);
      }
    });

    mPlacePopupWindow.updateAvailablePlaces(PlaceHelper.getAllCurrentPlaces(true));
  }

  private void loadChannels() {
    // The list stays disabled until onLoadFinished or onLoaderReset re-enables it. restartLoader
    // drops any load still running, so a result for the previous place never reaches the adapter.
    setListEnabled(false);
    getLoaderManager().restartLoader(0, null, this);
  }

  private void displaySearchResults() {
    if(mSearchResultsFragment.isVisible()) {
      return;
    }

    //Update the search view with a new hint, and update the search query with the current string in the search input
    mSearchView.setQueryHint(getAppropriateSearchQueryHint());
    mSearchResultsFragment.updateSearchQuery(mSearchView.getQuery().toString());

    //Show the results fragment, then let the window resize for the keyboard after a delay
    getChildFragmentManager()
      .beginTransaction()
      .setCustomAnimations(FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.alpha_in_500), 0)
      .show(mSearchResultsFragment)
      .commit();

    // The window switches to resize only after the delay. The list screen itself keeps ADJUST_PAN
    // from onActivityCreated.
    getActivity().getWindow().getDecorView().postDelayed(() -> getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE), 500);

    //Also hide the action sheet & create button
    mChannelCreatorPanelDisplayHelper.hidePanel(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        LogWriter.writeCrashLog("We're about to display search results. Hiding floating action button");
        changeFloatingActionButtonVisibility(false);
      }
    });
  }

  private void hideSearchResults() {
    if(!mSearchResultsFragment.isVisible()) {
      return;
    }

    //Clear the search text
    mSearchView.setQuery("", false);
    getChildFragmentManager()
      .beginTransaction()
      .setCustomAnimations(0, FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.alpha_out_500))
      .hide(mSearchResultsFragment)
      .commit();

    //Set the default soft input mode with a delay, to account for the fragment being hidden first
    getActivity().getWindow().getDecorView().postDelayed(() -> {
      // Pan mode is restored only when the default channel is selected; otherwise the current mode
      // is left as it is.
      if(ChatroomChannelCoordinator.getInstance().isDefaultChannelSelected()) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      }
    }, 500);

    //Show the display/creator button again if we're currently checked into a place
    LogWriter.writeCrashLog("We're about to hide search results. Show floating action button if results are still visible");
    // The button comes back only while checked into a place.
    changeFloatingActionButtonVisibility(mSelectedCheckIn != null);

    //Send a local message requesting an update of type 1
    Map<String, Object> metadata = new HashMap<>();
    metadata.put("update_type", ChatroomContentCoordinator.UPDATE_MESSAGE);
    ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.MSG_REFRESH_CHAT, metadata));
  }

  /**
   * Closes search by collapsing the action view and hiding the keyboard
   */
  private void closeSearch() {
    // In onActivityCreated this runs before the menu exists, and until initSearch runs there is no
    // SearchView to collapse. So the results fragment is hidden directly.
    if(mSearchMenuItem == null || mSearchView == null) {
      hideSearchResults();
      return;
    }

    //Hide the keyboard
    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
      mSearchView.getWindowToken(), 0);

    //Collapse the action view
    MenuItemCompat.collapseActionView(mSearchMenuItem);
  }

  private String getAppropriateSearchQueryHint() {
    return getString(PlaceHelper.isAnywherePlaceSelected() ? R.string.find_conversations : R.string.find_channels);
  }

  private void setListEnabled(boolean enabled) {
    mListDisablerView.setVisibility(enabled ? View.GONE : View.VISIBLE);
  }

  /**
   * Called when the FAB should be animated in or out of view
   * @param visible true iff it should be animated into view, false if out
   */
  private void changeFloatingActionButtonVisibility(boolean visible) {
    LogWriter.writeCrashLog("changeFloatingActionButtonVisibility called. Value is show: " + visible);

    if(!visible) {
      mFloatingActionButton.hide();
    } else {
      // The listener is attached only during the main tooltip. Scene 0 highlights the button's
      // bounds, so it is reported only after the button has finished showing.
      mFloatingActionButton.show(WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP) ? new FloatingActionButton
        .OnVisibilityChangedListener() {
        @Override
        public void onShown(FloatingActionButton fab) {
          super.onShown(fab);
          WalkthroughManager.getInstance().interfacePrepared(WalkthroughManager.MAIN_TOOLTIP, 0, 250);
        }
      } : null);
    }
  }

  public void setWalkthroughPresenter(WalkthroughPresenter walkthroughPresenter) {
    mWalkthroughPresenter = walkthroughPresenter;
  }

  /**
   * Called when the muted indicator of a channel is clicked. Offers to turn the notifications back on
   * @param view the clicked view, tagged with the position of its channel
   */
  public void onMutedChannelClick(View view) {
    int chatroomValue = ServerSettingsConverter.convertToServerSettingsValue(Application.get()
      .getPreferences().getString("chatroom_notification_settings", "all_notifications"));

    // When the converted chatroom-wide setting is 1, the dialog offers that setting. Otherwise it
    // offers the tapped channel's own setting, with the row position taken from the view's tag.
    if(chatroomValue == Constants.ServerNotificationSettings.Value.OFF) {
      showEnableChatroomNotificationsDialog();
    } else {
      final Channel channel = mAdapter.retrieveChannel((Integer) view.getTag());
      showEnableChannelNotificationsDialog(channel);
    }
  }

  private void showEnableChatroomNotificationsDialog() {
    SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
    dialogFragment.setTitle(getString(R.string.chatroom_notifications_title));
    dialogFragment.setMessage(getString(R.string.youve_muted_all_chatroom_notifications_turn_them_back_on));
    dialogFragment.setPositiveButton(R.string.bttn_yes, (dialogInterface, i) -> {
      Map<String, Object> valueMap = new HashMap<>();
      valueMap.put("chatroom_notification_setting", 2);

      EntitySettingRetrofitClient.getInstance().updateSettings(valueMap, new RetrofitResponseHandlers.JSONResponseHandler() {
        @Override
        public void onFailure(int errorCode, String errorMessage, JSONObject response) {
          Toast.makeText(Application.get(), R.string.error_something_went_wrong_try_again_later, Toast.LENGTH_LONG).show();
        }
      });
    });
    dialogFragment.setNegativeButton(R.string.bttn_no, null);

    dialogFragment.show(getFragmentManager(), "EnableChatroomNotificationDialog");
  }

  private void showEnableChannelNotificationsDialog(Channel channel) {
    SimpleDialogFragment dialogFragment = new SimpleDialogFragment();

    //Set the title appropriately based on what is being viewed
    final String dialogTitle = getString(channel.getChannelType() == Constants.ChannelType.STANDARD ? (PlaceHelper
    .isAnywherePlaceIdentifier(channel.getPlaceIdentifier()) ? R.string.group_chat_notifications_title :
    R.string.channel_notifications_title): R.string.direct_message_notifications_title);
    dialogFragment.setTitle(dialogTitle);

    //Set the message differently depending on whether notifications for the current channel were muted completely, or only non-mention notifications were muted
    final int messageRes = channel.getNotificationSetting() == Constants.ServerNotificationSettings.Value.SPECIAL_MENTIONING
      ? R.string.youve_asked_to_be_notified_about_mentioned_messages_for_this_turn_them_back_on :
      R.string.youve_muted_notifications_for_this_turn_them_back_on;

    //Next, fetch the appropriate channel category
    final String channelCategory = channel.getChannelType() == Constants.ChannelType.STANDARD ?
      PlaceHelper.getChannelCategoryLabel(channel.getPlaceIdentifier()) : getString(R.string.direct_message);
    // The category fills both placeholders of the message string.
    dialogFragment.setMessage(getString(messageRes, channelCategory, channelCategory));
    dialogFragment.setPositiveButton(R.string.bttn_yes, (dialogInterface, i) -> {
      ChannelRetrofitClient.getInstance().updateChannelNotificationSetting(channel.getGlobalId(), 2,
          new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
        @Override
        public void onFailure(int errorCode, String errorMessage, JSONObject response) {
          Toast.makeText(Application.get(), R.string.error_something_went_wrong_try_again_later, Toast.LENGTH_LONG).show();
        }
      });
    });
    dialogFragment.setNegativeButton(R.string.bttn_no, null);

    //If this a chatroom channel, provide an option for the user to modify the notification settings of the channel
    if(channel.getChannelType() == Constants.ChannelType.STANDARD) {
      dialogFragment.setNeutralButton(R.string.view_settings_title, (dialogInterface, i) ->
        startActivity(new Intent(getActivity(), ChannelNotificationSettingsActivity.class)
          .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", new TempChannel(channel))));
    }

    //Finally show the dialog
    dialogFragment.show(getFragmentManager(), "EnableChannelNotificationDialog");
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.channels_list, menu);

    //Grab a handle to the related menu items that we want to interact with dynamically
    mCheckinManagerMenuItem = menu.findItem(R.id.checkin);
    mSearchMenuItem = menu.findItem(R.id.search);

    //After a small delay, set up search if the activity is still present
    getActivity().getWindow().getDecorView().postDelayed(() -> {
      if(ActivityUtil.isActivityPresent(getActivity())) {
        initSearch(mSearchMenuItem);
      }
    }, 250);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // The check-in manager item and search are never shown together. Which one appears depends
    // only on whether a place is checked into.
    mCheckinManagerMenuItem.setVisible(mSelectedCheckIn == null);
    mSearchMenuItem.setVisible(mSelectedCheckIn != null);

    //After we've set the correct items to show, we need to update whether the places dropdown icon is shown
    //We do this after a short delay
    getView().postDelayed(() -> {
      if(mSubtitleModifier != null) { //Might be null
        mSubtitleModifier.markAsDropdown(!ChatroomChannelCoordinator.getInstance().isRealChannelSelected());
      }
    }, 250);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case R.id.checkin:
        launchCheckInDashboardFragment();
        return true;
      case R.id.help:
        mChannelCreatorPanelDisplayHelper.hidePanel();
        showHelpDialog();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * @return {@link #mSubtitleModifier}
   */
  public SubtitleModifier getSubtitleModifier() {
    return mSubtitleModifier;
  }

  // Callback method implementation
  /**
   * Called when the empty view is clicked. Opens the check-in manager if we haven't checked into a place yet,
   * otherwise shows the create panel
   * @param view not used
   */
  public void onEmptyViewClicked(View view) {
    if(mSelectedCheckIn == null) {
      launchCheckInDashboardFragment();
    } else if(mFloatingActionButton.getVisibility() == View.VISIBLE) {
      mChannelCreatorPanelDisplayHelper.showPanel();
    }
  }

  /**
   * Called when the start channel button is clicked. Displays the UI for creating a channel
   */
  public void onStartChannelClicked() {
    if(mSelectedCheckIn.mPermittedChannelCreator) {
      startActivity(new Intent(getActivity(), ModifyChannelActivity.class));

      //After a short delay, reset the action button to its default state
      getView().postDelayed(() -> mChannelCreatorPanelDisplayHelper.reset(), 250);
    } else {
      Toast.makeText(getActivity(), R.string.you_do_not_have_permission_to_create_a_channel_at_this_place, Toast
        .LENGTH_LONG).show();
    }
  }

  /**
   * Called when the direct message button is clicked. Displays the UI for starting a new direct message
   */
  public void onStartDirectMessageClicked() {
    startActivity(new Intent(getActivity(), DirectMessageSelectorActivity.class));

    //After a short delay, reset the action button to its default state
    getView().postDelayed(() -> mChannelCreatorPanelDisplayHelper.reset(), 250);
  }

  /** Show a dialog with the help options */
  private void showHelpDialog() {
    //Show the help options
    SimpleDialogFragment helpDialog = new SimpleDialogFragment();
    helpDialog.setTitle(getString(R.string.help_title));
    helpDialog.setItems(R.array.help_options, (dialogInterface, selectedItemIndex) -> {
      switch(selectedItemIndex) {
        case 0: //Show walkthrough
          //Set the shared preferences not to block the walkthrough from appearing again
          Application.get().getPreferences().edit().putBoolean("main_tooltip_walkthrough_tour_shown", false).apply();

          //Call the presenter to re-display the walkthrough, if we can
          if(mWalkthroughPresenter != null) {
            mWalkthroughPresenter.presentWalkthrough();
          }
          break;
        case 1: //Change location settings
          getActivity().startActivity(new Intent(getActivity(), SettingsListActivity.class)
            .putExtra("com.jalmetor.EXTRA_TRIGGER_VIEW_ID", SettingsListActivity.SettingsListDataType.LOCATION)
            .putExtra("com.jalmetor.EXTRA_TAG_TITLE", getString(R.string.location_title)));
          break;
        case 2: //Check into Mask support
          PlaceManager.getInstance().checkIntoMaskSupport(new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onFailure(int errorCode, String errorMessage, JSONObject response) {
              if(!ActivityUtil.isActivityPresent(getActivity())) {
                return;
              }

              if(ActivityUtil.isActivityPresent(getActivity()) && errorCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                //Ask the user to verify their account by email
                AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
              } else {
                //Otherwise, show a Toast with the error message
                final String message = TextUtils.isEmpty(errorMessage) ? getString(R.string
                  .error_could_not_check_into_mask_support) : errorMessage;
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
              }
            }

            @Override
            public void onSuccess(JSONObject response) {}
          });
          break;
        case 3:
          startActivity(new Intent(getActivity(), FaqActivity.class));
          break;
      }
    });

    helpDialog.show(getFragmentManager(), "HelpDialog");
  }

  private void launchCheckInDashboardFragment() {
    launchCheckInDashboardFragment(true);
  }

  private void launchCheckInDashboardFragment(boolean shouldDrawerAnimate) {
    Map<String, Object> itemIdentifierMap = new HashMap<>();
    itemIdentifierMap.put("com.jalmetor.EXTRA_GENERIC_TYPE", LeftPanelMenuFragment.LeftPanelItem.ITEM_CHECKIN_MANAGER);
    itemIdentifierMap.put("AnimateDrawerKey", shouldDrawerAnimate);
    // The message is addressed to MainActivity and sent once, carrying the item to open and
    // whether the drawer animates.
    ApplicationMessageCenter.getInstance().sendLocalMessageOnce(Message.obtain(null, Constants.MSG_LAUNCH_PANEL_FRAGMENT, itemIdentifierMap),
      MainActivity.class);
  }

  //WalkthroughSceneSynchronizer interface
  @Override
  public void prepareScene(WalkthroughCoordinator callingCoordinator, int walkthroughScene) {
    //Don't perform any operations if we're not the target walkthrough coordinator
    if(!(callingCoordinator instanceof MainTooltipWalkthroughCoordinator)) {
      return;
    }

    //Delegate any required operations we might have to complete, to be ready for a provided scene
    switch(walkthroughScene) {
      case 0:
        //If we're allowed to display the create button, wait a little bit for it to be visible before we provide it
        if(!isHidden() && mFloatingActionButton.getVisibility() == View.VISIBLE) {
          WalkthroughManager.getInstance().interfacePrepared(WalkthroughManager.MAIN_TOOLTIP, walkthroughScene, 250);
        }
        break;
      case 1:
      case 2:
      case 3:
        //Only provide the interface if we're fully visible
        if(!isHidden()) {
          WalkthroughManager.getInstance().interfacePrepared(WalkthroughManager.MAIN_TOOLTIP, walkthroughScene);
        }
        break;
    }
  }

  @Override
  public Rect findHighlightedArea(WalkthroughCoordinator callingCoordinator, int walkthroughScene) {
    // Other coordinators get no area from this fragment.
    if(!(callingCoordinator instanceof MainTooltipWalkthroughCoordinator)) {
      return null;
    }

    //Delegate to the underlying interface elements to find areas for the requested scene
    int[] buffer = new int[2];
    switch(walkthroughScene) {
      case 0:
        mFloatingActionButton.getLocationOnScreen(buffer);
        return new Rect(buffer[0], buffer[1], buffer[0] + mFloatingActionButton.getWidth(), buffer[1] + mFloatingActionButton.getHeight());
      case 1:
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        View searchView = toolbar.findViewById(R.id.search);

        //If we can't locate the search view, use an area near the top right of the screen
        if(searchView == null) {
          // When no search view is found, a 50dp-wide band from 150dp to 100dp left of the right
          // edge and 50dp tall is used.
          return new Rect(getView().getWidth() - (int) (Util.dpToPx(150)), 0, getView().getWidth()
            - (int) (Util.dpToPx(100)), (int) Util.dpToPx(50));
        }

        searchView.getLocationInWindow(buffer);

        return new Rect(buffer[0], buffer[1], buffer[0] + searchView.getWidth(), buffer[1] + searchView.getHeight());
      case 3:
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        View popupView = toolbar.findViewById(R.id.chatroom_menu);

        //Ensure that there's actually a view, to prevent a crash
        if(popupView == null) {
          return new Rect(getView().getWidth() - (int) (Util.dpToPx(50)), 0, getView().getWidth(), (int) Util
            .dpToPx(50));
        }

        popupView.getLocationInWindow(buffer);

        return new Rect(buffer[0], buffer[1], buffer[0] + popupView.getWidth(), buffer[1] + popupView.getHeight());
      case 2:
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The subtitle's TextView is located by matching the toolbar's current subtitle text.
        TextView subtitleView = ActivityUtil.findToolbarTextView(toolbar, toolbar.getSubtitle());
        subtitleView.getLocationInWindow(buffer);
        return new Rect(buffer[0], buffer[1], buffer[0] + subtitleView.getWidth(), buffer[1] + subtitleView.getHeight());
      default:
        return null;
    }
  }

  //Begin Loader<Cursor> interface implementation
  @Override
  public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
    return new CursorLoader(getActivity(), mDbManager, "channel") {
        @Override
        public Cursor loadInBackground() {
            // This runs on the loader's background thread and reads mSelectedCheckIn and
            // mCurrentLocation once, when the load starts.
            boolean isNearby = mSelectedCheckIn == null;
            Cursor channelCursor = isNearby ? Channel.getAllChatroomChannelsOfInterestCursor(mCurrentLocation) :
                    Channel.getAllChatroomChannelsOfInterestCursor(mSelectedCheckIn, true);

            Map<String, Object> metadata = new HashMap<>();
            // The metadata records which query actually ran, read on the loader thread.
            // onLoadFinished then hands the adapter a flag that matches the rows, even if
            // mSelectedCheckIn has changed in the meantime.
            metadata.put(KEY_CURSOR_METADATA_CHECKED_IN, !isNearby);
            return new MetadataInfusedCursor(channelCursor, metadata);
        }
    };
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    if(cursor instanceof MetadataInfusedCursor) {
      // The cast requires the checked-in key to be present; onCreateLoader always puts it.
      mAdapter.swapCursor(cursor, (boolean) ((MetadataInfusedCursor) cursor).getMetadata
        (KEY_CURSOR_METADATA_CHECKED_IN));
    } else {
      mAdapter.swapCursor(cursor);
    }

    //Ensure the list isn't disabled, and that if we had a place change, scroll to the top of the list once
    //we finish loading
    setListEnabled(true);
    updateEmptyViewSubtitlesIfNeeded();
    // The empty view stays invisible while the main tooltip is showing and not being dismissed.
    mListView.getEmptyView().setAlpha(WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP)
      && !WalkthroughManager.getInstance().isDismissing() ? 0 : 1);
    scrollListViewToTopIfNeeded();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    mAdapter.swapCursor(null);
    setListEnabled(true);
    updateEmptyViewSubtitlesIfNeeded();
  }
  //End Loader<Cursor> interface implementation

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleMessage(Message receivedMessage) {
    //Defer the message to be handled later if appropriate
    if(!isResumed() && Arrays.asList(5, 110).contains(receivedMessage.what)) {
      ApplicationMessageCenter.getInstance().deferMessage(this, receivedMessage);
      return;
    }

    switch(receivedMessage.what) {
      case 0:
        //Once we've determined we've moved at least 0.5 miles, record it and if we're not checked in, refresh the channels
        float[] distanceBetween = new float[1];
        LatLng newLocation = LocationUpdater.getInstance().getCurrentLatLngOrZero();
        Location.distanceBetween(mCurrentLocation.latitude, mCurrentLocation.longitude, newLocation.latitude, newLocation.longitude, distanceBetween);
        // 804.672 metres is half a mile (1609.344 / 2). The anchor only moves once the threshold
        // is crossed, so several short moves add up against the last recorded point instead of
        // each one resetting it.
        if(distanceBetween[0] >= 804.6719970703125) {
          mCurrentLocation = newLocation;
          // The location is still recorded while checked in, but only the nearby list depends on
          // it, so only that list is reloaded.
          if(mSelectedCheckIn == null) {
            loadChannels();
          }
        }
        break;

      case 5:
      case 110:
        updateListForCheckInSelectionChange();
        break;
      case 112:
        mAdapter.updateDisplayActiveStatus(true);
        break;

      case 9:
        TempCheckIn checkIn = (TempCheckIn) receivedMessage.obj;
        // If the updated check-in is the selected place, the whole interface is refreshed. If it
        // is merely nearby, only the place list is refreshed.
        if(checkIn.equals(PlaceHelper.getSelectedPlace())) {
          prepareInterfaceForNewCheckIn(checkIn);
        } else if(PlaceHelper.isHere(checkIn.getIdentifier())){
          mPlacePopupWindow.updateAvailablePlaces(PlaceHelper.getAllCurrentPlaces(true));
        }
      break;
    }
  }

  @Override
  public boolean handleBackButtonPressed() {
    // The creator panel closes first, then the drop-down. Returning false leaves the back press to
    // the caller.
    if(mChannelCreatorPanelDisplayHelper.isPanelVisible()) {
      mChannelCreatorPanelDisplayHelper.hidePanel();
      return true;
    } else if(mPlacePopupWindow.isShowing()) {
      mPlacePopupWindow.dismissDropDown();
      return true;
    }

    return false;
  }
}
