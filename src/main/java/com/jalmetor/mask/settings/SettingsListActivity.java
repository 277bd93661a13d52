/*
 * Shows one settings list, chosen by the SettingsListDataType passed in the intent, with rows
 * described by SettingsListMetaData and drawn by SettingsListAdapter. Row taps toggle enabled
 * checkboxes and run any click listener the row carries. Edited values collect in the adapter and
 * are sent to the server as an account edit each time the activity pauses, and the stored entity
 * is replaced on success. Rows that depend on app messages register this activity with the message
 * center; such a message marks the data stale, and the list is rebuilt on the next resume. Dialogs
 * that force a dependee setting on can be chained through nested bundles.
 */
package com.jalmetor.mask.settings;

import android.os.Bundle;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ChildActivity;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.interfaces.DialogPrompter;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SettingsListActivity extends ChildActivity implements DialogPrompter, ApplicationMessageHandler {

    public enum SettingsListDataType {
        ACCOUNT,
        LOCATION,
        FEEDBACK,
        ABOUT,
    }

    /**
     * The only dialog code handled by displayDialog; any other code shows nothing.
     */
    static final int DIALOG_FORCE_SETTINGS_FIELD_ON = 2;

    ListView mListView;
    SettingsListAdapter mAdapter;
    SettingsListMetaData mSettingsListData;
    List<Integer> mRefreshMessages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this extra the activity finishes before the layout, list or adapter is set up.
        SettingsListDataType datatype = (SettingsListDataType) getIntent().getSerializableExtra("com.jalmetor.EXTRA_TRIGGER_VIEW_ID");
        if (datatype == null) {
            finish();
            return;
        }

        setContentView(R.layout.list_with_toolbar);
        mListView = findViewById(android.R.id.list);

        mSettingsListData = new SettingsListMetaData(datatype);
        mAdapter = new SettingsListAdapter(this, this, mSettingsListData.getSettingsData());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((adapterview, triggerView, position, rowId) -> {
            SettingsListMetaData.SimpleSettingFieldInfo sInfo = (SettingsListMetaData.SimpleSettingFieldInfo) adapterview.getAdapter().getItem(position);
            // Only enabled checkbox rows toggle, but the row's click listener below runs whether
            // or not the row is enabled.
            if (sInfo.isEnabled()) {
                // simply toggle the checkbox
                if (sInfo.mType == SettingsListMetaData.SimpleSettingFieldInfo.TYPE_CHECKBOX)
                    mAdapter.toggleCheckBox(triggerView);
            }

            //This field may possess a clickListener. If so, handle the event.
            if (sInfo.mClickListener != null)
                sInfo.mClickListener.onClick(sInfo, triggerView, this);
        });

        // Some list items may need to refresh their contents when some messages
        // are received
        mRefreshMessages = mSettingsListData.getForceRefreshMessages();
        // The activity registers only when the metadata lists messages, and onDestroy unregisters
        // under the same condition.
        if (!mRefreshMessages.isEmpty())
            ApplicationMessageCenter.getInstance().addHandlerAsync(this);
    }

    @Override
    public void onPause() {
        // Edits are committed before super.onPause, each time the activity leaves the foreground,
        // not only when it closes.
        updateAccountIfNecessary();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt only after handleMessage has scheduled a refresh; fresh data is
        // built and handed to the adapter in one step.
        if (mSettingsListData.shouldRefresh()) {
            mSettingsListData.updateSettingsData();
            mAdapter.refreshList(mSettingsListData.getSettingsData());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the early finish in onCreate, where mRefreshMessages is never
        // assigned.
        if (mRefreshMessages != null && !mRefreshMessages.isEmpty())
            ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
    }

    private void updateAccountIfNecessary() {
        // Commit any edit(s)
        final HashMap<String, Object> activeItems = mAdapter.getAlteredValues();
        // Nothing is sent when no row has changed.
        if (!activeItems.isEmpty()) {
            // The entity is read again from the database for the global id and type the edit
            // request needs.
            Entity entity = Entity.findOneByGlobalId(DatabaseManager.getInstance(), AccountManager.getInstance().getEntityId());
            EntityRetrofitClient.getInstance().editAccount(entity.getGlobalId(), (int) entity.getEntityType(), activeItems, new RetrofitResponseHandlers.JSONResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // The response's "entity" object replaces the stored account, and only
                        // then are the adapter's altered values taken as current and cleared; if
                        // anything here throws, the values are not cleared.
                        JSONObject entityObj = response.getJSONObject("entity");
                        AccountManager.getInstance().storeEntity(entityObj);
                        mAdapter.updateAndClearValues();
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void onFailure(int statusCode, String rawResponse, JSONObject errorResponse) {
                    // Uses the application context, so the toast does not depend on this activity
                    // still existing when the response arrives.
                    Toast.makeText(Application.get(), R.string.error_changes_not_saved, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void displayDialog(int dialogCode, final Bundle args) {
        switch (dialogCode) {
            case DIALOG_FORCE_SETTINGS_FIELD_ON:
                SimpleDialogFragment fragment = new SimpleDialogFragment();
                fragment.setTitleAndMessage(args.getString("com.jalmetor.EXTRA_TAG_TITLE"), args.getString("com.jalmetor.EXTRA_CONTENT"));
                // The args bundle carries the dependent field under the trigger-view key and the
                // dependee under the list-data key.
                final SettingsListMetaData.SimpleSettingFieldInfo dependent = args.getParcelable("com.jalmetor.EXTRA_TRIGGER_VIEW_ID");
                final SettingsListMetaData.SimpleSettingFieldInfo dependee = args.getParcelable("com.jalmetor.EXTRA_LIST_DATA");

                //If the user chooses to allow access, we update the corresponding fields
                fragment.setPositiveButton(R.string.bttn_yes, (dialog, which) -> {
                    // Yes switches on both the dependent and the dependee.
                    alterPrivacySwitchersFromDialog(true, dependent, dependee);
                    //If a further dialog is chained, display it after handling the first
                    final Bundle bundleRecursive = args.getBundle("com.jalmetor.mask.EXTRA_BUNDLE_DATA");
                    if (bundleRecursive != null)
                        SettingsListActivity.this.displayDialog(DIALOG_FORCE_SETTINGS_FIELD_ON, bundleRecursive);
                });

                //If the user chooses to disallow access, we update the corresponding fields
                fragment.setNegativeButton(R.string.bttn_no, (dialog, which) -> alterPrivacySwitchersFromDialog(false, createFieldArrayForDialogRejection(dependee)));
                // Cancelling is treated like No: the dependee and every field that depends on it
                // are switched off.
                fragment.setOnCancelListener(dialog -> alterPrivacySwitchersFromDialog(false, createFieldArrayForDialogRejection(dependee)));
                fragment.show(getFragmentManager(), "force_log_location_dialog");
                break;
        }
    }

    /**
     * Builds an array of SimpleSettingFields whose first entry is the dependee and whose
     * other entries are its dependents, so that deselecting the dependee also deselects
     * every option that depends on it.
     *
     * @param dependee The settings option that must be deselected, and thus force the
     *                 rest of the array to be deselected.
     */
    private SettingsListMetaData.SimpleSettingFieldInfo[] createFieldArrayForDialogRejection(SettingsListMetaData.SimpleSettingFieldInfo dependee) {
        // The dependee's own tag keys the list of settings that depend on it.
        List<SettingsListMetaData.SettingDependency> dependencies = dependee.mDependencies.get(dependee.mTag);
        // The array has one slot per dependent plus the dependee itself; for example, two
        // dependents give [dependee, first dependent, second dependent], with the dependents found
        // in the adapter by tag.
        SettingsListMetaData.SimpleSettingFieldInfo[] forcedFields = new SettingsListMetaData.SimpleSettingFieldInfo[dependencies.size() + 1];
        forcedFields[0] = dependee;
        for (int i = 0, size = dependencies.size(); i < size; i++)
            forcedFields[i + 1] = mAdapter.findItemByTag(dependencies.get(i).mDependentTag);

        return forcedFields;
    }

    /**
     * Changes a SimpleSettingFieldInfo to the desired value and refreshes the list to show the changes.
     *
     * @param value      Value to set the input SimpleSettingFieldInfo to.
     * @param fieldInfos The values that need to be modified.
     */
    private void alterPrivacySwitchersFromDialog(boolean value, SettingsListMetaData.SimpleSettingFieldInfo... fieldInfos) {
        for (SettingsListMetaData.SimpleSettingFieldInfo fInfo : fieldInfos)
            mAdapter.alterValue(fInfo, value);
        // A single notify after all the changes redraws the list once.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getTheme(String metaDataKey) {
        return ThemeManager.getInstance().getTheme(metaDataKey, true);
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what is checked against the refresh messages; the rebuild itself is deferred to
        // onResume rather than done here.
        if (mRefreshMessages.contains(msg.what))
            mSettingsListData.scheduleRefresh();
    }

    @Override
    protected boolean isThemed() {
        return true;
    }
}
