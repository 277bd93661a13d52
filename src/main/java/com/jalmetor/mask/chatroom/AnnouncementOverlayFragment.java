package com.jalmetor.mask.chatroom;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.LeftPanelMenuFragment;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.guide.WalkthroughManager;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.InformationalRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.notifications.NotificationManager;
import com.jalmetor.mask.util.LogWriter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows at most one announcement at a time, chosen by AnnouncementType priority. Showing and
 * hiding the overlay is left to mDelegate; this fragment only sets the text, padding and dismiss
 * button.
 */
public class AnnouncementOverlayFragment extends Fragment implements ApplicationMessageHandler {

    /**
     * This tag is passed to the LogWriter, so that the logs can be filtered by it
     */
    private final static String MONITOR_LOG_TAG = "ANNOUNCEMENT_MONITOR";

    /**
     * The current app version, remembered when the user has seen the optional update announcement
     */
    private static final String APP_VERSION =
            String.format(Locale.US, "%s (%d)", "1.9.4", 34);

    /**
     * This is the type of announcement that we should be showing at any given time
     */
    private AnnouncementType mType = AnnouncementType.NONE;

    /**
     * Declaration order is not priority order; only mPriority counts. NONE is 0, so every other
     * type outranks it.
     */
    private enum AnnouncementType {
        /**
         * There is no announcement to be shown at the moment
         */
        NONE(0),

        /**
         * The user needs to verify their account
         */
        VERIFICATION(1000),

        /**
         * The user is running an outdated version of the app, an update is required
         */
        UPDATE_REQUIRED(999),

        /**
         * The user needs to enable notifications in the device's settings
         */
        ENABLE_NOTIFICATIONS(900),

        /**
         * The user is being prompted to rate the app
         */
        RATING(500),

        /**
         * Tell user that an update is available, it is optional to install it
         */
        UPDATE_OPTIONAL(300),

        /**
         * The user needs to check in
         */
        CHECKIN(100),

        /**
         * A custom announcement
         */
        CUSTOM(99);

        /**
         * Announcements with a higher priority replace those with a lower one
         */
        final int mPriority;

        AnnouncementType(int priority) {
            mPriority = priority;
        }
    }

    /**
     * How many checkOuts do we require until we show another announcement for that same thing?
     */
    private static final int CHECKOUTS_REQUIRED_UNTIL_ANNOUNCEMENT = 7;

    /**
     * The host decides how the overlay appears or disappears.
     */
    public interface AnnouncementVisibilityDelegate {
        void showAnnouncement();

        void hideAnnouncement();
    }

    AnnouncementVisibilityDelegate mDelegate;

    /**
     * Whether or not this fragment should actually be monitoring the state of the device and listening
     * for messages at the moment
     */
    private boolean mStartedMonitoring;

    TextView mAnnouncementText;
    View mDismissButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.announcement_overlay, container, false);
        mAnnouncementText = (TextView) view.findViewById(R.id.announcement);
        mDismissButton = view.findViewById(R.id.bttn_dismiss);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        configureViews();
    }

    private void configureViews() {
        // A tap anywhere on the root view acts on the current type. The dismiss button has its own
        // handler.
        getView().setOnClickListener((v) -> onAnnouncementClicked(v));
        mDismissButton.setOnClickListener((v) -> onDismissClicked(v));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before monitorForAnnouncements() runs, resuming triggers no checks. The re-check is
        // posted on the view and runs 200 ms later.
        if (mStartedMonitoring) {
            getView().postDelayed(() -> checkForAnnouncements(), 200);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in monitorForAnnouncements(). Removing a handler that was never
        // added happens when monitoring never started.
        ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
    }

    public void setAnnouncementVisibilityDelegate(AnnouncementVisibilityDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Runs once; later calls return at once. The verification state is set before the other
     * checks, and messages are handled only after the first round of checks.
     */
    public void monitorForAnnouncements() {
        if (mStartedMonitoring) {
            return;
        }

        mStartedMonitoring = true;
        updateEntity();
        checkForAnnouncements();

        ApplicationMessageCenter.getInstance().addHandlerAsync(this);
    }

    public boolean isMonitoring() {
        return mStartedMonitoring;
    }

    /**
     * Only clears the announcement if it is the verification one, so other announcements survive a
     * status change.
     */
    private void updateEntity() {
        Entity entity = Entity.findOneByGlobalId(DatabaseManager.getInstance(),
                AccountManager.getInstance().getEntityId());
        // Account status 4 triggers the verification announcement
        if (entity.getAccountStatus() == Constants.ACCOUNT_STATUS_UNVERIFIED) {
            setTypeIfPossible(AnnouncementType.VERIFICATION);
        } else if (mType == AnnouncementType.VERIFICATION) {
            setTypeIfPossible(AnnouncementType.NONE);
        }
    }

    /**
     * Checks for any necessary announcements and decides which one to show
     */
    private void checkForAnnouncements() {
        // The update check answers asynchronously, so its result can arrive after the others.
        // Lower-priority results never replace higher ones, so order matters mostly for the resets
        // to NONE.
        checkForAppUpdate();
        checkForDisabledNotifications();
        checkForRatingOpportunity();
        checkCheckInStatus();
    }
    private void checkForAppUpdate() {
        // Ask the server whether an optional or a required update is available
        InformationalRetrofitClient.getInstance().checkForUpdate(
                new RetrofitResponseHandlers.GenericResponseHandler<Pair<Boolean, Boolean>>() {
                    @Override
                    public void onSuccess(Pair<Boolean, Boolean> result) {
                        // The result can arrive after the view is gone; the updates below touch views.
                        if (getView() == null) {
                            return;
                        }
                        // first means an optional update is available, second means it is forced.
                        // A forced update wins even when optional is also true.
                        boolean optional = result.first, forced = result.second;

                        if (forced) {
                            setTypeIfPossible(AnnouncementType.UPDATE_REQUIRED);
                        } else if (optional &&
                                !APP_VERSION.equals(Application.get().getPreferences().getString("version_during_optional_update_announcement", ""))) {
                            // Check the preferences to see if they've already been notified about the update for
                            // this version.
                            setTypeIfPossible(AnnouncementType.UPDATE_OPTIONAL);
                        } else if (mType == AnnouncementType.UPDATE_REQUIRED || mType == AnnouncementType.UPDATE_OPTIONAL) {
                            setTypeIfPossible(AnnouncementType.NONE);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorString, JSONObject errorResponse) {

                    }
                });
    }

    private void checkForDisabledNotifications() {
        // Both the app-wide switch and the channel with id 1 must be on. If either is off, the
        // prompt is shown.
        boolean systemNotificationsEnabled = NotificationManagerCompat.from(Application.get()).areNotificationsEnabled()
                && NotificationManager.get().isNotificationChannelActive(1);
        if (!systemNotificationsEnabled) {
            setTypeIfPossible(AnnouncementType.ENABLE_NOTIFICATIONS);
        } else if (mType == AnnouncementType.ENABLE_NOTIFICATIONS) {
            setTypeIfPossible(AnnouncementType.NONE);
        }
    }

    private void checkForRatingOpportunity() {
        // TODO: We need to check for rating messages
    }

    private void checkCheckInStatus() {
        // While the main walkthrough is active, this clears the announcement whatever its type.
        if (WalkthroughManager.getInstance().isWalkthroughActive(WalkthroughManager.MAIN_TOOLTIP)){
            LogWriter.writeLog(MONITOR_LOG_TAG, "In walkthrough, setting it to none");
            setTypeIfPossible(AnnouncementType.NONE);
            return;
        }
        if (PlaceHelper.getSelectedPlace() == null) {
            LogWriter.writeLog(MONITOR_LOG_TAG, "The currently selected checkin is null");
            // Unset reads as 0, so a fresh install can see the check-in prompt. A tap or dismiss
            // sets it to 7, and the prompt stays hidden until the stored value is 0 again.
            if (Application.get().getPreferences().getInt("number_of_checkouts_until_announcement", 0) == 0) {
                setTypeIfPossible(AnnouncementType.CHECKIN);
            }
        } else if (mType == AnnouncementType.CHECKIN) {
            LogWriter.writeLog(MONITOR_LOG_TAG, "Type was == to checkin. we're about to set it == to NONE");
            setTypeIfPossible(AnnouncementType.NONE);
        }
    }

    /**
     * Tries to update the user's announcement state while making sure that a certain type's announcement
     * does not override another announcement.
     */
    private void setTypeIfPossible(AnnouncementType type) {
        // NONE always applies and replaces any type, which is why callers reset only when their
        // own type is current. Any other type needs a strictly higher priority: with VERIFICATION
        // (1000) current, a CHECKIN (100) request is ignored. The display is refreshed either way.
        if (type == AnnouncementType.NONE) {
            mType = type;
        } else if (type.mPriority > mType.mPriority) {
            mType = type;
        }
        updateAnnouncement();
    }

    public boolean isActive() {
        return mType != AnnouncementType.NONE;
    }

    /**
     * mDelegate must be set before any announcement change reaches here.
     */
    public void showAnnouncement() {
        mDelegate.showAnnouncement();
    }

    public void hideAnnouncement() {
        mDelegate.hideAnnouncement();
    }

    private void updateAnnouncement() {
        LogWriter.writeLog(MONITOR_LOG_TAG, "Updating announcement. mType is currently = to " + mType);
        // The default branch is reached by NONE and hides the overlay.
        switch (mType) {
            case VERIFICATION:
                updateDisplayForVerification();
                break;

            case UPDATE_REQUIRED:
            case UPDATE_OPTIONAL:
                updateDisplayForUpdate();
                break;

            case ENABLE_NOTIFICATIONS:
                updateDisplayForEnablingNotifications();
                break;

            case RATING:
                break;
            case CHECKIN:
                updateDisplayForCheckIn();
                break;

            case CUSTOM:
                break;

            default:
                LogWriter.writeLog(MONITOR_LOG_TAG, "About to hide the announcement");
                hideAnnouncement();
        }
    }

    private void onAnnouncementClicked(View v) {
        switch (mType) {
            case VERIFICATION:
                handleClickForVerification(v);
                break;

            case UPDATE_REQUIRED:
            case UPDATE_OPTIONAL:
                handleClickForUpdate(v);
                break;

            case ENABLE_NOTIFICATIONS:
                handleClickForEnablingNotifications(v);
                break;

            case CHECKIN:
                handleClickForCheckIn(v);
                break;

            case NONE:
            case CUSTOM:
            default:
                break;
        }
    }

    /**
     * Every dismissal ends at NONE. Only the optional update and check-in also record the
     * dismissal, so the others can return on the next check.
     */
    private void onDismissClicked(View v) {
        switch (mType) {
            case UPDATE_OPTIONAL:
                handleDismissalForOptionalUpdate();
                break;

            case CHECKIN:
                handleDismissalForCheckIn();
                break;
            case VERIFICATION:
            case UPDATE_REQUIRED:
            case ENABLE_NOTIFICATIONS:
            case NONE:
            case CUSTOM:
            default:
                break;
        }

        setTypeIfPossible(AnnouncementType.NONE);
    }

    private void updateDisplayForVerification() {
        // Re-enables the view that handleClickForVerification disabled.
        getView().setEnabled(true); // the verification announcement can be clicked multiple times
        adjustTopPadding(5);

        if (Application.get().getPreferences().getBoolean("new_registrant", false)) {
            mAnnouncementText.setText(R.string.use_verification_like_weve_emailed_you);
        } else {
            mAnnouncementText.setText(R.string.your_email_address_still_needs_to_be_verified);
        }

        mDismissButton.setVisibility(View.GONE);
        showAnnouncement();
    }

    private void handleClickForVerification(View v) {
        // Send another verification email
        v.setEnabled(false);

        EntityRetrofitClient.getInstance().sendEmailVerification(AccountManager.getInstance().getEntityId(),
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        if (v != null) {
                            v.setEnabled(true);
                        }

                        String email = JSONUtil.optString(response, "email");
                        Toast.makeText(Application.get(),
                                AccountVerificationHelper.getEmailVerificationSuccessString(email), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(final int statusCode, final String errorString, final JSONObject errorResponse) {
                        if (v != null) {
                            v.setEnabled(true);
                        }

                        Toast.makeText(Application.get(),
                                AccountVerificationHelper.getEmailVerificationFailureString(statusCode, errorResponse), Toast.LENGTH_LONG).show();
                    }
                });

    }

    private void updateDisplayForUpdate() {
        getView().setEnabled(true); // the update announcement can be clicked multiple times
        // A required update gets 5 dp top padding and no dismiss button, so it cannot be closed
        // here. An optional one gets 12 dp.
        adjustTopPadding(mType == AnnouncementType.UPDATE_REQUIRED ? 5 : 12);

        mAnnouncementText.setText(mType == AnnouncementType.UPDATE_REQUIRED ?
                R.string.you_are_running_an_outdated_version_of_the_app : R.string.a_new_app_update_is_available);

        mDismissButton.setVisibility(mType == AnnouncementType.UPDATE_REQUIRED ? View.GONE : View.VISIBLE);
        showAnnouncement();
    }

    private void handleClickForUpdate(View v) {
        // We need to start the update process
        if (mType == AnnouncementType.UPDATE_OPTIONAL) {
            Application.get().getPreferences().edit().putString("version_during_optional_update_announcement", APP_VERSION).apply();
        }

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.GOOGLE_PLAY_URL)));
    }

    private void handleDismissalForOptionalUpdate() {
        // They're telling us that they've noticed the update, and suppress the announcement until the
        // next release
        Application.get().getPreferences().edit().putString("version_during_optional_update_announcement", APP_VERSION).apply();
    }

    private void updateDisplayForEnablingNotifications() {
        getView().setEnabled(true); // the notifications announcement can be clicked multiple times
        adjustTopPadding(5);

        mAnnouncementText.setText(R.string.mask_needs_phone_notifications_turned_on);
        mDismissButton.setVisibility(View.VISIBLE);
        showAnnouncement();
    }

    private void handleClickForEnablingNotifications(View v) {
        Intent intent = new Intent();
        // From O on, the documented package extra is used. On LOLLIPOP to N_MR1, the settings
        // screen reads the "app_package" and "app_uid" extras instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra("app_package", getActivity().getPackageName())
                    .putExtra("app_uid", getActivity().getApplicationInfo().uid);
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If the settings activity was not found at all, open the app's details screen instead.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getActivity().getPackageName(), null)));
        }
    }

    private void updateDisplayForCheckIn() {
        getView().setEnabled(true); // the checkin announcement can be clicked multiple times
        adjustTopPadding(12);

        mAnnouncementText.setText(R.string.in_order_to_chat_with_other_people_you_must_checkin);
        mDismissButton.setVisibility(View.VISIBLE);
        showAnnouncement();
    }

    private void handleClickForCheckIn(View v) {
        // A tap suppresses the check-in prompt the same way a dismissal does.
        Application.get().getPreferences().edit().putInt("number_of_checkouts_until_announcement",
                CHECKOUTS_REQUIRED_UNTIL_ANNOUNCEMENT).apply();

        launchCheckInDashboardFragment();
    }

    private void launchCheckInDashboardFragment() {
        Map<String, Object> details = new HashMap<>();
        // The extra tells the receiver which left-panel item to open.
        details.put("com.jalmetor.EXTRA_GENERIC_TYPE", LeftPanelMenuFragment.LeftPanelItem.ITEM_CHECKIN_MANAGER);
        ApplicationMessageCenter.getInstance().sendLocalMessageOnce(
                Message.obtain(null, Constants.MSG_LAUNCH_PANEL_FRAGMENT, details), MainActivity.class);
    }

    private void handleDismissalForCheckIn() {
        Application.get().getPreferences().edit().putInt("number_of_checkouts_until_announcement",
                CHECKOUTS_REQUIRED_UNTIL_ANNOUNCEMENT).apply();
    }

    private void adjustTopPadding(int topPadding) {
        // Only the top padding varies. The sides and bottom stay at 5 dp. For example,
        // adjustTopPadding(12) gives 12 dp top and 5 dp elsewhere, converted to px and truncated
        // to int.
        int normalPadding = (int) Util.dpToPx(5);
        mAnnouncementText.setPaddingRelative(normalPadding, (int) Util.dpToPx(topPadding), normalPadding, normalPadding);
    }

    @Override
    public void handleMessage(Message message) {
        // Messages can arrive while there is no view. They are ignored, since the updates below
        // touch views.
        if (getView() == null) {
            return;
        }

        switch (message.what) {
            case Constants.ApplicationMessage.CHECKIN_STATUS_CHANGE:
            case Constants.ApplicationMessage.PLACE_SELECTION_CHANGE:
                // The current checkin status has changed, we need to make sure that the
                // announcement is still valid
                LogWriter.writeLog(MONITOR_LOG_TAG, "Just received a checkin status change message. Here is the current type: " + mType);
                checkCheckInStatus();
                break;

            case Constants.MSG_ENTITY_CHANGED:
            case Constants.MSG_WALKTHROUGH_ENDED:
                // We need to check if they just verified.
                updateEntity();
                break;
        }
    }


}
