/*
 * Shows phone-book contacts who are not app users in a grid and lets the user pick whom to invite,
 * by phone, email or both, then hands the picks to an invite dialog. A loader queries the local
 * database, sorted by name or with search-match markers when a query is set. Each result is
 * swapped into both the adapter and the alphabet indexer. Picks live in mSelectedContacts, keyed
 * by phone id with a bitmask of PublicityJob invitation flags; grid taps, sub-button taps and the
 * adapter's bindView all read or write that map, so recycled cells redraw their state.
 * onActivityCreated wires the views, relying on the fields onCreateView has set.
 */
package com.jalmetor.mask.contacts;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.core.views.AlphabetIndexer;
import com.jalmetor.library.core.views.AlphabetIndexerOverlay;
import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.CursorLoader;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.database.objects.PhoneContact;
import com.jalmetor.mask.interfaces.PermissionChecker;
import com.jalmetor.mask.objects.TempPhoneContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PhoneContactsViewerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, ApplicationMessageHandler {

    DatabaseManager mDbManager;
    GridView mGridView;
    PhoneContactsViewerAdapter mAdapter;
    AlphabetIndexerOverlay mIndexerOverlay;
    TextView mInviteButton;
    String mCurrQuery;
    View mEmptyView;

    /**
     * Selected contacts keyed by phone id, each mapped to an OR of
     * PublicityJob.INVITATION_FLAG_PHONE and INVITATION_FLAG_EMAIL; a present key means the
     * contact is selected, whatever its flag.
     */
    Map<Long, Integer> mSelectedContacts = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mDbManager = DatabaseManager.getInstance();
        // An empty query makes the loader return the full alphabetical list rather than the
        // search-highlight cursor.
        mCurrQuery = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.contacts_grid_with_bottom_button, container, false);
        mGridView = (GridView) v.findViewById(R.id.grid);
        mIndexerOverlay = (AlphabetIndexerOverlay) v.findViewById(R.id.alpha_indexer);
        mInviteButton = (TextView) v.findViewById(R.id.bttn_bottom);

        return v;
    }

    /**
     * Finds the empty-state view inside v, themes its icon and two subtitle colours from the
     * current theme's attributes, and sets its text by the read-contacts permission. It also makes
     * taps on it offer the permission dialog.
     */
    public View configureAndReturnEmptyView(View v) {
        mEmptyView = v.findViewById(R.id.empty);

        final TypedArray a = getActivity().getTheme().obtainStyledAttributes(
                new int[]{R.attr.contactsEmptyIcon, R.attr.textColorTierThree, R.attr.textColorTierFour});
        ((ImageView)mEmptyView.findViewById(R.id.icon)).setImageResource(a.getResourceId(0, 0));
        ((TextView)mEmptyView.findViewById(R.id.subtitle_1)).setTextColor(a.getColor(1, 0));
        ((TextView)mEmptyView.findViewById(R.id.subtitle_2)).setTextColor(a.getColor(2, 0));
        updateSubtitlesForEmptyView();

        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEmptyFriendViewClicked(view);
            }
        });
        // The TypedArray is released only after all three values above have been read from it.
        a.recycle();

        return mEmptyView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.invite_contacts_title);

        // The adapter starts on a null cursor, so the grid shows this empty view until a load with
        // rows arrives.
        mGridView.setEmptyView(configureAndReturnEmptyView(getView()));
        mGridView.setAdapter(mAdapter = new PhoneContactsViewerAdapter(getActivity(), null, mPhoneContactGridSubItemClickListener));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                handleItemClickForNonMaskUsers(view, i);
            }
        });

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // The alphabet overlay is shown while the grid scrolls and is scheduled to hide
                // once scrolling goes idle.
                if(i == SCROLL_STATE_IDLE) {

                    mIndexerOverlay.scheduleVisibilityChange(false, null);
                }
                else {

                    mIndexerOverlay.scheduleVisibilityChange(true, null);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        mInviteButton.setText(R.string.invite_selected);
        mInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInviteClicked(view);
            }
        });

        mIndexerOverlay.setOnIndexChangeListener(new AlphabetIndexer.OnIndexChangeListener() {
            @Override
            public void onIndexChanged(int sectionIndex, String currentLetter, int newSection, String newLetter) {

                // Maps the touched letter's section to its first adapter position in the cursor
                // the indexer got in onLoadFinished, and scrolls that row to the top.
                mGridView.smoothScrollToPositionFromTop(
                        mIndexerOverlay.getAlphabetIndexer().getPositionForSection(newSection), 0);
            }
        });
        // Asks for the permission if it is missing; the loader below still starts and returns null
        // without it, so the empty view explains the state, and handleMessage reloads when the
        // permission changes.
        PhoneContactsManager.getInstance().requestPermissionReadContactsIfNeeded((PermissionChecker) getActivity());
        getLoaderManager().restartLoader(0, null, this);
        // Registers for app messages such as permission changes; onDestroy removes the
        // registration.
        ApplicationMessageCenter.getInstance().addHandlerAsync(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
    }

    /**
     * Acts only when read-contacts permission is missing; with the permission, the empty view just
     * means the phone book has no contacts.
     */
    public void onEmptyFriendViewClicked(View v) {
        if(!PhoneContactsManager.getInstance().hasReadContactsPermission()) {

            showReadContactPermissionsDialog();
        }
    }

    public void showReadContactPermissionsDialog() {
        SimpleDialogFragment dialog = new SimpleDialogFragment();
        dialog.setTitle(getString(R.string.contact_permission_required_title));
        dialog.setMessage(getString(R.string.contact_permission_required_desc));
        dialog.setPositiveButton(R.string.go_to_app_settings_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Opens this app's system details screen, where the user can grant the contacts
                // permission.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getActivity().getPackageName(), null));
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(R.string.bttn_cancel, null);
        dialog.show(getFragmentManager(), "contact_permission_required_dialog");
    }

    /**
     * Toggles selection of the contact at position. Selecting picks one default channel: phone if
     * it has phone numbers, otherwise email if it has emails, otherwise flag 0. E.g. a contact
     * with only an email gets flag 2, so only the email button shows selected. Unselecting drops
     * the map entry; either way the cell's overlay, phone/email buttons and X button are shown or
     * hidden to match.
     */
    private void handleItemClickForNonMaskUsers(View view, int position) {
        PhoneContact c = mAdapter.retrievePhoneContact(position);
        PhoneContactsGridAdapter.ViewHolder vh = (PhoneContactsGridAdapter.ViewHolder) view.getTag(R.id.view_tag_retainer);

        boolean shouldUnselect = mSelectedContacts.containsKey(c.getPhoneId());
        if(shouldUnselect) {
            mSelectedContacts.remove(c.getPhoneId());
        }
        else {
            int flag = 0;
            // Phone is preferred; email is only used when there is no phone number
            if(!TextUtils.isEmpty(c.getPhoneNumbers())) {
                flag = PublicityJob.INVITATION_FLAG_PHONE;
            }
            else if(!TextUtils.isEmpty(c.getEmails())) {
                flag = PublicityJob.INVITATION_FLAG_EMAIL;
            }
            mSelectedContacts.put(c.getPhoneId(), flag);
            vh.mPhoneEmailContainer.findViewById(R.id.bttn_phone).setSelected((flag & PublicityJob.INVITATION_FLAG_PHONE) > 0);
            vh.mPhoneEmailContainer.findViewById(R.id.bttn_email).setSelected((flag & PublicityJob.INVITATION_FLAG_EMAIL) > 0);
        }

        mAdapter.updateViewRetainerForInvitationMode(vh, !shouldUnselect);
    }

    /**
     * Without the permission, says contacts can't be read and invites a tap; with it, says the
     * phone book is empty and uses the empty_string resource for the second line.
     */
    private void updateSubtitlesForEmptyView() {
        int subtitle1 = !PhoneContactsManager.getInstance().hasReadContactsPermission() ?
                R.string.cannot_access_your_contacts :
                R.string.no_contacts_in_phone_book;
        int subtitle2 = !PhoneContactsManager.getInstance().hasReadContactsPermission() ?
                R.string.tap_here_to_give_mask_permission_to_access_contacts :
                R.string.empty_string;

        ((TextView)mEmptyView.findViewById(R.id.subtitle_1)).setText(subtitle1);
        ((TextView)mEmptyView.findViewById(R.id.subtitle_2)).setText(subtitle2);
    }

    /**
     * Shared by every cell's sub-buttons; the handlers read each button's tag as the adapter
     * position of its cell.
     */
    private View.OnClickListener mPhoneContactGridSubItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                case R.id.bttn_email:
                    onEmailButtonClicked(view);
                    break;
                case R.id.bttn_phone:
                    onPhoneButtonClicked(view);
                    break;
                case R.id.bttn_x:
                    onXButtonClicked(view);
                    break;
            }
        }
    };

    /**
     * Toggles the phone channel of a selected contact but never clears the last channel: phone is
     * removed only when email is also set. E.g. flag 3 (phone and email) becomes 2, flag 2 becomes
     * 3, flag 1 stays 1. Contacts without phone numbers ignore the tap.
     */
    public void onPhoneButtonClicked(View v) {
        int position = (Integer) v.getTag();
        GridView gv = mGridView;
        // getChildAt takes an index among visible children, so the first visible position is
        // subtracted from the adapter position.
        View itemView = gv.getChildAt(position - gv.getFirstVisiblePosition());
        PhoneContact c = mAdapter.retrievePhoneContact(position);
        if(!TextUtils.isEmpty(c.getPhoneNumbers())) {
            int flag = mSelectedContacts.get(c.getPhoneId());
            if((flag & PublicityJob.INVITATION_FLAG_PHONE) > 0 &&
                    (flag & PublicityJob.INVITATION_FLAG_EMAIL) > 0) {
                flag &= ~PublicityJob.INVITATION_FLAG_PHONE;
            }
            else {
                flag |= PublicityJob.INVITATION_FLAG_PHONE;
            }
            mSelectedContacts.put(c.getPhoneId(), flag);
            PhoneContactsGridAdapter.ViewHolder vh = (PhoneContactsGridAdapter.ViewHolder) itemView.getTag(R.id.view_tag_retainer);
            vh.mPhoneEmailContainer.findViewById(R.id.bttn_phone).setSelected((flag & PublicityJob.INVITATION_FLAG_PHONE) > 0);
            vh.mPhoneEmailContainer.findViewById(R.id.bttn_email).setSelected((flag & PublicityJob.INVITATION_FLAG_EMAIL) > 0);
        }
    }

    /**
     * Mirrors onPhoneButtonClicked for email: e.g. flag 3 becomes 1, flag 1 becomes 3, flag 2
     * stays 2; contacts without emails ignore the tap.
     */
    public void onEmailButtonClicked(View v) {
        int position = (Integer) v.getTag();
        GridView gv = mGridView;
        View itemView = gv.getChildAt(position - gv.getFirstVisiblePosition());
        PhoneContact c = mAdapter.retrievePhoneContact(position);
        if(!TextUtils.isEmpty(c.getEmails())) {
            int flag = mSelectedContacts.get(c.getPhoneId());
            if((flag & PublicityJob.INVITATION_FLAG_EMAIL) > 0 &&
                    (flag & PublicityJob.INVITATION_FLAG_PHONE) > 0) {
                flag &= ~PublicityJob.INVITATION_FLAG_EMAIL;
            }
            else {
                flag |= PublicityJob.INVITATION_FLAG_EMAIL;
            }
            mSelectedContacts.put(c.getPhoneId(), flag);
            PhoneContactsGridAdapter.ViewHolder vh = (PhoneContactsGridAdapter.ViewHolder) itemView.getTag(R.id.view_tag_retainer);
            vh.mPhoneEmailContainer.findViewById(R.id.bttn_phone).setSelected((flag & PublicityJob.INVITATION_FLAG_PHONE) > 0);
            vh.mPhoneEmailContainer.findViewById(R.id.bttn_email).setSelected((flag & PublicityJob.INVITATION_FLAG_EMAIL) > 0);
        }
    }

    public void onXButtonClicked(View v) {
        int position = (Integer) v.getTag();
        GridView gv = mGridView;
        View itemView = gv.getChildAt(position - gv.getFirstVisiblePosition());
        // Routes the X button through the grid's item click, so handleItemClickForNonMaskUsers
        // unselects the contact just as a tap on the cell would.
        gv.performItemClick(itemView, position, -1);
    }

    public void onInviteClicked(View v) {
        // At least one selected contact is required before the invite dialog opens.
        if(mSelectedContacts.isEmpty()) {
            Toast.makeText(getActivity(), R.string.error_contact_invite_minimum, Toast.LENGTH_LONG).show();
        }
        else {
            showInvitePhoneContactsDialog();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Runs in the background and reads mCurrQuery when it runs, which is why onQueryTextChange
        // restarts the loader. Without permission it returns null, which onLoadFinished treats as
        // empty.
        return new CursorLoader(getActivity(), DatabaseManager.getInstance(), "phone_contact") {
            @Override
            public Cursor loadInBackground() {
                if(!PhoneContactsManager.getInstance().hasReadContactsPermission()) {
                    return null;
                }
                if(TextUtils.isEmpty(mCurrQuery)) {
                    // No query: only non-app-user rows, sorted case-insensitively by first name,
                    // then last name.
                    return PhoneContact.getAllPhoneContactsCursor(
                            mDbManager,
                            PhoneContact.NON_MASK_USER_CLAUSE,
                            "first_name COLLATE NOCASE ASC, last_name COLLATE NOCASE ASC");
                }
                else {
                    // With a query, bindView and isEnabled use this cursor's search-match column
                    // to dim and disable the rows that don't match.
                    return PhoneContact.getAllContactsHighlightMatchesCursor(mDbManager, mCurrQuery, PhoneContact.NON_MASK_USER_CLAUSE);
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is swapped in first, so the adapter and the indexer below work from the same
        // new cursor.
        mAdapter.swapCursor(data);

        int fnameCol = -1;
        boolean isEmpty = false;
        if(data == null || data.getCount() == 0) {
            isEmpty = true;
        }
        else {
            // The indexer groups rows by first_name; -1 is passed when there is nothing to index.
            fnameCol = data.getColumnIndex("first_name");
        }

        mIndexerOverlay.getAlphabetIndexer().setCursor(data, fnameCol, false);
        if(isEmpty) {
            updateSubtitlesForEmptyView();
        }

        // The invite button shows only when rows exist, and its visibility is set only when it
        // differs from the wanted state.
        if((isEmpty && mInviteButton.getVisibility() == View.VISIBLE) ||
                (!isEmpty && mInviteButton.getVisibility() != View.VISIBLE)) {
            mInviteButton.setVisibility(!isEmpty ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change reloads the grid; selections survive because mSelectedContacts is keyed by
        // phone id, not position.
        mCurrQuery = newText;
        getLoaderManager().restartLoader(0, null, this);
        return true;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            // A permission change reloads, so the grid fills or falls back to the empty view.
            case Constants.MSG_READ_CONTACT_PERMISSION_CHANGE:
                getLoaderManager().restartLoader(0, null, this);
                break;
        }
    }

    /**
     * Adds the fragment's selection and search state on top of the base grid cell binding.
     */
    private class PhoneContactsViewerAdapter extends PhoneContactsGridAdapter {

        public PhoneContactsViewerAdapter(Context context, Cursor c, View.OnClickListener optionalSubItemClickListener) {
            super(context, c, optionalSubItemClickListener);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            PhoneContact c = retrievePhoneContact(cursor.getPosition());
            PhoneContactsGridAdapter.ViewHolder vh = (ViewHolder) view.getTag(R.id.view_tag_retainer);

            // App users never show invite controls; others show them only while selected, so every
            // bind resets a recycled cell from the map.
            boolean showSubItems = !c.isMaskUser() && mSelectedContacts.containsKey(c.getPhoneId());
            updateViewRetainerForInvitationMode(vh, showSubItems);
            if(showSubItems) {
                int flag = mSelectedContacts.get(c.getPhoneId());
                vh.mPhoneEmailContainer.findViewById(R.id.bttn_phone).setSelected((flag & PublicityJob.INVITATION_FLAG_PHONE) > 0);
                vh.mPhoneEmailContainer.findViewById(R.id.bttn_email).setSelected((flag & PublicityJob.INVITATION_FLAG_EMAIL) > 0);
            }

            boolean containsSearchMatch = true;
            // The search-match column exists only in the query cursor; without it every row counts
            // as a match.
            if(cursor.getColumnIndex(PhoneContact.F_SEARCH_MATCHES) != -1) {
                containsSearchMatch = cursor.getInt(cursor.getColumnIndex(Contact.F_SEARCH_MATCHES)) > 0;
            }
            // The dimming overlay shows only for rows that miss an active query.
            vh.mSearchOverlay.setVisibility((TextUtils.isEmpty(mCurrQuery) || containsSearchMatch) ? View.INVISIBLE : View.VISIBLE);
        }

        private void updateViewRetainerForInvitationMode(ViewHolder vh, boolean inInvitationMode) {
            vh.mOverlay.setVisibility(inInvitationMode ? View.VISIBLE : View.INVISIBLE);
            vh.mPhoneEmailContainer.setVisibility(inInvitationMode ? View.VISIBLE : View.INVISIBLE);
            vh.mXButton.setVisibility(inInvitationMode ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Disables rows that miss an active search, and rows with neither phone numbers nor
         * emails, so the grid ignores taps on them and such a contact can't be selected.
         */
        @Override
        public boolean isEnabled(int position) {
            Cursor item = (Cursor) getItem(position);
            boolean containsSearchMatch = true;
            if(item.getColumnIndex(PhoneContact.F_SEARCH_MATCHES) != -1) {
                containsSearchMatch = item.getInt(item.getColumnIndex(PhoneContact.F_SEARCH_MATCHES)) > 0;
            }
            if(!TextUtils.isEmpty(mCurrQuery) && !containsSearchMatch) {
                return false;
            }

            PhoneContact c = retrievePhoneContact(position);
            if(TextUtils.isEmpty(c.getPhoneNumbers()) && TextUtils.isEmpty(c.getEmails())) {
                return false;
            }

            return true;
        }
    }

    /**
     * Copies the selection so the background work sees a fixed set while the user keeps tapping.
     * It loads the selected contacts by phone id off the main thread, then builds TempPhoneContact
     * copies. Phone numbers or emails are cleared for each channel whose flag bit is unset, e.g.
     * flag 2 keeps only emails. The resulting list then goes to the invite dialog.
     */
    private void showInvitePhoneContactsDialog() {
        final Map<Long, Integer> selected = new HashMap<>(mSelectedContacts);
        new AsyncTask<Void, Void, List<TempPhoneContact>>() {

            @Override
            protected List<TempPhoneContact> doInBackground(Void... params) {
                List<TempPhoneContact> contacts = new ArrayList<>();

                Set<Long> ids = selected.keySet();

                List<PhoneContact> phoneContacts = PhoneContact.findAllPhoneContactsByPhoneIds(mDbManager, new ArrayList<>(ids));
                for(PhoneContact pc : phoneContacts) {
                    int flag = selected.get(pc.getPhoneId());
                    TempPhoneContact tc = TempPhoneContact.convertToTempPhoneContact(pc);

                    if((flag & PublicityJob.INVITATION_FLAG_PHONE) == 0) {
                        tc.getPhoneNumbers().clear();
                    }
                    if((flag & PublicityJob.INVITATION_FLAG_EMAIL) == 0) {
                        tc.getEmails().clear();
                    }

                    contacts.add(tc);
                }

                return contacts;
            }

            @Override
            protected void onPostExecute(List<TempPhoneContact> result) {
                super.onPostExecute(result);

                InvitePhoneContactsDialogFragment dialog = new InvitePhoneContactsDialogFragment();
                dialog.setPhoneContactsDeselectedListener(new InvitePhoneContactsDialogFragment.PhoneContactsDeselectedListener() {
                    @Override
                    public void allPhoneContactsRemoved() {
                        // When the dialog reports every contact removed, selections are cleared
                        // and the grid reloaded, so cells redraw without invite controls.
                        mSelectedContacts.clear();
                        getLoaderManager().restartLoader(0, null, PhoneContactsViewerFragment.this);
                    }
                });
                Bundle extras = new Bundle();
                // The raw ArrayList cast lets the result be stored as a parcelable list under the
                // dialog's extra key.
                extras.putParcelableArrayList("com.jalmetor.EXTRA_LIST_DATA", (ArrayList) result);
                dialog.setArguments(extras);
                dialog.show(getChildFragmentManager(), "InvitePhoneContactDialog");
            }
        }.execute();
    }
}
