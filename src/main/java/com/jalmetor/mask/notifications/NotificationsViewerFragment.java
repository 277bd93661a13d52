package com.jalmetor.mask.notifications;

import android.app.ActivityOptions;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.library.utils.NumberUtil;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.LeftPanelMenuFragment;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.analytics.AnalyticsManager;
import com.jalmetor.mask.contacts.ContactCardDialogFragment;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.CursorLoader;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AppNotification;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.database.objects.base.BaseAppNotification;
import com.jalmetor.mask.interfaces.BackButtonInterceptor;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceIdentifier;
import com.jalmetor.mask.media.GalleryActivity;
import com.jalmetor.mask.message.ViewMessageActivity;
import com.jalmetor.mask.net.CustomTabsServiceConnection;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempAnonymousPostItem;
import com.jalmetor.mask.objects.TempAppNotification;
import com.jalmetor.mask.objects.TempExpertise;
import com.jalmetor.mask.web.CustomChromeTabProperties;
import com.jalmetor.mask.web.WebHelperKt;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment displays the app notifications.
 */
public class NotificationsViewerFragment extends NotificationAwareFragment implements LoaderManager.LoaderCallbacks<Cursor>, BackButtonInterceptor {

    SwipeRefreshLayout mRefreshLayout;

    /** The list view displaying all of the app notifications */
    ListView mListView;

    NotificationAdapter mAdapter;

    DatabaseManager mDbManager;

    Entity mEntity;

    private CustomChromeTabProperties mChromeTabProperties;
    private CustomTabsServiceConnection mCustomTabsServiceConnection;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDbManager = DatabaseManager.getInstance();
        // The current user's entity, used as the sender when a vote notification is turned into a
        // message.
        mEntity = Entity.findOneByGlobalId(DatabaseManager.getInstance(), AccountManager.getInstance().getEntityId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notifications_viewer, container, false);

        mRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        mListView = (ListView) v.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title is set here only when restoring from saved state.
        if (savedInstanceState != null) {
            getActivity().setTitle(R.string.notifications_title);
        }

        // Chrome tab properties must exist before any row can be clicked, and the adapter must
        // exist before the loader delivers a cursor.
        initChromeTabs();
        configureListView();
        // Rows left JUST_VIEWED by an earlier visit become ALREADY_VIEWED before loading; the load
        // then moves NOT_VIEWED rows to JUST_VIEWED.
        AppNotification.updateViewedState(mDbManager, BaseAppNotification.ViewedState.JUST_VIEWED, BaseAppNotification.ViewedState.ALREADY_VIEWED);

        // Initialize the CursorLoader
        getLoaderManager().restartLoader(0, null, this);
    }

    /** Configure the main list view with adapter and everything else related */
    private void configureListView() {
        // Index 0 matches the single attribute requested; the color falls back to 0 if the theme
        // does not define it.
        TypedArray actionbarSizeTypedArray = getActivity().getTheme().obtainStyledAttributes(new int[] {
                R.attr.swipeRefreshBackground
        });

        mRefreshLayout.setProgressBackgroundColorSchemeColor(actionbarSizeTypedArray.getColor(0, 0));
        mRefreshLayout.setColorSchemeColors(Color.parseColor("#66ccff"));
        // Recycled only after the color is read; the array must not be used after this.
        actionbarSizeTypedArray.recycle();

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNotifications();
            }
        });

        // Set the empty view of the list view
        mListView.setEmptyView(getView().findViewById(R.id.empty));

        // Set the adapter on the list view
        mAdapter = new NotificationAdapter(getActivity(), null, mNotificationListSubItemClickListener);
        mListView.setAdapter(mAdapter);
    }

    private void initChromeTabs() {
        if (mCustomTabsServiceConnection == null) {
            mCustomTabsServiceConnection = new CustomTabsServiceConnection();
            // Bound with the Activity as context; onDestroy unbinds this same connection from the
            // Activity.
            CustomTabsClient.bindCustomTabsService(getActivity(), "com.android.chrome", mCustomTabsServiceConnection);
        }

        mChromeTabProperties = new CustomChromeTabProperties(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so system notifications in groups 2 and 5 are cleared each time
        // the list is shown.
        clearNotifications();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bind in initChromeTabs.
        getActivity().unbindService(mCustomTabsServiceConnection);
        // Repeats the transition done at start, so rows seen during this visit are ALREADY_VIEWED
        // after it.
        AppNotification.updateViewedState(mDbManager, BaseAppNotification.ViewedState.JUST_VIEWED, BaseAppNotification.ViewedState.ALREADY_VIEWED);
    }

    /** Clear any notifications that should be cleared on behalf of the user */
    private void clearNotifications() {
        NotificationManager.get().removeNotificationsInGroup(2);
        NotificationManager.get().removeNotificationsInGroup(5);
    }

    private void refreshNotifications() {
        // Both callbacks only stop the spinner; the list is not changed here.
        NotificationRetrofitClient.getInstance().fetchLatestNotifications(true, new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject responseJson) {
                mRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, String errorMessage, JSONObject errorObject) {
                mRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The click listeners on items with the notification list
     */
    private View.OnClickListener mNotificationListSubItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks from any other view id are ignored.
            switch (v.getId()) {

                case R.id.row:
                    onRowClicked(v);
                    break;

                case R.id.image_overlay:
                    onNotificationImageClicked(v);
                    break;
            }
        }
    };

    public void onRowClicked(View v) {
        final AppNotification notification = getItemAssociatedWithView(v);


        /* Check to see if the notification should be launched normally */
        if (TextUtils.isEmpty(notification.getClickUrl())) {
            handleClickForInAppNotification(notification);
        } else {
            launchNotificationExternally(TempAppNotification.createFromAppNotification(notification));
        }
    }

    /**
     * Handle click for an in app notification.
     *
     * @param notification The notification that was clicked.
     */
    private void handleClickForInAppNotification(AppNotification notification) {
        /* The item in the notification item was clicked. Determine what action must be done based on the type */
        switch (notification.getType()) {
            // Types 1 and 4 open the chatroom only while the user is still at the notification's
            // place; otherwise a toast is shown. Types not listed do nothing.
            case Constants.FCM_SERVER_TYPE_NEW_PARTICIPANT:
                if (PlaceHelper.isHere(
                        new PlaceIdentifier(notification.getPlaceId(), notification.getPlaceType()))) {
                    launchPanelFragment(LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM);
                } else {
                    Toast.makeText(
                            getActivity(),
                            R.string.error_you_cannot_view_chatroom_because_no_longer_checked_in,
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;

            case Constants.FCM_SERVER_TYPE_REVEAL:
            case Constants.FCM_SERVER_TYPE_CONTACT_ACCEPTED:
                launchContactCardDialogFromNotification(notification);
                break;

            case Constants.FCM_SERVER_TYPE_VOTE:
                launchViewMessageActivity(notification);
                break;

            case Constants.FCM_SERVER_TYPE_NEW_CHANNEL:
                if (PlaceHelper.isHere(
                        new PlaceIdentifier(notification.getPlaceId(), notification.getPlaceType()))) {
                    launchPanelFragment(LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM);
                } else {
                    Toast.makeText(
                            getActivity(),
                            R.string.error_you_cannot_view_channel_beacuse_no_longer_checked_in,
                            Toast.LENGTH_LONG
                    ).show();
                }
                break;

            case Constants.FCM_SERVER_TYPE_CONTACT_REQUEST:
                launchPanelFragment(LeftPanelMenuFragment.LeftPanelItem.ITEM_CONTACTS);
                break;
        }
    }

    /**
     * This will push to the left panel to display the specified view
     * @param item Panel item to display
     */
    private void launchPanelFragment(LeftPanelMenuFragment.LeftPanelItem item) {
        HashMap<String, Object> messageData = new HashMap<>();
        messageData.put("com.jalmetor.EXTRA_GENERIC_TYPE", item);
        messageData.put("AnimateDrawerKey", false);
        // Sent with message id 10 to MainActivity, asking it to show the panel item without
        // animating the drawer.
        ApplicationMessageCenter.getInstance().sendLocalMessageOnce(
                Message.obtain(null, Constants.MSG_LAUNCH_PANEL_FRAGMENT, messageData),
                MainActivity.class
        );
    }

    /**
     * This will start the ViewMessageActivity with a translated AnonymousPostItem so that we can
     * display the sent message.
     * @param notification The AppNotification containing the Vote Response information to translate
     */
    private void launchViewMessageActivity(AppNotification notification) {
        // If the stored JSON cannot be parsed, the click does nothing.
        try {
            startActivity(new Intent(getActivity(), ViewMessageActivity.class)
                    .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", createMessageFromVoteNotification(notification))
                    .putExtra("com.jalmetor.mask.EXTRA_INCLUDE_REFERENCE_MESSAGE", true),
                    ActivityOptions.makeCustomAnimation(
                            getActivity(),
                            R.anim.slide_in_right_to_left_200,
                            R.anim.slide_out_right_to_left_200)
                            .toBundle());
        } catch (JSONException e) {
            //Json was malformed, so that message cannot be viewed
        }
    }

    /**
     * This will translate the additional info JSON of an app notification into an
     * AnonymousPostItem object so it can be viewed by the app.
     *
     * @param notification The AppNotification to translate into a TempAnonymousPostItem
     * @return An AnonymousPostItem containing the contents of the app notification.
     */
    private TempAnonymousPostItem createMessageFromVoteNotification(AppNotification notification) throws JSONException {
        // The additional info must be a JSON object holding "id" and "date"; if either is missing,
        // JSONException is thrown and no message is shown.
        JSONObject jsonObject = new JSONObject(notification.getAdditionalInfo());
        TempAnonymousPostItem post = new TempAnonymousPostItem();

        post.mId = jsonObject.getLong("id");
        post.mPlaceId = notification.getPlaceId();
        post.mPlaceType = notification.getPlaceType();
        post.mPlaceName = notification.getPlaceName();
        // The sender is the current user's entity, not the notification's sender.
        post.mSenderEntity = new TempAnonymousEntity(
                mEntity.getGlobalId(),
                mEntity.getFullName(),
                (int) mEntity.getEntityType(),
                mEntity.getImageUrl());
        // Expertise is attached only when both an id above 0 and a non-empty name exist; the last
        // two arguments are fixed at -1 and "".
        if(mEntity.getExpertiseId() > 0 && !TextUtils.isEmpty(mEntity.getExpertiseName())){
            post.mSenderEntity.mExpertise = new TempExpertise(mEntity.getExpertiseId(), mEntity.getExpertiseName(), -1, "");
        }
        post.mSenderEntity.mGender = mEntity.getGender();

        // A null or missing "content" becomes an empty string.
        post.setOriginalContent(jsonObject.isNull("content") ? "" : jsonObject.getString("content"));

        if (!JSONUtil.isNullOrEmpty(jsonObject, "attachment")) {
            // "attachment_type" defaults to 0 when absent.
            post.mAttachment = new AttachmentResource(
                    jsonObject.getString("attachment"),
                    jsonObject.optInt("attachment_type")
            );

            if (!JSONUtil.isNullOrEmpty(jsonObject, "attachment_metadata")) {
                // Malformed metadata is dropped; the attachment is still kept without it.
                try {
                    final JSONObject metadataJson = new JSONObject(JSONUtil.optString(jsonObject, "attachment_metadata"));
                    post.mAttachment.populateMetadata(metadataJson);
                } catch (JSONException e) {
                    // Swallow
                }
            }
        }

        if (!jsonObject.isNull("recipients_info")) {
            HashMap<Long, TempAnonymousEntity> entities = new HashMap<>();
            JSONArray recipientsArray = jsonObject.getJSONArray("recipients_info");
            // Recipients are keyed by id, so a repeated id keeps the last entry; their image URL
            // is always "".
            for (int index = 0, numberOfRecipients = recipientsArray.length(); index < numberOfRecipients; index++) {
                JSONObject jsonEntity = recipientsArray.getJSONObject(index);
                long id = jsonEntity.getLong("id");
                entities.put(id, new TempAnonymousEntity(
                        id,
                        jsonEntity.getString("name"),
                        jsonEntity.getInt("entity_type"),
                        ""));
            }
            post.updateRecipientMap(entities, true);
        }

        /*
            Since we are using the raw content (which is not already parsed with special tags
            for channels), we need to parse the updated content with the special tags designating
            channels by invoking this method.
         */
        post.updateContentWithChannelLinks();

        post.mDate = jsonObject.getLong("date");
        return post;
    }

    public void onNotificationImageClicked(View view) {
        final AppNotification notification = getItemAssociatedWithView(view);

        // Only type -1 opens its image in the gallery; every other type opens the sender's contact
        // card.
        if (notification.getType() == Constants.FCM_SERVER_TYPE_MANUAL_GENERIC) {
            // Notification of type -1: show its image in the gallery if it has one.
            if (!TextUtils.isEmpty(notification.getSenderImage())) {
                ArrayList<AttachmentResource> attachmentResourceList = new ArrayList<>();
                attachmentResourceList.add(new AttachmentResource(notification.getSenderImage(), 1));

                // The view's tag holds the adapter position, which is used to find the on-screen
                // holder whose image the gallery opens from.
                NotificationAdapter.ViewHolder holder = getViewHolderAssociatedWithPosition((Integer) view.getTag());
                GalleryActivity.launchIntent(
                        getActivity(),
                        holder.mImage,
                        attachmentResourceList,
                        0,
                        "notification_image_",
                        notification.getSenderImage());
            }
        } else {
            launchContactCardDialogFromNotification(notification);
        }
    }

    /**
     * This will launch a contact card dialog from the AppNotification stored.
     * @param notification The AppNotification that contains the entity's information.
     */
    private void launchContactCardDialogFromNotification(AppNotification notification) {
        final String realName;
        // An empty sender name shows as the two_dashes string.
        if (TextUtils.isEmpty(notification.getSenderName())) {
            realName = getString(R.string.two_dashes);
        } else {
            realName = notification.getSenderName();
        }

        final String name;
        // A name that is only a number after trimming is shown through the visitor_id format
        // string, not as is.
        if (NumberUtil.isNumber(realName.trim())) {
            name = getString(R.string.visitor_id, realName);
        } else {
            name = realName.trim();
        }

        final TempAnonymousEntity entity = new TempAnonymousEntity(
                notification.getSenderId(),
                name,
                notification.getSenderEntityType(),
                notification.getSenderImage());
        entity.mPlaceId = notification.getPlaceId();
        entity.mPlaceType = notification.getPlaceType();
        // Cards opened from notifications always start with no relationship.
        entity.mRelationshipExists = false;
        launchContactCardDialog(entity);
    }

    /**
     * This will launch a contact card dialog for the given entity.
     */
    private void launchContactCardDialog(TempAnonymousEntity entity) {
        ContactCardDialogFragment entityProfileDialogFragment = new ContactCardDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.jalmetor.EXTRA_ENTITY", entity);
        entityProfileDialogFragment.setArguments(args);
        entityProfileDialogFragment.show(getFragmentManager(), "ProfileDialog");
    }

    /**
     * Launch the URL associated with a given {@link TempAppNotification}.
     * @param notification The notification to launch the URL for.
     */
    private void launchNotificationExternally(TempAppNotification notification) {
        if (TextUtils.isEmpty(notification.mClickUrl)) {
            return;
        }

        String url = notification.mClickUrl;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        WebHelperKt.launchCustomTabsIntent(getActivity(), mChromeTabProperties.createIntent(getActivity(), url, true), Uri.parse(url));

        /* Track the sponsored content as being clicked */
        AnalyticsManager.getInstance().logSponsoredContentClicked(notification, false);
    }

    /**
     * For a given view, retrieve the {@link AppNotification} that the view is associated with.
     *
     * @param v The view in the {@link ListView} to retrieve the information for.
     * @return The {@link AppNotification} associated with the view.
     */
    public AppNotification getItemAssociatedWithView(View v) {
        // Rows and their sub-views carry the adapter position as an Integer tag; another tag type
        // makes this cast throw.
        return mAdapter.retrieveAppNotification((Integer) v.getTag());
    }

    /**
     * This will take a position and get the view associated with the position in the adapter. The method will
     * then return the associated view's view holder if the view refers to a view currently being displayed on
     * screen, otherwise it will return null.
     *
     * @param adapterPosition The position in the adapter to get the view for
     * @return The view holder associated with the position requested, otherwise null.
     */
    private NotificationAdapter.ViewHolder getViewHolderAssociatedWithPosition(int adapterPosition) {
        // Converts an adapter position to a list position: with 1 header, adapter position 3 is
        // list position 4; if the first visible is 2, the child index is 2.
        adapterPosition += mListView.getHeaderViewsCount();
        final int firstVisiblePosition = mListView.getFirstVisiblePosition();
        final int lastVisiblePosition = mListView.getLastVisiblePosition();

        // Rows outside the visible range have no child view, so null is returned.
        if (adapterPosition >= firstVisiblePosition && adapterPosition <= lastVisiblePosition) {
            return (NotificationAdapter.ViewHolder) mListView.getChildAt(adapterPosition - firstVisiblePosition).getTag();
        } else {
            return null;
        }
    }


    // Loader manager calls

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), mDbManager, "app_notification") {
            @Override
            public Cursor loadInBackground() {
                // Runs on the loader's background thread and queries all notifications.
                return AppNotification.getAllNotificationsCursor(mDbManager, null);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // Every delivered load marks rows that are not yet viewed as just viewed.
        AppNotification.updateViewedState(mDbManager, BaseAppNotification.ViewedState.NOT_VIEWED, BaseAppNotification.ViewedState.JUST_VIEWED);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
        AppNotification.updateViewedState(mDbManager, BaseAppNotification.ViewedState.NOT_VIEWED, BaseAppNotification.ViewedState.JUST_VIEWED);
    }


    // Back button interceptor calls

    @Override
    public boolean handleBackButtonPressed() {
        // Back always opens MainActivity on the chatroom panel and is reported as handled.
        startActivity(new Intent(getActivity(), MainActivity.class)
            .putExtra("com.jalmetor.EXTRA_GENERIC_TYPE", LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM));
        return true;
    }
}
