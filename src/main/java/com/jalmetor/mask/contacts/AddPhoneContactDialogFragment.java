/*
 * Shows a small dialog for sending a friend request to one entity, which is passed in the fragment
 * arguments. Setup depends on lifecycle order: onCreate records the signed-in account's entity id
 * and starts in MODE_CONFIRM, onCreateView inflates the layout and wires the buttons, and
 * onActivityCreated reads the entity and fills the views. The positive button sends the request
 * through ContactRetrofitClient. On success, the entity's relationship states are updated in
 * place, an optional RelationshipStateListener receives the old and new states, a request
 * notification is sent, and the view switches to MODE_DONE.
 */
package com.jalmetor.mask.contacts;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.ActivityUtil;

import java.util.Locale;

import org.json.JSONObject;

/**
 * A two-step dialog. MODE_CONFIRM offers to send a friend request to the entity passed as
 * "com.jalmetor.EXTRA_ENTITY". After a successful request it switches to MODE_DONE, where the
 * positive button only dismisses.
 */
public class AddPhoneContactDialogFragment extends DialogFragment{
    /**
     * Entity read from the arguments; createRelationship overwrites its two relationship state
     * fields in place with the server's values.
     */
    TempEntity mOtherEntity;
    /**
     * Optional; when it is null, state changes are not reported to anyone.
     */
    RelationshipStateListener mRelationshipStateListener;

    View mContentView;
    UpdatableButton mConfirmButton;
    TextView mDecline;

    TextView mTitle;
    ImageView mImage;
    TextView mStatus;

    /**
     * Decides both which texts are shown and what the positive button does.
     */
    InputMode mInputMode;
    /**
     * The signed-in account's entity id, captured once in onCreate and compared with
     * mOtherEntity.mId to block requests to oneself.
     */
    long mEntityId;

    private enum InputMode {
        MODE_CONFIRM,
        MODE_DONE
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEntityId = AccountManager.getInstance().getEntityId();
        // Always starts in the confirm step, because the mode is set here regardless of
        // savedInstanceState. A recreated fragment therefore starts over in MODE_CONFIRM.
        mInputMode = InputMode.MODE_CONFIRM;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog content comes from here, so onCreateDialog only has to adjust the window.
        return createAndInitDialogView(inflater.getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Removes the platform title bar, because the layout has its own title view. The window
        // feature must be requested before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private View createAndInitDialogView(Context context){
        // Inflated with a null parent, so no container layout params are applied; the dialog
        // attaches the view afterwards.
        mContentView = View.inflate(context, R.layout.dialog_add_phone_contact, null);

        // Bind cancel button
        View exitButton = mContentView.findViewById(R.id.ex);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Bind confirm button
        mConfirmButton = (UpdatableButton) mContentView.findViewById(R.id.bttn_positive);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPositiveClicked(view);
            }
        });

        // Bind decline button
        mDecline = (TextView) mContentView.findViewById(R.id.bttn_negative);
        mDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNegativeClicked(view);
            }
        });

        mTitle = (TextView) mContentView.findViewById(R.id.title);
        mImage = (ImageView) mContentView.findViewById(R.id.image);
        mStatus = (TextView) mContentView.findViewById(R.id.status);

        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read here because the views exist by now and bindEntity fills them. The arguments must
        // be set and hold the entity under this key, since bindEntity reads its image and name.
        mOtherEntity = getArguments().getParcelable("com.jalmetor.EXTRA_ENTITY");
        bindEntity();
    }

    // ---------------------------------------------Bind View Functions-------------------------------------------------//
    public void bindEntity(){
        // Loads the entity's image as a bitmap into mImage, showing the stock photo until it
        // arrives.
        GlideApp.with(this)
                .asBitmap()
                .load(mOtherEntity.mImage)
                .placeholder(R.drawable.mask_stock_photo)
                .roundedCenterCrop(70.0F)
                .into(mImage);

        modifyStatusAndButtons();
    }

    private void modifyStatusAndButtons(){
        // Each mode sets the title, status and button labels. MODE_CONFIRM makes the decline
        // button visible again, while MODE_DONE hides it with INVISIBLE, which keeps its space so
        // the layout does not shift.
        switch (mInputMode){
            case MODE_CONFIRM:
                // Lower-cased with the device's default locale; for example, a full name of "FULL
                // NAME" shows as "full name".
                mTitle.setText(mOtherEntity.getFullName().toLowerCase(Locale.getDefault()));
                mStatus.setText(R.string.send_friend_request_question);
                mConfirmButton.setText(R.string.bttn_yes_lower);
                mDecline.setVisibility(View.VISIBLE);
                mDecline.setText(R.string.bttn_no_lower);
                break;

            case MODE_DONE:
                mTitle.setText(R.string.request_sent);
                mStatus.setText(R.string.awaiting_confirmation);
                mConfirmButton.setText(R.string.bttn_done_lower);
                mDecline.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public void setRelationshipStateListener(RelationshipStateListener relationshipStateListener){
        mRelationshipStateListener = relationshipStateListener;
    }

    // ---------------------------------------------Button Click Handlers-------------------------------------------------//

    /**
     * Creates a relationship between this mask user and the phone contact when the
     * user clicks the accept button in the first state
     */
    public void createRelationship(){
        // Stops before any network call when the other entity is the signed-in account itself.
        if(mEntityId == mOtherEntity.mId){
            Toast.makeText(getActivity(), R.string.error_self_request, Toast.LENGTH_LONG).show();
            return;
        }

        // Disabling the button while the request is in flight stops a second tap from sending a
        // duplicate request. Both callbacks enable it again.
        mConfirmButton.setEnabled(false);
        mConfirmButton.startUpdatingText(getString(R.string.sending));

        ContactRetrofitClient.getInstance().createRelationship(mEntityId, mOtherEntity.mId, mOtherEntity.mPhoneNumber, new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                mConfirmButton.stopUpdatingText();

                // The old states are captured before being overwritten, so the listener gets both
                // the before and after values.
                final int oldMyRelationshipState = mOtherEntity.mMyRelationshipState;
                final int oldTheirRelationshipState = mOtherEntity.mTheirRelationshipState;

                JSONObject relationshipJson = response.optJSONObject("relationship");
                // Missing keys in the relationship object read as 0 through optInt.
                mOtherEntity.mMyRelationshipState = relationshipJson.optInt("my_state");
                mOtherEntity.mTheirRelationshipState = relationshipJson.optInt("their_state");

                if(mRelationshipStateListener != null){
                    mRelationshipStateListener.onRelationshipStateChanged(oldMyRelationshipState, oldTheirRelationshipState, mOtherEntity.mMyRelationshipState, mOtherEntity.mTheirRelationshipState);
                }

                // The notification is sent without waiting for or checking its result.
                notifyContact();

                // Switching mode turns the positive button into a plain dismiss, so further taps
                // cannot send the request again.
                mInputMode = InputMode.MODE_DONE;
                modifyStatusAndButtons();

                mConfirmButton.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, String response, JSONObject errorResponse) {
                mConfirmButton.stopUpdatingText();
                mConfirmButton.setEnabled(true);

                // The verification dialog is shown only while the activity is still present, since
                // it needs this fragment's manager. In every other case, including other status
                // codes, a toast is shown instead.
                if(ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED){
                    AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                }else{
                    // Uses the application context, so the toast can still appear after the
                    // dialog's activity is gone. It shows the server's response text when that is
                    // non-empty, and a generic error string otherwise.
                    Toast.makeText(Application.get(), (TextUtils.isEmpty(response)) ? Application.get().getString(R.string.error_could_not_send_friend_request) : response, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void notifyContact(){
        NotificationRetrofitClient.getInstance().notifyContact(mOtherEntity.mId, "request");
    }

    /**
     * The same button sends the request in MODE_CONFIRM and closes the dialog in MODE_DONE.
     */
    public void onPositiveClicked(View view){
        switch (mInputMode){
            case MODE_CONFIRM:
                createRelationship();
                break;

            case MODE_DONE:
                dismiss();
                break;
        }
    }

    /**
     * Both modes dismiss, though in MODE_DONE the decline button is invisible and so cannot
     * receive taps.
     */
    public void onNegativeClicked(View view){
        switch (mInputMode){
            case MODE_CONFIRM:
            case MODE_DONE:
                dismiss();
                break;
        }
    }
}
