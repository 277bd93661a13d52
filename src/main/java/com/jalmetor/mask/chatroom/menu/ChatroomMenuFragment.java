/*
 * Drives a chat room side menu shown in a drawer: a header panel (map or image, name, active dot,
 * subtitles) above a list whose adapter and click listener are picked from whether the "anywhere"
 * place is selected and which channel kind the channel coordinator reports. Setup builds a map
 * child fragment, five adapter and listener pairs and a participant-table listener, then registers
 * for application messages. A place change swaps the held check-in and, at most once per place
 * identifier until the refreshed set is cleared, fetches server details whose reply replaces the
 * check-in, repaints the panel and gives a gender distribution to the all-channels adapter. The
 * list is rebuilt on the first drawer open after a close, or on a channel-change message.
 */
package com.jalmetor.mask.chatroom.menu;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.ChannelHelper;
import com.jalmetor.mask.database.objects.ChannelSubscription;
import com.jalmetor.mask.database.objects.ChatParticipant;
import com.jalmetor.mask.fragments.DrawerLayoutEmbeddedFragment;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.media.GalleryActivity;
import com.jalmetor.mask.net.LocationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.views.CircleIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatroomMenuFragment extends DrawerLayoutEmbeddedFragment implements ApplicationMessageHandler {
    /**
     * Fallback camera target passed to getCurrentLatLng when the anywhere chat room is shown at
     * zoom 0.
     */
    private static LatLng LAT_LNG_AMERICA = new LatLng(37.0902, -95.7129);

    ImageView mChatroomImage;
    View mChatroomImageButton;
    TextView mChatroomName;
    CircleIndicator mActiveIndicator;
    TextView mMainSubtitle;
    TextView mAuxSubtitle;
    ListView mListView;

    /**
     * Null until getMapAsync delivers the map; updateMapView checks it to decide whether to wait
     * for the map or use it at once.
     */
    GoogleMap mMap;
    MapFragment mMapFragment;

    DatabaseManager.DataChangeListener mParticipantChangeListener;

    /**
     * The check-in the panel and counts are drawn from; replaced wholesale by setTempCheckIn, both
     * from the selected place and from a parsed server reply.
     */
    private TempCheckIn mTempCheckIn;
    /**
     * Identifiers whose details have already come back from the server; hasFetchableInfo skips
     * these, so each place is fetched once until a refresh or check-in status message, or a null
     * selected place, clears the set.
     */
    private Set<PlaceIdentifier> mRefreshedCheckIns;

    /**
     * Starts true so the first drawer open rebuilds the list; cleared after a rebuild and set
     * again when the drawer closes.
     */
    boolean mShouldReload = true;

    AllChannelsMenuAdapter mAllChannelsMenuAdapter;
    AllChannelsMenuItemClickListener mAllChannelsMenuItemClickListener;
    StandardChannelMenuAdapter mStandardChannelMenuAdapter;
    StandardChannelMenuItemClickListener mStandardChannelMenuItemClickListener;
    DirectMessageMenuAdapter mDirectMessageMenuAdapter;
    DirectMessageMenuItemClickListener mDirectMessageMenuItemClickListener;
    AnywhereMenuAdapter mAnywhereMenuAdapter;
    AnywhereMenuItemClickListener mAnywhereMenuItemClickListener;
    GroupChatMenuAdapter mGroupChatMenuAdapter;
    GroupChatMenuItemClickListener mGroupChatMenuItemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views here; the rest of the setup waits for onActivityCreated.
        View view = inflater.inflate(R.layout.chatroom_menu, container, false);
        mChatroomImage = view.findViewById(R.id.chatroom_image);
        mChatroomImageButton = view.findViewById(R.id.avatar_button);
        mChatroomName = view.findViewById(R.id.chatroom_name);
        mActiveIndicator = view.findViewById(R.id.indicator);
        mMainSubtitle = view.findViewById(R.id.main_subtitle);
        mAuxSubtitle = view.findViewById(R.id.aux_subtitle);
        mListView = view.findViewById(android.R.id.list);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must exist before hasFetchableInfo runs below.
        mRefreshedCheckIns = new HashSet<>();

        // Map fragment and adapters must be in place before the check-in update, because
        // updateListView reaches populatePanel, which shows or hides mMapFragment and reads the
        // list adapter.
        configureMapView(savedInstanceState);
        mChatroomImageButton.setOnClickListener(view -> onAvatarClicked(view));
        configureListView();

        // A real place not yet refreshed starts a fetch, and the reply repaints the panel;
        // otherwise the list and panel are rebuilt at once from the held check-in.
        if (hasFetchableInfo(PlaceHelper.getSelectedPlace())) {
            updateTempCheckInAndFetchChatroomInfo();
        } else {
            updateTempCheckIn();
        }

        configureParticipantChangeListener();

        // Paired with removeHandlerAsync in onDestroy; onResume reports resumption so messages
        // deferred in handleMessage can be handled again.
        ApplicationMessageCenter.getInstance().addHandlerAsync(this);
    }

    private void configureMapView(Bundle savedInstanceState) {
        GoogleMapOptions options = new GoogleMapOptions()
                .mapType(GoogleMap.MAP_TYPE_HYBRID)
                .compassEnabled(false)
                .rotateGesturesEnabled(false)
                .scrollGesturesEnabled(false)
                .tiltGesturesEnabled(false)
                .zoomControlsEnabled(false)
                .zoomGesturesEnabled(false);

        // On recreation the child manager has already restored the map fragment, so it is reused
        // rather than a second one added; mMap is still null on this new instance, so
        // updateMapView requests the map again.
        if (savedInstanceState != null && getChildFragmentManager().findFragmentById(R.id.menu_map_container) != null) {
            mMapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.menu_map_container);
        } else {
            mMap  = null;
            mMapFragment = MapFragment.newInstance(options);
            getChildFragmentManager().beginTransaction().add(R.id.menu_map_container, mMapFragment).commit();
        }

        // With a null callback this only starts the async request, so the map is cached before any
        // panel needs it.
        updateMapView(null);
    }

    private void updateMapView(OnMapReadyCallback callback) {
        if (mMap == null) {
            // The callback runs later; it caches the map and turns off indoor and zoom controls
            // once. Two calls made before the map is ready each register a request, and each runs
            // its own callback.
            mMapFragment.getMapAsync(googleMap -> {
                mMap = googleMap;
                mMap.setIndoorEnabled(false);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                if (callback != null) {
                    callback.onMapReady(googleMap);
                }
            });
        } else if (callback != null) {
            callback.onMapReady(mMap);
        }
    }

    private void configureListView() {
        // All five adapters exist at once, so each row-button callback first drops clicks unless
        // its listener is the current one; the int codes are passed through to the listener as
        // they stand.
        mAllChannelsMenuAdapter = new AllChannelsMenuAdapter(getActivity(), view -> {
            if (getCurrentItemClickListener() != mAllChannelsMenuItemClickListener) {
                return;
            }

            if (view.getId() == R.id.help) {
                getCurrentItemClickListener().handleItemClick(this, getCurrentAdapter(), view, 104);
            }
        });
        mAllChannelsMenuItemClickListener = new AllChannelsMenuItemClickListener();
        mStandardChannelMenuAdapter = new StandardChannelMenuAdapter(getActivity(), view -> {
            if (getCurrentItemClickListener() != mStandardChannelMenuItemClickListener) {
                return;
            }

            switch (view.getId()) {
                case R.id.bttn_delete: {
                    getCurrentItemClickListener().handleItemClick(this, getCurrentAdapter(), view, 102);
                    break;
                }
                case R.id.bttn_edit: {
                    getCurrentItemClickListener().handleItemClick(this, getCurrentAdapter(), view, 101);
                    break;
                }
            }
        });
        mStandardChannelMenuItemClickListener = new StandardChannelMenuItemClickListener();
        mDirectMessageMenuAdapter = new DirectMessageMenuAdapter(getActivity());
        mDirectMessageMenuItemClickListener = new DirectMessageMenuItemClickListener();
        mAnywhereMenuAdapter = new AnywhereMenuAdapter(getActivity(), view -> {
            if (getCurrentItemClickListener() != mAnywhereMenuItemClickListener) {
                return;
            }
            if (view.getId() == R.id.help) {
                getCurrentItemClickListener().handleItemClick(this, getCurrentAdapter(), view, 104);
            }
        });
        mAnywhereMenuItemClickListener = new AnywhereMenuItemClickListener();
        mGroupChatMenuAdapter = new GroupChatMenuAdapter(getActivity(), view -> {
            if (getCurrentItemClickListener() != mGroupChatMenuItemClickListener) {
                return;
            }

            switch (view.getId()) {
                case R.id.bttn_delete: {
                    getCurrentItemClickListener().handleItemClick(this, getCurrentAdapter(), view, 102);
                    break;
                }
                case R.id.bttn_edit: {
                    getCurrentItemClickListener().handleItemClick(this, getCurrentAdapter(), view, 101);
                    break;
                }
            }
        });
        mGroupChatMenuItemClickListener= new GroupChatMenuItemClickListener();

        // Initial adapter only; updateListView sets it again whenever the selection may have
        // changed.
        mListView.setAdapter(getCurrentAdapter());
        mListView.setOnItemClickListener((adapterView, view, i, l) -> {
            // A row tap sends the row's mIdentifier as the action, so every item the current
            // adapter returns must be a MenuItem.
            getCurrentItemClickListener().handleItemClick(this, getCurrentAdapter(), view, ((MenuItem) getCurrentAdapter().getItem(i)).mIdentifier);
        });
    }

    private void configureParticipantChangeListener() {
        // Runs on any change to the chat_participant table. The subtitle is recounted only while
        // the activity is present, and the private-message list is rebuilt because its items
        // depend on who is in the channel.
        mParticipantChangeListener = tableName -> {
            if (ActivityUtil.isActivityPresent(getActivity())) {
                updateMainSubtitleWithPeopleCount();
            }

            if (ChatroomChannelCoordinator.getInstance().isPrivateMessageSelected()) {
                // Update the menu if the number of participants in a private channel changes.
                getCurrentAdapter().refreshMenuItems();
                getCurrentAdapter().notifyDataSetChanged();
            }
        };
        DatabaseManager.getInstance().registerDataChangeListener("chat_participant", mParticipantChangeListener);
    }

    /**
     * Place kind first, then channel kind, and the default check comes before the private check.
     * Example: anywhere place with a private message gives the direct-message adapter; a normal
     * place with the default channel gives the all-channels adapter; any other channel gives the
     * group-chat or standard-channel adapter.
     */
    public MenuAdapter getCurrentAdapter() {
        if (PlaceHelper.isAnywherePlaceSelected()) {
            if (ChatroomChannelCoordinator.getInstance().isDefaultChannelSelected()) {
                return mAnywhereMenuAdapter;
            } else if (ChatroomChannelCoordinator.getInstance().isPrivateMessageSelected()) {
                return mDirectMessageMenuAdapter;
            }
            return mGroupChatMenuAdapter;
        }

        if (ChatroomChannelCoordinator.getInstance().isDefaultChannelSelected()) {
            return mAllChannelsMenuAdapter;
        } else if (ChatroomChannelCoordinator.getInstance().isPrivateMessageSelected()) {
            return mDirectMessageMenuAdapter;
        }
        return mStandardChannelMenuAdapter;
    }

    /**
     * Uses the same decision table as getCurrentAdapter so adapter and listener always match; the
     * button callbacks compare against this result, so both methods must change together.
     */
    public MenuItemClickListener getCurrentItemClickListener() {
        if (PlaceHelper.isAnywherePlaceSelected()) {
            if (ChatroomChannelCoordinator.getInstance().isDefaultChannelSelected()) {
                return mAnywhereMenuItemClickListener;
            } else if (ChatroomChannelCoordinator.getInstance().isPrivateMessageSelected()) {
                return mDirectMessageMenuItemClickListener;
            }
            return mGroupChatMenuItemClickListener;
        }

        if (ChatroomChannelCoordinator.getInstance().isDefaultChannelSelected()) {
            return mAllChannelsMenuItemClickListener;
        } else if (ChatroomChannelCoordinator.getInstance().isPrivateMessageSelected()) {
            return mDirectMessageMenuItemClickListener;
        }
        return mStandardChannelMenuItemClickListener;
    }

    @Override
    public void onResume() {
        super.onResume();

        ApplicationMessageCenter.getInstance().onHandlerResumed(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistered with the same table key used when registering, so the listener stops firing
        // after the fragment is gone.
        DatabaseManager.getInstance().unregisterDataChangeListener("chat_participant", mParticipantChangeListener);
        mParticipantChangeListener = null;

        ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
    }

    @Override
    public void onDrawerContainerOpened() {
        // Rebuild, and for the all-channels adapter refetch, only on the first open after a close;
        // reopening without a close keeps the current list.
        if (mShouldReload) {
            updateListView();
            mShouldReload = false;
        }
    }

    @Override
    public void onDrawerContainerClosed() {
        mShouldReload = true;
    }

    /**
     * Does nothing before a check-in exists. Channel-based lists offer the channel avatar;
     * otherwise the place image is offered only for granularity type 1, the same rule that makes
     * the button clickable in populatePanel. It reads the adapter actually set on the list, not
     * getCurrentAdapter.
     */
    private void onAvatarClicked(View view) {
        if (mTempCheckIn == null) {
            return;
        }

        ArrayList<AttachmentResource> attachmentResources = new ArrayList<>();
        if (isChannelBasedAdapter((MenuAdapter) mListView.getAdapter())) {
            TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
            if (!TextUtils.isEmpty(channel.mAvatar)) {
                attachmentResources.add(new AttachmentResource(Uri.parse(Constants.mediaUrl("https://cdn.example/mask/") + channel.mAvatar), 1));
            }
        } else if (mTempCheckIn.mGranularityType == 1 && !TextUtils.isEmpty(mTempCheckIn.mPlaceImage)) {
            attachmentResources.add(new AttachmentResource(Uri.parse(Constants.mediaUrl("https://cdn.example/mask/") + mTempCheckIn.mPlaceImage), 1));
        }

        if (attachmentResources.size() > 0) {
            // Opens the gallery on the first and only resource.
            GalleryActivity.launchIntent(getActivity(), mChatroomImage, attachmentResources, 0, "chatroom_menu_", attachmentResources.get(0).getUri().toString());
        }
    }

    private void updateListView() {
        // The adapter is set first because populatePanel and the lines below read it back from the
        // list.
        mListView.setAdapter(getCurrentAdapter());

        populatePanel();

        MenuAdapter adapter = (MenuAdapter) mListView.getAdapter();
        adapter.refreshMenuItems();
        // Only the all-channels adapter triggers a fetch here, and it does so on every rebuild
        // whatever the refreshed set holds.
        if (adapter == mAllChannelsMenuAdapter) {
            fetchChatroomInfo();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A null selected place leaves mTempCheckIn null and the list as it was.
     */
    private void updateTempCheckIn() {
        setTempCheckIn(PlaceHelper.getSelectedPlace());

        if (mTempCheckIn != null) {
            updateListView();
        }
    }

    /**
     * A null place empties the refreshed set so the next real place is fetched again; a known
     * place already refreshed is neither fetched nor redrawn here.
     */
    private void updateTempCheckInAndFetchChatroomInfo() {
        setTempCheckIn(PlaceHelper.getSelectedPlace());

        if (mTempCheckIn == null) {
            mRefreshedCheckIns.clear();
        } else if (!mRefreshedCheckIns.contains(mTempCheckIn.getIdentifier())) {
            fetchChatroomInfo();

            // Redraws the current rows while the reply is pending; the adapter may still be unset.
            if (mListView.getAdapter() != null) {
                ((MenuAdapter) mListView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    private void populatePanel() {
        // Channel-based lists hide the map and always show the avatar image; chatroom-based lists
        // show the map and the place image when there is one.
        if (isChannelBasedAdapter((MenuAdapter) mListView.getAdapter())) {
            // commitAllowingStateLoss lets this run from message handling or a network reply after
            // state was saved, at the cost of the change being lost if the fragment is restored.
            getChildFragmentManager().beginTransaction().hide(mMapFragment).commitAllowingStateLoss();
            mChatroomImage.setVisibility(View.VISIBLE);
            mChatroomImageButton.setClickable(true);

            if (PlaceHelper.isAnywherePlaceSelected()) {
                populatePanelWithAnywhereChannel();
            } else {
                populatePanelWithCheckInChannel();
            }

        } else {
            // With no check-in in chatroom mode, the panel keeps whatever it showed before; only
            // subtitle visibility is recomputed.
            if (mTempCheckIn != null) {
                getChildFragmentManager().beginTransaction().show(mMapFragment).commitAllowingStateLoss();

                mChatroomImage.setVisibility(TextUtils.isEmpty(mTempCheckIn.mPlaceImage) ? View.GONE : View.VISIBLE);
                if (mChatroomImage.getVisibility() == View.VISIBLE) {
                    GlideApp.with(this)
                            .load(Constants.mediaUrl("https://cdn.example/mask/") + mTempCheckIn.mPlaceImage)
                            .placeholder(R.drawable.color_cccccc)
                            .centerCrop()
                            .into(mChatroomImage);
                }
                // Clickable only when an image is shown and granularity type is 1, matching the
                // rule in onAvatarClicked.
                mChatroomImageButton.setClickable((mChatroomImage.getVisibility() == View.VISIBLE) && (mTempCheckIn.mGranularityType == 1));


                if (PlaceHelper.isAnywherePlaceSelected()) {
                    populatePanelWithAnywhereChatroom();
                } else {
                    populatePanelWithCheckInChatroom();
                }
            }
        }

        // Runs last because it reads the subtitle texts that the branches above just set.
        updateSubtitleVisibility();
    }

    /**
     * A STANDARD channel counts as a group chat and gets the group placeholder, a multi-line name,
     * no active dot and a member-count subtitle; any other type gets a one-line name, an active
     * dot subject to the preference and color, and empty subtitles.
     */
    private void populatePanelWithAnywhereChannel() {
        TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        boolean isGroupChat = channel.mChannelType == Constants.ChannelType.STANDARD;

        GlideApp.with(this)
                .load(Constants.mediaUrl("https://cdn.example/mask/") + channel.mAvatar)
                .placeholder(isGroupChat ? R.drawable.group_chat_stock_image : R.drawable.mask_stock_photo)
                .centerCrop()
                .into(mChatroomImage);
        mChatroomName.setText(ChannelHelper.getDisplayName(channel));
        mChatroomName.setSingleLine(!isGroupChat);
        mActiveIndicator.setColor(ChatHelper.getActiveStatusColor(channel.mActive, channel.mActiveLastUpdated));

        boolean displayActiveStatus = Application.get().getPreferences().getBoolean("display_active_status", true);
        // The dot shows only for a non-group channel with the preference on and a non-transparent
        // status color; for example a private channel whose status color is transparent hides it.
        mActiveIndicator.setVisibility(isGroupChat || !displayActiveStatus || (mActiveIndicator.getCurrentColor() == Color.TRANSPARENT) ? View.GONE : View.VISIBLE);

        if (isGroupChat) {
            updateMainSubtitleWithPeopleCount();
        } else {
            mMainSubtitle.setText("");
            mAuxSubtitle.setText("");
        }
    }

    /**
     * Same rules as the anywhere version, except the place name is added: under the member count
     * for group chats, as the main subtitle otherwise.
     */
    private void populatePanelWithCheckInChannel() {
        TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        boolean isGroupChat = channel.mChannelType == Constants.ChannelType.STANDARD;

        GlideApp.with(this)
                .load(Constants.mediaUrl("https://cdn.example/mask/") + channel.mAvatar)
                .placeholder(isGroupChat ? R.drawable.channel_stock_image : R.drawable.mask_stock_photo)
                .centerCrop()
                .into(mChatroomImage);
        mChatroomName.setText(ChannelHelper.getDisplayName(channel));
        mChatroomName.setSingleLine(!isGroupChat);
        mActiveIndicator.setColor(ChatHelper.getActiveStatusColor(channel.mActive, channel.mActiveLastUpdated));

        boolean displayActiveStatus = Application.get().getPreferences().getBoolean("display_active_status", true);
        mActiveIndicator.setVisibility(isGroupChat || !displayActiveStatus || (mActiveIndicator.getCurrentColor() == Color.TRANSPARENT) ? View.GONE : View.VISIBLE);

        if (isGroupChat) {
            updateMainSubtitleWithPeopleCount();
            mAuxSubtitle.setText(PlaceHelper.getPlaceNameForChat(mTempCheckIn));
        } else {
            mMainSubtitle.setText(PlaceHelper.getPlaceNameForChat(mTempCheckIn));
            mAuxSubtitle.setText("");
        }
    }

    private void populatePanelWithAnywhereChatroom() {
        // Map work waits until the map is ready; zoom 0 shows the whole world around the current
        // location, or the fallback point when none is known.
        updateMapView(googleMap -> {
            mMap.clear();
            LatLng latLng = LocationUpdater.getInstance().getCurrentLatLng(LAT_LNG_AMERICA);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 0f));
        });
        mChatroomName.setText(mTempCheckIn.mPlaceName);
        mChatroomName.setSingleLine(false);
        mActiveIndicator.setVisibility(View.GONE);
        mMainSubtitle.setText("");
        mAuxSubtitle.setText("");
    }

    private void populatePanelWithCheckInChatroom() {
        // Reads mTempCheckIn when the callback runs, so if the check-in changed meanwhile the pin
        // and camera use the newer one; zoom 16 frames the dropped pin.
        updateMapView(googleMap -> {
            mMap.clear();
            LatLng latLng = new LatLng(mTempCheckIn.mLatitude, mTempCheckIn.mLongitude);
            mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_drop_pin)));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
        });
        mChatroomName.setText(mTempCheckIn.mPlaceName);
        mChatroomName.setSingleLine(false);
        mActiveIndicator.setVisibility(View.GONE);
        updateMainSubtitleWithPeopleCount();
        mAuxSubtitle.setText("");
    }

    private void updateMainSubtitleWithPeopleCount() {
        // No check-in, the anywhere chat room, or a private message leaves the subtitle as it
        // already is.
        if ((mTempCheckIn == null) || isAnywhereChatroomSelected() || ChatroomChannelCoordinator.getInstance().isPrivateMessageSelected()) {
            // Early bail out.
            return;
        }

        boolean isChatroomBasedAdapter = isChatroomBasedAdapter(mListView.getAdapter());

        long totalCount;
        // Chatroom-based lists count participants at the place identifier; channel lists count
        // subscriptions of the selected channel.
        if (isChatroomBasedAdapter) {
            totalCount = ChatParticipant.retrieveParticipantCount(mTempCheckIn.getIdentifier());
        } else {
            TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
            totalCount = ChannelSubscription.retrieveMemberCount(channel.mId);
        }

        int templateResId;
        if (isChatroomBasedAdapter) {
            // The singular string is used only for exactly 1; 0 and anything larger take the
            // plural form.
            templateResId = (totalCount == 1) ? R.string.num_visitor : R.string.num_visitors;
        } else {
            templateResId = (totalCount == 1) ? R.string.num_member : R.string.num_members;
        }
        mMainSubtitle.setText(Application.get().getString(templateResId, totalCount));
    }

    private void updateSubtitleVisibility() {
        // Blank means empty after trimming; the parent view is hidden only when both subtitles are
        // blank.
        boolean hasSubtitle = (!mMainSubtitle.getText().toString().trim().isEmpty() || !mAuxSubtitle.getText().toString().trim().isEmpty());
        ((View) mMainSubtitle.getParent()).setVisibility(hasSubtitle ? View.VISIBLE : View.GONE);
    }

    private void fetchChatroomInfo() {
        if (mTempCheckIn == null) {
            // No checkin means no chatroom. Bail out.
            return;
        }

        // Captured before the request so a reply that arrives after the place changed can be
        // recognised and dropped.
        final PlaceIdentifier requestedIdentifier = mTempCheckIn.getIdentifier();
        LocationRetrofitClient.getInstance().fetchCheckInDetails(mTempCheckIn, new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onFailure(int errorId, String errorText, JSONObject errorResponse) {}

            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (!ActivityUtil.isActivityPresent(getActivity())) {
                    return;
                }

                // A response for a place that is no longer current is ignored.
                if (mTempCheckIn == null || !requestedIdentifier.equals(mTempCheckIn.getIdentifier())) {
                    return;
                }

                JSONObject chatroomObject = jsonObject.optJSONObject("chatroom");
                // Order matters: parsing replaces mTempCheckIn and marks it refreshed before
                // populatePanel reads it, and the rows are redrawn only after the gender
                // distribution is set.
                parseAndUpdateTempCheckIn(chatroomObject.optJSONObject("info"));
                populatePanel();
                parseAndUpdateGenderDistribution(chatroomObject.optJSONArray("gender_distribution"));
                ((MenuAdapter) mListView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    private void parseAndUpdateTempCheckIn(JSONObject jsonCheckInObj) {
        // Built fresh and swapped in whole. Missing fields fall back as follows: creator id -1,
        // address and description empty, phone and website null, latitude and longitude NaN via
        // optDouble; worldwide is true only when the value is exactly 1.
        TempCheckIn tempCheckIn = new TempCheckIn(jsonCheckInObj.optLong("place_id"), JSONUtil.optString(jsonCheckInObj, "place_type"));
        tempCheckIn.mGranularityType = jsonCheckInObj.optInt("type");
        tempCheckIn.mPlaceName = JSONUtil.optString(jsonCheckInObj, "name");
        tempCheckIn.mCreatorId = jsonCheckInObj.optLong("creator_id", -1);
        tempCheckIn.mLatitude = jsonCheckInObj.optDouble("lat");
        tempCheckIn.mLongitude = jsonCheckInObj.optDouble("lon");
        tempCheckIn.mAddress = JSONUtil.optString(jsonCheckInObj, "address", "");
        tempCheckIn.mPlaceImage = JSONUtil.optString(jsonCheckInObj, "image");
        tempCheckIn.mPlaceDescription = JSONUtil.optString(jsonCheckInObj, "description", "");
        tempCheckIn.mMiscInfo.put("phone_number", JSONUtil.optString(jsonCheckInObj, "phone", null));
        tempCheckIn.mMiscInfo.put("website", JSONUtil.optString(jsonCheckInObj, "website", null));
        tempCheckIn.mWorldwide = (jsonCheckInObj.optInt("worldwide") == 1);

        setTempCheckIn(tempCheckIn);

        // Records the identifier built from the server's place_id and place_type, so later
        // hasFetchableInfo checks against that value.
        mRefreshedCheckIns.add(tempCheckIn.getIdentifier());
    }

    public void setTempCheckIn(TempCheckIn checkIn) {
        mTempCheckIn = checkIn;
    }

    private void parseAndUpdateGenderDistribution(JSONArray jsonGenderDistribution) {
        // Maps each reported id to its count; a repeated id keeps the later count, and a missing
        // field reads as 0 through optInt.
        Map<Integer, Integer> genderDistribution = new HashMap<>();

        int gendersReportedLength = jsonGenderDistribution.length();
        for (int i = 0; i < gendersReportedLength; i++) {
            JSONObject obj = jsonGenderDistribution.optJSONObject(i);
            genderDistribution.put(obj.optInt("id"), obj.optInt("count"));
        }
        // Only the all-channels adapter receives this, even if another adapter is on screen.
        mAllChannelsMenuAdapter.setGenderDistribution(genderDistribution);
    }

    private boolean isAnywhereChatroomSelected() {
        // True only when the held check-in is the anywhere place and the default channel is
        // selected.
        return (mTempCheckIn != null) && PlaceHelper.isAnywherePlaceIdentifier(mTempCheckIn.getIdentifier()) && ChatroomChannelCoordinator.getInstance().isDefaultChannelSelected();
    }

    private boolean hasFetchableInfo(TempCheckIn tempCheckIn) {
        // Fetchable means a non-null check-in that is not the anywhere place and has not already
        // been refreshed.
        return (tempCheckIn != null) && !PlaceHelper.isAnywherePlaceIdentifier(tempCheckIn.getIdentifier()) && !mRefreshedCheckIns.contains(tempCheckIn.getIdentifier());
    }

    private boolean isChannelBasedAdapter(ListAdapter adapter) {
        // The channel-based and chatroom-based sets together cover the five adapters without
        // overlap; both use identity comparison.
        return adapter == mStandardChannelMenuAdapter || adapter == mGroupChatMenuAdapter || adapter == mDirectMessageMenuAdapter;
    }

    private boolean isChatroomBasedAdapter(ListAdapter adapter) {
        return adapter == mAllChannelsMenuAdapter || adapter == mAnywhereMenuAdapter;
    }

    //region ApplicationMessageHandler methods
    @Override
    public void handleMessage(Message message) {
        // While not resumed, the listed message codes are handed back to the message center to be
        // deferred; all other messages are handled even when paused.
        if (!isResumed() && Arrays.asList(5, 110, 104, 106).contains(message.what)) {
            ApplicationMessageCenter.getInstance().deferMessage(this, message);
            return;
        }

        switch (message.what) {
            case Constants.MSG_REFRESH_CHATROOM_INFO: {
                // Clears every refreshed place so the current one is fetched again; the anywhere
                // place still never is.
                mRefreshedCheckIns.clear();
                if (hasFetchableInfo(mTempCheckIn)) {
                    fetchChatroomInfo();
                }
                break;
            }

            case Constants.ApplicationMessage.CHECKIN_STATUS_CHANGE: {
                // Clears the refreshed set, then shares the place-selection handling below.
                mRefreshedCheckIns.clear();
                // Fall through.
            }

            case Constants.ApplicationMessage.PLACE_SELECTION_CHANGE: {
                if (hasFetchableInfo(PlaceHelper.getSelectedPlace())) {
                    updateTempCheckInAndFetchChatroomInfo();
                } else {
                    updateTempCheckIn();
                }
                break;
            }

            case Constants.ApplicationMessage.DISPLAY_ACTIVE_STATUS_CHANGE: {
                MenuAdapter adapter = (MenuAdapter) mListView.getAdapter();
                // Only chatroom-based lists show active status here, so other lists are left
                // alone.
                if (isChatroomBasedAdapter(adapter)) {
                    adapter.refreshMenuItems();
                    adapter.notifyDataSetChanged();
                }
                break;
            }

            case Constants.MSG_CHANNEL_CHANGE: {
                // Rebuilds at once, whether or not the drawer is open, and does not reset
                // mShouldReload.
                updateListView();
                break;
            }

            default:
                break;
        }
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful result from the member screen closes the end-side drawer.
        if (requestCode == Constants.RequestCode.CHATROOM_MEMBER && resultCode == Activity.RESULT_OK) {
            closeDrawer(Gravity.END);
        }
    }

    interface MenuItemClickListener {
        /**
         * action is either a row's mIdentifier or one of the codes the adapters' button callbacks
         * pass in.
         */
        void handleItemClick(Fragment fragment, MenuAdapter adapter, View view, int action);
    }

    interface MenuAdapter extends ListAdapter {
        void refreshMenuItems();
        boolean isNetworkActionPending(int action);
        void addPendingNetworkAction(int action);
        void removePendingNetworkAction(int action);

        /**
         * Redeclared so callers can refresh rows through this interface without casting to a
         * concrete adapter class.
         */
        void notifyDataSetChanged();
    }
}
