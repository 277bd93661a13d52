/*
 * Lets the user switch channel guideline flags on and off in a list and returns the combined bit
 * mask when the fragment is destroyed. The starting mask comes from the arguments and always has
 * bit 1 set. Saved state restores both the mask and whether the slur warning was seen. Each row's
 * click handler forwards to the list's item-click handler. That handler flips a bit with XOR-like
 * set/clear logic, but turning off the slur flag the first time goes through a confirmation
 * dialog.
 */
package com.jalmetor.mask.chatroom.channels;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.core.widgets.ArrayAdapter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.objects.TempGuideline;

public class GuidelineSelectorFragment extends Fragment {

    public interface GuidelinesSelectorListener {
        void onGuidelinesSelected (int guidelineFlag);
    }

    /**
     * Binds each guideline to a row: its title, a checkbox that reflects whether its bit is in
     * mSelectedGuidelineFlag, and optional fine print shown only when its resource ID is positive.
     */
    private class GuidelineSelectorAdapter extends ArrayAdapter<TempGuideline> {

        class ViewHolder {

            View mRow;
            TextView mTitle;
            CheckBox mCheckBox;
            TextView mFinePrint;

            ViewHolder (View mRow, TextView mTitle, CheckBox mCheckBox, TextView mFinePrint) {
                this.mRow = mRow;
                this.mTitle = mTitle;
                this.mCheckBox = mCheckBox;
                this.mFinePrint = mFinePrint;
            }

        }

        View.OnClickListener mRowClickListener;

        public GuidelineSelectorAdapter (Context context, TempGuideline[] values, View.OnClickListener rowClickListener) {
            super(context, 0, values);
            mRowClickListener = rowClickListener;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.guidelines_list_item, null);
                holder = new ViewHolder(
                        convertView.findViewById(R.id.row),
                        (TextView)convertView.findViewById(R.id.text),
                        (CheckBox) convertView.findViewById(R.id.checkbox),
                        (TextView)convertView.findViewById(R.id.fine_print)
                );
                holder.mRow.setOnClickListener(mRowClickListener);
                convertView.setTag(holder);
            }

            TempGuideline guideline = getItem(position);
            holder = (ViewHolder)convertView.getTag();
            // The row's tag holds its adapter position, which the row click listener reads back to
            // route the tap.
            holder.mRow.setTag(position);
            // The no-bullying guideline (flag 1) can't be toggled
            holder.mRow.setEnabled(guideline.mFlag != Constants.GUIDELINE_FLAG_BULLYING);
            holder.mTitle.setText(guideline.mTitle);
            // A check box is ticked when any bit of the guideline's flag is set in the mask. With
            // mask 5, for example, flags 1 and 4 show ticked while 2 and 8 do not.
            holder.mCheckBox.setChecked((mSelectedGuidelineFlag & guideline.mFlag) > 0);
            if (guideline.mFinePrint > 0)
                holder.mFinePrint.setText(guideline.mFinePrint);
            holder.mFinePrint.setVisibility(guideline.mFinePrint > 0 ? View.VISIBLE : View.GONE);

            return convertView;
        }

    }

    /**
     * Bundle keys under which the current mask and the warning-seen state survive recreation.
     */
    private static String INSTANCE_SELECTED_GUIDELINE_FLAG = "selected_guideline_flag";
    private static String INSTANCE_DISABLED_SLUR_WARNING_SHOWN = "disabled_slur_warning_shown";

    private ListView mListView;
    private GuidelineSelectorAdapter mAdapter;

    private int mSelectedGuidelineFlag = 0;
    private boolean mDisabledSlurWarningShown = false;
    private GuidelinesSelectorListener mListener;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present; the prepopulated mask is applied first and then replaced by
        // any saved values, each falling back to the current value.
        setInitialGuidelineFlag(getArguments().getInt("com.jalmetor.EXTRA_PREPOPULATED_DATA"));
        if (savedInstanceState != null) {
            mSelectedGuidelineFlag = savedInstanceState.getInt(INSTANCE_SELECTED_GUIDELINE_FLAG, mSelectedGuidelineFlag);
            mDisabledSlurWarningShown = savedInstanceState.getBoolean(INSTANCE_DISABLED_SLUR_WARNING_SHOWN, mDisabledSlurWarningShown);
        }
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity has to implement GuidelinesSelectorListener, or attaching throws a
            // ClassCastException naming the activity.
            mListener = (GuidelinesSelectorListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GuidelinesSelectorListener");
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.guideline_selector, container, false);
        mListView = (ListView)root.findViewById(android.R.id.list);
        return root;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.channel_guidelines_title);
        configureListView();
    }

    private void configureListView () {
        mListView.setOnItemClickListener(((parent, view, position, id) -> {
            TempGuideline guideline = mAdapter.getItem(position);
            // Turning off the slur guideline (flag 2) asks for confirmation the first time
            if (guideline.mFlag == Constants.GUIDELINE_FLAG_DEROGATORY_SLURS && (mSelectedGuidelineFlag & guideline.mFlag) > 0 && !mDisabledSlurWarningShown) {
                showAllowDerogatorySlursDialog();
            } else if ((mSelectedGuidelineFlag & guideline.mFlag) > 0) {
                mSelectedGuidelineFlag &= ~guideline.mFlag;
                mAdapter.notifyDataSetChanged();
            } else {
                mSelectedGuidelineFlag |= guideline.mFlag;
                mAdapter.notifyDataSetChanged();
            }
        }));

        // Flags are powers of two (1, 2, 4, 8), so each guideline owns one bit of the mask.
        mAdapter = new GuidelineSelectorAdapter(getActivity(), new TempGuideline[]{
                new TempGuideline(R.string.no_bullying_allowed_title, R.string.no_bullying_guideline_fine_print, 1),
                new TempGuideline(R.string.no_derogatory_slurs_allowed_title, 0, 2),
                new TempGuideline(R.string.no_profanity_allowed_title, 0, 4),
                new TempGuideline(R.string.strict_administrator_enabled_title, R.string.strict_administrator_enabled_guideline_fine_print, 8),
            }, (view) -> {
                int row = (Integer)view.getTag();
                // Converts the adapter position to a child index among visible rows. For example,
                // row 7 with the first visible position at 5 uses child 2, so the item-click
                // handler above applies the toggle.
                mListView.performItemClick(mListView.getChildAt(row - mListView.getFirstVisiblePosition()), row, mListView.getAdapter().getItemId(row));
            });
        mListView.setAdapter(mAdapter);
    }

    /**
     * For example, an input of 6 becomes 7, and an input of 5 stays 5.
     */
    void setInitialGuidelineFlag (int flag) {
        mSelectedGuidelineFlag = flag;
        // The no-bullying guideline is always on
        if ((flag & 1) == 0)
            mSelectedGuidelineFlag |= 1;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(INSTANCE_SELECTED_GUIDELINE_FLAG, mSelectedGuidelineFlag);
        outState.putBoolean(INSTANCE_DISABLED_SLUR_WARNING_SHOWN, mDisabledSlurWarningShown);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        // The final mask is delivered to the host activity only here, when the fragment is
        // destroyed.
        mListener.onGuidelinesSelected(mSelectedGuidelineFlag);
    }

    void showAllowDerogatorySlursDialog () {
        SimpleDialogFragment dialog = new SimpleDialogFragment();
        dialog.setTitle(getString(R.string.allow_derogatory_slurs_title));
        dialog.setMessage(getString(R.string.allow_derogatory_slurs_desc));
        dialog.setNegativeButton(R.string.bttn_no, null);
        dialog.setPositiveButton(R.string.bttn_yes, new DialogInterface.OnClickListener(){
            @Override
            public void onClick (DialogInterface dialog, int which) {
                // Only the Yes button clears bit 2; No leaves the mask unchanged.
                mSelectedGuidelineFlag &= ~2;
                mAdapter.notifyDataSetChanged();
            }
        });
        dialog.show(getFragmentManager(), "dialog_allow_derogatory_slurs");
        // The flag is set as soon as the dialog is shown, whichever button is chosen, so later
        // taps on the slur row toggle it directly.
        mDisabledSlurWarningShown = true;
    }

}
