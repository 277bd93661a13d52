/*
 * Dialog that takes the user through unfriending or blocking another entity in three steps:
 * choose, confirm and done. mRemoveMode holds the current step and mRelationshipRemovalFlag holds
 * the chosen action. Each button handler changes these and calls modifyStatusAndButtons, which
 * redraws the texts and visibilities. Confirming calls the contact server; only on success does it
 * apply the local change through RelationshipHelper and move to the done step. A failure leaves
 * the step unchanged so the user can retry. The entity comes from the fragment arguments and is
 * read in onActivityCreated, after the views exist.
 */
package com.jalmetor.mask.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.ActivityUtil;

import org.json.JSONObject;

public class RemoveContactDialogFragment extends DialogFragment {
    private enum RemoveMode {
        MODE_CHOOSE,
        MODE_CONFIRM,
        MODE_DONE
    }

    UpdatableButton mConfirmButton;
    TextView mDecline;
    View mBlockButton;
    TextView mTitle;
    ImageView mImage;
    TextView mStatus;

    TempEntity mOtherEntity;
    long mEntityId;

    RemoveMode mRemoveMode;
    /**
     * Holds either Constants.RELA_FLAG_PERSONAL or RELA_FLAG_BLOCKED. It is set before entering
     * the confirm step and read both when confirming and when picking the done title.
     */
    int mRelationshipRemovalFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current user's id, passed as the first argument to removeRelationship.
        mEntityId = AccountManager.getInstance().getEntityId();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity parentActivity;
        Dialog dialog;

        // When the host activity is embedded in a parent activity, the dialog is built on the
        // parent instead.
        if (getActivity().getParent() != null) {
            parentActivity = getActivity().getParent();
        } else {
            parentActivity = getActivity();
        }

        dialog = new Dialog(parentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(createAndInitDialogView(parentActivity));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private View createAndInitDialogView(Context context) {
        View dialogView = View.inflate(context, R.layout.dialog_contact_remove, null);

        // The close icon dismisses the dialog in any step.
        dialogView.findViewById(R.id.ex).setOnClickListener(v -> dismiss());

        mConfirmButton = (UpdatableButton) dialogView.findViewById(R.id.bttn_positive);
        mConfirmButton.setOnClickListener(this::onPositiveClicked);

        mDecline = (TextView) dialogView.findViewById(R.id.bttn_negative);
        mDecline.setOnClickListener(this::onNegativeClicked);

        mBlockButton = dialogView.findViewById(R.id.block);
        mBlockButton.setOnClickListener(this::onBlockTapped);

        mTitle = (TextView) dialogView.findViewById(R.id.title);
        mImage = (ImageView) dialogView.findViewById(R.id.image);
        mStatus = (TextView) dialogView.findViewById(R.id.status);

        return dialogView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog has built the views, so mImage and the text views exist when
        // setPotentialEntity fills them. The arguments must hold the entity under this key,
        // because setPotentialEntity dereferences it at once.
        setPotentialEntity((TempEntity) getArguments().getParcelable("com.jalmetor.EXTRA_ENTITY"));
    }

    private void setPotentialEntity(TempEntity tempEntity) {
        mOtherEntity = tempEntity;
        // Every new entity restarts at the choose step.
        mRemoveMode = RemoveMode.MODE_CHOOSE;

        // The image path is appended to the media base from Constants, and the stock photo shows
        // until the image loads.
        GlideApp.with(RemoveContactDialogFragment.this).asBitmap().load(Constants.mediaUrl("https://media.example/mask/") + mOtherEntity.mImage)
                .placeholder(R.drawable.mask_stock_photo).roundedCenterCrop(70.0F).into(mImage);

        modifyStatusAndButtons();
    }

    private void modifyStatusAndButtons() {
        switch (mRemoveMode) {
            case MODE_CHOOSE:
                mTitle.setText(R.string.remove_friend);
                mStatus.setText(mOtherEntity.getFullName());
                mConfirmButton.setText(R.string.bttn_unfriend);

                mDecline.setVisibility(View.VISIBLE);
                mDecline.setText(R.string.bttn_cancel_lower);
                break;
            case MODE_CONFIRM:
                mStatus.setText(R.string.are_you_sure_question);
                mConfirmButton.setText(R.string.bttn_yes_lower);

                mDecline.setVisibility(View.VISIBLE);
                mDecline.setText(R.string.bttn_no_lower);
                break;
            case MODE_DONE:
                // The done title depends on which action ran: the personal flag shows unfriended,
                // and any other value shows blocked.
                mTitle.setText(mRelationshipRemovalFlag == Constants.RELA_FLAG_PERSONAL ? R.string.unfriended :
                        R.string.blocked);
                mStatus.setText(mOtherEntity.getFullName());
                mConfirmButton.setText(R.string.bttn_done_lower);

                mDecline.setVisibility(View.INVISIBLE);
                break;
        }

        // The block link shows only in the choose step. The two addRule calls set one alignment on
        // the decline button and clear the other, since 0 removes a rule. For example, in confirm
        // the decline button is centered rather than right-aligned.
        boolean isBlockVisible = mRemoveMode == RemoveMode.MODE_CHOOSE;
        mBlockButton.setVisibility(isBlockVisible ? View.VISIBLE : View.GONE);
        ((RelativeLayout.LayoutParams) mDecline.getLayoutParams()).addRule(isBlockVisible ? RelativeLayout.ALIGN_PARENT_RIGHT
                : RelativeLayout.CENTER_HORIZONTAL);
        ((RelativeLayout.LayoutParams) mDecline.getLayoutParams()).addRule(isBlockVisible ? RelativeLayout.CENTER_HORIZONTAL
                : RelativeLayout.ALIGN_PARENT_RIGHT, 0);
    }

    public void unfriendEntity() {
        // The button stays disabled, showing progress text, until the server answers, so repeated
        // taps cannot send a second request.
        mConfirmButton.setEnabled(false);
        mConfirmButton.startUpdatingText(getString(R.string.unfriending));
        ContactRetrofitClient.getInstance().removeRelationship(mEntityId, mOtherEntity.getId(),
                8, new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        mConfirmButton.stopUpdatingText();
                        // On success, a "remove" notification is requested for the other entity
                        // and the dialog moves to done. The local contact is then updated with the
                        // id from the response's contact object, not mOtherEntity.
                        notifyContact();

                        mRemoveMode = RemoveMode.MODE_DONE;
                        modifyStatusAndButtons();

                        RelationshipHelper.removeContact(new TempEntity(object.optJSONObject("contact")).getId());
                        mConfirmButton.setEnabled(true);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, JSONObject errorJson) {
                        mConfirmButton.stopUpdatingText();
                        // The step is still confirm, so the redraw restores its texts and the user
                        // can retry.
                        modifyStatusAndButtons();
                        mConfirmButton.setEnabled(true);

                        // An unverified email opens the verification dialog, but only while the
                        // activity is present. Every other failure, and that one without an
                        // activity, shows a toast with the server message or a fallback string.
                        if (ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                            AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);

                        } else {
                            Toast.makeText(Application.get(), TextUtils.isEmpty(errorMessage)
                                    ? Application.get().getString(R.string.error_could_not_unfriend) : errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    public void blockEntity() {
        mConfirmButton.setEnabled(false);
        mConfirmButton.startUpdatingText(getString(R.string.blocking));
        ContactRetrofitClient.getInstance().blockUser(mOtherEntity.getId(), new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject object) {
                // Unlike unfriending, no notification is requested here, and the local block uses
                // mOtherEntity's id.
                mConfirmButton.stopUpdatingText();

                mRemoveMode = RemoveMode.MODE_DONE;
                modifyStatusAndButtons();

                RelationshipHelper.blockContact(mOtherEntity.getId());
                mConfirmButton.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, String errorMessage, JSONObject errorJson) {
                mConfirmButton.stopUpdatingText();
                modifyStatusAndButtons();
                mConfirmButton.setEnabled(true);

                if (ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                    AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);

                } else {
                    Toast.makeText(Application.get(), TextUtils.isEmpty(errorMessage)
                            ? Application.get().getString(R.string.error_could_not_block) : errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void notifyContact() {
        NotificationRetrofitClient.getInstance().notifyContact(mOtherEntity.getId(), "remove");
    }

    /**
     * Positive button: in choose it selects unfriend and asks for confirmation, in confirm it runs
     * the chosen action, and in done it closes the dialog.
     */
    public void onPositiveClicked(View view) {
        switch (mRemoveMode) {
            case MODE_CHOOSE:
                mRelationshipRemovalFlag = Constants.RELA_FLAG_PERSONAL;

                mRemoveMode = RemoveMode.MODE_CONFIRM;
                modifyStatusAndButtons();
                break;

            case MODE_CONFIRM:
                if (mRelationshipRemovalFlag == Constants.RELA_FLAG_PERSONAL) {
                    unfriendEntity();

                } else {
                    blockEntity();
                }

                break;

            case MODE_DONE:
                dismiss();
                break;
        }
    }

    public void onBlockTapped(View view) {
        // Block jumps straight to confirm with the blocked flag, so the next positive click calls
        // blockEntity.
        mRelationshipRemovalFlag = Constants.RELA_FLAG_BLOCKED;

        mRemoveMode = RemoveMode.MODE_CONFIRM;
        modifyStatusAndButtons();
    }

    public void onNegativeClicked(View view) {
        // Negative button: in choose it cancels, and in confirm it returns to choose. There is no
        // MODE_DONE case, and the button is invisible in that step.
        switch (mRemoveMode) {
            case MODE_CHOOSE:
                dismiss();
                break;

            case MODE_CONFIRM:
                mRemoveMode = RemoveMode.MODE_CHOOSE;
                modifyStatusAndButtons();
                break;
        }
    }
}
