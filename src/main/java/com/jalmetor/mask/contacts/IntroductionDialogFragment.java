/*
 * Lets the user introduce a group of contacts to each other, with an optional message, and sends
 * the introduction to the server. The contacts arrive as a parcelable list argument and are shown
 * in an EcoGallery through the inner adapter. Each item's remove button takes that contact out and
 * reports it through OnContactRemovedListener. The confirm button has two roles: while the message
 * panel is open it closes the panel, and otherwise it sends the request, passes the server's
 * introductees to the notification client, tells the listener that all contacts are gone, and
 * closes the dialog.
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
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.views.EcoGallery;
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.library.core.widgets.EntityPhotoAdapter;
import com.jalmetor.library.helper.AnimationHelper;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.ActivityUtil;

import java.util.List;

import org.json.JSONObject;

public class IntroductionDialogFragment extends DialogFragment {

    TextView mMessage;
    TextView mBack;
    TextView mTitle;
    UpdatableButton mConfirmButton;

    /**
     * The ids sent on confirm are read from this list.
     */
    List<TempEntity> mEntities;
    IntroductionEcoGalleryAdapter mAdapter;
    EcoGallery mGallery;
    /**
     * This listener is optional. When it is null, removals and completed sends are not reported.
     */
    OnContactRemovedListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the argument is missing the list is null, and no gallery or adapter is created.
        mEntities = getArguments().getParcelableArrayList("com.jalmetor.EXTRA_LIST_DATA");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createAndInitDialogView(inflater.getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private View createAndInitDialogView(Context context) {
        View v = View.inflate(context, R.layout.dialog_contact_introduction, null);

        // Setup the gallery and its adapter
        if (mEntities != null) {
            mGallery = (EcoGallery)v.findViewById(R.id.gallery);
            mGallery.setAdapter(mAdapter = new IntroductionEcoGalleryAdapter(context,R.layout.dialog_contact_introduction_gallery_item, mEntities));
            mAdapter.setAlterDefaultImages(false);
        }

        // Setup other buttons
        v.findViewById(R.id.ex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mConfirmButton = (UpdatableButton)v.findViewById(R.id.bttn_positive);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClicked(v);
            }
        });

        // Opens or closes the message panel, and is hidden while that panel is open.
        mBack = (TextView)v.findViewById(R.id.add_message);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddMessageClicked(v);
            }
        });

        mTitle = (TextView)v.findViewById(R.id.title);
        mMessage = (TextView)v.findViewById(R.id.message);

        return v;
    }

    public void setContactRemovedListener(OnContactRemovedListener listener) {
        mListener = listener;
    }

    public void onRemoveClicked(View v) {
        // The position comes from the tag that initView set on this remove button. The adapter
        // returns the removed entity so its id can be reported.
        int position = (int)v.getTag();
        TempEntity entity = mAdapter.remove(position);

        if (mListener != null) {
            mListener.onContactRemoved(entity.getId());
        }
    }

    public void onAddMessageClicked(View v) {
        // The panel is mMessage's parent. Opening it changes the title to the message heading, the
        // confirm label to Done, and hides the add-message link; closing it reverses each change.
        final View messageContainer = (View)mMessage.getParent();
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

        mTitle.setText(hideMessage ? R.string.introduce_question : R.string.message_lower);
        mConfirmButton.setText(hideMessage ? R.string.bttn_confirm_lower : R.string.bttn_done_lower);
        mBack.setVisibility(hideMessage ? View.VISIBLE : View.INVISIBLE);

        // The panel is made visible in both directions so the animation is drawn. A slide-out
        // hides it again when it ends.
        messageContainer.setVisibility(View.VISIBLE);
        messageContainer.startAnimation(animation);
    }

    public void onConfirmClicked(View v) {
        // While the panel is open the confirm button reads Done, so it only closes the panel. The
        // typed text stays in mMessage and is sent with the next confirm.
        if (((View)mMessage.getParent()).getVisibility() == View.VISIBLE) {
            onAddMessageClicked(mMessage);
        }
        else {
            mConfirmButton.setEnabled(false);
            mConfirmButton.startUpdatingText(getString(R.string.sending));
            // Sends this account's entity id, the ids of mEntities as a JSON array, and the
            // message from createMessage.
            ContactRetrofitClient.getInstance().introduceContacts(AccountManager.getInstance().getEntityId(), TempEntity.convertTempEntityListToJSONArrayOfIds(mEntities), createMessage(), new RetrofitResponseHandlers.JSONResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // This runs before the activity check, so the introductees are notified even
                    // if the dialog's activity is gone.
                    notifyIntroductees(response.optJSONObject("introductees"));

                    if (ActivityUtil.isActivityPresent(getActivity())) {
                        mConfirmButton.stopUpdatingText();

                        if (mListener != null) {
                            mListener.onAllContactsRemoved();
                        }

                        // The reply can arrive after the state has been saved, and
                        // dismissAllowingStateLoss still closes the dialog then.
                        dismissAllowingStateLoss();
                        mConfirmButton.setEnabled(true);
                        Toast.makeText(getActivity(), R.string.introductions_sent, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorMessage, JSONObject errorResponse) {
                    if (!ActivityUtil.isActivityPresent(getActivity()))
                        return;

                    mConfirmButton.stopUpdatingText();
                    mConfirmButton.setEnabled(true);

                    // Email not verified
                    if(statusCode == ErrorCodes.EMAIL_NOT_VERIFIED){
                        AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                    }
                    else if (32 == statusCode) {
                        Toast.makeText(getActivity(), R.string.error_introduction_failed_already_contacts, Toast.LENGTH_LONG).show();
                    }
                    else if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getActivity(), R.string.error_introduction_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private String createMessage() {
        // An empty message field sends the default introduction text instead.
        return mMessage.length() > 0 ? mMessage.getText().toString() : getString(R.string.introduce_default_message);
    }

    public void notifyIntroductees(JSONObject jobj) {
        NotificationRetrofitClient.getInstance().notifyIntroductees(jobj);
    }

    /**
     * Sizes each gallery item and wires its remove button to onRemoveClicked.
     */
    private class IntroductionEcoGalleryAdapter extends EntityPhotoAdapter<TempEntity> {

        private View.OnClickListener mOnRemoveClickListener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                onRemoveClicked(v);
            }
        };

        public IntroductionEcoGalleryAdapter(Context context, int layoutResourceId, List<TempEntity> items) {
            super(context, layoutResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The remove button is shown only while there are more than two contacts. For example,
            // three contacts show it and two hide it.
            view.findViewById(R.id.remove).setVisibility(getCount() > 2 ? View.VISIBLE : View.INVISIBLE);
            return view;
        }

        @Override
        protected void initView(int position, View view) {
            // 140dp is converted to pixels for the current screen density. It sets the item width
            // and both sides of the square image.
            int size = (int)Util.dpToPixel(getActivity(), 140);
            view.setLayoutParams(new EcoGallery.LayoutParams(size, EcoGallery.LayoutParams.WRAP_CONTENT));
            view.findViewById(R.id.image).setLayoutParams(new LinearLayout.LayoutParams(size, size));

            View v = view.findViewById(R.id.remove);
            // onRemoveClicked reads this tag to know which position to remove.
            v.setTag(position);
            v.setOnClickListener(mOnRemoveClickListener);
        }
    }

}
