/*
 * Drives the drawer's left menu, which shows the signed-in user's name and picture, a badge of
 * unviewed notifications, and buttons that swap the main content area or open dialogs.
 * onCreateView caches the three views. onActivityCreated then fills them, wires each button to one
 * shared click listener, and registers for changes to the app_notification table and for
 * application messages; onDestroy undoes both registrations. Menu taps go through launch, which
 * asks createFragmentForLeftPanelItem for a new screen and closes both drawers when it gets none.
 * A notification tooltip is offered when the drawer opens or a highlight is requested, until a
 * preference flag marks it shown, and it is aborted when the drawer closes.
 */
package com.jalmetor.mask;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.chatroom.ChatroomFragment;
import com.jalmetor.mask.chatroom.channels.ChatroomChannelCoordinator;
import com.jalmetor.mask.contacts.ContactCardDialogFragment;
import com.jalmetor.mask.contacts.ContactsTabFragment;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AppNotification;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.fragments.DrawerLayoutEmbeddedFragment;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.guide.TooltipHighlightCoordinator;
import com.jalmetor.mask.guide.WalkthroughManager;
import com.jalmetor.mask.guide.WalkthroughTooltipDialogFragment;
import com.jalmetor.mask.guide.highlights.FeatureHighlight;
import com.jalmetor.mask.location.dashboard.CheckInDashboardFragment;
import com.jalmetor.mask.notifications.NotificationsViewerFragment;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.settings.SettingsHubFragment;
import com.jalmetor.mask.views.WalkthroughTooltip;

public class LeftPanelMenuFragment extends DrawerLayoutEmbeddedFragment implements ApplicationMessageHandler {

    /**
     * These views are looked up once in onCreateView, and later methods use them without null
     * checks, so those methods must run only after the view exists.
     */
    TextView mName;
    ImageView mImage;
    TextView mNotificationCount;

    /**
     * Kept in a field so that onDestroy can unregister the same instance that was registered.
     */
    DatabaseManager.DataChangeListener mNotificationListener;

    /**
     * The signed-in user's entity, reloaded by refreshPanel. It is null when the lookup finds no
     * row, and populatePanel then leaves the name and picture as they are.
     */
    Entity mEntity;

    /**
     * Only inflates the layout and caches views; filling them waits until onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.left_panel_menu, container, false);
        mName = (TextView) view.findViewById(R.id.panel_name);
        mImage = (ImageView) view.findViewById(R.id.panel_image);
        mNotificationCount = (TextView) view.findViewById(R.id.notification_count);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The panel and badge are filled before any listener is attached, so the first display
        // does not wait for a database change or an application message.
        refreshPanel();
        refreshNotificationCount();
        getView().findViewById(R.id.panel_name_button).setOnClickListener(mMenuClickListener);
        getView().findViewById(R.id.chatroom).setOnClickListener(mMenuClickListener);
        getView().findViewById(R.id.checkin_manager).setOnClickListener(mMenuClickListener);
        getView().findViewById(R.id.friends).setOnClickListener(mMenuClickListener);
        getView().findViewById(R.id.invite).setOnClickListener(mMenuClickListener);
        getView().findViewById(R.id.notifications).setOnClickListener(mMenuClickListener);
        getView().findViewById(R.id.settings).setOnClickListener(mMenuClickListener);
        // Paired with the unregister call in onDestroy, which needs the listener stored here.
        configureNotificationCountListener();
        // Makes handleMessage receive entity and channel messages; the handler is removed again in
        // onDestroy.
        ApplicationMessageCenter.getInstance().addHandlerAsync(this);
    }

    private void configureNotificationCountListener() {
        // The callback only re-reads the count. changedTable is not checked, because the listener
        // is registered for just the one table.
        mNotificationListener = new DatabaseManager.DataChangeListener() {
            @Override
            public void onDataChanged(String changedTable) {
                refreshNotificationCount();
            }
        };

        DatabaseManager.getInstance().registerDataChangeListener("app_notification", mNotificationListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DatabaseManager.getInstance().unregisterDataChangeListener("app_notification", mNotificationListener);
        // Dropping the reference releases the anonymous listener, which holds this fragment.
        mNotificationListener = null;
        ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
    }

    @Override
    public void onDrawerContainerOpened() {
        super.onDrawerContainerOpened();
        // Opening the drawer puts the notification icon on screen, so this is where the tooltip
        // check runs.
        showNotificationTooltipIfNeeded();
    }

    @Override
    public void onDrawerContainerClosed() {
        super.onDrawerContainerClosed();
        // Closing the drawer hides the icon that the tooltip points at, so any tooltip still
        // showing is aborted.
        abortShowNotificationTooltipIfShowing();
    }

    private void refreshPanel() {
        // Looks up the account's entity id on every call, so a MSG_ENTITY_CHANGED message picks up
        // a new name or picture.
        mEntity = Entity.findOneByGlobalId(DatabaseManager.getInstance(), AccountManager.getInstance().getEntityId());
        populatePanel();
    }

    private void populatePanel() {
        if(mEntity != null) {
            // The lowercased name is what gets shown, and its last character picks the string.
            // "James" becomes "james", which ends in 's' and uses possessive_with_s, while "Anna"
            // ends in 'a' and uses possesive_of_user. An empty name maps to ' ', so charAt is
            // never called on an empty string.
            String name = mEntity.getFullName().toLowerCase();
            char lastName = name.isEmpty() ? ' ' : name.charAt(name.length() - 1);

            mName.setText(getString(lastName == 's' ? R.string.possessive_with_s : R.string.possesive_of_user, name));
            // The picture address is the media base joined with the entity's image path, and the
            // stock photo shows while it loads.
            GlideApp.with(this)
                    .load(Constants.mediaUrl("https://media.example/mask/") + mEntity.getImageUrl())
                    .placeholder(R.drawable.mask_stock_photo)
                    .centerCrop()
                    .into(mImage);
        }
    }

    private void refreshNotificationCount() {
        // The count becomes the badge text, and the badge's parent is hidden at zero: a count of 3
        // shows "3", while 0 hides the whole badge container.
        long notificationCount = AppNotification.getUnviewedNotificationCount(DatabaseManager.getInstance());
        mNotificationCount.setText(String.valueOf(notificationCount));
        ((View)mNotificationCount.getParent()).setVisibility(notificationCount == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * One listener serves all seven buttons and dispatches on the view id; an id that is not
     * listed does nothing.
     */
    private View.OnClickListener mMenuClickListener = view -> {
        switch(view.getId()) {
            case R.id.panel_name_button:
                onNameClicked(view);
                break;
            case R.id.chatroom:
                onChatroomClicked(view);
                break;
            case R.id.checkin_manager:
                onCheckInManagerClicked(view);
                break;
            case R.id.friends:
                onFriendsClicked(view);
                break;
            case R.id.invite:
                onInviteBuddiesClicked(view);
                break;
            case R.id.notifications:
                onNotificationsClicked(view);
                break;
            case R.id.settings:
                onSettingsClicked(view);
                break;
        }
    };

    public void onNameClicked(View view) {
        // Shows the user's own profile as a contact card. The stored entity is wrapped in a
        // TempEntity so that it can be passed as a Parcelable argument.
        launchProfileDialog(new TempEntity(mEntity));
    }

    private void launchProfileDialog(TempEntity profile) {
        ContactCardDialogFragment dialog = new ContactCardDialogFragment();
        Bundle args = new Bundle();
        // The contact card dialog takes the profile to display from this argument key.
        args.putParcelable("com.jalmetor.EXTRA_ENTITY", profile);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "ProfileDialog");
    }

    public void onChatroomClicked(View view) {
        launch(LeftPanelItem.ITEM_CHATROOM, null);
    }

    public void onCheckInManagerClicked(View view) {
        launch(LeftPanelItem.ITEM_CHECKIN_MANAGER, null);
    }

    public void onFriendsClicked(View view) {
        launch(LeftPanelItem.ITEM_CONTACTS, null);
    }

    public void onInviteBuddiesClicked(View view) {
        SimpleDialogFragment inviteBuddyDialog = new SimpleDialogFragment();
        inviteBuddyDialog.setTitle(Application.get().getString(R.string.invite_buddies_title));
        // Item index 0 starts an email and index 1 an SMS, following the order of
        // R.array.tell_friend; any other index does nothing.
        inviteBuddyDialog.setItems(R.array.tell_friend, (dialog, which) -> {
            switch (which) {
                case 0: {
                    // email
                    Intent intent=new Intent(Intent.ACTION_SENDTO);
                    // A bare mailto: with ACTION_SENDTO leaves the recipient empty and restricts
                    // handlers to email apps.
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, Application.get().getString(R.string.download_mask_title));
                    intent.putExtra(Intent.EXTRA_TEXT, Application.get().getString(R.string.tell_friend_email_body));
                    // Catching the exception keeps the tap from crashing the app, and the invite
                    // is simply not sent.
                    try {
                        inviteBuddyDialog.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No email app is installed.
                    }
                    break;
                }
                case 1: {
                    // sms
                    Intent intent=new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                    // "sms_body" is the extra that messaging apps read for prefilled text; smsto:
                    // with no number lets the user choose the recipient.
                    intent.putExtra("sms_body", Application.get().getString(R.string.tell_friend_sms_body));
                    try {
                        inviteBuddyDialog.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No SMS app is installed.
                    }
                    break;
                }
            }
        });
        inviteBuddyDialog.show(getFragmentManager(), "tell_a_friend_dialog");
    }

    public void onNotificationsClicked(View view) {
        launch(LeftPanelItem.ITEM_NOTIFICATIONS, null);
    }

    public void onSettingsClicked(View view) {
        launch(LeftPanelItem.ITEM_SETTINGS, null);
    }

    /**
     * Every item except the chatroom first aborts the main walkthrough tooltip and re-enables left
     * drawer interaction before the swap. A null fragment means the screen is already showing or
     * the item is not handled, and in that case both drawers are closed instead. args only reaches
     * the contacts and notifications screens.
     */
    public void launch(LeftPanelItem itemToLaunch, Bundle args) {
        Fragment fragment = createFragmentForLeftPanelItem(itemToLaunch, args);
        if (fragment != null) {
            if (itemToLaunch != LeftPanelItem.ITEM_CHATROOM) {
                WalkthroughManager.getInstance().abortWalkthrough(WalkthroughManager.MAIN_TOOLTIP);
                updateLeftDrawerInteraction(true);
            }

            replaceMainContent(fragment);
        }
        else {
            closeDrawer(Gravity.START);
            closeDrawer(Gravity.END);
        }
    }

    /**
     * Returns a new fragment and sets the activity title only when the middle container does not
     * already hold that fragment type; otherwise it returns null. For example, tapping Friends
     * while ContactsTabFragment is shown returns null and leaves the title unchanged.
     */
    public Fragment createFragmentForLeftPanelItem(LeftPanelItem itemToCreateFragmentFor, Bundle args) {
        Fragment fragment;
        switch (itemToCreateFragmentFor) {
            case ITEM_CHATROOM:
                if(!(getFragmentManager().findFragmentById(R.id.middle_container) instanceof ChatroomFragment)) {
                    getActivity().setTitle(R.string.app_name);
                    fragment = new ChatroomFragment();
                }
                else {
                    fragment = null;
                }
                break;
            case ITEM_CHECKIN_MANAGER:
                if(!(getFragmentManager().findFragmentById(R.id.middle_container) instanceof CheckInDashboardFragment)) {
                    getActivity().setTitle(R.string.checkin_manager_title);
                    fragment = new CheckInDashboardFragment();
                }
                else {
                    fragment = null;
                }
                break;
            case ITEM_CONTACTS:
                if(!(getFragmentManager().findFragmentById(R.id.middle_container) instanceof ContactsTabFragment)) {
                    getActivity().setTitle(R.string.friends_title);
                    fragment = new ContactsTabFragment();
                    // Only contacts and notifications get the arguments, and a null bundle is
                    // passed through as is.
                    fragment.setArguments(args);
                }
                else {
                    fragment = null;
                }
                break;
            case ITEM_NOTIFICATIONS:
                if(!(getFragmentManager().findFragmentById(R.id.middle_container) instanceof NotificationsViewerFragment)) {
                    getActivity().setTitle(R.string.notifications_title);
                    fragment = new NotificationsViewerFragment();
                    fragment.setArguments(args);
                }
                else {
                    fragment = null;
                }
                break;
            case ITEM_SETTINGS:
                if(!(getFragmentManager().findFragmentById(R.id.middle_container) instanceof SettingsHubFragment)) {
                    getActivity().setTitle(R.string.settings_title);
                    fragment = new SettingsHubFragment();
                }
                else {
                    fragment = null;
                }
                break;
            default:
                fragment = null;
                break;
        }

        return fragment;
    }

    @Override
    protected FeatureHighlight[] highlightableFeatures() {
        // The notification tooltip is the only feature this panel can highlight.
        return new FeatureHighlight[] {FeatureHighlight.FEATURE_NOTIFICATION_TOOLTIP};
    }

    @Override
    public void handleFeatureHighlight(FeatureHighlight highlightableFeature) {
        super.handleFeatureHighlight(highlightableFeature);
        // The tooltip is shown here only if the fragment is resumed, drawer interaction is enabled
        // and openDrawer(Gravity.START) returns false. Because && stops early, openDrawer is
        // called only when the first two conditions hold.
        if(isResumed() && isLeftDrawerInteractionEnabled() && !openDrawer(Gravity.START)) {
            showNotificationTooltipIfNeeded();
        }
    }

    private void showNotificationTooltipIfNeeded() {
        // The flag is set by markTooltipAsShown, and once it is true this method no longer shows
        // the tooltip.
        if(Application.get().getPreferences().getBoolean("notification_tooltip_shown", false)) {
            return;
        }

        showNotificationTooltip();
    }

    private void showNotificationTooltip() {
        // The delegate both positions the tooltip and records that it has been shown.
        showHighlightableTooltip(FeatureHighlight.FEATURE_NOTIFICATION_TOOLTIP, new TooltipHighlightCoordinator(getString(R.string.stay_notified), getString(R.string.all_notifications_will_get_saved_here), new LeftPanelTooltipHighlightDelegate()));
    }

    private void abortShowNotificationTooltipIfShowing() {
        // Looks up the tooltip by tag in the child fragment manager; the cast expects anything
        // stored under that tag to be a WalkthroughTooltipDialogFragment.
        WalkthroughTooltipDialogFragment showingTooltip = (WalkthroughTooltipDialogFragment) getChildFragmentManager().findFragmentByTag("highlightable_tooltip_dialog");
        if(showingTooltip != null) {
            showingTooltip.abort();
        }
    }

    @Override
    public void handleMessage(Message message) {
        // An entity change reloads the panel, and a channel change rechecks highlights only while
        // the default channel is selected. Any other message code is ignored.
        switch (message.what) {
            case Constants.MSG_ENTITY_CHANGED:
                refreshPanel();
                break;
            case Constants.MSG_CHANNEL_CHANGE:
                if(ChatroomChannelCoordinator.getInstance().isDefaultChannelSelected()) {
                    checkForHighlights();
                }
                break;
        }
    }

    /**
     * Places the tooltip's arrow at the notification icon, using the icon's position on screen.
     */
    private class LeftPanelTooltipHighlightDelegate implements TooltipHighlightCoordinator.TooltipHighlightDelegate {

        @Override
        public TooltipHighlightCoordinator.TooltipLayoutInfo getTooltipLayoutInfo(WalkthroughTooltip tooltip) {
            TooltipHighlightCoordinator.TooltipLayoutInfo result = new TooltipHighlightCoordinator.TooltipLayoutInfo();
            result.mArrowType = 2;

            View notificationImage = getView().findViewById(R.id.icn_notification);
            int[] xy = new int[2];
            notificationImage.getLocationOnScreen(xy);
            Rect frame = new Rect(xy[0], xy[1], xy[0] + notificationImage.getWidth(), xy[1] + notificationImage.getHeight());
            // The offset is the icon's centre x minus half the arrow width minus 10dp, which
            // matches the 10dp left margin below. With the icon centred at 300px, an arrow 40px
            // wide and 10dp equal to 30px, the offset is 300 - 20 - 30 = 250.
            result.mArrowOffset = frame.centerX() - tooltip.getArrowBottom().getWidth()/2 - (int) Util.dpToPx(10);
            // The left margin is 10dp and the top margin is the icon's top edge on screen.
            result.mMarginRect = new Rect((int)Util.dpToPx(10), frame.top, 0, 0);
            // The pivot is at the arrow's centre x and the arrow's bottom edge under the content.
            // With offset 250, an arrow 40x20 and content 200 high, the pivot is (270, 220).
            result.mPivot = new Point(result.mArrowOffset + tooltip.getArrowBottom().getWidth()/2, tooltip.getContentHeight() + tooltip.getArrowBottom().getHeight());

            return result;
        }

        @Override
        public void markTooltipAsShown() {
            // apply() writes the flag asynchronously, and the in-memory value is readable at once
            // by showNotificationTooltipIfNeeded.
            Application.get().getPreferences().edit().putBoolean("notification_tooltip_shown", true).apply();
        }
    }

    /**
     * The five screens that launch can open; each maps to one case in
     * createFragmentForLeftPanelItem.
     */
    public enum LeftPanelItem {
        ITEM_CHATROOM,
        ITEM_CHECKIN_MANAGER,
        ITEM_CONTACTS,
        ITEM_NOTIFICATIONS,
        ITEM_SETTINGS
    }
}
