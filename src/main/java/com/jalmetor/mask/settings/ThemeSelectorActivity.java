/*
 * Lists the night and day themes as a single-choice list and, on save, offers an app restart so
 * that a changed theme takes effect. Each row's bubble listener keeps mLastSelectedThemeIndex in
 * step with the filled bubble and unfills the previous one. The item click handler turns day away
 * with a toast. onSaveClicked compares the pick with mCurrentTheme. In the dialog, yes stores the
 * choice and restarts; no clicks the other row.
 */
package com.jalmetor.mask.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.core.views.FillBubble;
import com.jalmetor.library.core.widgets.ArrayAdapter;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ChildActivity;

public class ThemeSelectorActivity extends ChildActivity {
    /**
     * Adapter position of the filled bubble: set in onCreate, updated only by the bubble listener,
     * and read by getView and onSaveClicked.
     */
    int mLastSelectedThemeIndex;
    private String mCurrentTheme;
    private ListView mListView;
    private ArrayAdapter<Theme> mThemeAdapter;

    @Override
    protected int getTheme(String themeKey) {
        return ThemeManager.getInstance().getTheme(themeKey, true);
    }

    @Override
    protected boolean isThemed() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The starting theme is fixed to the night preference, so the initial selection and the
        // save comparison both begin from it.
        mCurrentTheme = "theme_night";

        setContentView(R.layout.setting_listview_selector);
        initList();

        Theme currentTheme = Theme.fromString(mCurrentTheme);
        // Computed after initList because it needs the adapter; rows are bound on a later layout
        // pass, so getView already sees this index when it fills the bubbles.
        mLastSelectedThemeIndex = mThemeAdapter.getPosition(currentTheme);
    }

    private void initList() {
        mListView = findViewById(R.id.listview);
        mThemeAdapter = new ThemeSelectorAdapter(ThemeSelectorActivity.this, new Theme[]{Theme.THEME_DAY, Theme.THEME_NIGHT});
        mListView.setAdapter(mThemeAdapter);
        mListView.setOnItemClickListener((adapterView, view, selectedPosition, l) -> {
            Theme themeToSwitchTo = mThemeAdapter.getItem(selectedPosition);
            // Choosing day stops here with a toast, so its bubble is never filled by a tap and the
            // selection stays where it was.
            if (themeToSwitchTo.mPrefName.equals("theme_day")) {
                Toast.makeText(ThemeSelectorActivity.this, R.string.this_theme_is_currently_unavailable, Toast.LENGTH_LONG).show();
                return;
            }
            final FillBubble bubble = view.findViewById(R.id.bubble);
            // The click handler sets no index itself; the selection only changes through the
            // filled-bubble listener attached in getView.
            bubble.fillBubble(true);
        });
    }

    public void onSaveClicked(MenuItem item) {
        Theme theme = mThemeAdapter.getItem(mLastSelectedThemeIndex);
        // The row last filled is compared with mCurrentTheme ignoring case; an equal preference
        // just finishes the activity without a restart.
        if (!theme.getPreference().equalsIgnoreCase(mCurrentTheme)) showRestartDialog(theme.getPreference());
        else finish();
    }

    public void showRestartDialog(final String theme) {
        SimpleDialogFragment dialog = new SimpleDialogFragment();
        dialog.setTitle(getString(R.string.theme_change_title));
        dialog.setMessage(getString(R.string.theme_change_desc));
        dialog.setPositiveButton(R.string.bttn_yes, (dialog1, which) -> {
            // Stores the preference under "app_theme" with apply, then restarts the app.
            Application.get().getPreferences().edit().putString("app_theme", theme).apply();
            Application.get().restart();
        });
        dialog.setNegativeButton(R.string.bttn_no, (dialog12, which) -> {
            // Declining moves the selection to the other theme, e.g. declining night clicks the
            // day row; a value fromString doesn't know gives null, which also picks day.
            Theme invoking = Theme.fromString(theme);
            int index = mThemeAdapter.getPosition(invoking == Theme.THEME_DAY ? Theme.THEME_NIGHT : Theme.THEME_DAY);
            // ListView children are only the rows on screen, so the child index is the adapter
            // position minus the first visible position.
            mListView.performItemClick(
                    mListView.getChildAt(index - mListView.getFirstVisiblePosition()),
                    index,
                    mThemeAdapter.getItemId(index));
        });
        dialog.show(getFragmentManager(), "ShowRestartDialog");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    private class ThemeSelectorAdapter extends ArrayAdapter<Theme> {
        ThemeSelectorAdapter(Context context, Theme[] themes) {
            super(context, 0, themes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Setup runs only when a row is inflated; recycled views keep their listener,
                // which reads the row's position from the tag set further down.
                convertView = View.inflate(ThemeSelectorActivity.this, R.layout.settings_list_item, null);
                convertView.findViewById(R.id.checkbox).setVisibility(View.GONE);
                FillBubble bubble = convertView.findViewById(R.id.bubble);
                bubble.setEnabled(false);
                bubble.setVisibility(View.VISIBLE);
                bubble.setOnBubbleFilledListener(fillBubble -> {
                    if (fillBubble.isBubbleFilled()) {
                        int firstVisibleChild = mListView.getFirstVisiblePosition();
                        // Unfills the previous row only when it differs and is on screen, e.g.
                        // first visible 0, two children, old index 1, new tag 0: child 1 is
                        // unfilled, then the index becomes 0.
                        if ((int) fillBubble.getTag() != mLastSelectedThemeIndex && mLastSelectedThemeIndex >= firstVisibleChild &&
                                mLastSelectedThemeIndex < firstVisibleChild + mListView.getChildCount()) {
                            View lastSelectedView = mListView.getChildAt(mLastSelectedThemeIndex - firstVisibleChild);
                            final FillBubble lastSelectedBubble = lastSelectedView.findViewById(R.id.bubble);
                            lastSelectedBubble.fillBubble(false);
                        }
                        mLastSelectedThemeIndex = (int) fillBubble.getTag();
                    }
                });
            }
            Theme theme = getItem(position);
            ((TextView) convertView.findViewById(R.id.text)).setText(theme.toString());
            FillBubble bubble = convertView.findViewById(R.id.bubble);
            // The tag is set before filling, because the filled-bubble listener casts it to the
            // row's position.
            bubble.setTag(position);
            bubble.fillBubble(position == mLastSelectedThemeIndex);
            convertView.findViewById(R.id.bubble).setTag(position);
            return convertView;
        }
    }

    /**
     * Display names are read from string resources when the enum is first used; the preference
     * names are the values written under "app_theme" and matched by fromString.
     */
    private enum Theme {
        THEME_NIGHT(Application.get().getString(R.string.night_title), "theme_night"),
        THEME_DAY(Application.get().getString(R.string.day_title), "theme_day");

        private String mName;
        private String mPrefName;

        Theme(String name, String prefName) {
            mName = name;
            mPrefName = prefName;
        }

        public String getPreference() {
            return mPrefName;
        }

        @Override
        public String toString() {
            return mName;
        }

        public static Theme fromString(String theme) {
            if ("theme_night".equals(theme))
                return THEME_NIGHT;
            else if ("theme_day".equals(theme))
                return THEME_DAY;
            else return null;
        }
    }
}
