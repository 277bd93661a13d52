/*
 * Hosts the profile editor and, on demand, a full-screen expertise selector stacked over it in a
 * second container. The editor asks for the selector through launchExpertiseSelector. A pick comes
 * back through onExpertiseSelected, which hands the expertise to the editor and removes the
 * selector. Back or home closes the selector before leaving the screen. Country-code picker
 * callbacks reach this activity and are passed straight to the editor fragment, and finish(int,
 * TempEntity) returns the edited entity to the caller only on RESULT_OK.
 */
package com.jalmetor.mask.credentials;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ChildActivity;
import com.jalmetor.mask.contacts.CountryCodePickerDialogFragment;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.objects.TempExpertise;
import com.jalmetor.mask.util.FragmentUtil;

import java.util.Locale;

public class EditProfileActivity extends ChildActivity implements ProfileEditorFragment.ProfileEditorDelegate, CountryCodePickerDialogFragment.OnCountryCodePickerListener, ExpertiseSelectorFragment.ExpertiseSelectorListener {

    ProfileEditorFragment mProfileEditorFragment;
    /**
     * The same instance is re-added each time the selector opens and removed when it closes,
     * rather than a new one being built per opening.
     */
    ExpertiseSelectorFragment mExpertiseFragment;

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        setContentView(R.layout.edit_profile);
        initFragments(args);
    }

    private void initFragments(Bundle args) {
        // A null bundle means a fresh start, so the editor is added here. The selector is only
        // created and warmed up; swapExpertiseFragment adds it later.
        if (args == null) {
            mProfileEditorFragment = new ProfileEditorFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.editor_container, mProfileEditorFragment)
                    .commit();

            mExpertiseFragment = new ExpertiseSelectorFragment();
            mExpertiseFragment.warmup(); //warm up early to prepare for execution later on.
        } else {
            // After recreation the FragmentManager has restored the attached fragments, so they
            // are looked up by container instead of being created and added again.
            mProfileEditorFragment = (ProfileEditorFragment) getFragmentManager().findFragmentById(R.id.editor_container);
            mExpertiseFragment = (ExpertiseSelectorFragment) getFragmentManager().findFragmentById(R.id.expertise_container);

            if (mExpertiseFragment == null) {
                mExpertiseFragment = new ExpertiseSelectorFragment();
                mExpertiseFragment.warmup(); //warm up early to prepare for execution later on.
            } else {
                // The expertise fragment is already shown; so, initialize the editor as hidden
                getFragmentManager().beginTransaction()
                        .hide(mProfileEditorFragment)
                        .commit();
            }
        }
    }

    /**
     * Each call flips the screen between the two states, so it depends on the caller checking the
     * expertise container first. Pass true only while the selector is absent and false only while
     * it is attached; every caller here verifies this before calling.
     */
    void swapExpertiseFragment(boolean shouldShow) {
        if (shouldShow) {
            // Put this here to ensure that the fullscreen fragment's views are in their entirety
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            /** Mark the editor fragment as hidden */
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.slide_in_bottom_to_top_200),
                            FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.stationary_200))
                    .hide(mProfileEditorFragment)
                    .add(R.id.expertise_container, mExpertiseFragment)
                    .commit();
        } else {
            // Pan mode is restored for the editor once the full-screen selector, which needed
            // resize mode, goes away.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            /** Remove the expertise fragment and show the editor again */
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.stationary_200),
                            FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.slide_out_top_to_bottom_200))
                    .show(mProfileEditorFragment)
                    .remove(mExpertiseFragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home first closes an open selector. If none is open, it stops to confirm when the
            // editor has unsaved changes. Only otherwise does the default handling run.
            if (getFragmentManager().findFragmentById(R.id.expertise_container) != null) {
                swapExpertiseFragment(false);
                return true;
            } else if (mProfileEditorFragment.hasChanges()) {
                showProfileChangesPendingDialog();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void showProfileChangesPendingDialog() {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        fragment.setTitle(getString(R.string.profile_changes_not_saved_title));
        fragment.setMessage(getString(R.string.profile_changes_not_saved_desc));
        fragment.setNegativeButton(R.string.bttn_no, null);
        fragment.setPositiveButton(R.string.bttn_yes, (dialog, which) -> {
            // Confirming discards the edits and returns RESULT_CANCELED with no entity.
            finish(RESULT_CANCELED, null);
        });
        fragment.show(getFragmentManager(), "dialog_unsaved_profile_changes");
    }

    @Override
    public void finish(int resultCode, TempEntity entity) {
        // The launching intent is reused as the result data. On RESULT_OK the entity is added to
        // it under com.jalmetor.EXTRA_ENTITY; for any other code it goes back without that extra
        // being set here.
        setResult(resultCode, resultCode != RESULT_OK ?
                getIntent() :
                getIntent().putExtra("com.jalmetor.EXTRA_ENTITY", entity));
        finish();
    }

    @Override
    public void launchExpertiseSelector(View anchor, final TempExpertise currentExpertise) {
        FragmentManager fragmentManager = getFragmentManager();

        // The selection is pushed before the swap so the selector opens showing the editor's
        // current expertise. It is refreshed even when the selector is already attached.
        mExpertiseFragment.updateSelectedExpertise(currentExpertise);

        // Only swap in the expertise fragment if it isn't attached already
        if (!(fragmentManager.findFragmentById(R.id.expertise_container) instanceof ExpertiseSelectorFragment)) {
            swapExpertiseFragment(true);
        }
    }
    @Override
    public void onExpertiseSelected(TempExpertise expertise) {
        mProfileEditorFragment.setExpertise(expertise);
        // When the selector is already closed, this only updates the editor; the check avoids
        // removing a fragment that is not attached.
        if (getFragmentManager().findFragmentById(R.id.expertise_container) != null) {
            swapExpertiseFragment(false);
        }
    }

    @Override
    public void onCountryCodeSelected(DialogFragment dialog, Locale locale, int dialCode) {
        mProfileEditorFragment.onCountryCodeSelected(dialog, locale, dialCode);
    }

    @Override
    public void onCountryCodeLoadStarted() {
        mProfileEditorFragment.onCountryCodeLoadStarted();
    }

    @Override
    public void onCountryCodeLoadEnded() {
        mProfileEditorFragment.onCountryCodeLoadEnded();
    }

    @Override
    public void onBackPressed() {
        // Back closes the selector and stays on the editor. Only when the selector is gone does it
        // leave the activity.
        if (getFragmentManager().findFragmentById(R.id.expertise_container) != null) {
            swapExpertiseFragment(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int getTheme(String theme) {
        return ThemeManager.getInstance().getTheme(theme, true);
    }

    @Override
    protected boolean isThemed() {
        return true;
    }
}
