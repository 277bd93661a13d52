/*
 * Shows the rating prompt as a dialog with a rate button and a not-now button, and reports the
 * choice to the shared PlayStoreRater. Rate opens the store URL and marks the current version as
 * rated. Not now stores the last used version as declined. Cancelling records nothing here,
 * because the reminder time was written when the prompt was shown.
 */
package com.jalmetor.mask.feedback;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;

public class PlayStoreRatingDialogFragment extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The returned view becomes the content of the dialog built in onCreateDialog.
        return createAndInitDialogview(inflater.getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        //Hide the window title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // Back press and touching outside both cancel the dialog, which asks to be reminded later:
        // the reminder time was already written when the prompt was shown.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private View createAndInitDialogview(Context context){
        View view = View.inflate(context, R.layout.dialog_play_store_rater, null);

        view.findViewById(R.id.bttn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference is written before dismiss, and dismiss does not call onCancel, so
                // a button press is never also handled as a cancel.
                onNotNowClicked();
                dismiss();
            }
        });
        view.findViewById(R.id.bttn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRateClicked();
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onRemindMeLaterClicked();
    }

    private void onRateClicked() {
        // If no app can handle the URL, startActivity throws before the next line runs, so the
        // version is not marked rated.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.GOOGLE_PLAY_URL)));
        PlayStoreRater.get().markThisVersionAsRated();
    }

    private void onRemindMeLaterClicked() {
        //用户在提示中单击“稍后提醒我”
    }

    /**
     * Records the version that configureForStartup saved as last used; because any nonzero
     * declined version blocks prompting, this also stops prompts for later versions.
     */
    private void onNotNowClicked() {
        //用户拒绝了通过提示来评价应用程序
        PlayStoreRater.get().setLastDeclinedVersion(PlayStoreRater.get().getLastUsedVersion());
    }
}
