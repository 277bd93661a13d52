/*
 * Builds the rows of one settings screen for a given list type (account, location, feedback or
 * about) and holds them as SimpleSettingFieldInfo objects. Each row carries its label, icon,
 * optional tag and checkbox value, an enabled check and a click action. The constructor calls
 * updateSettingsData, which picks the builder for the type; builders read the current account's
 * Entity from the database and use the application context for strings and toasts. Click actions
 * start activities, show dialogs or send a verification request. Location dialogs and
 * scheduleRefresh set a flag that shouldRefresh reports until the next updateSettingsData clears
 * it.
 */
package com.jalmetor.mask.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.LeftPanelMenuFragment;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.credentials.ChangePasswordActivity;
import com.jalmetor.mask.credentials.EditProfileActivity;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.web.SimpleWebViewActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Owns the row list for one screen type; the list is rebuilt only when updateSettingsData is
 * called, not on its own.
 */
public class SettingsListMetaData {

    /**
     * Fixed at construction, so one instance always builds the same kind of screen.
     */
    private final SettingsListActivity.SettingsListDataType mDataType;
    /**
     * Replaced as a whole by each rebuild; callers holding an older list keep the old rows.
     */
    private List<SimpleSettingFieldInfo> mSettingsData;
    /**
     * Set by location dialogs and scheduleRefresh, cleared at the end of every rebuild.
     */
    private boolean mShouldRefresh;

    /**
     * Shared enabled check for rows that are always enabled; one instance is reused by every such
     * row.
     */
    private final Callable<Boolean> mDefaultTrueCallable = new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
            return true;
        }
    };

    /**
     * Builds the rows at once, so getSettingsData returns a list right after construction for the
     * four handled types.
     */
    public SettingsListMetaData(SettingsListActivity.SettingsListDataType type) {
        mDataType = type;
        updateSettingsData();
    }

    /**
     * Each builder makes a fresh ArrayList, so edits made to the previous list's rows are dropped.
     */
    public void updateSettingsData() {
        switch (mDataType) {
            case ACCOUNT:
                mSettingsData = getAccountItems();
                break;
            case LOCATION:
                mSettingsData = getLocationItems();
                break;
            case FEEDBACK:
                mSettingsData = getFeedbackItems();
                break;
            case ABOUT:
                mSettingsData = getAboutItems();
                break;
            // For a type with no case, the previous list stays as it was (null on first build),
            // but the refresh flag is still cleared.
            default:
        }
        // Cleared after the rebuild so a refresh requested earlier counts as done.
        mShouldRefresh = false;
    }

    public List<SimpleSettingFieldInfo> getSettingsData() {
        return mSettingsData;
    }

    /**
     * Two rows are always present; the third is added only when the stored account entity exists
     * and has the unverified status.
     */
    private List<SimpleSettingFieldInfo> getAccountItems() {
        final Context context = Application.get();

        List<SimpleSettingFieldInfo> items = new ArrayList<>();

        // Plain navigation row: no tag, no checkbox value, always enabled; clicking opens the
        // profile editor.
        items.add(new SimpleSettingFieldInfo(null, context.getString(R.string.edit_profile_title),
              null, R.drawable.settings_icon_user_info,
              null, SimpleSettingFieldInfo.TYPE_EMPTY, null,
              mDefaultTrueCallable, (info, view, parentActivity) -> {
            final Intent intent = new Intent(parentActivity, EditProfileActivity.class);
            parentActivity.startActivity(intent);
        }));
        items.add(new SimpleSettingFieldInfo(null, context.getString(R.string.change_password_title),
              null, R.drawable.settings_icon_change_password,
              null, SimpleSettingFieldInfo.TYPE_EMPTY, null,
              mDefaultTrueCallable, (info, view, parentActivity) -> {
            final Intent intent = new Intent(parentActivity, ChangePasswordActivity.class);
            parentActivity.startActivity(intent);
        }));

        // The entity is looked up by the global id held by AccountManager; a missing record yields
        // null and skips the verification row.
        final Entity entity = Entity.findOneByGlobalId(DatabaseManager.getInstance(),
              AccountManager.getInstance().getEntityId());
        if (entity != null) {
            // Offer e-mail verification only for accounts in status 4
            if (entity.getAccountStatus() == Constants.ACCOUNT_STATUS_UNVERIFIED) {
                items.add(new SimpleSettingFieldInfo(null,
                      context.getString(R.string.verify_email_title),
                      null, R.drawable.reveal_email_on,
                      null, SimpleSettingFieldInfo.TYPE_EMPTY, null,
                      mDefaultTrueCallable, (info, view, parentActivity) -> {
                    // Sends the verification request for the same entity id; the handlers below
                    // only show a toast and do not change the row list.
                    EntityRetrofitClient.getInstance().sendEmailVerification(
                          AccountManager.getInstance().getEntityId(),
                          new RetrofitResponseHandlers.JSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // Reads the "email" field of the reply to build the success text; the
                            // toast uses the application context so it does not need the activity.
                            String email = JSONUtil.optString(response, "email");
                            Toast.makeText(context,
                                  AccountVerificationHelper
                                        .getEmailVerificationSuccessString(email),
                                  Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailure(int statusCode, String failureMessage,
                              JSONObject errorResponse) {
                            // The failure text is built from the HTTP status and the error body;
                            // failureMessage is not used.
                            Toast.makeText(context,
                                  AccountVerificationHelper
                                        .getEmailVerificationFailureString(statusCode,
                                                                           errorResponse),
                                  Toast.LENGTH_LONG).show();
                        }
                    });
                }));
            }
        }

        return items;
    }

    /**
     * Returns an empty list unless the account entity exists and is a person; otherwise three
     * checkbox rows share one click listener, one enabled check and one dependency map.
     */
    private List<SimpleSettingFieldInfo> getLocationItems() {
        final Context context = Application.get();

        final Entity entity = Entity.findOneByGlobalId(DatabaseManager.getInstance(),
              AccountManager.getInstance().getEntityId());
        List<SimpleSettingFieldInfo> items = new ArrayList<>();

        if (entity != null && Entity.isPerson(entity)) {
            // One listener instance serves all three rows and tells them apart by itemInfo.mTag.
            final SettingsListItemClickListener listItemClickListener =
                    new SettingsListItemClickListener() {
                @Override
                public void onClick(final SimpleSettingFieldInfo itemInfo, View view,
                      Activity parentActivity) {
                    // Checks the permission first, so when both the permission is missing and the
                    // provider is off, only the permission dialog appears; when both are fine the
                    // listener does nothing.
                    if (!LocationUpdater.getInstance().isLocationPermissionGranted()) {
                        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
                        dialogFragment.setTitle(parentActivity.getString(
                              R.string.location_permission_required_title));
                        dialogFragment.setMessage(
                              getPermissionNotGrantedMessage(context, itemInfo.mTag));
                        dialogFragment.setPositiveButton(
                              R.string.go_to_app_settings_title,
                              (dialog, which) -> {
                                  // Opens this app's details page in system settings, using a
                                  // package URI built from the activity's package name.
                                  parentActivity.startActivity(new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package",
                                                      parentActivity.getPackageName(),
                                                      null)));
                              });
                        dialogFragment.setNegativeButton(R.string.bttn_cancel, null);
                        dialogFragment.show(parentActivity.getFragmentManager(),
                                            "location_permission_required_dialog");

                        // Set after the dialog is shown so that a later shouldRefresh check
                        // reports true and the list can be rebuilt with the new permission state.
                        mShouldRefresh = true;
                    } else if (!LocationUpdater.getInstance().isLocationProviderOn()) {
                        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
                        dialogFragment.setTitle(parentActivity.getString(
                              R.string.location_services_required_title));
                        dialogFragment.setMessage(
                              getLocationProviderOffMessage(context, itemInfo.mTag));
                        dialogFragment.setPositiveButton(
                              R.string.go_to_settings_title,
                              (dialog, which) -> {
                                  // Some devices may have no handler for the location source
                                  // screen; the catch shows a toast instead of letting the
                                  // exception escape.
                                  try {
                                      parentActivity.startActivity(
                                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                  } catch (ActivityNotFoundException e) {
                                      Toast.makeText(Application.get(),
                                            R.string.error_no_activity_to_change_location_mode,
                                            Toast.LENGTH_LONG).show();
                                  }
                              });
                        dialogFragment.setNegativeButton(R.string.bttn_cancel, null);
                        dialogFragment.show(parentActivity.getFragmentManager(),
                                            "location_logging_required_dialog");

                        // Same as for the permission dialog: lets the owner rebuild the rows once
                        // the provider may have changed.
                        mShouldRefresh = true;
                    }
                }

                // Maps a row tag to its explanation string; any tag other than the three location
                // tags leaves the message null.
                private String getPermissionNotGrantedMessage(Context context, String tag) {
                    String message = null;
                    switch (tag) {
                        case "automatic_city_checkin":
                            message = context.getString(
                                  R.string.location_permission_required_to_automatic_city_checkin_desc);
                            break;
                        case "automatic_place_checkin":
                            message = context.getString(
                                  R.string.location_permission_required_to_automatic_place_checkin_desc);
                            break;
                        case "place_priority_checkin":
                            message = context.getString(
                                  R.string.location_permission_required_to_place_priority_checkin_desc);
                            break;
                    }
                    return message;
                }

                // Same mapping as above but with the provider-off texts; the tag cases must stay
                // in step with the row tags built below.
                private String getLocationProviderOffMessage(Context context, String tag) {
                    String message = null;
                    switch (tag) {
                        case "automatic_city_checkin":
                            message = context.getString(
                                  R.string.location_services_required_to_automatic_city_checkin_desc);
                            break;
                        case "automatic_place_checkin":
                            message = context.getString(
                                  R.string.location_services_required_to_automatic_place_checkin_desc);
                            break;
                        case "place_priority_checkin":
                            message = context.getString(
                                  R.string.location_services_required_to_place_priority_checkin_desc);
                            break;
                    }
                    return message;
                }
            };

            // Location items are enabled only with permission granted and a provider on
            Callable<Boolean> locationProviderOnCallable = () -> {
                // Evaluated every time isEnabled is called, so the rows follow the current
                // permission and provider rather than their state when the list was built.
                return LocationUpdater.getInstance().isLocationPermissionGranted() &&
                        LocationUpdater.getInstance().isLocationProviderOn();
            };
            // Settings that depend on automatic place check-in
            List<SettingDependency> placePriorityCheckinDependencies = new ArrayList<>();
            // One dependency: the tag "place_priority_checkin" with the title and message to show
            // when that rule is broken.
            placePriorityCheckinDependencies.add(
                  new SettingDependency("place_priority_checkin",
                                        context.getString(
                                              R.string.turn_automatic_place_checkin_on),
                                        context.getString(
                                        R.string.turn_automatic_place_checkin_on_for_place_priority_checkin_desc)));
            HashMap<String, List<SettingDependency>> placePriorityCheckinDependenciesMap =
                    new HashMap<>();
            // The map is keyed by "automatic_place_checkin", so the dependency list is filed under
            // that tag.
            placePriorityCheckinDependenciesMap.put("automatic_place_checkin",
                                                    placePriorityCheckinDependencies);

            // The checkbox value comes from the stored entity; the same value also becomes the
            // row's default, since the constructor copies it to both fields.
            SimpleSettingFieldInfo cityCheckinItem = new SimpleSettingFieldInfo(
                    null, context.getString(R.string.automatic_city_checkin_title),
                    context.getString(
                          R.string.let_mask_automatically_check_you_into_a_citys_chatroom_when_possible),
                    R.drawable.settings_icon_automatic_checkin,
                    "automatic_city_checkin", SimpleSettingFieldInfo.TYPE_CHECKBOX,
                    entity.getCityAutomaticCheckin(), locationProviderOnCallable,
                    listItemClickListener);
            // The same map instance is given to all three rows, so a change to it through one row
            // is seen by every row.
            cityCheckinItem.mDependencies = placePriorityCheckinDependenciesMap;
            items.add(cityCheckinItem);

            SimpleSettingFieldInfo placeCheckinItem = new SimpleSettingFieldInfo(
                    null, context.getString(R.string.automatic_place_checkin_title),
                    context.getString(
                          R.string.let_mask_automatically_check_you_into_a_buildings_chatroom_when_possible),
                    R.drawable.settings_icon_automatic_checkin,
                    "automatic_place_checkin", SimpleSettingFieldInfo.TYPE_CHECKBOX,
                    entity.getPlaceAutomaticCheckin(), locationProviderOnCallable,
                    listItemClickListener);
            placeCheckinItem.mDependencies = placePriorityCheckinDependenciesMap;
            items.add(placeCheckinItem);

            SimpleSettingFieldInfo priorityCheckinItem = new SimpleSettingFieldInfo(
                    null, context.getString(R.string.place_priority_checkin_title),
                    context.getString(
                          R.string.let_mask_check_you_out_of_a_citys_chatroom_and_into_building_chatroom_whenever_possible),
                    R.drawable.settings_icon_automatic_checkin,
                    "place_priority_checkin", SimpleSettingFieldInfo.TYPE_CHECKBOX,
                    entity.getPlacePriorityCheckin(), locationProviderOnCallable,
                    listItemClickListener);
            priorityCheckinItem.mDependencies = placePriorityCheckinDependenciesMap;
            items.add(priorityCheckinItem);
        }

        return items;
    }

    /**
     * Builds two always-enabled rows: one opens the store page, the other shows a share dialog.
     */
    private List<SimpleSettingFieldInfo> getFeedbackItems() {
        List<SimpleSettingFieldInfo> items = new ArrayList<>();

        items.add(new SimpleSettingFieldInfo(null,
              Application.get().getString(R.string.rate_app_title),
              null, R.drawable.settings_icon_rate_app,
              null, SimpleSettingFieldInfo.TYPE_EMPTY, null,
              mDefaultTrueCallable, (info, view, parentActivity) -> {
            // ACTION_VIEW on the store URL constant; no handler check is made here, unlike the
            // share intents below.
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse(Constants.GOOGLE_PLAY_URL));
            parentActivity.startActivity(intent);
        }));

        // Created once per rebuild and reused on every click of the share row, so all clicks show
        // the same dialog object.
        final SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(
              Application.get().getString(R.string.tell_a_friend_title));
        dialogFragment.setItems(R.array.tell_friend,
                                (dialog, which) -> {
            // Index 0 sends an email, index 1 an SMS; any other index does nothing, so the order
            // of R.array.tell_friend must match these cases.
            switch (which) {
                case 0:
                    // The empty "mailto:" URI with ACTION_SENDTO limits the chooser to email apps;
                    // subject and body come from string resources.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                                    Application.get().getString(R.string.download_mask_title));
                    intent.putExtra(Intent.EXTRA_TEXT,
                                    Application.get().getString(R.string.tell_friend_email_body));
                    try {
                        // Started through the fragment; if no app can take the intent, a toast is
                        // shown instead.
                        dialogFragment.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Application.get(), R.string.error_no_app_to_send_email,
                                       Toast.LENGTH_LONG).show();
                    }
                    break;
                case 1:
                    // The "sms_body" extra carries the prefilled message text for the SMS app.
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                    intent.putExtra("sms_body",
                                    Application.get().getString(R.string.tell_friend_sms_body));
                    try {
                        dialogFragment.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Application.get(), R.string.error_no_app_to_send_sms,
                                       Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        });

        items.add(new SimpleSettingFieldInfo(null,
              Application.get().getString(R.string.tell_a_friend_title),
              null, R.drawable.settings_icon_tell_friend,
              null, SimpleSettingFieldInfo.TYPE_EMPTY, null,
              mDefaultTrueCallable, (info, view, parentActivity) -> {
            // Uses the clicking activity's fragment manager, so the dialog is attached to
            // whichever screen is showing the list.
            dialogFragment.show(parentActivity.getFragmentManager(), "tell_a_friend_dialog");
        }));

        return items;
    }

    /**
     * Four rows open web pages in SimpleWebViewActivity; the last one restarts the main screen to
     * replay the tour.
     */
    private List<SimpleSettingFieldInfo> getAboutItems() {
        final Context context = Application.get();

        List<SimpleSettingFieldInfo> items = new ArrayList<>();

        items.add(new SimpleSettingFieldInfo(null, context.getString(R.string.about_mask_title),
              null, R.drawable.settings_icon_about_us,
              null, SimpleSettingFieldInfo.TYPE_EMPTY, null,
              mDefaultTrueCallable, (info, view, parentActivity) -> {
            // The page address goes in the intent data and the screen title in the EXTRA_TAG_TITLE
            // extra; the other web rows follow the same pattern.
            final Intent intent = new Intent(parentActivity, SimpleWebViewActivity.class);
            intent.setData(Uri.parse("http://product-site.example"))
                  .putExtra("com.jalmetor.EXTRA_TAG_TITLE",
                            parentActivity.getString(R.string.about_mask_title));
            parentActivity.startActivity(intent);
        }));
        items.add(new SimpleSettingFieldInfo(null, context.getString(R.string.support_title),
              null, R.drawable.support_icon,
              null, SimpleSettingFieldInfo.TYPE_EMPTY, null,
              mDefaultTrueCallable, (info, view, parentActivity) -> {
            final Intent intent = new Intent(parentActivity, SimpleWebViewActivity.class);
            intent.setData(Uri.parse("http://product-site.example/support"))
                  .putExtra("com.jalmetor.EXTRA_TAG_TITLE",
                            parentActivity.getString(R.string.support_title));
            parentActivity.startActivity(intent);
        }));
        items.add(new SimpleSettingFieldInfo(null, context.getString(R.string.privacy_policy_title),
              null, R.drawable.settings_icon_privacy_policy,
              null, SimpleSettingFieldInfo.TYPE_EMPTY, null,
              mDefaultTrueCallable, (info, view, parentActivity) -> {
            final Intent intent = new Intent(parentActivity, SimpleWebViewActivity.class);
            intent.setData(Uri.parse("http://product-site.example/privacy"))
                  .putExtra("com.jalmetor.EXTRA_TAG_TITLE",
                            parentActivity.getString(R.string.privacy_policy_title));
            parentActivity.startActivity(intent);
        }));
        items.add(new SimpleSettingFieldInfo(null, context.getString(R.string.terms_of_service_title),
              null, R.drawable.settings_icon_terms_of_service,
              null, SimpleSettingFieldInfo.TYPE_EMPTY, null,
              mDefaultTrueCallable, (info, view, parentActivity) -> {
            final Intent intent = new Intent(parentActivity, SimpleWebViewActivity.class);
            intent.setData(Uri.parse("http://product-site.example/terms"))
                  .putExtra("com.jalmetor.EXTRA_TAG_TITLE",
                            parentActivity.getString(R.string.terms_of_service_title));
            parentActivity.startActivity(intent);
        }));
        items.add(new SimpleSettingFieldInfo(null, context.getString(R.string.watch_tour_title),
              null, R.drawable.settings_icon_view_tour,
              null, SimpleSettingFieldInfo.TYPE_EMPTY, null,
              mDefaultTrueCallable, (info, view, parentActivity) -> {
            // Clearing the shown flag makes the walkthrough tour eligible to appear again; apply()
            // writes it without blocking.
            Application.get().getPreferences().edit()
                  .putBoolean("main_tooltip_walkthrough_tour_shown", false).apply();
            // The settings activity is finished before the main screen is started with the
            // chatroom item selected.
            parentActivity.finish();
            final Intent intent = new Intent(parentActivity, MainActivity.class);
            intent.putExtra("com.jalmetor.EXTRA_GENERIC_TYPE",
                            LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM);
            parentActivity.startActivity(intent);
        }));

        return items;
    }

    /**
     * ACCOUNT lists get an immutable one-element list holding 3; every other type gets a new,
     * empty, modifiable list.
     */
    public List<Integer> getForceRefreshMessages() {
        if (mDataType == SettingsListActivity.SettingsListDataType.ACCOUNT) {
            return Collections.singletonList(3);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * True after scheduleRefresh or after a location dialog was shown, until the next
     * updateSettingsData.
     */
    public boolean shouldRefresh() {
        return mShouldRefresh;
    }

    public void scheduleRefresh() {
        mShouldRefresh = true;
    }

    /**
     * Click action for a row; receives the row, the clicked view and the hosting activity, which
     * the actions use to start screens and show dialogs.
     */
    public interface SettingsListItemClickListener {
        void onClick(final SimpleSettingFieldInfo itemInfo, View view, Activity parentActivity);
    }

    /**
     * Names a dependent setting tag with the title and message to show when that dependency is not
     * met.
     */
    static class SettingDependency implements Parcelable {

        String mDependentTag;
        String mViolationTitle;
        String mViolationMessage;

        /**
         * Private, so dependencies are made only inside SettingsListMetaData or restored from a
         * parcel.
         */
        private SettingDependency(String dependentTag, String violationTitle, String violationMsg) {
            mDependentTag = dependentTag;
            mViolationTitle = violationTitle;
            mViolationMessage = violationMsg;
        }

        /**
         * Reads the three strings in the order writeToParcel writes them; changing one order
         * without the other swaps the fields.
         */
        protected SettingDependency(Parcel in) {
            mDependentTag = in.readString();
            mViolationTitle = in.readString();
            mViolationMessage = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mDependentTag);
            dest.writeString(mViolationTitle);
            dest.writeString(mViolationMessage);
        }

        @Override
        public int describeContents() {
            // No file descriptors are held, so no special contents flags are reported.
            return 0;
        }

        /**
         * Required by Parcelable so the system can rebuild instances and arrays from a parcel.
         */
        public static final Creator<SettingDependency> CREATOR = new Creator<SettingDependency>() {
            @Override
            public SettingDependency createFromParcel(Parcel in) {
                return new SettingDependency(in);
            }

            @Override
            public SettingDependency[] newArray(int size) {
                return new SettingDependency[size];
            }
        };
    }

    /**
     * One row of a settings list: text, icon, tag, kind, value, enabled check, click action and
     * optional dependency map.
     */
    static class SimpleSettingFieldInfo implements Parcelable {
        /**
         * Kinds used by the builders: rows with no value use TYPE_EMPTY, toggle rows use
         * TYPE_CHECKBOX.
         */
        public static final int TYPE_EMPTY = 0;
        public static final int TYPE_CHECKBOX = 2;

        public String mHeader;
        public String mLabel;
        public String mSubLabel;
        public int mIcon;
        public String mTag;
        public int mType;
        /**
         * Null unless assigned after construction; only the location rows receive a map.
         */
        public HashMap<String, List<SettingDependency>> mDependencies;

        /**
         * Holds the value given at construction, so it can be compared with mCurrentValue to see
         * whether the row was changed.
         */
        public Object mDefaultValue;
        public Object mCurrentValue;
        /**
         * Checked through isEnabled rather than called directly, so null and thrown exceptions
         * both read as disabled.
         */
        public Callable<Boolean> mEnabled;

        /**
         * Not written to a parcel, so a row restored from one has no click action.
         */
        public SettingsListItemClickListener mClickListener;

        public SimpleSettingFieldInfo(String header, String label, String subLabel, int icon,
              String tag, int type, Object currentValue, Callable<Boolean> enabled,
              SettingsListItemClickListener clickListener) {
            mHeader = header;
            mLabel = label;
            mSubLabel = subLabel;
            mIcon = icon;
            mTag = tag;
            mType = type;
            mCurrentValue = currentValue;
            // Both values start equal; only setAlteredValue moves mCurrentValue away from the
            // default.
            mDefaultValue = currentValue;
            mEnabled = enabled;
            mClickListener = clickListener;
        }

        /**
         * Restores only the six display fields; values, dependencies, enabled check and click
         * listener stay null, so a restored row reports itself disabled.
         */
        protected SimpleSettingFieldInfo(Parcel in) {
            mHeader = in.readString();
            mLabel = in.readString();
            mSubLabel = in.readString();
            mIcon = in.readInt();
            mTag = in.readString();
            mType = in.readInt();
        }

        public boolean isEnabled() {
            // A row with no enabled check counts as disabled.
            if (mEnabled == null) {
                return false;
            }

            // Any exception from the check is printed and treated as disabled, so a failing check
            // never breaks the list.
            try {
                return mEnabled.call();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Changes only the current value; the default stays as built, so the pair records the
         * user's edit.
         */
        public void setAlteredValue(Object value) {
            mCurrentValue = value;
        }

        /**
         * Writes the same six fields, in the same order, that the parcel constructor reads.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mHeader);
            dest.writeString(mLabel);
            dest.writeString(mSubLabel);
            dest.writeInt(mIcon);
            dest.writeString(mTag);
            dest.writeInt(mType);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required by Parcelable; createFromParcel returns a row with only its display fields set.
         */
        public static final Creator<SimpleSettingFieldInfo> CREATOR = new Creator<SimpleSettingFieldInfo>() {
            @Override
            public SimpleSettingFieldInfo createFromParcel(Parcel in) {
                return new SimpleSettingFieldInfo(in);
            }

            @Override
            public SimpleSettingFieldInfo[] newArray(int size) {
                return new SimpleSettingFieldInfo[size];
            }
        };
    }
}
