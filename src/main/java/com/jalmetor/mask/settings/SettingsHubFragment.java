/*
 * Shows the settings home screen as a six-cell grid whose positions open the account, location,
 * feedback and about list screens, the theme picker, or a logout confirmation. The grid's adapter
 * is built only after the grid has been laid out, because each cell's height is a third of the
 * grid's height. Logout cancels the pending FCM registration job, asks the server to delete the
 * registration, and performs the app logout only when that succeeds; otherwise it restores the
 * cell and shows an error toast. The back button is intercepted to open the main activity on the
 * chatroom item.
 */
package com.jalmetor.mask.settings;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.LeftPanelMenuFragment;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.interfaces.BackButtonInterceptor;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.notifications.FCMRegistrar;
import com.jalmetor.mask.notifications.FCMRegistrationJobService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsHubFragment extends Fragment implements BackButtonInterceptor {

    GridView mGridView;
    SettingsAdapter mAdapter;
    /**
     * The signed-in account's entity, looked up by its global id when the fragment is created.
     */
    Entity mEntity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEntity = Entity.findOneByGlobalId(DatabaseManager.getInstance(), AccountManager.getInstance().getEntityId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);
        mGridView = view.findViewById(R.id.grid);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set only when restoring from saved state; on a first creation the
        // activity's title is left as it is.
        if (savedInstanceState != null)
            getActivity().setTitle(R.string.settings_title);
        // ADJUST_PAN makes the window pan rather than resize when the soft keyboard appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initGrid();
    }

    private void initGrid() {
        // Positions are tied to the order in which items are added in the posted runnable below;
        // reordering that list without this switch would send taps to the wrong screen.
        mGridView.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0: // account
                    // Each list screen receives its SettingsListDataType under the trigger-view
                    // extra, which SettingsListActivity reads back and finishes without, plus a
                    // title for its toolbar.
                    startActivity(new Intent(getActivity(), SettingsListActivity.class).putExtra("com.jalmetor.EXTRA_TRIGGER_VIEW_ID", SettingsListActivity.SettingsListDataType.ACCOUNT).putExtra("com.jalmetor.EXTRA_TAG_TITLE", getString(R.string.account_title)));
                    break;
                case 1: // location
                    startActivity(new Intent(getActivity(), SettingsListActivity.class).putExtra("com.jalmetor.EXTRA_TRIGGER_VIEW_ID", SettingsListActivity.SettingsListDataType.LOCATION).putExtra("com.jalmetor.EXTRA_TAG_TITLE", getString(R.string.location_title)));
                    break;
                case 2: // theme
                    startActivity(new Intent(getActivity(), ThemeSelectorActivity.class));
                    break;
                case 3: // feedback
                    startActivity(new Intent(getActivity(), SettingsListActivity.class).putExtra("com.jalmetor.EXTRA_TRIGGER_VIEW_ID", SettingsListActivity.SettingsListDataType.FEEDBACK).putExtra("com.jalmetor.EXTRA_TAG_TITLE", getString(R.string.feedback_title)));
                    break;
                case 4: // about
                    startActivity(new Intent(getActivity(), SettingsListActivity.class).putExtra("com.jalmetor.EXTRA_TRIGGER_VIEW_ID", SettingsListActivity.SettingsListDataType.ABOUT).putExtra("com.jalmetor.EXTRA_TAG_TITLE", getString(R.string.about_title)));
                    break;
                case 5: // logout
                    // The tapped cell is passed on so the dialog can swap its icon for a progress
                    // spinner while logging out.
                    showLogoutDialog(view);
                    break;
            }
        });

        // Posted so the grid height is known when items are scaled
        mGridView.post(() -> {
            List<Pair<Integer, Integer>> items = new ArrayList<>();
            items.add(new Pair<>(R.drawable.settings_home_icon_account, R.string.account));
            items.add(new Pair<>(R.drawable.icn_location_pinpoint_3399ff, R.string.location));
            items.add(new Pair<>(R.drawable.settings_home_icon_theme, R.string.theme));
            items.add(new Pair<>(R.drawable.settings_home_icon_feedback, R.string.feedback));
            items.add(new Pair<>(R.drawable.settings_home_icon_info, R.string.about));
            items.add(new Pair<>(R.drawable.settings_home_icon_logout, R.string.logout));

            // Created inside the posted runnable, so mAdapter stays null until the grid's first
            // layout has run it.
            mAdapter = new SettingsAdapter(getActivity(), items);
            mGridView.setAdapter(mAdapter);
        });
    }

    public void showLogoutDialog(View triggerView) {
        SimpleDialogFragment dialog = new SimpleDialogFragment();
        dialog.setTitleAndMessage(getString(R.string.logout_title), getString(R.string.logout_desc, getString(R.string.app_name)));
        dialog.setPositiveButton(R.string.logout_title, (dialog1, which) -> {
            final View icon = triggerView.findViewById(R.id.icon);
            final View progress = triggerView.findViewById(R.id.progress);
            icon.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);

            FCMRegistrationJobService.cancelPendingJob(triggerView.getContext());
            // The local logout happens only after the server confirms the deletion; on failure the
            // user stays logged in and the cell shows its icon again.
            FCMRegistrar.deleteRegistrationFromServer(new RetrofitResponseHandlers.JSONResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    Application.get().performLogout(true, null);
                }

                @Override
                public void onFailure(int statusCode, String rawResponse, JSONObject errorResponse) {
                    progress.setVisibility(View.GONE);
                    icon.setVisibility(View.VISIBLE);
                    Toast.makeText(triggerView.getContext(), R.string.error_no_logout, Toast.LENGTH_LONG).show();
                }
            });
        });
        dialog.setNegativeButton(R.string.bttn_cancel, null);
        dialog.show(getFragmentManager(), "LogoutDialog");
    }

    @Override
    public boolean handleBackButtonPressed() {
        // Always consumes the back press by returning true, starting MainActivity on the chatroom
        // item instead of the default back behaviour.
        startActivity(new Intent(getActivity(), MainActivity.class).putExtra("com.jalmetor.EXTRA_GENERIC_TYPE", LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM));
        return true;
    }

    /**
     * Adapter over pairs of resource ids, drawable first and string second, one pair per grid
     * cell.
     */
    private class SettingsAdapter extends BaseAdapter {

        private Context mContext;
        private List<Pair<Integer, Integer>> mObjects; // icon, text

        public SettingsAdapter(Context context, List<Pair<Integer, Integer>> objects) {
            mContext = context;
            mObjects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Scale
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.settings_grid_item, null);

                // Each cell is a third of the grid's height, which needs the grid to be measured
                // already, as the post in initGrid ensures; the height is set only on freshly
                // inflated views, so recycled views keep the height from their first inflation.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, mGridView.getHeight() / 3));
            }

            Pair<Integer, Integer> data = mObjects.get(position);
            ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(data.first);
            ((TextView) convertView.findViewById(R.id.text)).setText(data.second);
            // The vertical container is visible for positions 0, 2 and 4 and hidden for 1, 3 and
            // 5; INVISIBLE keeps its space in the layout.
            convertView.findViewById(R.id.container_vertical).setVisibility(position % 2 == 0 ? View.VISIBLE : View.INVISIBLE);
            // The horizontal container is hidden for positions 4 and 5, the last two cells of six.
            convertView.findViewById(R.id.container_horizontal).setVisibility(position >= 4 ? View.INVISIBLE : View.VISIBLE);

            return convertView;
        }

        @Override
        public int getCount() {
            return mObjects.size();
        }

        @Override
        public Object getItem(int position) {
            return mObjects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click listener goes by position, not by id.
            return 0;
        }
    }
}
