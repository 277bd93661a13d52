/*
 * Hosts a list fragment of generated locations and an edit fragment in one full-screen dialog,
 * switching between them by hiding one and showing the other. The search bar filters the list. The
 * shared positive and negative buttons change meaning with state: pending deletions first, then
 * the edit screen, otherwise they close the activity. Fragment callbacks re-enable the buttons and
 * set mLocationEdited, and finish uploads through LocationUpdater when it is set. Edit-screen
 * visibility, the stashed search text and that flag survive recreation through the saved instance
 * state.
 */
package com.jalmetor.mask.location;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.FullScreenDialogActivity;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.GeneratedLocation;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.objects.TempGeneratedLocation;
import com.jalmetor.mask.util.FragmentUtil;

import java.util.List;

public class MyChatroomsActivity extends FullScreenDialogActivity implements MyChatroomsListFragment.MyLocationListFragmentOnClickMethods, MyChatroomsListFragment.ListModifierListener, EditMyChatroomFragment.EditCompleteListener
{
    private final String    INSTANCE_STATE_EDIT_CHATROOM_IS_VISIBLE = "edit_chatroom_is_visible";

    private final String    INSTANCE_CURRENT_SEARCH = "current_search";

    private final String    INSTANCE_LOCATION_EDITED = "location_edited";
    MyChatroomsListFragment mListFragment;
    EditMyChatroomFragment  mEditFragment;
    DatabaseManager         mDbManager;
    InputMethodManager      mInputManager;

    EditText                mSearchBar;
    View                    mClearSearchButton;
    TextView                mLabel;
    TextView                mPositiveButton;
    TextView                mNegativeButton;

    long                    mEntity;

    boolean                 mLocationEdited;

    String                  mCurrentSearch;


    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mEntity = AccountManager.getInstance().getEntityId();
        mDbManager = DatabaseManager.getInstance();
        mInputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Restored so an edit or deletion made before recreation still triggers the upload in
        // finish.
        mLocationEdited = savedInstanceState != null && savedInstanceState.getBoolean(INSTANCE_LOCATION_EDITED, false);
        initSearch(savedInstanceState);
        mLabel = (TextView) findViewById(R.id.label);
        mPositiveButton = (TextView) findViewById(R.id.bttn_positive);
        mNegativeButton = (TextView) findViewById(R.id.bttn_negative);
        // Runs last because restoring the edit screen goes through modifyInstructionalHeader,
        // which needs the search bar, label and buttons found above.
        initFragments(savedInstanceState);
    }

    private void initSearch(Bundle savedInstanceState)
    {
        mSearchBar = (EditText) findViewById(R.id.search);

        if (savedInstanceState != null)
        {
            // Non-null only if the edit screen was open, since modifyInstructionalHeader stashes
            // the search text here while editing and clears it on return.
            mCurrentSearch = savedInstanceState.getString(INSTANCE_CURRENT_SEARCH);
            
            if (mCurrentSearch != null)
            {
                mSearchBar.setText(mCurrentSearch);
            }
        }
        
        // Added after the restored text is set, so restoring does not filter; later setText calls
        // from modifyInstructionalHeader and the clear button do pass through it, by which time
        // mClearSearchButton has been found.
        mSearchBar.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                mClearSearchButton.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
                performFilter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // No implementation
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // No implementation
            }
        });
        
        mClearSearchButton = findViewById(R.id.bttn_x);
    }

    private void initFragments(Bundle savedInstanceState)
    {
        mListFragment = (MyChatroomsListFragment) getFragmentManager().findFragmentById(R.id.locations_list);
        mEditFragment = (EditMyChatroomFragment) getFragmentManager().findFragmentById(R.id.locations_edit);

        // A fresh start shows only the list; after recreation with the editor open, forceCommit
        // skips the slide animations.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(INSTANCE_STATE_EDIT_CHATROOM_IS_VISIBLE, false))
        {
            getFragmentManager().beginTransaction().hide(mEditFragment).commit();
        }
        else
        {
            showOrHideEditScreen(true, true);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(INSTANCE_STATE_EDIT_CHATROOM_IS_VISIBLE, mEditFragment.isVisible());
        outState.putString(INSTANCE_CURRENT_SEARCH, mCurrentSearch);
        outState.putBoolean(INSTANCE_LOCATION_EDITED, mLocationEdited);
    }

    public void performFilter(CharSequence constraint)
    {
        mListFragment.filterList(constraint);
    }

    public void onSearchBarXClicked(View view)
    {
        mSearchBar.setText("");
    }

    public void onPositiveButtonClicked(View view)
    {

        // With deletions pending in the visible list the button deletes, on the edit screen it
        // saves, otherwise it closes. Buttons stay disabled until onDeleteComplete, onDeleteFailed
        // or onEditComplete re-enables them.
        if (mListFragment.isVisible() && mListFragment.getPendingDeletionCount() > 0)
        {
            changeEnabledStateOfButtons(false);
            mListFragment.performDeletion();
        }
        else if (mEditFragment.isVisible())
        {
            changeEnabledStateOfButtons(false);
            mEditFragment.performSave();
        }
        else
        {
            finish();
        }
    }

    public void onNegativeButtonClicked(View view)
    {
        if (mListFragment.isVisible() && mListFragment.getPendingDeletionCount() > 0)
        {
            // Cancelling discards the pending deletions in the database before closing.
            GeneratedLocation.cancelPendingDeletions(mDbManager);
            finish();
        }
        else if (mEditFragment.isVisible())
        {
            // Leaves the editor without saving; the list returns with its search restored.
            showOrHideEditScreen(false);
        }
        else
        {
            finish();
        }
    }

    private void changeEnabledStateOfButtons(boolean state)
    {
        mPositiveButton.setEnabled(state);
        mNegativeButton.setEnabled(state);
    }

    @Override
    public void onRowClicked(View row)
    {
        mListFragment.onRowClicked(row);
    }

    @Override
    public void onEditClicked(View view)
    {
        // Edit and trash actions are refused with a toast while a deletion is running.
        if (mListFragment.isPerformingDelete())
        {
            Toast.makeText(this, R.string.error_cannot_perform_action_while_deleting, Toast.LENGTH_LONG).show();
        }
        else
        {
            showOrHideEditScreen(true);
            // The row's tag holds the int position passed to getGeneratedLocation, and the editor
            // gets a TempGeneratedLocation built from that entry.
            mEditFragment.updateLocation(new TempGeneratedLocation(mListFragment.getGeneratedLocation((int) view.getTag())));
        }
    }

    @Override
    public void onEditComplete()
    {
        // Schedules the list refresh before switching back; mLocationEdited makes finish upload.
        mListFragment.scheduleListUpdateForChatroomLocationEdit();
        changeEnabledStateOfButtons(true);
        showOrHideEditScreen(false);
        mLocationEdited = true;
    }

    @Override
    public void onTrashClicked(View view)
    {
        if (mListFragment.isPerformingDelete())
        {
            Toast.makeText(this, R.string.error_cannot_perform_action_while_deleting, Toast.LENGTH_LONG).show();
        }
        else
        {
            mListFragment.onTrashClicked(view);
        }

    }

    @Override
    public void onListSizeChanged(int newSize)
    {
        // An empty list clears the instruction label; the positive button reads save while
        // deletions are pending, done otherwise.
        if (newSize == 0)
        {
            mLabel.setText("");
        }
        else
        {
            applyCorrectInstructions(mEditFragment.isVisible());
        }
        mPositiveButton.setText(mListFragment.getPendingDeletionCount() > 0 ? R.string.bttn_save : R.string.bttn_done_lower);
    }

    @Override
    public void onDeleteComplete(List<Long> identifiers)
    {
        changeEnabledStateOfButtons(true);
        mLocationEdited = true;
        // mLocationEdited is set before finish so the deletion is uploaded.
        finish();
    }

    @Override
    public void onDeleteFailed()
    {
        changeEnabledStateOfButtons(true);
    }

    public void showOrHideEditScreen(boolean showEdit)
    {
        showOrHideEditScreen(showEdit, false);
    }

    public void showOrHideEditScreen(boolean showEdit, boolean forceCommit)
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (!forceCommit)
        {
            // The enter animation plays on the fragment shown and the exit on the one hidden:
            // opening slides the editor up over a stationary list, closing slides it down.
            transaction.setCustomAnimations(
                    FragmentUtil.createBatterySaverCompatibleAnimation(showEdit ? R.animator.slide_in_bottom_to_top_200 : R.animator.stationary_200),
                    FragmentUtil.createBatterySaverCompatibleAnimation(!showEdit ? R.animator.slide_out_top_to_bottom_200 : R.animator.stationary_200));
        }

        transaction.hide(showEdit ? mListFragment : mEditFragment)
                   .show(showEdit ? mEditFragment : mListFragment)
                   .commit();

        modifyInstructionalHeader(showEdit);

        mSearchBar.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mInputManager.hideSoftInputFromWindow(mSearchBar.getWindowToken(), 0);
            }
        }, 250);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the editor first, then an opened row, and only then the activity.
        if (mEditFragment.isVisible())
        {
            showOrHideEditScreen(false);
        }
        else if (mListFragment.hasOpenedRow())
        {
            mListFragment.closeOpenedRow();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void finish()
    {
        if (mLocationEdited)
        {
            // Any close through finish, including cancel and done, uploads once a save or deletion
            // has succeeded.
            LocationUpdater.getInstance().uploadLocation();
        }
        super.finish();
    }

    private void modifyInstructionalHeader(boolean isEditing)
    {
        ((View) mSearchBar.getParent()).findViewById(R.id.search_icon).setVisibility(isEditing ? View.INVISIBLE : View.VISIBLE);

        // Editing stashes the search and empties the bar, which runs the filter with an empty
        // string; leaving restores the text, puts the cursor at its end and clears the stash.
        if (isEditing)
        {
            mCurrentSearch = mSearchBar.getText().toString();
            mSearchBar.setText("");
        }
        else
        {
            mSearchBar.setText(mCurrentSearch);
            mSearchBar.setSelection(mSearchBar.getText().length());
            mCurrentSearch = null;
        }
        mSearchBar.setEnabled(!isEditing);
        mLabel.setTextColor(isEditing ? Color.parseColor("#ffffff") : Color.parseColor("#eeeeee"));
        applyCorrectInstructions(isEditing);
        // Done only when not editing and nothing is pending deletion; otherwise save.
        mPositiveButton.setText(!isEditing && mListFragment.getPendingDeletionCount() <= 0 ? R.string.bttn_done_lower : R.string.bttn_save);
    }

    private void applyCorrectInstructions(boolean isEditing)
    {
        mLabel.setText(isEditing ? R.string.tap_fields_to_edit : R.string.tap_row_to_manage);
    }

    @Override
    protected int getContentViewId()
    {
        return R.layout.my_chatrooms;
    }

}
