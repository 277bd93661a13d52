/*
 * Hosts a channel editor and slides selector screens over it on demand. On first creation it puts
 * ChannelModifierFragment into modifier_container, passing on the intent's prepopulated data. A
 * guideline selector or an invitation selector is added to supplemental_container while the editor
 * is hidden. Results flow back through onGuidelinesSelected and onEntitiesSelected into the
 * editor. Back and the home button close an open selector before leaving the activity. After
 * recreation the activity finds the restored fragments again and rebuilds the hidden-editor state
 * and the selector listener.
 */
package com.jalmetor.mask.chatroom.channels;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ChildActivity;
import com.jalmetor.mask.chatroom.channels.selectors.MultiEntitySelectorFragment;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.FragmentUtil;

import java.util.ArrayList;
import java.util.List;

public class ModifyChannelActivity extends ChildActivity implements ChannelModifierFragment.ChannelModifierDelegate,
        GuidelineSelectorFragment.GuidelinesSelectorListener {
    /**
     * Upper bound on invitations, handed to the selector both as the limit and as the value
     * formatted into its over-limit message.
     */
    private static int TOTAL_INVITES_ALLOWED = 15;

    /**
     * Set in both branches of initFragments, so later callbacks can assume it is non-null once
     * onCreate has run past the place check.
     */
    ChannelModifierFragment mChannelModifierFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A place must be selected before a channel can be created or modified
        if (PlaceHelper.getSelectedPlace() == null) {
            Toast.makeText(this, R.string.you_must_be_checked_into_a_chatroom_create_modify_channel_group_chat,
                    Toast.LENGTH_LONG).show();
            // The return skips setContentView and initFragments, so no fragment is created for an
            // activity that is already finishing.
            finish();
            return;
        }

        setContentView(R.layout.modify_channel);
        initFragments(savedInstanceState);
    }

    private void initFragments(Bundle savedInstanceState) {
        // A null bundle means a fresh start; otherwise the FragmentManager has already re-added
        // the fragments and adding again would stack duplicates.
        if (savedInstanceState == null) {
            mChannelModifierFragment = new ChannelModifierFragment();

            Bundle args = new Bundle();
            // The extra is copied under the same key; if the intent lacks it, the fragment
            // receives null for that key.
            args.putParcelable("com.jalmetor.EXTRA_PREPOPULATED_DATA",
                    getIntent().getParcelableExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA"));

            mChannelModifierFragment.setArguments(args);
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.modifier_container, mChannelModifierFragment)
                    .commit();
        } else {
            mChannelModifierFragment = (ChannelModifierFragment)getFragmentManager()
                    .findFragmentById(R.id.modifier_container);
            Fragment supplementalFragment = getFragmentManager().findFragmentById(R.id.supplemental_container);
            // With no selector open, the editor is simply visible and there is nothing to restore.
            if (supplementalFragment == null) {
                return;
            }

            // Keeps the editor hidden behind the restored selector, the same state a show=true
            // swap produces.
            getFragmentManager().beginTransaction().hide(mChannelModifierFragment).commit();
            if (supplementalFragment instanceof MultiEntitySelectorFragment) {
                ((MultiEntitySelectorFragment)supplementalFragment).setListener(this::onEntitiesSelected);
            }
        }
    }

    void swapSupplementalFragment(Fragment supplementalFragment, boolean show) {
        // Opening slides right to left, hides the editor and adds the selector. Closing slides the
        // other way, shows the editor again and removes the selector.
        if (show) {
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.slide_in_right_to_left_200),
                            FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.slide_out_right_to_left_200))
                    .hide(mChannelModifierFragment)
                    .add(R.id.supplemental_container, supplementalFragment)
                    .commit();
        } else {
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                            FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.slide_in_left_to_right_200),
                            FragmentUtil.createBatterySaverCompatibleAnimation(R.animator.slide_out_left_to_right_200))
                    .show(mChannelModifierFragment)
                    .remove(supplementalFragment)
                    .commit();
            // Refreshes the editor's title after it is shown again.
            mChannelModifierFragment.updateTitle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routes the toolbar home button through onBackPressed, so it first closes an open
            // selector exactly as the back key does.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void launchGuidelineSelector(View anchorView, int prepopulatedData) {
        Fragment supplementalFragment = getFragmentManager().findFragmentById(R.id.supplemental_container);
        // Ignores repeated launch requests while a guideline selector is already on screen.
        if (supplementalFragment instanceof GuidelineSelectorFragment) {
            return;
        }

        supplementalFragment = new GuidelineSelectorFragment();
        Bundle args = new Bundle();
        args.putInt("com.jalmetor.EXTRA_PREPOPULATED_DATA", prepopulatedData);
        supplementalFragment.setArguments(args);
        swapSupplementalFragment(supplementalFragment, true);
    }

    @Override
    public void onGuidelinesSelected(int guidelines) {
        // Only forwards the value; closing the guideline selector is left to back navigation.
        mChannelModifierFragment.setGuidelines(guidelines);
    }

    @Override
    public void launchInvitationSelector(View anchorView, List<TempAnonymousEntity> prepopulatedData,
                                         TempCheckIn tempCheckIn) {
        Fragment supplementalFragment = getFragmentManager().findFragmentById(R.id.supplemental_container);
        // Same guard as the guideline launcher: a second tap does not add another invitation
        // selector.
        if (supplementalFragment instanceof MultiEntitySelectorFragment) {
            return;
        }

        supplementalFragment = new MultiEntitySelectorFragment();
        ((MultiEntitySelectorFragment) supplementalFragment).setListener(this::onEntitiesSelected);

        Bundle args = new Bundle();
        args.putInt("com.jalmetor.EXTRA_TOTAL", TOTAL_INVITES_ALLOWED);
        args.putString("com.jalmetor.EXTRA_CONTENT", getString(R.string.only_total_invitations_can_be_sent_at_time_uninvite_some_people, TOTAL_INVITES_ALLOWED));
        // Only when the user is at that check-in's place does the selector get the check-in and
        // the already-chosen invitees; otherwise the check-in argument is null and no list is
        // passed.
        boolean dontIncludeCheckIn = !PlaceHelper.isHere(tempCheckIn.getIdentifier());
        args.putParcelable("com.jalmetor.EXTRA_CHECKIN", dontIncludeCheckIn ? null : tempCheckIn);
        if (!dontIncludeCheckIn) {
            // putParcelableArrayList needs an ArrayList, so the incoming List is copied into one.
            args.putParcelableArrayList("com.jalmetor.EXTRA_PREPOPULATED_DATA", new ArrayList<>(prepopulatedData));
        }
        supplementalFragment.setArguments(args);

        swapSupplementalFragment(supplementalFragment, true);
    }

    public void onEntitiesSelected(List<TempAnonymousEntity> selectedEntities) {
        // The editor is updated before the selector is removed, so it holds the selection when it
        // becomes visible again.
        mChannelModifierFragment.setInvites(selectedEntities);

        Fragment supplementalFragment = getFragmentManager().findFragmentById(R.id.supplemental_container);
        if (supplementalFragment instanceof MultiEntitySelectorFragment) {
            swapSupplementalFragment(supplementalFragment, false);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment supplementalFragment = getFragmentManager().findFragmentById(R.id.supplemental_container);
        if (supplementalFragment != null) {
            // An open selector is closed instead of finishing the activity; only a second back
            // press with no selector leaves.
            swapSupplementalFragment(supplementalFragment, false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int getTheme(String mask) {
        return ThemeManager.getInstance().getTheme(mask, true);
    }

    @Override
    protected boolean isThemed() {
        return true;
    }
}
