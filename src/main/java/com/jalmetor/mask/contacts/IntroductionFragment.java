/*
 * Shows contacts as a grid and lets the user pick a small group of them to introduce to each
 * other. The loader builds a cursor from the current search text and entity type, and the adapter
 * binds each tile from it. Tapping a tile adds or removes a TempEntity in mSelectedContacts, keyed
 * by the tile's id. The bottom button checks the minimum and passes copies of the selected
 * entities to IntroductionDialogFragment, whose removal callbacks edit the same map and rebind the
 * grid. Search and entity-type changes restart loader 0, and scroll state decides whether the
 * bottom button or the A–Z overlay is shown.
 */
package com.jalmetor.mask.contacts;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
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

import com.jalmetor.library.core.views.AlphabetIndexer;
import com.jalmetor.library.core.views.AlphabetIndexerOverlay;
import com.jalmetor.library.interfaces.IdentifiableObject;
import com.jalmetor.library.interfaces.ListenableRunnable;
import com.jalmetor.library.interfaces.OnEntityTypeChangeListener;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.CursorLoader;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.objects.TempEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class IntroductionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryTextListener,
        OnEntityTypeChangeListener{

    // PROPERTIES
    // Constants
    private static final int INTRODUCTION_MAX = 5;
    /**
     * Only onIntroduceClicked checks this lower bound. The upper bound above is checked before
     * each new selection, so taps alone can never put more than five entries in the map.
     */
    private static final int INTRODUCTION_MIN = 2;

    // Business objects
    HashMap<Long, TempEntity> mSelectedContacts;
    /**
     * Taps fill the map above, and bindView reads it for every tile, so selection marks follow
     * contacts rather than recycled views or cursor swaps.
     */
    DatabaseManager mDbManager;

    /**
     * Assigned in onActivityCreated; the dialog callbacks call notifyDataSetChanged on it, so they
     * rely on that having run.
     */
    ContactsGridAdapter mAdapter;

    // UI Components
    GridView mGridView;
    /**
     * Bottom action button; it is hidden while the grid scrolls and shown again when scrolling
     * stops.
     */
    TextView mIntroduceButton;
    /**
     * Letter index whose section positions come from the loaded cursor, set in onLoadFinished.
     */
    AlphabetIndexerOverlay mIndexerOverlay;

    // Query & filter params
    String mCurrQuery;
    /**
     * Passed to both contact queries as the type filter; it is replaced only through
     * onEntityTypeChange.
     */
    int mEntityType;

    // INITIALIZATION
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize query variables
        mCurrQuery  = "";
        // With an empty query and type -1, the first load lists personal contacts ordered by rank
        // and then first name.
        mEntityType = -1;

        // Setup data
        mDbManager = DatabaseManager.getInstance();
        // Created once per fragment instance in onCreate, so the selection is not reset when the
        // view is inflated again.
        mSelectedContacts = new HashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.contacts_grid_with_bottom_button, container, false);
        mGridView = (GridView)view.findViewById(R.id.grid);
        mIndexerOverlay = (AlphabetIndexerOverlay)view.findViewById(R.id.alpha_indexer);
        mIntroduceButton = (TextView) view.findViewById(R.id.bttn_bottom);

        return view;
    }

    /**
     * Inflates the empty view for the grid
     *
     * @param parentView the parent view to load into
     * @return the loaded view
     */
    public View configureAndReturnEmptyView(View parentView) {
        // The order of these attributes fixes the indices 0, 1 and 2 read from the TypedArray
        // below.
        int[] attrs = {
                R.attr.contactsEmptyIcon,
                R.attr.textColorTierThree,
                R.attr.textColorTierFour,
        };
        // The TypedArray is recycled at the end of this method, after all three values have been
        // read.
        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(attrs);

        View view = parentView.findViewById(R.id.empty);
        // Set the icon
        ImageView image = (ImageView) view.findViewById(R.id.icon);
        // Falls back to resource id 0 when the theme does not define the icon attribute; the
        // colours below fall back to 0 in the same way.
        image.setImageResource(ta.getResourceId(0, 0));
        // Set the main title
        TextView text = (TextView) view.findViewById(R.id.subtitle_1);
        text.setTextColor(ta.getColor(1, 0));
        text.setText(getString(R.string.no_item_to_display, getString(R.string.friends)));
        // Set the subtitle
        text = (TextView) view.findViewById(R.id.subtitle_2);
        text.setTextColor(ta.getColor(2, 0));
        text.setText(R.string.tap_here_to_add_friends_and_improve_your_experience);
        // Set the action listener
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty placeholder opens the screen for entering a new contact.
                startActivity(new Intent(getActivity(), EnterContactInfoDialogActivity.class));
            }
        });

        ta.recycle();
        return view;
    }

    // ACTIVITY HOOKS
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize activity
        getActivity().setTitle(R.string.introduce_friends_title);
        // Rebuilds the options menu for this screen.
        getActivity().invalidateOptionsMenu();

        // Configure view
        mGridView.setEmptyView(configureAndReturnEmptyView(getView()));

        // Setup grid
        mGridView.setAdapter(mAdapter = new IntroduceContactsGridAdapter(getActivity(),
                R.layout.contacts_tile_item_introduction, null, 0));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the row id reported by the adapter and is used as the contact's global
                // id, both for the map key and for the database lookup.
                boolean isSelected = mSelectedContacts.containsKey(id);

                // You have to select somebody to introduce and the maximum allowed is 5
                if (!isSelected && mSelectedContacts.size() >= INTRODUCTION_MAX) {
                    // Only a new selection is blocked at the limit, so deselecting still works
                    // when five contacts are chosen.
                    Toast.makeText(getActivity(),
                            getString(R.string.error_introduction_maximum),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Mark the contact as selected (or deselected)
                if (isSelected) {
                    mSelectedContacts.remove(id);
                } else {
                    // The entity is bound for name and photo only, which is what the dialog
                    // receives for each chosen contact.
                    TempEntity e = new TempEntity(Contact.findOneByGlobalId(mDbManager, id));
                    e.setBindFlags(IdentifiableObject.FLAG_BIND_NAME | IdentifiableObject.FLAG_BIND_PHOTO);
                    mSelectedContacts.put(id, e);
                }

                // Display the check or the overlay (accordingly)
                ContactsGridAdapter.ViewRetainer retainer = (ContactsGridAdapter.ViewRetainer)
                        view.getTag(R.id.view_tag_retainer);

                // isSelected holds the state before the toggle: a contact that was selected is now
                // removed, so its overlay and check mark are hidden, and the reverse holds for a
                // new pick.
                retainer.mOverlay.setVisibility( isSelected ? View.GONE : View.VISIBLE );
                retainer.mCheckMark.setVisibility( isSelected ? View.GONE : View.VISIBLE );
            }
        });
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // While scrolling, the overlay is asked to show and the button hides once that
                // finishes. When the grid goes idle, the overlay is asked to hide and the button
                // reappears in the completion callback, so the button change always follows the
                // overlay change.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Show the introduce button
                    mIndexerOverlay.scheduleVisibilityChange(false,
                            new ListenableRunnable.RunnableCompletedListener() {
                                @Override
                                public void onRunnableComplete() {
                                    mIntroduceButton.setVisibility(View.VISIBLE);
                                }
                            });
                } else {
                    // Hide the introduce button
                    mIndexerOverlay.scheduleVisibilityChange(true,
                            new ListenableRunnable.RunnableCompletedListener() {
                                @Override
                                public void onRunnableComplete() {
                                    mIntroduceButton.setVisibility(View.GONE);
                                }
                            });
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) { }
        });

        // Configure the introduce button
        mIntroduceButton.setText(R.string.introduce);
        mIntroduceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onIntroduceClicked(v);
            }
        });

        // Configure & set the a-z header
        mIndexerOverlay.setOnIndexChangeListener(new AlphabetIndexer.OnIndexChangeListener() {
            // Converts the chosen section into a grid position through the indexer and scrolls
            // that item to the top edge.
            @Override
            public void onIndexChanged(int newLetterPos, String newLetterString,
                                       int newSectionIndex, String newSectionLetter) {
                // An index scroll was initiated, we now promise to navigate to the new index
                mGridView.smoothScrollToPositionFromTop(
                        mIndexerOverlay.getAlphabetIndexer().getPositionForSection(newSectionIndex),
                        0);
            }
        });

        // Initialize the loader
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Called when the introduce button is clicked
     */
    public void onIntroduceClicked(View view) {
        // With fewer than two contacts chosen, the toast shows the current count. For example, one
        // selected contact puts 1 into the message.
        if (mSelectedContacts.size() < INTRODUCTION_MIN) {
            Toast.makeText(getActivity(),
                    getString(R.string.error_introduction_minimum,
                            mSelectedContacts.size()),
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            IntroductionDialogFragment chatDialog = new IntroductionDialogFragment();
            Bundle args = new Bundle();
            // The map values are copied into a new list, so their order follows HashMap iteration
            // order, not the grid order. The key string must match the one the dialog reads.
            args.putParcelableArrayList("com.jalmetor.EXTRA_LIST_DATA",
                    new ArrayList<TempEntity>(mSelectedContacts.values()));
            chatDialog.setArguments(args);
            // Keeps the map in step with removals made inside the dialog; notifyDataSetChanged
            // rebinds the tiles so their check marks update.
            chatDialog.setContactRemovedListener(new OnContactRemovedListener() {
                @Override
                public void onContactRemoved(long globalId) {
                    mSelectedContacts.remove(globalId);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAllContactsRemoved() {
                    mSelectedContacts.clear();
                    mAdapter.notifyDataSetChanged();
                }
            });
            chatDialog.show(getChildFragmentManager(), "IntroductionDialog");
        }
    }

    // LOADERS CONTROLLER
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // mCurrQuery and mEntityType are read when loadInBackground runs, not when the loader is
        // created, so each restart uses the latest values.
        return new CursorLoader(getActivity(), DatabaseManager.getInstance(), "contact") {
            @Override
            public Cursor loadInBackground() {
                Cursor c;
                // With no query, all personal contacts are loaded. With a query, the highlight
                // query is used; its F_SEARCH_MATCHES column drives the search overlay and
                // isEnabled in the adapter.
                if (TextUtils.isEmpty(mCurrQuery)) {
                    c = Contact.getAllPersonalContactsCursor(mDbManager, mEntityType, "rank, first_name");
                } else {
                    c = Contact.getAllContactsHighlightMatchesCursor(mDbManager, mCurrQuery,
                            mEntityType, true);
                }
                return c;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The indexer is rebuilt on the same cursor and first_name column, so section positions
        // match the rows the grid shows.
        mAdapter.swapCursor(cursor);

        // Re-initialize our indexer with the new cursor
        mIndexerOverlay.getAlphabetIndexer()
                .setCursor(cursor, cursor.getColumnIndex("first_name"), false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Removes the cursor from the adapter so it no longer reads from a cursor the loader is
        // releasing.
        mAdapter.swapCursor(null);
    }

    // QUERY CHANGE LISTENER
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // each text change.
        return false;
    }
    @Override
    public boolean onQueryTextChange(String s) {
        // Every change of text, including clearing it, restarts loader 0. An empty string switches
        // the load back to the unfiltered query.
        mCurrQuery = s;
        getLoaderManager().restartLoader(0, null, this);
        return true;
    }

    @Override
    public void onEntityTypeChange(int oldType, int newType) {
        // The type is stored only when it differs, but the loader restarts in both cases.
        if (newType != oldType) {
            mEntityType = newType;
        }
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Adapter used to display {@link Contact} cursors in a grid
     */
    private class IntroduceContactsGridAdapter extends ContactsGridAdapter {
        public IntroduceContactsGridAdapter(Context context, int layout, Cursor c, int flags) {
            super(context, layout, c, flags);
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {
            // Restore the entity from this cursor
            Contact contact = new Contact(mDbManager, cursor, false);
            // Tagging the view with the global id lets code holding only the view find the contact
            // behind it. Before the photo, a blank name shows a placeholder string, and any other
            // name is shown in lower case.
            convertView.setTag(R.id.view_tag_data_id, contact.getGlobalId());

            // Get the ViewRetainer object attached to this view
            ContactsGridAdapter.ViewRetainer retainer = (ContactsGridAdapter.ViewRetainer)
                    convertView.getTag(R.id.view_tag_retainer);

            // Show the contact's name
            retainer.mName.setText((contact.getFullName().trim().isEmpty()) ? mContext.getString(R.string.no_name_parentheses) : contact.getFullName().toLowerCase(Locale.getDefault()));

            // Set the contact's photo
            GlideApp.with(context)
                    .load(Constants.mediaUrl("https://cdn.example/mask/") + contact.getImageUrl())
                    .placeholder(R.drawable.mask_stock_photo)
                    .override(TILE_DIMENSION, TILE_DIMENSION)
                    .centerCrop()
                    .into(retainer.mForeground);

            // Display the section header
            String letter = contact.getFullName().trim();
            // character is the upper-cased first letter of this contact's trimmed name, or "" when
            // the name is blank. A blank name therefore shares a header with other blank names.
            String character = "";
            if (!letter.isEmpty()) {
                character = String.valueOf(Character.toUpperCase(letter.charAt(0)));
            }
            // Looks at the previous row to decide on a header. For example, a previous row "anna"
            // gives "A", and a current row "Bob" gives "B"; they differ, so "B" is shown. A second
            // "Bea" after "Bob" hides its header.
            if (cursor.moveToPrevious()) { // cursor.moveToPrevious() returns true if there is a previous entry!
                letter = new Contact(mDbManager, cursor, false).getFullName().trim();
                if (!letter.isEmpty()) {
                    letter = String.valueOf(Character.toUpperCase(letter.charAt(0)));
                }
                if (!letter.equals(character)) {
                    // This is the beginning of a new section
                    retainer.mLetter.setVisibility(View.VISIBLE);
                    retainer.mLetter.setText(character);
                } else {
                    // No new section, hide the letter
                    retainer.mLetter.setVisibility(View.GONE);
                }
            } else {
                // This is the first item, set the letter
                retainer.mLetter.setVisibility(View.VISIBLE);
                retainer.mLetter.setText(character);
            }
            // If moveToPrevious succeeded, this returns to the bound row. If it failed on the
            // first row, the cursor sits before the first row, and this moves it back to row 0.
            // The search-column reads below depend on being on the bound row again.
            cursor.moveToNext(); // Do not forget to restore our cursor :)

            // Display the check or the overlay (accordingly)
            boolean isSelected =
                    mSelectedContacts.get(contact.getGlobalId()) != null;
            // The state is read from the map, not from the view, so recycled tiles cannot show
            // another contact's selection.
            retainer.mOverlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            retainer.mCheckMark.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            // Cover this item with the search overlay if it does not match the current search query
            boolean isResult = cursor.getColumnIndex(Contact.F_SEARCH_MATCHES) == -1 ||
                    cursor.getInt(cursor.getColumnIndex(Contact.F_SEARCH_MATCHES)) > 0;
            // The search overlay is shown only when a query is active and the row's match column
            // is present and not positive. Otherwise it is INVISIBLE, which keeps its layout
            // space.
            retainer.mSearchOverlay.setVisibility(
                    (TextUtils.isEmpty(mCurrQuery) || isResult) ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public boolean isEnabled(int pos) {
            // The same match rule as in bindView: with an active query, tiles that do not match
            // cannot be clicked, so they cannot be selected.
            Cursor c = (Cursor) getItem(pos);
            boolean isResult = c.getColumnIndex(Contact.F_SEARCH_MATCHES) == -1 ||
                    c.getInt(c.getColumnIndex(Contact.F_SEARCH_MATCHES)) > 0;
            return (TextUtils.isEmpty(mCurrQuery) || isResult);
        }

        @Override
        ContactsGridAdapter.ViewRetainer createViewRetainer(View view) {
            // Most views are looked up inside the "front" container, but the search overlay is
            // found from the tile's root view.
            View parent = view.findViewById(R.id.front);
            return new ContactsGridAdapter.ViewRetainer(
                    parent,
                    (ImageView) parent.findViewById(R.id.foreground_introduction),
                    (TextView) parent.findViewById(R.id.letter),
                    (TextView) parent.findViewById(R.id.name),
                    parent.findViewById(R.id.overlay),
                    parent.findViewById(R.id.pending),
                    parent.findViewById(R.id.checkmark),
                    view.findViewById(R.id.search_overlay)
            );
        }
    }
}
