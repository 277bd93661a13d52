package com.jalmetor.mask.chatroom.channels;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.objects.TempChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * The view guidelines dialog fragment for chat rooms. Note the selected chat
 * room's Guideline flag will determine which guidelines are shown.
 */

public class ViewGuidelinesDialogFragment extends DialogFragment {

    /**
     * Views bound in onCreateDialog, which runs before onActivityCreated, so they are set by the
     * time they are used.
     */
    ImageView mBackgroundView;
    ListView mListView;
    View mDismisser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * View Guideline dialogs have a custom theme. The dialog uses the activity's
     * parent context and defaults to the activity's own context if there is no parent.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When the activity is hosted inside a parent activity, the dialog is built on the
        // parent's context. Otherwise it falls back to the activity itself.
        Context context = getActivity().getParent() != null ? getActivity().getParent() : getActivity();
        Dialog dialog = new Dialog(context, R.style.NonFloatingDimDisabledFullscreenDialog);
        View view = createAndInitDialogView(context);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Initializes all of the relevant view IDs.
     */
    private View createAndInitDialogView(Context context) {
        View view = View.inflate(context, R.layout.view_guidelines, null);
        mBackgroundView = view.findViewById(R.id.background);
        mListView = view.findViewById(android.R.id.list);
        mDismisser = view.findViewById(R.id.dismisser);
        return view;
    }

    /**
     * Configures the dialog fragment once the activity has been created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The selected channel must be non-null here; both the avatar and the guideline flag are
        // read from it.
        TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();

        // Load the background image, default to the stock channel image if avatar isn't available
        GlideApp.with(this)
                .load(Constants.mediaUrl("https://images.example/media/") + channel.mAvatar)
                .placeholder(R.drawable.channel_stock_image)
                .centerCrop()
                .into(mBackgroundView);

        configureListView();

        mDismisser.setOnClickListener(v -> dismiss());
    }

    /**
     * Configures the list view to show the correct guidelines depending on
     * the selected channel's guideline flag.
     */
    private void configureListView() {
        // Flag values are bits. For example, a flag of 6 (2 | 4) gives three entries in this
        // order: the default, then 2, then 4. Bits other than 2, 4 and 8 are ignored.
        TempChannel channel = ChatroomChannelCoordinator.getInstance().getSelectedChannel();
        List<Pair<String, String>> viewList = new ArrayList<>();

        // The default guideline should always be added
        viewList.add(getContentFromFlag(Constants.GUIDELINE_FLAG_BULLYING));

        // For each possible flag
        for (int flag : new int[] {Constants.GUIDELINE_FLAG_DEROGATORY_SLURS, Constants.GUIDELINE_FLAG_PROFANITY, Constants.GUIDELINE_FLAG_STRICT_ADMIN}) {
            if ((channel.mGuidelineFlag & flag) > 0) {
                viewList.add(getContentFromFlag(flag));
            }
        }

        // The resource id of 0 is never inflated, because getView inflates its own item layout.
        ViewGuidelineAdapter adapter = new ViewGuidelineAdapter(getActivity(), 0, viewList);
        mListView.setAdapter(adapter);
        // The list only displays guidelines; rows do not respond to input.
        mListView.setEnabled(false);
    }

    private class ViewGuidelineAdapter extends ArrayAdapter<Pair<String, String>> {

        public ViewGuidelineAdapter(Context context, int resource, List<Pair<String, String>> viewGuidelineList) {
            super(context, resource, viewGuidelineList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; both text fields are rewritten below, so no stale text
            // remains.
            if(convertView==null){
                convertView = View.inflate(getContext(), R.layout.view_guidelines_list_item, null);
            }

            Pair<String, String> viewGuidelinePair = getItem(position);

            TextView titleTextView = convertView.findViewById(R.id.title);
            titleTextView.setText(viewGuidelinePair.first);

            TextView contentTextView = convertView.findViewById(R.id.content);
            contentTextView.setText(viewGuidelinePair.second);

            return convertView;
        }
    }

    /**
     * Returns a pair of the title and content from the specified guideline flag.
     */
    private Pair<String, String> getContentFromFlag(int flag) {
        switch (flag) {
            case Constants.GUIDELINE_FLAG_BULLYING:
                return Pair.create(getString(R.string.no_bullying_allowed_title), getString(R.string.no_bullying_allowed_desc));
            case Constants.GUIDELINE_FLAG_DEROGATORY_SLURS:
                return Pair.create(getString(R.string.no_derogatory_slurs_allowed_title), getString(R.string.no_derogatory_slurs_allowed_desc));
            case Constants.GUIDELINE_FLAG_PROFANITY:
                return Pair.create(getString(R.string.no_profanity_allowed_title), getString(R.string.no_profanity_allowed_desc));
            case Constants.GUIDELINE_FLAG_STRICT_ADMIN:
                return Pair.create(getString(R.string.strict_administrator_enabled_title), getString(R.string.strict_administrator_enabled_desc));
            default:
                // Unknown flags get an empty entry
                return Pair.create(getString(R.string.empty_string), getString(R.string.empty_string));
        }
    }

    /**
     * Animates the starting and ending of this dialog fragment.
     */
    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is not shown as a dialog. The animations are
        // applied on every start.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.ViewGuidelinesDialog);
        }
    }
}
