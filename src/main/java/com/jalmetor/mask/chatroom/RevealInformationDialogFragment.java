/*
 * Shows a card dialog in which the user picks parts of their own profile (first name, last name,
 * picture, email, phone) to reveal to another chat participant, then confirms and sends the reveal
 * to the server. onCreateView builds the card and wires its clicks. onActivityCreated reads the
 * two entities and the channel from the arguments and marks as selected each item already
 * revealed, using the bits in the other entity's mMyFlag. Tapping a row toggles its activated
 * state. The confirm button moves from MODE_CHOOSE to MODE_CONFIRM with an animated swap to a
 * confirmation screen, and the back button animates the way back. In confirm mode, revealIdentity
 * builds a bit flag from the activated rows, calls the contact client, and on success passes the
 * result to a RevealStateChangeListener before dismissing.
 */
package com.jalmetor.mask.chatroom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.views.AutoResizeTextView;
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.helper.FlagHelper;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.ActivityUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class RevealInformationDialogFragment extends DialogFragment {

    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //|                                   Member Variables                                      |
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    private TextView mFirstName;
    private TextView mLastName;
    private AutoResizeTextView mEmailLabel;
    private AutoResizeTextView mPhoneLabel;
    private ImageView mImage;
    private View mPhoneIcon;
    /**
     * Holds the name, email and phone rows; it fades out and is hidden on the confirmation screen,
     * and is shown again when going back.
     */
    private View mInfoContainer;

    /**
     * Decides what the confirm button does: MODE_CHOOSE checks the selection and animates to the
     * confirmation screen, and MODE_CONFIRM sends the reveal.
     */
    enum InputMode {
        MODE_CHOOSE,
        MODE_CONFIRM
    }

    private TextView mTouchLabel;
    View mBackButton;
    /**
     * A separate view whose width is animated, halved going to confirm and doubled going back, and
     * hidden at the end of each animation; clicks go to mConfirmButton.
     */
    View mAnimatableConfirmButton;
    UpdatableButton mConfirmButton;
    AutoResizeTextView mConfirmationMessage;
    /**
     * Smaller copy of the profile picture, shown on the confirmation screen and loaded from the
     * same URI with a smaller corner radius.
     */
    ImageView mImageMini;

    /**
     * The user's own profile, whose fields are shown on the card and offered for reveal.
     */
    TempEntity mEntity;
    /**
     * Participant who receives the reveal; its mMyFlag holds the bits already revealed to them and
     * drives every isXRevealed check.
     */
    TempAnonymousEntity mOtherEntity;
    /**
     * Place selected when the dialog was created; revealIdentity refuses to send if the selected
     * place has changed since, and sends this place's id and type.
     */
    TempCheckIn mInitialTempCheckIn;

    /**
     * May be null, in which case a null channel id is sent.
     */
    TempChannel mCurrentChannel;

    InputMode mInputMode;
    /**
     * Created in onActivityCreated and used only by the success callback of the reveal request.
     */
    private RevealStateChangeListener mRevealStateChangeListener;


    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //|                                         Events                                          |
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured here so that revealIdentity can later compare it with the place that is
        // selected at send time.
        mInitialTempCheckIn = PlaceHelper.getSelectedPlace();
        mInputMode = InputMode.MODE_CHOOSE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view and wires the clicks; binding that needs the entities waits for
        // onActivityCreated, after the arguments are read.
        return createAndInitDialogView(inflater.getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested while the dialog is new, because window features must be set before content is
        // added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs first because it needs getView(), which exists only after onCreateView; the
        // arguments must then be read before prebindEntity, which dereferences both entities.
        configureViews();

        Bundle arguments = getArguments();

        mEntity = arguments.getParcelable("com.jalmetor.EXTRA_ENTITY");
        // The isXRevealed helpers dereference mOtherEntity, so this argument must be present
        // before prebindEntity runs.
        mOtherEntity = arguments.getParcelable("com.jalmetor.EXTRA_TRIGGER_VIEW_ID"); // sneaky name
        mCurrentChannel = arguments.getParcelable("com.jalmetor.mask.EXTRA_CHANNEL");

        prebindEntity();

        // Set last; only the success callback in revealIdentity uses it.
        mRevealStateChangeListener = new RevealStateChangeListenerImpl();
    }

    private void configureViews() {
        mTouchLabel = getView().findViewById(R.id.label);

        // Colors as many leading characters of the label as R.string.touch has, so the label text
        // is expected to begin with that string; setSpan throws if the label is shorter.
        SpannableString spannableString = new SpannableString(mTouchLabel.getText());
        spannableString.setSpan(
                new ForegroundColorSpan(Color.parseColor("#66ccff")),
                0,
                getString(R.string.touch).length(), 0);
        mTouchLabel.setText(spannableString);
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is used as an embedded view instead of a dialog,
        // and then the window setup is skipped.
        if (getDialog() != null) {
            // Full width and content height, with a transparent window background so that only the
            // card's own layout is drawn.
            int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            int dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //|                                      Setup Methods                                      |
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    private View createAndInitDialogView(Context context) {
        // Inflated without a parent because the dialog window becomes its container.
        View dialogView = View.inflate(context, R.layout.dialog_reveal_card, null);

        // The close button dismisses without sending anything.
        dialogView.findViewById(R.id.ex).setOnClickListener(v -> dismiss());
        mConfirmButton = dialogView.findViewById(R.id.bttn_positive);
        mConfirmButton.setOnClickListener(this::onConfirmClicked);
        mAnimatableConfirmButton = dialogView.findViewById(R.id.animated_bttn_positive);
        mBackButton = dialogView.findViewById(R.id.bttn_negative);
        mBackButton.setOnClickListener(this::onBackClicked);

        // All five rows share one listener, and onRevealItemClicked tells them apart by the id of
        // the clicked container.
        View.OnClickListener onClickListener = this::onRevealItemClicked;

        mImage = dialogView.findViewById(R.id.image);
        // The listener sits on the image's parent, so that parent's id must be image_container for
        // the switch to match; the same holds for each row below.
        View imageContainer = (View) mImage.getParent();
        imageContainer.setOnClickListener(onClickListener);

        mInfoContainer = dialogView.findViewById(R.id.info_container);

        mFirstName = dialogView.findViewById(R.id.first_name);
        View firstNameContainer = (View) mFirstName.getParent();
        firstNameContainer.setOnClickListener(onClickListener);

        mLastName = dialogView.findViewById(R.id.last_name);
        View lastNameContainer = (View) mLastName.getParent();
        lastNameContainer.setOnClickListener(onClickListener);

        View emailIcon = dialogView.findViewById(R.id.icn_email);
        View emailContainer = (View) emailIcon.getParent();
        emailContainer.setOnClickListener(onClickListener);
        mEmailLabel = dialogView.findViewById(R.id.email);
        mEmailLabel.setMinTextSize(22f);

        mPhoneIcon = dialogView.findViewById(R.id.icn_phone);
        ((View) mPhoneIcon.getParent()).setOnClickListener(onClickListener);
        mPhoneLabel = dialogView.findViewById(R.id.phone);
        mPhoneLabel.setMinTextSize(22f);

        mImageMini = dialogView.findViewById(R.id.image_mini);
        mConfirmationMessage = dialogView.findViewById(R.id.confirm_message);
        mConfirmationMessage.setMinTextSize(16f);

        return dialogView;
    }

    /**
     * Fills the card from mEntity and calls setSelected on each item whose bit is already set in
     * mOtherEntity.mMyFlag; selected marks past reveals, while activated marks the user's new
     * picks.
     */
    private void prebindEntity() {
        mFirstName.setText(mEntity.getFirstName());
        mFirstName.setSelected(isFirstNameRevealed());
        mLastName.setText(mEntity.mLastName);
        mLastName.setSelected(isLastNameRevealed());

        // An empty or null image name gives a null URI instead of a URL built from the base path
        // alone.
        Uri imageUri = TextUtils.isEmpty(mEntity.mImage) ?
                null : Uri.parse(Constants.mediaUrl("https://app.example/mask/") + mEntity.mImage);
        GlideApp.with(this).asBitmap().load(imageUri)
                .placeholder(R.drawable.mask_stock_photo)
                .roundedCenterCrop(50f).into(mImage);

        // The same URI is loaded into the mini image so that both pictures are ready before the
        // confirm animation swaps them.
        GlideApp.with(this).asBitmap().load(imageUri)
                .placeholder(R.drawable.mask_stock_photo)
                .roundedCenterCrop(17.5f).into(mImageMini);

        mImage.setSelected(isImageRevealed());
        mEmailLabel.setSelected(isEmailRevealed());
        mPhoneLabel.setSelected(isPhoneRevealed());

        // With no phone number the phone row is drawn disabled, and onRevealItemClicked also
        // refuses to select it.
        if (TextUtils.isEmpty(mEntity.mPhoneNumber)) {
            mPhoneIcon.setEnabled(false);
            mPhoneLabel.setEnabled(false);
        } else {
            mPhoneIcon.setEnabled(true);
            mPhoneLabel.setEnabled(true);
        }
    }


    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //|                                       Animate Items                                     |
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    private void onRevealItemClicked(View itemContainer) {
        // Toggles the activated state of the tapped row's view, which createRevealFlag reads
        // later, so a second tap removes the pick; an item already revealed only shows a toast and
        // stays unchanged.
        switch (itemContainer.getId()) {
            case R.id.first_name_container:
                if (isFirstNameRevealed()) {
                    Toast.makeText(getActivity(), R.string.you_have_already_revealed_first_name_to_person, Toast.LENGTH_LONG).show();
                    return;
                }

                mFirstName.setActivated(!mFirstName.isActivated());
                break;

            case R.id.last_name_container:
                if (isLastNameRevealed()) {
                    Toast.makeText(getActivity(), R.string.you_have_already_revealed_last_name_to_person, Toast.LENGTH_LONG).show();
                    return;
                }

                mLastName.setActivated(!mLastName.isActivated());
                break;

            case R.id.image_container:
                if (isImageRevealed()) {
                    Toast.makeText(getActivity(), R.string.you_have_already_revealed_profile_picture_to_person, Toast.LENGTH_LONG).show();
                    return;
                }

                mImage.setActivated(!mImage.isActivated());
                break;

            case R.id.email_container:
                if (isEmailRevealed()) {
                    Toast.makeText(getActivity(), R.string.you_have_already_revealed_email_to_person, Toast.LENGTH_LONG).show();
                    return;
                }

                mEmailLabel.setActivated(!mEmailLabel.isActivated());
                break;

            case R.id.phone_container:
                if (isPhoneRevealed()) {
                    Toast.makeText(getActivity(), R.string.you_have_already_revealed_phone_number_to_person, Toast.LENGTH_LONG).show();
                    return;
                }

                // Checked after the already-revealed test, so a phone number that was already
                // revealed gets that message first.
                if (TextUtils.isEmpty(mEntity.mPhoneNumber)) {
                    Toast.makeText(getActivity(), R.string.you_must_add_phone_number_to_profile_before_reveal, Toast.LENGTH_LONG).show();
                    return;
                }

                mPhoneLabel.setActivated(!mPhoneLabel.isActivated());
                break;
        }
    }

    /**
     * The same button either moves to the confirmation screen or sends the reveal, depending on
     * mInputMode.
     */
    private void onConfirmClicked(View v) {
        switch (mInputMode) {
            case MODE_CHOOSE:
                if (createRevealFlag() == 0) {   // pressed confirm without choosing anything to reveal
                    Toast.makeText(getActivity(), R.string.select_information, Toast.LENGTH_LONG).show();
                    return;
                }

                // The mode changes before the animation starts, so a tap during the animation
                // already calls revealIdentity.
                mInputMode = InputMode.MODE_CONFIRM;
                animateToConfirmScreen();
                break;
            case MODE_CONFIRM:
                revealIdentity();
                break;
        }
    }

    /**
     * mImageMini starts at mImage's size and position and animates to its own, while mImage
     * shrinks toward mImageMini and fades out; when that ends, mImage is hidden and reset.
     */
    private void animateToConfirmScreen() {
        // Falls back to generic wording when the other participant's name is blank after trimming.
        String toFullName = mOtherEntity.getUserFriendlyName().trim().isEmpty() ?
                getString(R.string.this_person) : mOtherEntity.getUserFriendlyName().trim();

        mConfirmationMessage.setText(getString(R.string.reveal_dialog_content,
                mEntity.getFirstName(),
                FlagHelper.getRevealedInformationFromFlag(getActivity(), createRevealFlag(), null, null),
                toFullName));

        mConfirmButton.setText(R.string.bttn_yes_lower);

        // The global rectangles of both images give the offset between their centres on screen.
        Rect initialRect = new Rect();
        mImageMini.getGlobalVisibleRect(initialRect);

        Rect updatedRect = new Rect();
        mImage.getGlobalVisibleRect(updatedRect);

        // Example: if mImage is 300 px wide and mImageMini is 100 px, mImageMini starts at scale 3
        // with its centre moved onto mImage's centre, then animates back to scale 1 and no
        // translation.
        mImageMini.setScaleX((float) mImage.getWidth() / mImageMini.getWidth());
        mImageMini.setScaleY((float) mImage.getHeight() / mImageMini.getHeight());
        mImageMini.setTranslationX(updatedRect.exactCenterX() - initialRect.exactCenterX());
        mImageMini.setTranslationY(updatedRect.exactCenterY() - initialRect.exactCenterY());
        mImageMini.setVisibility(View.VISIBLE);
        mImageMini.setAlpha(0f);

        mConfirmationMessage.setVisibility(View.VISIBLE);
        mConfirmationMessage.setAlpha(0f);

        long duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mImageMini.animate().setDuration(duration).scaleX(1f).scaleY(1f).alpha(1f)
                .translationX(0f).translationY(0f).setListener(null);
        mConfirmationMessage.animate().setDuration(duration).alpha(1f);

        mTouchLabel.animate().alpha(0);
        mInfoContainer.animate().alpha(0f);

        mImage.animate().setDuration(duration).alpha(0f)
                .scaleX((float) mImageMini.getWidth() / mImage.getWidth())
                .scaleY((float) mImageMini.getHeight() / mImage.getHeight())
                .translationX(initialRect.exactCenterX() - updatedRect.exactCenterX())
                .translationY(initialRect.exactCenterY() - updatedRect.exactCenterY())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // The hidden image is reset to scale 1 with no translation, so
                        // animateToRevealScreen starts from its plain layout state.
                        mImage.setVisibility(View.INVISIBLE);
                        mImage.setAlpha(1f);
                        mImage.setScaleX(1f);
                        mImage.setScaleY(1f);
                        mImage.setTranslationX(0f);
                        mImage.setTranslationY(0f);

                        mTouchLabel.setVisibility(View.INVISIBLE);
                        mTouchLabel.setAlpha(1f);
                        mInfoContainer.setVisibility(View.INVISIBLE);
                        mInfoContainer.setAlpha(1f);
                    }
                });

        mBackButton.setVisibility(View.VISIBLE);
        // The back button starts shifted left by half its parent's width, for example -300 for a
        // 600 px parent, and slides in to 0.
        mBackButton.setTranslationX(-((View) mBackButton.getParent()).getWidth() / 2);
        mBackButton.animate().setDuration(duration).translationX(0f);

        mAnimatableConfirmButton.setVisibility(View.VISIBLE);
        // Animates the width from its current value to half of it, for example 400 to 200, writing
        // lp.width and requesting layout on each frame.
        ValueAnimator confirmButtonAnimator = ValueAnimator.ofInt(
                mAnimatableConfirmButton.getWidth(),
                mAnimatableConfirmButton.getWidth() / 2)
                .setDuration(duration);
        confirmButtonAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int newValue = (int) animation.getAnimatedValue();

                ViewGroup.LayoutParams lp = mAnimatableConfirmButton.getLayoutParams();
                lp.width = newValue;

                mAnimatableConfirmButton.setLayoutParams(lp);
                mAnimatableConfirmButton.requestLayout();
            }
        });
        confirmButtonAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatableConfirmButton.setVisibility(View.INVISIBLE);
            }
        });
        confirmButtonAnimator.start();
    }

    /**
     * The activated picks are kept, so confirming again shows the same selection.
     */
    private void onBackClicked(View v) {
        mInputMode = InputMode.MODE_CHOOSE;
        animateToRevealScreen();
    }

    /**
     * Mirrors animateToConfirmScreen: mImage grows back from mImageMini's size and position while
     * mImageMini fades out and shrinks toward mImage.
     */
    private void animateToRevealScreen() {
        mConfirmButton.setText(R.string.bttn_confirm_lower);

        Rect initialRect = new Rect();
        mImage.getGlobalVisibleRect(initialRect);

        Rect updatedRect = new Rect();
        mImageMini.getGlobalVisibleRect(updatedRect);

        mImage.setScaleX((float) mImageMini.getWidth() / mImage.getWidth());
        mImage.setScaleY((float) mImageMini.getHeight() / mImage.getHeight());
        mImage.setTranslationX(updatedRect.exactCenterX() - initialRect.exactCenterX());
        mImage.setTranslationY(updatedRect.exactCenterY() - initialRect.exactCenterY());
        mImage.setVisibility(View.VISIBLE);
        mImage.setAlpha(0f);

        mTouchLabel.setVisibility(View.VISIBLE);
        mTouchLabel.setAlpha(0f);
        mInfoContainer.setVisibility(View.VISIBLE);
        mInfoContainer.setAlpha(0f);

        long duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mTouchLabel.animate().setDuration(duration).alpha(1f);
        mInfoContainer.animate().setDuration(duration).alpha(1f);
        // The message fades here and is set to GONE in mImageMini's end listener below.
        mConfirmationMessage.animate().setDuration(duration).alpha(0f);

        mImage.animate().setDuration(duration).scaleX(1f).scaleY(1f).alpha(1f)
                .translationX(0f).translationY(0f).setListener(null);

        mImageMini.animate().setDuration(duration).alpha(0f)
                .scaleX((float) mImage.getWidth() / mImageMini.getWidth())
                .scaleY((float) mImage.getHeight() / mImageMini.getHeight())
                .translationX(initialRect.exactCenterX() - updatedRect.exactCenterX())
                .translationY(initialRect.exactCenterY() - updatedRect.exactCenterY())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mImageMini.setVisibility(View.GONE);
                        mImageMini.setScaleX(1f);
                        mImageMini.setScaleY(1f);
                        mImageMini.setAlpha(1f);
                        mImageMini.setTranslationX(0f);
                        mImageMini.setTranslationY(0f);
                        mConfirmationMessage.setVisibility(View.GONE);
                        mConfirmationMessage.setAlpha(1f);
                    }
                });

        // Slides the back button out by the same half-parent offset it came in from; it is set to
        // GONE only when the width animation ends.
        mBackButton.animate().setDuration(duration).translationX(-((View) mBackButton.getParent()).getWidth() / 2);

        mAnimatableConfirmButton.setVisibility(View.VISIBLE);
        // Doubles the width, for example from 200 back to 400.
        ValueAnimator confirmButtonAnimator = ValueAnimator.ofInt(
                mAnimatableConfirmButton.getWidth(),
                mAnimatableConfirmButton.getWidth() * 2)
                .setDuration(duration);
        confirmButtonAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int newValue = (int) animation.getAnimatedValue();

                ViewGroup.LayoutParams lp = mAnimatableConfirmButton.getLayoutParams();
                lp.width = newValue;

                mAnimatableConfirmButton.setLayoutParams(lp);
                mAnimatableConfirmButton.requestLayout();
            }
        });
        confirmButtonAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatableConfirmButton.setVisibility(View.INVISIBLE);
                mBackButton.setVisibility(View.GONE);
            }
        });
        confirmButtonAnimator.start();
    }


    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //|                                     Reveal Identity                                     |
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    // bits: 1 first name, 2 last name, 4 image, 8 phone, 16 email
    private int createRevealFlag() {
        // ORs in the bit of each activated view; for example, first name and email give 1 | 16 =
        // 17. A result of 0 means nothing was picked, and onConfirmClicked rejects it.
        boolean wantsToShareSomepart = false;

        int finalFlag = 0x00;
        if (mImage.isActivated()) {
            finalFlag |= 4;
            wantsToShareSomepart = true;
        }

        if (mFirstName.isActivated()) {
            finalFlag |= 1;
            wantsToShareSomepart = true;
        }

        if (mLastName.isActivated()) {
            finalFlag |= 2;
            wantsToShareSomepart = true;
        }

        if (mPhoneLabel.isActivated()) {
            finalFlag |= 8;
            wantsToShareSomepart = true;
        }

        if (mEmailLabel.isActivated()) {
            finalFlag |= 0x10;
            wantsToShareSomepart = true;
        }

        return (!wantsToShareSomepart) ? 0 : finalFlag;
    }

    /**
     * Sends the chosen bits for mOtherEntity, tied to the place captured at creation and to the
     * channel if there is one.
     */
    private void revealIdentity() {
        TempCheckIn currentPlace = PlaceHelper.getSelectedPlace();

        // Stops when the user is no longer at a place fit for chat or the selected place differs
        // from the one captured in onCreate, so no reveal goes out for a room that was left.
        if (!PlaceHelper.isLocationChatAppropriate(currentPlace) || !mInitialTempCheckIn.equals(currentPlace)) {
            Toast.makeText(getActivity(), R.string.cannot_reveal_checked_out_of_chatroom, Toast.LENGTH_LONG).show();
            return;
        }

        // Maps the other participant's id to the flag it held before this reveal; the listener
        // forwards the map to the notification call and uses its keys for the local updates.
        HashMap<Long, Integer> myFlagParticipantMap = new HashMap<>();
        myFlagParticipantMap.put(mOtherEntity.mId, mOtherEntity.mMyFlag);

        // Computed once and kept final so the callback can capture it, and the bits sent match the
        // bits passed to the listener.
        final int revealFlags = createRevealFlag();

        // Disabled to block repeated taps during the request; only the failure path enables it
        // again, because success dismisses the dialog.
        mConfirmButton.setEnabled(false);
        mConfirmButton.startUpdatingText(getString(R.string.revealing));
        ContactRetrofitClient.getInstance().revealIdentity(mOtherEntity.mId,
                PlaceHelper.getPlaceIdForChat(mInitialTempCheckIn),
                PlaceHelper.getPlaceTypeForChat(mInitialTempCheckIn),
                (mCurrentChannel == null) ? null : mCurrentChannel.mId, revealFlags, null,
                new RetrofitResponseHandlers.JSONResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        // notify the chatroom and update local records with the new flag
                        mRevealStateChangeListener.onRevealStateChanged(revealFlags, mCurrentChannel, currentPlace, myFlagParticipantMap);

                        // The toast and the dismiss run only while the activity is present. The
                        // reply can arrive after the activity saved its state, where dismiss()
                        // would throw.
                        if (ActivityUtil.isActivityPresent(getActivity())) {
                            Toast.makeText(getActivity(), R.string.information_successfully_revealed, Toast.LENGTH_LONG).show();
                            dismissAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage, JSONObject response) {
                        // 53: email must be verified before it can be revealed
                        if (ActivityUtil.isActivityPresent(getActivity()) && errorCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                            AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                        } else {
                            // Uses the application context so the toast can still show when the
                            // activity is gone.
                            Toast.makeText(Application.get(), R.string.error_reveal_information, Toast.LENGTH_LONG).show();
                        }

                        // Restores the button so the user can try again.
                        mConfirmButton.stopUpdatingText();
                        mConfirmButton.setEnabled(true);
                    }
                });
    }


    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    //|                                         Helpers                                         |
    //+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
    private boolean isFirstNameRevealed() {
        return (mOtherEntity.mMyFlag & 1) > 0x0;
    }

    private boolean isLastNameRevealed() {
        return (mOtherEntity.mMyFlag & 2) > 0x0;
    }

    private boolean isImageRevealed() {
        return (mOtherEntity.mMyFlag & 4) > 0x0;
    }

    private boolean isEmailRevealed() {
        return (mOtherEntity.mMyFlag & 0x10) > 0x0;
    }

    private boolean isPhoneRevealed() {
        return (mOtherEntity.mMyFlag & 8) > 0x0;
    }
}
