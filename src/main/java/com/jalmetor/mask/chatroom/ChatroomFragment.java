/*
 * Hosts a chatroom screen built from three parts: a map that takes no input, a channel list, and a
 * channel view that slides over the list and hides it whenever a channel other than the default is
 * selected. Selection state lives in the ChatroomChannelCoordinator singleton. Channel and place
 * changes arrive through ApplicationMessageCenter in handleMessage, which calls
 * launchChannelFragment or removeChannelFragment and refreshes the map and the
 * ChatroomMenuFragment in the right drawer. The menu fragment is added to or removed from the
 * drawer only while this fragment is resumed, so onResume brings it in line with the selected
 * place.
 */
package com.jalmetor.mask.chatroom;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.channels.ChannelFragment;
import com.jalmetor.mask.chatroom.channels.ChannelsListFragment;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.chatroom.menu.ChatroomMenuFragment;
import com.jalmetor.mask.database.writers.ChannelQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.fragments.DrawerLayoutEmbeddedFragment;
import com.jalmetor.mask.guide.TooltipHighlightCoordinator;
import com.jalmetor.mask.guide.WalkthroughManager;
import com.jalmetor.mask.guide.WalkthroughPresenter;
import com.jalmetor.mask.guide.highlights.FeatureHighlight;
import com.jalmetor.mask.interfaces.BackButtonInterceptor;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.FragmentUtil;
import com.jalmetor.mask.views.WalkthroughTooltip;

import java.util.Arrays;

/**
 * Serves as walkthrough presenter for the channel list and as a message handler, added in
 * onActivityCreated and removed in onDestroy. It also handles the back button, routing presses to
 * the channel view or the list.
 */
public class ChatroomFragment extends DrawerLayoutEmbeddedFragment implements WalkthroughPresenter, ApplicationMessageHandler, BackButtonInterceptor {
    /**
     * Child map fragment, created with every gesture and control disabled so only code can move
     * its camera.
     */
    private MapFragment mMapFragment;
    private ChannelsListFragment mChannelsListFragment;
    /**
     * Lives in the activity's right drawer container, not in this fragment's child manager. It
     * stays null until an attachment is requested or a restored instance is found there.
     */
    private ChatroomMenuFragment mChatroomMenuFragment;

    View mChannelListContainer;
    View mChannelContainer;
    /**
     * Cached by positionMap once the asynchronous map load completes; null before that.
     */
    GoogleMap mMap;
    /**
     * Assigned in onCreateOptionsMenu; onPrepareOptionsMenu dereferences it, so the menu must have
     * been created first.
     */
    MenuItem mChatroomMenuItem;
    InputMethodManager mInputManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for presentWalkthrough, which hides the keyboard before starting the tooltips.
        mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mChatroomView = inflater.inflate(R.layout.chatroom, container, false);
        mChannelListContainer = mChatroomView.findViewById(R.id.channels_list_fragment_container);
        mChannelContainer = mChatroomView.findViewById(R.id.channel_fragment_container);
        return mChatroomView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Child fragments are set up before updateChatroomForSelectedCheckIn uses mMapFragment.
        // The message handler is registered only after the fields handleMessage reads have been
        // assigned.
        setHasOptionsMenu(true);
        initFragments(savedInstanceState);
        updateChatroomForSelectedCheckIn();
        ApplicationMessageCenter.getInstance().addHandlerAsync(this);
    }

    private void initFragments(Bundle savedInstanceState){
        // A null bundle means first creation, so the child fragments are built and committed here.
        // Otherwise the framework has restored them, and they are looked up by container id.
        if(savedInstanceState == null){
            GoogleMapOptions googleMapOptions = new GoogleMapOptions().compassEnabled(false).rotateGesturesEnabled(false)
                    .scrollGesturesEnabled(false).tiltGesturesEnabled(false).zoomControlsEnabled(false).zoomGesturesEnabled(false);
            mMapFragment = MapFragment.newInstance(googleMapOptions);
            mChannelsListFragment = new ChannelsListFragment();
            mChannelsListFragment.setWalkthroughPresenter(this);
            mChannelsListFragment.setSmartAnimatorEnabled(true);

            getChildFragmentManager().beginTransaction()
                    .add(R.id.chatroom_map_container, mMapFragment)
                    .add(R.id.channels_list_fragment_container, mChannelsListFragment)
                    .commit();

            // When the coordinator already holds a non-default selection, the channel view opens
            // at once with a zero load buffer.
            if(!ChatroomChannelCoordinator.getInstance().isDefaultChannelSelected()){
                launchChannelFragment(false);
            }
        } else {
            mMapFragment = (MapFragment)getChildFragmentManager().findFragmentById(R.id.chatroom_map_container);
            mChannelsListFragment = (ChannelsListFragment)getChildFragmentManager().findFragmentById(R.id.channels_list_fragment_container);
            // State applied through setters is not carried by a recreated fragment, so the
            // presenter and animator flag are set again. The dismissal delegate below is re-set
            // for the same reason.
            mChannelsListFragment.setWalkthroughPresenter(this);
            mChannelsListFragment.setSmartAnimatorEnabled(true);

            ChannelFragment channelFragment = (ChannelFragment)getChildFragmentManager().findFragmentById(R.id.channel_fragment_container);
            if(channelFragment != null){
                channelFragment.setDismissalDelegate(dismissed -> removeChannelFragment());
                // If the selection went back to default while this view was gone, the leftover
                // channel view is removed. Otherwise the list stays hidden behind it.
                if(ChatroomChannelCoordinator.getInstance().isDefaultChannelSelected()){
                    removeChannelFragment();
                } else {//a channel is selected so the channel fragment stays visible
                    getChildFragmentManager().beginTransaction().hide(mChannelsListFragment).commit();
                }
            }
            // Uses the parent fragment manager because the menu fragment sits in the activity's
            // drawer, not among this fragment's children.
            Fragment rightMenuFragment = getFragmentManager().findFragmentById(R.id.right_container);
            if(rightMenuFragment instanceof ChatroomMenuFragment){
                mChatroomMenuFragment = (ChatroomMenuFragment)rightMenuFragment;
            }

            // After recreation, the main tooltip walkthrough is restored against the restored
            // channel list.
            WalkthroughManager.getInstance().restoreMainTooltipWalkthrough(getChildFragmentManager(), mChannelsListFragment);
        }
    }

    @Override
    public void onDrawerStateRestored() {
        super.onDrawerStateRestored();
        // The left drawer accepts interaction only while the default channel is selected, matching
        // the calls in launchChannelFragment and removeChannelFragment.
        updateLeftDrawerInteraction(ChatroomChannelCoordinator.getInstance().isDefaultChannelSelected());
    }

    @Override
    public void onResume() {
        super.onResume();
        ApplicationMessageCenter.getInstance().onHandlerResumed(this);

        // Attachment requests made before resume were skipped, so the drawer is corrected here.
        // Example: onActivityCreated created the menu fragment for a selected place but did not
        // add it; here selectedPlace is non-null and isAdded is false, so it is added now.
        if(mChatroomMenuFragment == null){
            requestChatroomMenuFragmentDetachment();
        } else {//fragment is not null meaning either re-attach or detach is appropriate
            TempCheckIn selectedPlace = PlaceHelper.getSelectedPlace();
            if(selectedPlace != null && !mChatroomMenuFragment.isAdded()){
                requestChatroomMenuFragmentAttachment();
            } else if (selectedPlace == null && mChatroomMenuFragment.isAdded()) {
                requestChatroomMenuFragmentDetachment();
            }
        }

        launchWalkthroughIfNeeded();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chatroom, menu);
        mChatroomMenuItem = menu.findItem(R.id.chatroom_menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Both branches of updateChatroomForSelectedCheckIn call invalidateOptionsMenu, which runs
        // this again, so the item's visibility follows place selection.
        mChatroomMenuItem.setVisible(PlaceHelper.getSelectedPlace() != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.chatroom_menu:
                toggleDrawer(Gravity.END);
                return true;
            // The up button first acts as back. Only when nothing consumed the press does it
            // toggle the end drawer.
            case android.R.id.home:
                if(handleBackButtonPressed()){//means we popped fragment
                    return true;
                }

                //if there are no fragments to remove, we just toggle the drawer
                toggleDrawer(Gravity.END);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the toolbar subtitle through the activity's SubtitleModifier when it implements
        // one, else directly on the support action bar.
        if(getActivity() instanceof SubtitleModifier){
            ((SubtitleModifier) getActivity()).updateSubtitle("", false);
        } else {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle("");
        }
        // The menu fragment belongs to the activity's drawer, so it is taken out here rather than
        // with this view's children.
        removeFragmentFromDrawer(Gravity.END, mChatroomMenuFragment, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
    }

    private void updateChatroomForSelectedCheckIn() {
        TempCheckIn location = PlaceHelper.getSelectedPlace();
        // The options menu is invalidated in both cases. The drawer menu and the map follow the
        // place only when it is chat-appropriate.
        if(!PlaceHelper.isLocationChatAppropriate(location)){
            getActivity().invalidateOptionsMenu();
            requestChatroomMenuFragmentDetachment();
        } else {//location chat appropriate
            getActivity().invalidateOptionsMenu();
            requestChatroomMenuFragmentAttachment();
            // Centers the map on the place at zoom level 9. The lambda reads mMap, which
            // positionMap assigns before invoking the callback.
            positionMap(readyMap -> mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 9)));
        }
    }

    private void positionMap(OnMapReadyCallback onMapReadyCallback) {
        // The first call waits for getMapAsync and caches the result. Later calls run the callback
        // at once with the cached map.
        if(mMap == null){
            mMapFragment.getMapAsync(googleMap -> {
                mMap = googleMap;
                onMapReadyCallback.onMapReady(googleMap);
            });
        } else {
            onMapReadyCallback.onMapReady(mMap);
        }
    }

    private void requestChatroomMenuFragmentAttachment(){
        if(mChatroomMenuFragment == null){
            mChatroomMenuFragment = new ChatroomMenuFragment();
        }

        if(isResumed()){//if not resumed, the fragment will be added in onResume
            addFragmentToDrawer(Gravity.END, mChatroomMenuFragment);
        }
    }

    private void requestChatroomMenuFragmentDetachment(){
        // Mirrors attachment: when not resumed, nothing is removed here, and onResume decides
        // removal from the selected place.
        if(isResumed()){
            removeFragmentFromDrawer(Gravity.END, mChatroomMenuFragment, false);
        }
    }

    private void launchChannelFragment(boolean shouldIncludePartialMessageLoadBuffer) {
        // If a channel view already exists, no transaction is made, so repeated channel changes
        // don't stack views. The left drawer is still locked either way.
        ChannelFragment channelFragment = (ChannelFragment) getChildFragmentManager().findFragmentById(R.id.channel_fragment_container);
        if (channelFragment == null) {
            // The keyboard starts hidden and the window resizes around it while a channel is open.
            // removeChannelFragment switches the window back to pan mode.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            channelFragment = new ChannelFragment();
            Bundle arguments = new Bundle();
            // A true flag stores 400 under ARG_MESSAGE_LOAD_BUFFER_TIME and false stores 0.
            // handleMessage passes true; initFragments passes false.
            arguments.putLong(ChannelFragment.ARG_MESSAGE_LOAD_BUFFER_TIME, shouldIncludePartialMessageLoadBuffer ? 400L : 0);
            channelFragment.setArguments(arguments);
            channelFragment.setDismissalDelegate(dismissed -> removeChannelFragment());
            // Slide animations are requested only while this fragment is visible, so launches from
            // a hidden or not-yet-shown fragment switch without the slide.
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(FragmentUtil.createBatterySaverCompatibleAnimation(isVisible() ? R.animator.slide_in_right_to_left_200 : 0), FragmentUtil.createBatterySaverCompatibleAnimation(isVisible() ? R.animator.slide_out_right_to_left_200 : 0))
                    .hide(mChannelsListFragment)
                    .add(R.id.channel_fragment_container, channelFragment)
                    .commit();
            markLaunchedChannelAsViewed(ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId);
            mChannelsListFragment.incrementPendingHidingTransactions();
            // During the main tooltip walkthrough, the list and the new channel view are
            // registered with WalkthroughManager under indexes 3 and 4.
            if(WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP)){
                WalkthroughManager.getInstance().scheduleSynchronizerChange(3, mChannelsListFragment);
                WalkthroughManager.getInstance().scheduleSynchronizerChange(4, channelFragment);
            }
        }

        updateLeftDrawerInteraction(false);
    }

    private void removeChannelFragment() {
        Fragment channelFragment = getChildFragmentManager().findFragmentById(R.id.channel_fragment_container);
        if (channelFragment != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // Captured before forceDefaultChannel replaces the selection, so the channel being
            // closed can still be marked viewed afterwards.
            TempChannel channelToMarkAsViewed = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
            ChatroomChannelCoordinator.getInstance().forceDefaultChannel();
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(isVisible() ? FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.slide_in_left_to_right_200) : 0, isVisible() ? FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.slide_out_left_to_right_200) : 0)
                    .show(mChannelsListFragment)
                    .remove(channelFragment)
                    .commit();
            // Only a channel the coordinator reports as real gets its last viewed time written.
            if(ChatroomChannelCoordinator.getInstance().isRealChannel(channelToMarkAsViewed)){
                markLaunchedChannelAsViewed(channelToMarkAsViewed.mId);
            }

        }

        // These steps run even when no channel view was present, so title, dropdown subtitle and
        // left drawer are reset on every call.
        getActivity().setTitle(R.string.app_name);
        mChannelsListFragment.getSubtitleModifier().markAsDropdown(true);
        updateLeftDrawerInteraction(true);
    }

    private void markLaunchedChannelAsViewed(long channelId) {
        // Writes the channel's last viewed time through a QueryTask with table notification turned
        // on, then reports the change to the coordinator.
        QueryTask.build(() -> {
            return ChannelQueries.Update.updateChannelLastViewedTime(channelId);
        }).notifyTables(true).run();

        ChatroomChannelCoordinator.getInstance().handleChannelLastOpenedTimeChange(channelId);
    }

    private void launchWalkthroughIfNeeded() {
        // Posting to the decor view defers the check until work already queued on the UI thread
        // has run. isResumed is checked again because the fragment may pause in between, and the
        // preference flag keeps the tour from repeating.
        getActivity().getWindow().getDecorView().post(() -> {
            if(isResumed() && !Application.get().getPreferences().getBoolean("main_tooltip_walkthrough_tour_shown", false)){
                presentWalkthrough();
            }
        });
    }

    @Override
    public void presentWalkthrough() {
        //hide keyboard if its visible
        mInputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        WalkthroughManager.getInstance().startMainTooltipWalkthrough(getChildFragmentManager(), mChannelsListFragment);
    }

    @Override
    protected FeatureHighlight[] highlightableFeatures() {
        return new FeatureHighlight[]{FeatureHighlight.FEATURE_ANYWHERE_TOOLTIP};
    }

    @Override
    public void handleFeatureHighlight(FeatureHighlight featureHighlight) {
        if(isResumed()){
            // Only while resumed: resets to the default channel and closes both drawers before
            // anchoring the tooltip to the toolbar subtitle.
            ChatroomChannelCoordinator.getInstance().forceDefaultChannel();
            closeDrawer(Gravity.START);
            closeDrawer(Gravity.END);

            showAnywhereTooltip(featureHighlight);
        }
    }

    private void showAnywhereTooltip(FeatureHighlight featureHighlight) {
        showHighlightableTooltip(featureHighlight, new TooltipHighlightCoordinator(getString(R.string.anywhere_messages), getString(R.string.you_can_keep_in_touch_with_mask_users_youve_friended_from_anywhere_in_world), new AnywhereTooltipHighlightDelegate()));
    }

    @Override
    public void handleMessage(Message message) {
        // While not resumed, messages whose what is 5, 110 or 104 go back to the message center to
        // be deferred. Any other message is processed at once.
        if(!isResumed() && Arrays.asList(5, 110, 104).contains(message.what)){
            ApplicationMessageCenter.getInstance().deferMessage(this, message);
            return;
        }

        switch (message.what) {
            case Constants.ApplicationMessage.PLACE_SELECTION_CHANGE:
                updateChatroomForSelectedCheckIn();
                break;
            case Constants.ApplicationMessage.CHECKIN_STATUS_CHANGE:
                updateChatroomForSelectedCheckIn();
                break;
            case Constants.MSG_CHANNEL_CHANGE:
                ChatroomChannelCoordinator chatroomChannelCoordinator = ChatroomChannelCoordinator.getInstance();
                // message.obj must be a TempChannel here. Each branch below compares it with the
                // coordinator's current selection.
                TempChannel channelMarkedForIncrement = (TempChannel)message.obj;
                // The channel view is showing (list hidden), but the selection is now default and
                // differs from obj, so the channel view closes.
                if(mChannelsListFragment.isHidden() && chatroomChannelCoordinator.isDefaultChannelSelected() && !channelMarkedForIncrement.equals(chatroomChannelCoordinator.getSelectedChannel())){
                    removeChannelFragment();
                    break;
                }

                // The list is showing, but a non-default channel that differs from obj is
                // selected, so it opens with the load buffer.
                if(!mChannelsListFragment.isHidden() && !chatroomChannelCoordinator.isDefaultChannelSelected() && !channelMarkedForIncrement.equals(chatroomChannelCoordinator.getSelectedChannel())){
                    launchChannelFragment(true);
                    return;
                }

                // Otherwise, on a direct switch both channels are marked viewed. Example: obj is
                // real channel A and the selection is B with the view already open; neither
                // earlier branch matches, so A and B both get their last viewed time updated.
                if(chatroomChannelCoordinator.isRealChannel(channelMarkedForIncrement) && !channelMarkedForIncrement.equals(chatroomChannelCoordinator.getSelectedChannel())){
                    markLaunchedChannelAsViewed(channelMarkedForIncrement.mId);
                    markLaunchedChannelAsViewed(chatroomChannelCoordinator.getSelectedChannel().mId);
                }
                break;
        }
    }

    @Override
    public boolean handleBackButtonPressed() {
        ChannelFragment channelFragment = (ChannelFragment) getChildFragmentManager().findFragmentById(R.id.channel_fragment_container);
        if(channelFragment == null){
            // With no channel open, the list decides whether the press is consumed.
            return mChannelsListFragment.handleBackButtonPressed();
        } else {
            // The channel view gets the first chance at the press, and the view closes if it
            // declines. In this branch the press always counts as handled.
            if(!channelFragment.handleBackButtonPressed()){
                removeChannelFragment();
            }
            return true;
        }
    }

    /**
     * Places the anywhere tooltip below the toolbar's subtitle text, with the arrow near the
     * subtitle's left edge.
     */
    private class AnywhereTooltipHighlightDelegate implements TooltipHighlightCoordinator.TooltipHighlightDelegate {

        @Override
        public TooltipHighlightCoordinator.TooltipLayoutInfo getTooltipLayoutInfo(WalkthroughTooltip walkthroughTooltip) {
            TooltipHighlightCoordinator.TooltipLayoutInfo tooltipLayoutInfo = new TooltipHighlightCoordinator.TooltipLayoutInfo();
            tooltipLayoutInfo.mArrowType = 0;
            tooltipLayoutInfo.mAboveHighlightedItem = false;

            final Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
            // Finds the toolbar TextView showing the current subtitle and reads its position in
            // window coordinates.
            TextView textView = ActivityUtil.findToolbarTextView(toolbar, toolbar.getSubtitle());
            int[] location = new int[2];
            textView.getLocationInWindow(location);

            Rect spaceAroundHighlightedItem = new Rect(location[0],
                    location[1],
                    location[0] + textView.getWidth(),
                    location[1] + textView.getHeight());
            // Worked example: subtitle left 120 and bottom 100, dpToPx(10) returning 20 and
            // dpToPx(5) returning 10. That gives an arrow offset of 100 and a margin rect of (20,
            // 110, 0, 0); with a 30px arrow the pivot is (115, 0).
            tooltipLayoutInfo.mArrowOffset = spaceAroundHighlightedItem.left - (int) Util.dpToPx(10);
            tooltipLayoutInfo.mMarginRect = new Rect((int) Util.dpToPx(10), spaceAroundHighlightedItem.bottom + (int) Util.dpToPx(5), 0, 0);
            tooltipLayoutInfo.mPivot = new Point(tooltipLayoutInfo.mArrowOffset + walkthroughTooltip.getArrowTop().getWidth() / 2, 0);
            return tooltipLayoutInfo;
        }

        @Override
        public void markTooltipAsShown() {
            // Recorded under its own preference key, separate from the main walkthrough flag that
            // launchWalkthroughIfNeeded checks.
            Application.get().getPreferences().edit().putBoolean("anywhere_tooltip_shown", true).apply();
        }
    }
}
