/*
 * Shows a searchable grid of stored phone-book contacts picked by
 * PhoneContact.UNFRIENDED_MASK_USER_CLAUSE, and opens an add-contact dialog for a tapped one. A
 * cursor loader reads the local database and is restarted whenever the search text changes or the
 * app message center reports a read-contacts permission change. Each result replaces the adapter's
 * cursor and feeds the alphabet indexer overlay. An empty view leads to the system app settings
 * when permission is missing, and otherwise to a sync. The sync collects phone numbers and emails
 * on a background task and then sends them to the server.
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
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.core.views.AlphabetIndexer;
import com.jalmetor.library.core.views.AlphabetIndexerOverlay;
import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.CursorLoader;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.database.objects.PhoneContact;
import com.jalmetor.mask.interfaces.PermissionChecker;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.MaskContactRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers with the message center in onActivityCreated and unregisters in onDestroy, so
 * permission-change messages reach handleMessage only between those calls.
 */
public class FriendFinderFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryTextListener,
        ApplicationMessageHandler {

    GridView mGridView;
    FriendFinderAdapter mAdapter;
    AlphabetIndexerOverlay mIndexerOverlay;

    /**
     * Search text shared by the loader's background load and the adapter's bind and enable checks;
     * an empty string means the full, name-sorted list.
     */
    String mCurrQuery;
    DatabaseManager mDbManager;
    View mEmptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting at "" makes the first load take the sorted, non-search branch.
        mCurrQuery = "";
        mDbManager = DatabaseManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks views up here; all wiring waits for onActivityCreated, where getActivity and
        // the loader manager are used.
        View view = inflater.inflate(R.layout.contacts_grid, container, false);

        mGridView = (GridView) view.findViewById(R.id.grid);
        mIndexerOverlay = (AlphabetIndexerOverlay) view.findViewById(R.id.alpha_indexer);

        return view;
    }

    public View configureAndReturnEmptyView(View v){
        // Attribute order fixes the indexes read below: 0 is the icon resource and 1 and 2 are the
        // subtitle colours, each defaulting to 0 when the theme does not set it.
        TypedArray themeAttr = getActivity().getTheme()
                .obtainStyledAttributes(new int[]{R.attr.contactsEmptyIcon,
                        R.attr.textColorTierThree,
                        R.attr.textColorTierFour});
        //Set up the view.
        mEmptyView = v.findViewById(R.id.empty);
        ImageView imageView = (ImageView) mEmptyView.findViewById(R.id.icon);
        imageView.setImageResource(themeAttr.getResourceId(0,0));

        TextView textView = (TextView) mEmptyView.findViewById(R.id.subtitle_1);
        textView.setTextColor(themeAttr.getColor(1,0));

        textView = (TextView) mEmptyView.findViewById(R.id.subtitle_2);
        textView.setTextColor(themeAttr.getColor(2,0));
        // mEmptyView must already be assigned, because the subtitle update looks its text views up
        // through it.
        updateSubtitlesForEmptyView();



        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEmptyFriendViewClicked(v);
            }
        });

        // Recycled only after the last read; reading the array after this point is not allowed.
        themeAttr.recycle();

        return mEmptyView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.find_friends_title);

        setHasOptionsMenu(true);

        // The empty view and adapter are set before the loader is restarted, so onLoadFinished
        // always has an adapter to swap into.
        mGridView.setEmptyView(configureAndReturnEmptyView(getView()));
        mGridView.setAdapter(mAdapter = new FriendFinderAdapter(getActivity(),null));

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClickForMaskUsers(view, position);
            }
        });

        // The indexer overlay is shown while the grid scrolls and scheduled to hide once scrolling
        // goes idle.
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState== AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mIndexerOverlay.scheduleVisibilityChange(false, null);
                }
                else {
                    mIndexerOverlay.scheduleVisibilityChange(true, null);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        mIndexerOverlay.setOnIndexChangeListener(new AlphabetIndexer.OnIndexChangeListener() {
            @Override
            public void onIndexChanged(int sectionIndex, String alphabet, int childIndex, String child) {
                // The target row comes from the indexer's section lookup using childIndex, and it
                // is scrolled to the top edge with offset 0.
                mGridView.smoothScrollToPositionFromTop(mIndexerOverlay.getAlphabetIndexer().getPositionForSection(childIndex), 0);
            }
        });

        // The cast requires the host activity to implement PermissionChecker; any other activity
        // throws ClassCastException here.
        PhoneContactsManager.getInstance().requestPermissionReadContactsIfNeeded((PermissionChecker) getActivity());
        // Loader id 0 is used by every restart in this class, so each restart replaces the load
        // that came before it.
        getLoaderManager().restartLoader(0,null,this);
        ApplicationMessageCenter.getInstance().addHandlerAsync(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.friend_finder,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the sync item is handled here; every other item falls through to the superclass.
        switch(item.getItemId()) {
            case R.id.sync:
                onSyncContactsClicked();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onSyncContactsClicked(){
        // A sync is offered only with read permission and at least one stored phone contact;
        // otherwise the user just sees a toast.
        if(PhoneContactsManager.getInstance().hasReadContactsPermission()
                && PhoneContact.getCount(mDbManager) > 0){
            showSyncContactsDialog();
        }
        else {
            Toast.makeText(getActivity(),R.string.there_are_no_contacts_in_phonebook_to_sync, Toast.LENGTH_LONG).show();
        }
    }

    private void showSyncContactsDialog(){
        SimpleDialogFragment syncQuestionDialog = new SimpleDialogFragment();
        syncQuestionDialog.setTitle(getString(R.string.sync_contacts_question_title));
        syncQuestionDialog.setMessage(getString(R.string.sync_contacts_question_desc));
        syncQuestionDialog.setPositiveButton(R.string.bttn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performContactSync();
            }
        });
        syncQuestionDialog.setNegativeButton(R.string.bttn_no,null);
        // Not cancelable, so the dialog closes only through Yes or No, and only Yes starts the
        // sync.
        syncQuestionDialog.setCancelable(false);
        syncQuestionDialog.show(getFragmentManager(),"dialog_contact_sync");
    }

    /**
     * Builds the lists off the main thread, then starts the network request from onPostExecute on
     * the main thread.
     */
    private void performContactSync(){
        AsyncTask<Void,Void,Pair<List<String>,List<String>>> fetchContactTask
                = new AsyncTask<Void, Void, Pair<List<String>,List<String>>>(){

            @Override
            protected Pair<List<String>, List<String>> doInBackground(Void... params) {
                List<String> phoneList = new ArrayList<>();
                List<String> emailList = new ArrayList<>();
                Cursor c = PhoneContact.getAllPhoneContactsCursor(mDbManager, PhoneContact.NON_MASK_USER_CLAUSE,null);
                try {
                    // Iterates from the cursor's current position without moveToFirst and stops at
                    // isAfterLast.
                    while(!c.isAfterLast()){
                        PhoneContact contact = new PhoneContact(mDbManager,c,false);
                        // Values are appended across all contacts without removing duplicates, so
                        // two contacts sharing a number send that number twice.
                        phoneList.addAll(contact.getPhoneNumberList());
                        emailList.addAll(contact.getEmailsList());
                        c.moveToNext();
                    }
                } finally {
                    // The finally block closes the cursor even when building a contact throws.
                    c.close();
                }
                return Pair.create(phoneList,emailList);
            }

            @Override
            protected void onPostExecute(Pair<List<String>, List<String>> pair) {
                super.onPostExecute(pair);
                // The application context is used for toasts so they can still show after the
                // fragment has left its activity.
                Toast.makeText(Application.get(),R.string.syncing_phone_book,Toast.LENGTH_LONG).show();
                MaskContactRetrofitClient.getInstance().fetchContactsFromPhoneBook(
                        AccountManager.getInstance().getEntityId(), pair.first, pair.second, new RetrofitResponseHandlers.JSONResponseHandler(){
                    @Override
                    public void onFailure(int responseCode, String errorMessage, JSONObject errorObject) {
                        // The verification dialog is used only for the email-not-verified code
                        // while the activity is present; any other failure, or that code with no
                        // activity, shows the generic error toast.
                        if(ActivityUtil.isActivityPresent(getActivity()) && responseCode == ErrorCodes.EMAIL_NOT_VERIFIED){
                            AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(),null,null);
                        }
                        else {
                            Toast.makeText(Application.get(), R.string.error_unable_to_sync_phone_book, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject successObject) {
                    }
                });
            }
        };

        fetchContactTask.execute();
    }

    /**
     * Without permission this leads to app settings; with it, the same checks as the sync menu
     * item apply.
     */
    public void onEmptyFriendViewClicked(View view){
        if(!PhoneContactsManager.getInstance().hasReadContactsPermission()){
            showReadContactPermissionsDialog();
        }
        else {
            onSyncContactsClicked();
        }
    }

    /**
     * Both subtitles come from the same permission check, so they always describe one state
     * together.
     */
    private void updateSubtitlesForEmptyView(){
        int subtitleOne = PhoneContactsManager.getInstance().hasReadContactsPermission() ?
                R.string.added_all_friends_in_phone_book : R.string.cannot_access_your_contacts;

        int subtitleTwo = PhoneContactsManager.getInstance().hasReadContactsPermission() ?
                R.string.tap_here_to_find_more_friends : R.string.tap_here_to_give_mask_permission_to_access_contacts;

        TextView textView = (TextView) mEmptyView.findViewById(R.id.subtitle_1);
        textView.setText(subtitleOne);

        textView = (TextView) mEmptyView.findViewById(R.id.subtitle_2);
        textView.setText(subtitleTwo);
    }

    public void showReadContactPermissionsDialog(){
        SimpleDialogFragment contactPermissionDialog = new SimpleDialogFragment();
        contactPermissionDialog.setTitle(getString(R.string.contact_permission_required_title));
        contactPermissionDialog.setMessage(getString(R.string.contact_permission_required_desc));
        contactPermissionDialog.setPositiveButton(R.string.go_to_app_settings_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Builds a package URI for this app so the settings screen opens on its details
                // page, where the user can grant the permission.
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                        .fromParts("package", getActivity().getPackageName(), null));
                startActivity(i);
            }
        });
        contactPermissionDialog.setNegativeButton(R.string.bttn_cancel,null);
        contactPermissionDialog.show(getFragmentManager(), "contact_permission_required_dialog");
    }

    private void handleItemClickForMaskUsers(View v, int position){
        // Builds the dialog entity from the row at the clicked position; the grid only delivers
        // clicks on positions the adapter reports as enabled.
        final PhoneContact phoneContact = mAdapter.retrievePhoneContact(position);
        TempEntity entity = new TempEntity(
                phoneContact.getAppId(),
                phoneContact.getFullName(),
                1,
                TextUtils.isEmpty(phoneContact.getAppImageUrl()) &&  !TextUtils.isEmpty(phoneContact.getPhoneImageUri())
                        ?  phoneContact.getPhoneImageUri() : Constants.mediaUrl("https://app.example/mask/") + phoneContact.getAppImageUrl()
        );

        // The phone number is not a constructor argument, so it is set on the public field
        // afterwards.
        entity.mPhoneNumber = phoneContact.getAppPhoneNumber();

        AddPhoneContactDialogFragment contactDialogFragment = new AddPhoneContactDialogFragment();
        contactDialogFragment.setRelationshipStateListener(new RelationshipStateListener() {
            @Override
            public void onRelationshipStateChanged(int addedContactId, int contactAppId, int newRelationshipState, int relationDetails) {
                // After a relationship change the contacts are fetched again, and the local row is
                // updated and saved so later loads reflect the new state.
                ContactRetrofitClient.getInstance().fetchContacts(null);
                phoneContact.updateAppRelationship(newRelationshipState,relationDetails);
                phoneContact.save();
            }
        });

        Bundle args = new Bundle();
        // The entity travels to the dialog inside its arguments under this key.
        args.putParcelable("com.jalmetor.EXTRA_ENTITY",entity);
        contactDialogFragment.setArguments(args);

        contactDialogFragment.show(getFragmentManager(),"AddPhoneContactDialog");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // id and args are ignored, and mCurrQuery is read when the load runs, so a restart after
        // changing the text picks up the new query.
        return new CursorLoader(getActivity(),DatabaseManager.getInstance(),"phone_contact"){

            @Override
            public Cursor loadInBackground() {
                // Returning null without permission makes onLoadFinished treat the result as empty
                // and show the permission subtitles.
                if(!PhoneContactsManager.getInstance().hasReadContactsPermission()) return null;
                if(TextUtils.isEmpty(mCurrQuery)) {
                    return PhoneContact.getAllPhoneContactsCursor(mDbManager, PhoneContact.UNFRIENDED_MASK_USER_CLAUSE,
                            "first_name COLLATE NOCASE ASC, last_name COLLATE NOCASE ASC");
                }
                else {
                    // With a query, the highlight-matches cursor uses the same clause; the adapter
                    // treats a row whose match count is 0 as a non-match.
                    return PhoneContact.getAllContactsHighlightMatchesCursor(mDbManager, mCurrQuery,
                            PhoneContact.UNFRIENDED_MASK_USER_CLAUSE);
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // A null cursor and a zero-row cursor are handled the same way; both pass column -1 to the
        // indexer.
        boolean dataEmpty = data == null || data.getCount() == 0;
        mIndexerOverlay.getAlphabetIndexer().setCursor(data,
                dataEmpty ? -1 : data.getColumnIndex("first_name"),
                false);
        // Subtitles are refreshed only on empty results, which is the only time the empty view is
        // visible.
        if(dataEmpty){
            updateSubtitlesForEmptyView();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the cursor so the adapter no longer holds the one the loader is releasing.
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns false so submission gets default handling; searching already happens on each
        // change below.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke restarts the load; typing "ann" starts three loads, and each one replaces
        // the one before it.
        mCurrQuery = newText;
        getLoaderManager().restartLoader(0,null,this);
        return true;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only the permission-change message is handled, and it reloads so rows appear or
        // disappear with the new permission state; other messages are ignored.
        switch (msg.what){
            case Constants.MSG_READ_CONTACT_PERMISSION_CHANGE:
                getLoaderManager().restartLoader(0,null,this);
                break;
        }
    }

    /**
     * Adds search-state styling and enable rules on top of the shared phone contacts grid adapter.
     */
    private class FriendFinderAdapter extends PhoneContactsGridAdapter{

        public FriendFinderAdapter(Context context, Cursor c) {
            super(context, c, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.view_tag_retainer);

            // Views are recycled, so these three parts are hidden again on every bind rather than
            // only when the view is created.
            viewHolder.mOverlay.setVisibility(View.INVISIBLE);
            viewHolder.mPhoneEmailContainer.setVisibility(View.INVISIBLE);
            viewHolder.mXButton.setVisibility(View.INVISIBLE);
            // A cursor without the match column (no search) counts every row as matching; a search
            // cursor needs a count above 0.
            boolean hasMatches = cursor.getColumnIndex(PhoneContact.F_SEARCH_MATCHES) == -1
                    || cursor.getInt(cursor.getColumnIndex(Contact.F_SEARCH_MATCHES)) > 0;
            // The search overlay shows only when a query is active and the row has no matches.
            viewHolder.mSearchOverlay.setVisibility(TextUtils.isEmpty(mCurrQuery) || hasMatches
                    ? View.INVISIBLE
                    : View.VISIBLE);
        }

        @Override
        public boolean isEnabled(int position) {
            Cursor c = (Cursor) getItem(position);
            boolean hasMatches = c.getColumnIndex(PhoneContact.F_SEARCH_MATCHES) == -1
                    || c.getInt(c.getColumnIndex(PhoneContact.F_SEARCH_MATCHES)) > 0;
            if(!TextUtils.isEmpty(mCurrQuery) && !hasMatches){
                return false;
            }
            else {
                PhoneContact contact = retrievePhoneContact(position);
                return !(TextUtils.isEmpty(contact.getPhoneNumbers()) && TextUtils.isEmpty(contact.getEmails()));
            }
        }
    }
}
