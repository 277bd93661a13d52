/*
 * Shows one pending contact request in a dialog and lets the user accept it, decline it, read the
 * introduction message, or move on to the next pending contact. The entity and its list position
 * come from the arguments on first creation, or from saved state after that. bindToContact turns
 * the relationship flag bits into a RequestMode, and modifyStatusAndButtons redraws the status
 * text, button labels and "Why?" link from that mode. Both buttons change meaning with the mode,
 * so their click handlers switch on mCurrentRequestMode. confirmRelationship sends the answer to
 * the server and moves the dialog to WAIT or DONE. setEntityIndexer must be called before WAIT or
 * DONE is drawn, because those modes read the contact count from the indexer.
 */
package com.jalmetor.mask.contacts;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.library.helper.AnimationHelper;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Contact;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.notifications.NotificationManager;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.util.ActivityUtil;

import org.json.JSONObject;

public class FriendRequestDialogFragment extends DialogFragment {

    /**
     * ACTION offers accept or decline, and CONFIRM asks the user to confirm a decline. WAIT and
     * DONE show the result with Done and Next buttons. REASON shows the introduction message until
     * it is closed, which restores the mode saved in mPreviousRequestMode.
     */
    private enum RequestMode {
        MODE_ACTION,
        MODE_WAIT,
        MODE_CONFIRM,
        MODE_REASON,
        MODE_DONE
    }

    UpdatableButton mConfirmButton;
    TextView mName;
    TextView mMessage;
    TextView mStatus;
    TextView mReason;
    TextView mDecline;
    ImageView mImage;
    ImageView mImageDecline;

    /**
     * These keys are written in onSaveInstanceState and read back in onCreate whenever a saved
     * state exists.
     */
    private final String INSTANCE_PENDING_FRIEND = "pending_friend";
    private final String INSTANCE_ENTITY_INDEX = "entity_index";
    RequestMode mCurrentRequestMode;
    /**
     * Set only when the REASON view opens, and restored into mCurrentRequestMode when it closes.
     */
    RequestMode mPreviousRequestMode;
    /**
     * Supplies the pending contacts that the Next button steps through, using indices from 0 to
     * getPotentialContactCount() - 1.
     */
    interface EntityIndexer {
        TempAnonymousEntity getEntityAtIndex(int index);
        int getPotentialContactCount();
    }
    EntityIndexer mEntityIndexer;
    /**
     * This is the position of mPendingFriend in the indexer's list, and it is kept in step with
     * mPendingFriend by setCurrentPendingFriend.
     */
    int mPotentialContactIndex;
    TempAnonymousEntity mPendingFriend;
    long mEntityId;
    String mCurrQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEntityId = AccountManager.getInstance().getEntityId();
        Bundle args = getArguments();
        // Saved state takes priority so that a contact reached through Next survives recreation.
        // The arguments are still read below for the query, so getArguments() must return a
        // bundle.
        if (savedInstanceState == null) {
            mPendingFriend = args.getParcelable("com.jalmetor.EXTRA_ENTITY");
            mPotentialContactIndex = args.getInt("com.jalmetor.EXTRA_TRIGGER_VIEW_ID");
        } else {
            mPendingFriend = savedInstanceState.getParcelable(INSTANCE_PENDING_FRIEND);
            mPotentialContactIndex = savedInstanceState.getInt(INSTANCE_ENTITY_INDEX);
        }
        mCurrQuery = args.getString("com.jalmetor.EXTRA_SEARCH_QUERY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createAndInitDialogView(inflater.getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar. Both the back key and a tap outside the dialog close it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private View createAndInitDialogView(Context context) {
        // Inflates the layout and wires the close, confirm, reason and decline views. The faded
        // decline image starts at half opacity and is shown only after a decline.
        View view = View.inflate(context, R.layout.dialog_contact_add, null);

        view.findViewById(R.id.ex).setOnClickListener(v -> dismiss());

        mConfirmButton = (UpdatableButton)view.findViewById(R.id.bttn_positive);
        mConfirmButton.setOnClickListener(v -> onConfirmOrDoneClicked(v));

        mReason = (TextView)view.findViewById(R.id.reason);
        mReason.setOnClickListener(v -> onReasonClicked(v));

        mDecline = (TextView)view.findViewById(R.id.decline);
        mDecline.setOnClickListener(v -> onDeclineOrNextClicked(v));

        mName = (TextView)view.findViewById(R.id.name);
        mImage = (ImageView)view.findViewById(R.id.image);
        mImageDecline = (ImageView)view.findViewById(R.id.invalid);
        mImageDecline.setAlpha(.5f);

        mMessage = (TextView)view.findViewById(R.id.message);
        // Lets the message text scroll when it is longer than the view can show.
        mMessage.setMovementMethod(new ScrollingMovementMethod());
        mStatus = (TextView)view.findViewById(R.id.status);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding waits until this callback because the view fields are assigned in onCreateView.
        // With no entity there is nothing to show, so the dialog closes.
        if (mPendingFriend == null) {
            dismiss();
        } else {
            bindToContact();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(INSTANCE_PENDING_FRIEND, mPendingFriend);
        outState.putInt(INSTANCE_ENTITY_INDEX, mPotentialContactIndex);
    }

    private void bindToContact() {
        // Loads the name and photo, hides the declined marker, and picks the mode from the flag
        // bits. For example, state 0x22 has bit 1 clear and bit 2 set, so it gives MODE_ACTION.
        mName.setText(mPendingFriend.getFullName());
        GlideApp.with(this).asBitmap()
                .load(Constants.mediaUrl("https://photos.example/") + mPendingFriend.mImage)
                .placeholder(R.drawable.mask_stock_photo)
                .roundedCenterCrop(70.0f)
                .into(mImage);
        mImageDecline.setVisibility(View.GONE);

        // How should the buttons be setup?
        if ((mPendingFriend.mMyRelationshipState & 1) > 0) {
            // Bit 1 is checked first, so it wins over bits 2 and 0x20. If none of these bits is
            // set, the mode keeps its previous value, or becomes DONE when it has none.
            mCurrentRequestMode = RequestMode.MODE_WAIT;
        }
        else if ((mPendingFriend.mMyRelationshipState & 2) > 0 ||
                 (mPendingFriend.mMyRelationshipState & 0x20) > 0) {
            mCurrentRequestMode = RequestMode.MODE_ACTION;
        }
        else if (mCurrentRequestMode == null) {
            mCurrentRequestMode = RequestMode.MODE_DONE;
        }

        modifyStatusAndButtons();
    }

    private void modifyStatusAndButtons() {
        // Redraws everything from mCurrentRequestMode alone, so every transition sets the mode
        // first and then calls this method. REASON leaves mStatus unchanged.
        switch (mCurrentRequestMode) {
            case MODE_ACTION:
                mStatus.setText(R.string.wants_to_be_friends);
                mConfirmButton.setText(R.string.accept);
                mDecline.setVisibility(View.VISIBLE);
                mDecline.setText(R.string.decline);
                break;
            case MODE_WAIT:
                // In WAIT, the text depends on bit 0x20 of the other side's state, not of this
                // side's state.
                mStatus.setText((mPendingFriend.mTheirRelationshipState & 0x20) > 0 ?
                        R.string.has_yet_to_accept : R.string.awaiting_confirmation);
                mConfirmButton.setText(R.string.bttn_done_lower);
                // INVISIBLE rather than GONE keeps the button's space in the layout. Next is
                // offered only when there are at least two pending contacts.
                mDecline.setVisibility(mEntityIndexer.getPotentialContactCount() > 1 ?
                        View.VISIBLE : View.INVISIBLE);
                mDecline.setText(R.string.bttn_next_lower);
                break;
            case MODE_CONFIRM:
                mStatus.setText(R.string.are_you_sure_question);
                mConfirmButton.setText(R.string.bttn_yes_lower);
                mDecline.setVisibility(View.VISIBLE);
                mDecline.setText(R.string.bttn_no_lower);
                break;
            case MODE_REASON:
                mConfirmButton.setText(R.string.bttn_ok_lower);
                mDecline.setVisibility(View.INVISIBLE);
                break;
            case MODE_DONE:
                // Unlike the bit tests above, this compares the whole state to RELA_FLAG_DECLINED.
                mStatus.setText(mPendingFriend.mMyRelationshipState != Constants.RELA_FLAG_DECLINED ?
                        R.string.is_now_your_friend : R.string.has_been_declined);
                mConfirmButton.setText(R.string.bttn_done_lower);
                mDecline.setVisibility(mEntityIndexer.getPotentialContactCount() > 1 ?
                        View.VISIBLE : View.INVISIBLE);
                mDecline.setText(R.string.bttn_next_lower);
                break;
        }

        // Should the "Why?" text view be shown?
        boolean show =
                mCurrentRequestMode != RequestMode.MODE_DONE &&
                mCurrentRequestMode != RequestMode.MODE_REASON &&
                mCurrentRequestMode != RequestMode.MODE_WAIT &&
                ((mPendingFriend.mMyRelationshipState & 0x20) > 0 ||
                 (mPendingFriend.mTheirRelationshipState & 0x20) > 0);
        // show is true only in ACTION or CONFIRM when either side's state has bit 0x20 set. For
        // example, MODE_ACTION with this side's state at 0x22 shows the link.
        mReason.setVisibility(show ? View.VISIBLE : View.GONE);

        // Change the gravities for the "decline" button so that if there is a "Why?" button available
        // then show at the right side. Otherwise center.
        ((RelativeLayout.LayoutParams) mDecline.getLayoutParams()).addRule(show ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.CENTER_HORIZONTAL);
        ((RelativeLayout.LayoutParams) mDecline.getLayoutParams()).addRule(show ? RelativeLayout.CENTER_HORIZONTAL : RelativeLayout.ALIGN_PARENT_RIGHT, 0);
    }

    private void setCurrentPendingFriend(int index, TempAnonymousEntity entity) {
        mPotentialContactIndex = index;
        mPendingFriend = entity;
    }

    private void setAndBindCurrentPendingFriend(int index, TempAnonymousEntity entity) {
        setCurrentPendingFriend(index, entity);
        bindToContact();
    }

    public void setEntityIndexer(EntityIndexer indexer) {
        mEntityIndexer = indexer;
    }

    public void onConfirmOrDoneClicked(View v) {
        // CONFIRM can only be reached from Decline, so its Yes button sends a decline, while
        // ACTION's button sends an accept. WAIT and DONE simply close the dialog.
        switch (mCurrentRequestMode) {
            case MODE_ACTION:
                confirmRelationship(true);
                break;
            case MODE_CONFIRM:
                confirmRelationship(false);
                break;
            case MODE_REASON:
                onReasonClicked(mReason);
                break;
            case MODE_WAIT:
            case MODE_DONE:
                dismiss();
                break;
        }
    }

    public void onDeclineOrNextClicked(View v) {
        // Decline first asks for confirmation, and No returns to ACTION. In WAIT and DONE the same
        // button acts as Next. REASON does nothing here, and the button is hidden in that mode.
        switch (mCurrentRequestMode) {
            case MODE_ACTION:
                mCurrentRequestMode = RequestMode.MODE_CONFIRM;
                modifyStatusAndButtons();
                break;
            case MODE_CONFIRM:
                mCurrentRequestMode = RequestMode.MODE_ACTION;
                modifyStatusAndButtons();
                break;
            case MODE_WAIT:
            case MODE_DONE:
                if (mEntityIndexer != null) {
                    // Wraps around at the end of the list. With three contacts, index 2 goes to 0
                    // and every other index adds one.
                    int index = (mPotentialContactIndex + 1 == mEntityIndexer.getPotentialContactCount()) ?
                            0 : mPotentialContactIndex + 1;
                    mPotentialContactIndex = index;
                    // The new entity's flags choose its mode. If it has none of bits 1, 2 or 0x20,
                    // the current WAIT or DONE mode carries over.
                    setAndBindCurrentPendingFriend(index, mEntityIndexer.getEntityAtIndex(index));
                    modifyStatusAndButtons();
                }
                break;
        }
    }


    public void onReasonClicked(View v) {
        // The container is mMessage's grandparent. If it is visible the message view closes;
        // otherwise it opens.
        final View messageContainer = (View)mMessage.getParent().getParent();
        boolean hideMessage = messageContainer.getVisibility() == View.VISIBLE;
        Animation animation = hideMessage ?
                AnimationHelper.createVerticalSlideOut(false, 150) :
                AnimationHelper.createVerticalSlideIn(true, 150);

        if (hideMessage) {
            animation.setAnimationListener(new AnimationHelper.BaseAnimationListener() {
                @Override public void onAnimationEnd(Animation animation) {
                    messageContainer.setVisibility(View.INVISIBLE);
                }
            });
        }

        mName.setText(hideMessage ? mPendingFriend.getFullName() : mPendingFriend.mIntroducerName);

        if (hideMessage) {
            mMessage.setText("");
            // Closing restores the contact's name and the mode that was active before REASON
            // opened.
            mCurrentRequestMode = mPreviousRequestMode;
        } else {
            // mIntroductionMessage must not be null. An empty message is replaced by the default
            // introduction text.
            mMessage.setText(mPendingFriend.mIntroductionMessage.isEmpty() ?
                    getString(R.string.introduce_default_message) :
                    mPendingFriend.mIntroductionMessage);
            mPreviousRequestMode = mCurrentRequestMode;
            mCurrentRequestMode = RequestMode.MODE_REASON;
        }

        modifyStatusAndButtons();

        // The container is made visible in both directions so the animation can be drawn. A
        // slide-out hides it again in its end listener.
        messageContainer.setVisibility(View.VISIBLE);
        messageContainer.startAnimation(animation);
    }

    public void confirmRelationship(boolean success) {
        // true accepts the request and false declines it. The button stays disabled and shows the
        // updating text until one of the callbacks runs.
        mConfirmButton.setEnabled(false);
        mConfirmButton.startUpdatingText(Application.get().getString(R.string.updating));
        ContactRetrofitClient.getInstance().confirmRelationship(mPendingFriend.mId, success, new RetrofitResponseHandlers.GenericResponseHandler<TempAnonymousEntity>() {
            @Override
            public void onSuccess(TempAnonymousEntity entity) {
                mPendingFriend = entity;

                // A personal state means the accept went through, so the contact is stored locally
                // and told about it. Otherwise only the states of any local copy are refreshed.
                if (entity.mMyRelationshipState == Constants.RELA_FLAG_PERSONAL) {
                    RelationshipHelper.acceptContact(entity);
                    notifyContact(mPendingFriend.mId);
                } else {
                    Contact contact = Contact.findOneByGlobalId(DatabaseManager.getInstance(), mPendingFriend.mId);
                    if (contact != null) {
                        contact.updateRelationshipStates(entity.mMyRelationshipState, entity.mTheirRelationshipState);
                    }
                }

                // Done once the other side's state is mutual or this side declined; otherwise keep waiting.
                if (mPendingFriend.mTheirRelationshipState != Constants.RELA_FLAG_PERSONAL &&
                        mPendingFriend.mMyRelationshipState != Constants.RELA_FLAG_DECLINED) {
                    mCurrentRequestMode = RequestMode.MODE_WAIT;
                }
                else {
                    // Moving back one means the next Next press, which adds one, returns to this
                    // same position. For example, index 1 becomes 0 here and Next gives 1.
                    mPotentialContactIndex--;
                    mCurrentRequestMode = RequestMode.MODE_DONE;
                }

                // The faded marker over the photo appears after a decline and stays hidden after
                // an accept.
                mImageDecline.setVisibility(success ? View.GONE : View.VISIBLE);

                mConfirmButton.stopUpdatingText();
                modifyStatusAndButtons();
                mConfirmButton.setEnabled(true);

                NotificationManager.get().removeNotificationsInGroup(3);
            }

            @Override
            public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                // The activity may be gone by the time the reply arrives, so the UI is left alone
                // in that case.
                if (!ActivityUtil.isActivityPresent(getActivity()))
                    return;

                mConfirmButton.stopUpdatingText();
                // The mode is unchanged, so the redraw restores the button label that the updating
                // text replaced and the user can try again.
                modifyStatusAndButtons();
                mConfirmButton.setEnabled(true);

                // Email not verified
                if(statusCode == ErrorCodes.EMAIL_NOT_VERIFIED){
                    AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                }
                else {
                    // If the server sent no text, the fallback message names the attempted action
                    // as accept or decline.
                    String message = TextUtils.isEmpty(errorMessage) ? getString(R.string.error_could_not_respond_to_contact_request, getString(success ? R.string.accept : R.string.decline)) : errorMessage;
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void notifyContact(long masterId) {
        // Sends the "accept" notification for the given id.
        NotificationRetrofitClient.getInstance().notifyContact(masterId, "accept");
    }
}
