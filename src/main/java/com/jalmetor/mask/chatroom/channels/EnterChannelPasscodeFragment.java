/*
 * Shows a full-screen, non-cancelable dialog that asks for a channel's passcode over a blurred
 * image of the activity underneath, checks it with the server, and reports cancel or success
 * through a listener. The dialog view is inflated in onCreateDialog, wired in onActivityCreated,
 * and kept invisible until onStart has built the blur, then faded in while the mask image slides
 * into place. Submitting the passcode runs verifyPasscode, which swaps the key, lock and progress
 * indicators and calls the server. Errors replace the instructions text for five seconds through a
 * runnable posted on the background view.
 */
package com.jalmetor.mask.chatroom.channels;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.media.BlurUtil;

import java.util.Locale;

import org.json.JSONObject;

public class EnterChannelPasscodeFragment extends DialogFragment {

    /**
     * Posted on mBackground to hide the error text; mIsScheduled stays true from scheduling until
     * it runs, so showErrorPrompt can tell the error is already on screen and only extend its
     * timer.
     */
    private class DisplayErrorPromptRunnable implements Runnable {

        boolean mIsScheduled;

        @Override
        public void run() {
            hideErrorPrompt();
            mIsScheduled = false;
        }

    }

    /**
     * onPasscodeCancel fires when the background is tapped, and onPasscodeSuccess fires with the
     * entered text after the server accepts it; both are followed by dismiss().
     */
    public interface EnterChannelPasscodeListener {
        void onPasscodeCancel ();
        void onPasscodeSuccess (String passcode);
    }

    ImageView mBackground;
    ImageView mLockImage;
    ImageView mKeyImage;
    ImageView mMaskImage;
    ProgressBar mProgress;
    TextView mPasscode;
    TextView mInstructions;
    TextView mErrorPrompt;

    DisplayErrorPromptRunnable mErrorPromptRunnable = new DisplayErrorPromptRunnable();
    EnterChannelPasscodeListener mListener;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside touches do not close the dialog, so it ends only through a background
        // tap or a verified passcode.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        // When the host activity is nested in a parent activity, the dialog is built on the parent
        // instead.
        Activity owningActivity = (getActivity().getParent() != null ? getActivity().getParent() : getActivity());
        Dialog dialog = new Dialog(owningActivity, R.style.NonFloatingDimDisabledFullscreenDialog);
        dialog.setContentView(createAndInitDialogView(owningActivity));
        return dialog;
    }

    private View createAndInitDialogView (Context context) {
        View root = View.inflate(context, R.layout.enter_channel_passcode, null);
        mBackground = (ImageView)root.findViewById(R.id.background);
        mMaskImage = (ImageView)root.findViewById(R.id.image);
        mPasscode = (TextView)root.findViewById(R.id.passcode);
        mLockImage = (ImageView)root.findViewById(R.id.lock);
        mKeyImage = (ImageView)root.findViewById(R.id.key);
        mProgress = (ProgressBar)root.findViewById(R.id.progress);
        mInstructions = (TextView)root.findViewById(R.id.main_instructions);
        mErrorPrompt = (TextView)root.findViewById(R.id.error);
        return root;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureViews();
        // The dialog content stays invisible until onStart has a blurred background ready to show
        // behind it.
        updateDialogVisibility(false);
    }

    private void configureViews () {
        mBackground.setOnClickListener((view) -> {
            if (mListener != null)
                mListener.onPasscodeCancel();
            dismiss();
        });

        // Start the mask off its resting place so it can slide in once the dialog is shown
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mMaskImage.getLayoutParams();
        // For example, a 100 px wide mask with a 16 px end margin is shifted 116 px right, and its
        // height plus top margin moves it up by the same kind of sum, so it can animate back to
        // 0,0.
        mMaskImage.setTranslationX(lp.width + lp.getMarginEnd());
        mMaskImage.setTranslationY(-(lp.height + lp.topMargin));

        mPasscode.setTransformationMethod(new PasswordTransformationMethod());
        // Every editor action is consumed by returning true, but only the Done action submits the
        // passcode.
        mPasscode.setOnEditorActionListener((v, buttonId, event) -> {
            if (buttonId == EditorInfo.IME_ACTION_DONE)
                verifyPasscode();
            return true;
        });

        mKeyImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mLockImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // Initial state shows the key fully opaque, hides the lock, and hides the progress bar.
        updateHintSymbolsVisibility(1, 0, false, false);

        String prompt;
        Bundle applicableBundle = getArguments();
        // A title passed in the arguments replaces the default instruction text.
        if (applicableBundle != null && applicableBundle.getString("com.jalmetor.EXTRA_TAG_TITLE") != null)
            prompt = applicableBundle.getString("com.jalmetor.EXTRA_TAG_TITLE");
        else
            prompt = Application.get().getString(R.string.enter_the_correct_passcode_to_view_messages_in_this_channel);
        mInstructions.setText(prompt);
    }

    @Override
    public void onStart () {
        super.onStart();
        if (getDialog() != null) {
            // After a 50 ms delay the underlying activity is blurred into mBackground with the
            // value 12. Only once that completes are the views shown and the mask slid in. The
            // keyboard is raised 500 ms later, and only if the dialog still exists then.
            getDialog().getWindow().getDecorView().postDelayed(() -> {
                BlurUtil.createUnderlyingBlurredActivityImage(getActivity(), mBackground, 12, done -> {
                    updateDialogVisibility(true);

                    mMaskImage.animate().setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).translationX(0).translationY(0);

                    getDialog().getWindow().getDecorView().postDelayed(() -> {
                        if (getDialog() != null) {
                            InputMethodManager imm = (InputMethodManager)getDialog().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mPasscode, 0);
                        }
                    }, 500);
                });
            }, 50);
        }
    }

    @Override
    public void onDismiss (DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dropping the listener stops a server reply that arrives after dismissal from reaching
        // the caller.
        mListener = null;
    }

    public void setListener (EnterChannelPasscodeListener listener) {
        mListener = listener;
    }

    /**
     * Toggles the container that holds the background rather than the whole window; INVISIBLE
     * keeps the layout measured while hidden.
     */
    private void updateDialogVisibility (boolean visible) {
        ((View)mBackground.getParent()).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void verifyPasscode () {
        // An empty field is rejected locally with an error prompt and no request.
        if (mPasscode.length() == 0) {
            showErrorPrompt(getString(R.string.passcode_cannot_be_empty));
            return;
        }

        // While the request runs, both symbols are hidden and the progress bar is shown.
        updateHintSymbolsVisibility(0, 0, false, true);

        final String passcode = mPasscode.getText().toString();
        // Verification targets whichever channel the coordinator currently has selected.
        ChannelRetrofitClient.getInstance().verifyChannelPasscode(ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId, passcode, new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {

            @Override
            public void onSuccess (TempChannel result) {
                // On success the lock is shown in its selected state before the listener is told
                // and the dialog closes.
                updateHintSymbolsVisibility(0, 1, true, false);
                if (mListener != null)
                    mListener.onPasscodeSuccess(passcode);
                dismiss();
            }

            @Override
            public void onFailure (int statusCode, String message, JSONObject rawResponse) {
                // Three outcomes: with no live activity only the symbols are reset; an unverified
                // email brings back the key and opens the email verification dialog; any other
                // failure shows the server message, or a generic one when it is empty, lowercased
                // with US rules.
                if (!ActivityUtil.isActivityPresent(getActivity())) {
                    updateHintSymbolsVisibility(0, 0, false, false);
                } else if (statusCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                    updateHintSymbolsVisibility(1, 0, false, false);
                    AccountVerificationHelper.showSendEmailVerificationDialog(getActivity().getFragmentManager(), null, null);
                } else {
                    showErrorPrompt((TextUtils.isEmpty(message) ? Application.get().getString(R.string.error_something_went_wrong_try_again_later) : message).toLowerCase(Locale.US));
                }
            }

        });
    }

    private void updateHintSymbolsVisibility (float openLockAlpha, float lockAlpha, boolean lockSelected, boolean progressVisible) {
        // Running animations are cancelled first so a fade started by hideErrorPrompt cannot
        // overwrite these alphas afterwards.
        mKeyImage.animate().cancel();
        mKeyImage.setAlpha(openLockAlpha);
        mLockImage.animate().cancel();
        mLockImage.setAlpha(lockAlpha);
        mLockImage.setSelected(lockSelected);
        mProgress.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
    }

    private void showErrorPrompt (String message) {
        mErrorPrompt.setText(message);
        mLockImage.setSelected(false);
        updateHintSymbolsVisibility(0, 1, false, false);

        // If an error is already on screen, only the text and the five-second timer are refreshed,
        // with no second fade.
        if (mErrorPromptRunnable.mIsScheduled) {
            scheduleErrorPromptDismissal();
            return;
        }

        scheduleErrorPromptDismissal();
        prepareTextForErrorAnimation(true);
        long duration = Resources.getSystem().getInteger(android.R.integer.config_longAnimTime);
        mInstructions.animate().setDuration(duration).alpha(0);
        mErrorPrompt.animate().setDuration(duration).alpha(1);
    }

    private void hideErrorPrompt () {
        updateHintSymbolsVisibility(0, 1, false, false);
        // Alphas are reset to the error-showing state so the fade back to the instructions starts
        // from known values, and the key fades in as the lock fades out.
        prepareTextForErrorAnimation(false);
        long duration = Resources.getSystem().getInteger(android.R.integer.config_longAnimTime);
        mInstructions.animate().setDuration(duration).alpha(1);
        mErrorPrompt.animate().setDuration(duration).alpha(0);
        mKeyImage.animate().setDuration(duration).alpha(1);
        mLockImage.animate().setDuration(duration).alpha(0);
    }

    /**
     * Sets both text views visible with the starting alphas for a crossfade: true starts
     * instructions at 1 and the error at 0, false starts them the other way round.
     */
    private void prepareTextForErrorAnimation (boolean showErrorText) {
        mInstructions.setVisibility(View.VISIBLE);
        mInstructions.setAlpha(showErrorText ? 1 : 0);
        mErrorPrompt.setVisibility(View.VISIBLE);
        mErrorPrompt.setAlpha(showErrorText ? 0 : 1);
    }

    private void scheduleErrorPromptDismissal () {
        // Any pending hide is removed first, so at most one is queued and each new error restarts
        // the full 5000 ms countdown.
        mBackground.removeCallbacks(mErrorPromptRunnable);
        mErrorPromptRunnable.mIsScheduled = true;
        mBackground.postDelayed(mErrorPromptRunnable, 5 * 1000);
    }

}
