/*
 * Hosts three contacts tabs, each shown as a child fragment in R.id.container. The field
 * mContactsMode holds the resource id of the selected tab view, and it is saved and restored
 * across recreation. Switching tabs either pops back to a back stack entry named after that tab,
 * or replaces the container contents and records the tab being left as the entry name. The back
 * button reads that name to highlight the tab again. The fragment also fetches contacts from the
 * server when it starts and whenever a MSG_UPDATE_CONTACTS message arrives, and passes search text
 * to the visible child fragment.
 */
package com.jalmetor.mask.contacts;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;

import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.LeftPanelMenuFragment;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FragmentContainerChildActivity;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.interfaces.BackButtonInterceptor;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.LogWriter;

import org.json.JSONObject;

/**
 * Tabbed viewer for contacts features. The tabs cover the following features:
 * <ul>
 * <li>View friends.</li>
 * <li>Find friends.</li>
 * <li>Invite phone contacts.</li>
 * </ul>
 * The tabs use {@link ContactsViewerFragment}, {@link FriendFinderFragment}
 * and {@link PhoneContactsViewerFragment}.
 */
public class ContactsTabFragment extends Fragment implements ApplicationMessageHandler,
        BackButtonInterceptor {
    /**
     * Bundle key under which the selected tab's view id survives recreation.
     */
    private final String INSTANCE_STATE_CONTACTS_MODE = "contacts_mode";
    /**
     * Tab positions a caller can pass as the "com.jalmetor.mask.EXTRA_SELECTED_TAB" argument;
     * selectTabFromArguments maps them to tab view ids.
     */
    public static final int CONTACT_TAB_VIEW_FRIENDS = 0;
    public static final int CONTACT_TAB_FIND_FRIENDS = 1;
    public static final int CONTACT_TAB_INVITE_CONTACTS = 2;

    LinearLayout mTabContainer;

    long mEntityId = 0L;

    /**
     * Holds a tab view id such as R.id.tab_view, not one of the CONTACT_TAB_* positions.
     */
    int mContactsMode = 0; //Tab being displayed

    DatabaseManager mDbManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEntityId = AccountManager.getInstance().getEntityId();
        mDbManager = DatabaseManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts, container, false);
        mTabContainer = (LinearLayout) view.findViewById(R.id.contact_tabs);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore title when recreated from a saved state
        if (savedInstanceState != null) {
            // On first creation the title is left as it is; only a recreated instance sets it
            // again.
            getActivity().setTitle(R.string.friends_title);
        }

        // Panning keeps the layout size fixed when the keyboard opens for the search field,
        // instead of resizing it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setHasOptionsMenu(true);

        configureTabs();
        initFragments(savedInstanceState);

        //Register this class as a handler for application messages
        ApplicationMessageCenter.getInstance().addHandlerAsync(this);

        // The fetch is posted to run after the current main-thread work, and it is skipped if the
        // fragment has been detached by then.
        getActivity().getWindow()
                .getDecorView()
                .post(() -> {
                    if (ContactsTabFragment.this.isAdded()) {
                        getContacts();
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(INSTANCE_STATE_CONTACTS_MODE, mContactsMode);
    }

    /**
     * Initializes search menu item
     * @param searchItem  The search menu item
     */
    private void initSearch(MenuItem searchItem) {
        SearchView searchView = (SearchView)searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.find_by_name));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query) {
                //Called when user enters more characters
                filterCursor(query);
                // Returning true marks the text change as handled.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                //Returning false lets the SearchView handle the query submission
                return false;
            }
        });
    }

    private void initFragments(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            //Default
            mContactsMode = R.id.tab_view;
            // The container is empty at this point, so switchTabContent adds a
            // ContactsViewerFragment.
            switchTabContent(R.id.tab_view);
            ContactsViewerFragment defaultFragment = new ContactsViewerFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container, defaultFragment)
                    .commit();

            // Applies the replace at once so that the findFragmentById checks in switchTabContent,
            // reached through selectTabFromArguments, see the current child fragment.
            getChildFragmentManager().executePendingTransactions();
            selectTabFromArguments();
        } else {
            // Falls back to the friends tab when the bundle has no saved mode.
            mContactsMode = savedInstanceState.getInt(INSTANCE_STATE_CONTACTS_MODE, R.id.tab_view);
            LogWriter.writeLog(Log.DEBUG, "Contactstab", "Contacts Mode is " + mContactsMode + ". the value of invite tab is: " + R.id.tab_invite);
            // Highlights the restored tab; switchTabContent adds nothing if the container already
            // holds that tab's fragment.
            selectTab(mContactsMode);
        }
    }

    private void configureTabs() {
        View.OnClickListener tabListener = ContactsTabFragment.this::onTabClicked;
        mTabContainer.findViewById(R.id.tab_view).setOnClickListener(tabListener);
        mTabContainer.findViewById(R.id.tab_friend_finder).setOnClickListener(tabListener);
        mTabContainer.findViewById(R.id.tab_invite).setOnClickListener(tabListener);
    }

    private void selectTabFromArguments() {
        Bundle arguments = getArguments();
        // Missing arguments select the friends tab, and values other than the three CONTACT_TAB_*
        // constants select no tab at all.
        int selectedTab = arguments != null ? arguments.getInt("com.jalmetor.mask.EXTRA_SELECTED_TAB", 0): 0;
        switch (selectedTab) {
            case CONTACT_TAB_FIND_FRIENDS:
                selectTab(R.id.tab_friend_finder);
                break;
            case CONTACT_TAB_INVITE_CONTACTS:
                selectTab(R.id.tab_invite);
                break;
            case CONTACT_TAB_VIEW_FRIENDS:
                selectTab(R.id.tab_view);
                break;
        }
    }

    private void selectTab(int tabId) {
        // Looks up the tab view and runs the same path as a user click.
        onTabClicked(mTabContainer.findViewById(tabId));
    }


    @Override
    public void onResume() {
        super.onResume();

        PhoneContactsManager.getInstance().syncPhoneContactsIfPermitted();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Calls Contact.removeObsolete with the database before unregistering from the message
        // center.
        Contact.removeObsolete(mDbManager);

        //Cleanup
        ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        //Add a menu item for search
        inflater.inflate(R.menu.search, menu);
        inflater.inflate(R.menu.contacts_tab, menu);

        //Set up the searchview after a short delay, once the activity is still present
        getActivity().getWindow().getDecorView().postDelayed(() -> {
            if (ActivityUtil.isActivityPresent(getActivity())) {
                MenuItem searchItem = menu.findItem(R.id.search);
                initSearch(searchItem);
            }
        }, 250);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.introduce_friends) {
            startActivity(new Intent(getActivity(), FragmentContainerChildActivity.class)
                    .putExtra("com.jalmetor.EXTRA_IDENTIFIER", IntroductionFragment.class.getName()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests contacts from the server, showing progress while fetching
     */
    public void getContacts() {

        // The count of contacts that can be associated is passed so that
        // showProgressDialogIfNecessary can decide whether to show the dialog.
        long numberOfContacts = Contact.retrieveAssociatableContactCount(mDbManager);
        Application.get().showProgressDialogIfNecessary(
                getActivity(),
                (int) numberOfContacts,
                null,
                getString(R.string.progress_fetch_contacts));
        ContactRetrofitClient.getInstance().fetchContacts(new RetrofitResponseHandlers.JSONResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                Application.get().hideProgress();
            }

            @Override
            public void onFailure(int statusCode, String message, JSONObject errorResponse) {
                Application.get().hideProgress();
            }
        });
    }

    /**
     * Filters the cursor based on the string entered by the user
     * @param charSequence  The string entered by the user in the search EditText box.
     */
    public void filterCursor(CharSequence charSequence) {
        // The query goes only to a child fragment that implements OnQueryTextListener; for any
        // other fragment the text is ignored.
        if (getChildFragmentManager().findFragmentById(R.id.container) instanceof SearchView.OnQueryTextListener) {
            ((SearchView.OnQueryTextListener)getChildFragmentManager().findFragmentById(R.id.container))
                    .onQueryTextChange(charSequence.toString());
        }
    }

    /**
     * Called when a tab is clicked. Updates the tab appearance
     * and switches to the content of the clicked tab.
     * @param view the tab that was clicked
     */
    public void onTabClicked(View view) {
        alterSelectedTabAppearance(view.getId());
        switchTabContent(view.getId());
    }

    private void alterSelectedTabAppearance(int viewId) {
        LogWriter.writeLog(Log.DEBUG, "Contactstab", "Contacts Mode is " + viewId + ". the value of invite tab is: " + R.id.tab_invite);

        // Each direct child of mTabContainer is cast to a ViewGroup, and only the one whose id
        // matches viewId is marked selected, along with its own children, so selector drawables
        // follow it.
        for (int i = 0; i < mTabContainer.getChildCount(); i++) {
            ViewGroup tabContainer = (ViewGroup)mTabContainer.getChildAt(i);
            boolean selected = tabContainer.getId() == viewId;
            for (int j = 0; j < tabContainer.getChildCount(); j++) {
                tabContainer.getChildAt(j).setSelected(selected);
            }
            tabContainer.setSelected(selected);
        }
    }

    private void switchTabContent(int viewId) {
        LogWriter.writeLog(Log.DEBUG, "Contactstab", "We are calling switch contact with contacts mode id: " + viewId);
        FragmentManager fragmentManager = getChildFragmentManager();
        //attempt to pop to an existing instance of the fragment associated with this tab
        boolean fragmentJustPopped = fragmentManager.popBackStackImmediate(String.valueOf(viewId), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        switch (viewId) {
            case R.id.tab_view:
                // The friends tab is replaced without a back stack entry, because it is normally
                // reached by popping back to it.
                if (!(fragmentManager.findFragmentById(R.id.container) instanceof ContactsViewerFragment) && !fragmentJustPopped) {
                    //Fragment is not already displayed, so create a new transaction to add or replace current view
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, new ContactsViewerFragment())
                            .commit();
                }
                break;

            case R.id.tab_friend_finder:
                if (!(fragmentManager.findFragmentById(R.id.container) instanceof FriendFinderFragment) && !fragmentJustPopped) {
                    //Fragment is not already displayed, so create a new transaction to add or replace current view
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, new FriendFinderFragment())
                            .addToBackStack(String.valueOf(mContactsMode))
                            .commit();
                }
                break;

            case R.id.tab_invite:
                LogWriter.writeLog(Log.DEBUG, "Contactstab", "PhoneContactsViewerFragment on this jawn: " + (fragmentManager.findFragmentById(R.id.container) instanceof PhoneContactsViewerFragment));
                LogWriter.writeLog(Log.DEBUG, "Contactstab", "Value of fragment popped: " + fragmentJustPopped);
                if ((fragmentManager.findFragmentById(R.id.container) instanceof PhoneContactsViewerFragment) || fragmentJustPopped) {
                    break;
                }

                fragmentManager.beginTransaction()
                        .replace(R.id.container, new PhoneContactsViewerFragment())
                        .addToBackStack(String.valueOf(mContactsMode))
                        .commit();
        }

        // Updated last so the back stack names above record the previous tab.
        mContactsMode = viewId;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == Constants.MSG_UPDATE_CONTACTS) {
            getContacts();
        }
    }

    @Override
    public boolean handleBackButtonPressed() {
        FragmentManager manager = getChildFragmentManager();
        // The top entry's name is the id of the tab that was shown before the last transaction, so
        // that tab is highlighted before the pop restores its fragment.
        if (manager.getBackStackEntryCount() > 0) {
            LogWriter.writeLog(Log.DEBUG, "Contactstab", "Somehow ended up in handleBackPressed");
            mContactsMode = Integer.valueOf(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName());
            alterSelectedTabAppearance(mContactsMode);
            manager.popBackStackImmediate();
        } else {
            // With nothing left to pop, back opens MainActivity on the chatroom panel item instead
            // of leaving through the default handling.
            Intent intent = new Intent(getActivity(), MainActivity.class)
                    .putExtra("com.jalmetor.EXTRA_GENERIC_TYPE", LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM);
            startActivity(intent);
        }
        // Always reports the press as handled.
        return true;
    }

}
