/*
 * Lets the user add a contact by phone number or email: the user types or picks contact info, the
 * dialog asks the server whether an account has it, shows the match or a not-found card, and on
 * confirmation sends a relationship request and a notification. mInputMode is the shared state
 * that both buttons dispatch on: ENTER becomes CONFIRM or RETRY after a search, and CONFIRM
 * becomes DONE after a request. mContactTypeInfo selects phone or email and decides which field is
 * shown, validated and sent. The selected country code is kept as an Integer tag on the country
 * code view, set when the view is built and whenever a number is parsed, and it is prefixed to the
 * national digits for lookups, requests and SMS invites. The lookup callbacks return early once
 * the activity is gone, and the host is told about address book taps, dismissal and relationship
 * state changes through settable listeners.
 */
package com.jalmetor.mask.contacts;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.library.helper.AnimationHelper;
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

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Provides a dialog to enter contact information for a new relationship request. It allows initialization with
 * different state to make it easy to reset the input. If number retrieval failure occurs, it offers inviting the
 * contact instead.
 *
 * This class expects to be displayed in a dialog.
 */
public class EnterContactInfoDialogFragment extends DialogFragment {
    /**
     * Bundle key for the chosen country locale, read back when the view is rebuilt so a
     * user-picked country survives recreation.
     */
    private static final String INSTANCE_STATE_LOCALE = "locale";

    View mDeniedIcon;
    TextView mDecline;
    TextView mEmail;
    TextView mStatus;
    TextView mFineprint;
    TextView mTitle;
    TextView mCountryCode;
    TextView mPhoneNumber;
    TextView mEnterContactInfo;
    TextView mContactInfoTypeButton;
    /**
     * Dialog size at the start and end of the transition; onCreateAnimator divides by these, so
     * both must be set before mShouldCreateAnimator is true.
     */
    Point mStartHeightDimensions;
    Point mEndHeightDimensions;
    ImageView mImage;
    /**
     * Id of the signed-in account, sent with every lookup and request and compared with the found
     * entity to block a request to oneself.
     */
    long mEntityId;
    PhoneNumberUtil mPhoneNumberUtil;
    /**
     * Country last passed to setCountryCode; a locale built from a region code has an empty
     * language and only the country set.
     */
    Locale mSelectedLocale;
    UpdatableButton mConfirmButton;
    View mContentView;
    /**
     * Result of the last lookup; null in enter and retry states, and required non-null by
     * createRelationship and notifyContact.
     */
    TempEntity mOtherEntity;
    InputMode mInputMode;
    /**
     * Phone or email; picks which field is shown, validated and sent, and which column an address
     * book result is read from.
     */
    ContactInfoType mContactTypeInfo;
    RelationshipStateListener mRelationshipStateListener;
    /**
     * When false, onCreateAnimator falls back to the default transition.
     */
    boolean mShouldCreateAnimator;
    /**
     * Called on dismissal whether the fragment has a dialog or is shown as a plain view.
     */
    private DialogInterface.OnDismissListener mDismissListener;
    /**
     * Both address book buttons forward to this; when it is null their taps do nothing.
     */
    View.OnClickListener mAddressBookClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared number parser is needed by every country code and number step below, so it
        // must be set before the view is built.
        mPhoneNumberUtil = Application.get().getPhoneNumberUtil();
        mEntityId = AccountManager.getInstance().getEntityId();

        // A fresh fragment starts in enter mode with phone input, and the view built afterwards
        // matches that state.
        mInputMode = InputMode.MODE_ENTER;
        mContactTypeInfo = ContactInfoType.PHONE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All view lookups and listener wiring happen in the helper; the saved state is passed on
        // so the country can be restored.
        return createAndInitDialogView(inflater.getContext(), savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selected country is saved here; mode and found entity are not, so a recreated
        // fragment starts again in enter mode from onCreate.
        outState.putSerializable(INSTANCE_STATE_LOCALE, mSelectedLocale);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator = null;

        /*
         * Scales the dialog between the cached start and end dimensions while fading it, so that it grows from or
         * shrinks back to its starting size instead of jumping.
         */
        if (enter && mShouldCreateAnimator) {
            // Entering grows from the start size: with a start width of 300 and an end width of
            // 600, the X scale runs from 0.5 to 1.0 over 500 ms.
            ObjectAnimator scaleWidth = ObjectAnimator.ofFloat(getView(), "scaleX",
                    (float) mStartHeightDimensions.x / mEndHeightDimensions.x, 1.f);
            ObjectAnimator scaleHeight = ObjectAnimator.ofFloat(getView(), "scaleY",
                    (float) mStartHeightDimensions.y / mEndHeightDimensions.y, 1.f);
            scaleWidth.setDuration(500);
            scaleHeight.setDuration(500);

            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(getView(), "alpha", 0.f, 1.f);
            fadeIn.setDuration(500);

            AnimatorSet animatorSet = new AnimatorSet();
            // play/with starts all three animators together, so scale and fade finish at the same
            // time.
            animatorSet.play(scaleWidth).with(scaleHeight).with(fadeIn);

            animator = animatorSet;
        } else if (!enter && mShouldCreateAnimator) {
            // With a single value the animator runs from the view's current scale to that target.
            ObjectAnimator scaleWidth = ObjectAnimator.ofFloat(getView(), "scaleX",
                    (float) mEndHeightDimensions.x / mStartHeightDimensions.x);
            ObjectAnimator scaleHeight = ObjectAnimator.ofFloat(getView(), "scaleY",
                    (float) mEndHeightDimensions.y / mStartHeightDimensions.y);
            scaleWidth.setDuration(500);
            scaleHeight.setDuration(500);

            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getView(), "alpha", 1.f, 0.f);
            fadeOut.setDuration(500);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(scaleWidth).with(scaleHeight).with(fadeOut);

            animator = animatorSet;
        } else {
            // Without the flag, the transition the framework would use is kept.
            animator = super.onCreateAnimator(transit, enter, nextAnim);
        }

        return animator;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, which is why this is done while
        // the dialog is being created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // Back presses and outside taps both close the dialog, which reaches onDismiss and so the
        // dismiss listener.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /* Dialog utilites */

    private View createAndInitDialogView(Context context, Bundle savedInstanceState) {
        mContentView = View.inflate(context, R.layout.dialog_contact_enter_contact_info, null);
        // The close icon goes through the overridden dismiss, so the dismiss listener also fires
        // when no dialog exists.
        mContentView.findViewById(R.id.ex).setOnClickListener(v -> dismiss());
        // Both address book buttons share one host listener; the tapped view is passed on so the
        // host can tell them apart.
        mContentView.findViewById(R.id.phone_contact_book).setOnClickListener(v -> {
            if (mAddressBookClickListener != null) {
                mAddressBookClickListener.onClick(v);
            }
        });
        mContentView.findViewById(R.id.email_contact_book).setOnClickListener(v -> {
            if (mAddressBookClickListener != null) {
                mAddressBookClickListener.onClick(v);
            }
        });
        mConfirmButton = mContentView.findViewById(R.id.bttn_positive);
        // Button taps are routed through the mode-based handlers further down.
        mConfirmButton.setOnClickListener(v -> onPositiveClicked(v));
        mContactInfoTypeButton = mContentView.findViewById(R.id.bttn_contact_info_type);
        mContactInfoTypeButton.setOnClickListener(v -> onUseContactInfoTypeClicked(v));
        mDecline = mContentView.findViewById(R.id.bttn_negative);
        mDecline.setOnClickListener(v -> onNegativeClicked(v));
        mTitle = mContentView.findViewById(R.id.title);
        mEnterContactInfo = mContentView.findViewById(R.id.enter_contact_info);
        mEmail = mContentView.findViewById(R.id.email);
        mPhoneNumber = mContentView.findViewById(R.id.number);
        mCountryCode = mContentView.findViewById(R.id.country_code);
        mImage = mContentView.findViewById(R.id.image);
        mFineprint = mContentView.findViewById(R.id.fine_print);
        mDeniedIcon = mContentView.findViewById(R.id.invalid);
        mStatus = mContentView.findViewById(R.id.status);

        // A first creation takes the device configuration's locale; a restore prefers the saved
        // locale and falls back to the device one when none was stored.
        if (savedInstanceState == null) {
            configureInitialCountryCode(getActivity().getResources().getConfiguration().locale);
        } else {
            Locale locale = (Locale) savedInstanceState.getSerializable(INSTANCE_STATE_LOCALE);

            if (locale == null) {
                locale = getActivity().getResources().getConfiguration().locale;
            }

            configureInitialCountryCode(locale);
        }

        return mContentView;
    }

    private void configureInitialCountryCode(Locale locale) {
        String country = locale.getCountry();
        // getCountryCodeForRegion returns 0 for an unknown or empty region, so a locale with no
        // country sets code 0.
        int code = mPhoneNumberUtil.getCountryCodeForRegion(country);
        setCountryCode(locale, code);
    }

    void populateWithEmail(String email) {
        // Puts the cursor after the text; the cast requires the email view to be an EditText in
        // the layout.
        mEmail.setText(email);
        ((EditText) mEmail).setSelection(mEmail.length());
    }

    void populateWithNumber(String number) {
        // Any exception, including a parse failure, leaves both the country code and the number
        // field unchanged.
        try {
            // Parsed against the device's country, so a number without "+" is read as local; "+44
            // 7700 900123" gives code 44, region GB and national number 7700900123.
            String countryIso = getActivity().getResources().getConfiguration().locale.getCountry();
            Phonenumber.PhoneNumber phoneNumber = mPhoneNumberUtil.parse(number, countryIso);
            // The country selector only moves when the parsed number carries a code.
            if (phoneNumber.hasCountryCode()) {
                setCountryCode(new Locale("", mPhoneNumberUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode())),
                        phoneNumber.getCountryCode());
            }
            // The national number is a long, so no trunk prefix or leading zero appears in the
            // shown text.
            mPhoneNumber.setText(phoneNumber.getNationalNumber() + "");
            ((EditText) mPhoneNumber).setSelection(mPhoneNumber.length());
        } catch (Exception e) {
            // Do nothing
        }
    }

    void setCountryCode(Locale selectedCountry, int code) {
        // The tag, not the text, is what constructNumberWithCountryCode reads; the text only
        // displays the code for the user.
        mSelectedLocale = selectedCountry;
        mCountryCode.setText(getString(R.string.plus_number, code + ""));
        mCountryCode.setTag(code);
    }

    Locale getSelectedLocale() {
        // Null until the view is created; from then on it is always set, because view creation
        // always calls setCountryCode.
        return mSelectedLocale;
    }

    /**
     * Sets this dialog to bind to a temporary entity that was received for a specific number search.
     * @param entity Entity received for contact info. May be null to show "not found" state.
     */
    public void bindEntity(TempEntity entity) {
        mOtherEntity = entity;
        // A null result leads to retry and any entity leads to confirm; the rest of the method
        // styles the card for that outcome.
        mInputMode = mOtherEntity != null ? InputMode.MODE_CONFIRM : InputMode.MODE_RETRY;

        /* Load contents */
        mTitle.setText(mOtherEntity != null ? mOtherEntity.getFullName() : getString(R.string.error));
        mTitle.setTextColor(Color.parseColor(mOtherEntity != null ? "#3399ff" : "#990000"));
        // With no entity the model is null, so the red placeholder is what shows; otherwise the
        // entity's image path is appended to the media base URL.
        GlideApp.with(this).asBitmap().load(mOtherEntity != null ? (Constants.mediaUrl("https://cdn.example/mask/") + mOtherEntity.mImage) : null)
                .placeholder(mOtherEntity != null ? R.drawable.mask_stock_photo : R.drawable.default_profile_image_red)
                .roundedCenterCrop(70).into(mImage);
        mDeniedIcon.setVisibility(mOtherEntity != null ? View.GONE : View.VISIBLE);

        // The not-found text names the kind that was searched, phone number or email address,
        // taken from the current type.
        mStatus.setText(mOtherEntity != null ? getString(R.string.is_this_who_you_were_looking_for) :
            getString(R.string.no_mask_user_with_contact_info, getString(
                    mContactTypeInfo == ContactInfoType.PHONE ? R.string.phone_number : R.string.email_address)));

        // Handle UI state changes
        mConfirmButton.setText(mOtherEntity != null ? R.string.bttn_yes_lower : R.string.bttn_retry_lower);
        mConfirmButton.setBackgroundResource(mOtherEntity != null ? R.drawable.bttn_cornered_3399ff_666666
                : R.drawable.bttn_cornered_990000_666666);

        // In retry the negative button offers an invite to the number or email that was entered
        // (see onNegativeClicked).
        if (mInputMode == InputMode.MODE_RETRY) {
            mDecline.setText(R.string.invite);
        } else {
            mDecline.setText(mOtherEntity != null ? R.string.bttn_no_lower : R.string.bttn_cancel_lower);
        }
        // The phone/email toggle stays hidden while a result is shown and comes back in
        // returnToEnterScreen.
        changeContactInfoTypeVisibility(false);
    }

    /**
     * Sets listener for being notified of relationship state changes.
     * @param listener Listener to be notified, or null.
     */
    public void setRelationshipStateListener(RelationshipStateListener listener) {
        mRelationshipStateListener = listener;
    }

    /**
     * Sets the listeners for the address book button click.
     * @param listener Listener, or null.
     */
    public void setAddressBookClickListener(View.OnClickListener listener) {
        mAddressBookClickListener = listener;
    }

    /* Update methods */

    /**
     * Sets the current {@link ContactInfoType} and updates the UI for its state.
     * @param type Type to be set to.
     */
    public void setContactInfoTypeAndUpdate(ContactInfoType type) {
        mContactTypeInfo = type;
        // Switching the type also clears both input fields.
        updateForContactInfoTypeChange();
    }

    /**
     * Returns current contact info type.
     * @return Type of contact info.
     */
    public ContactInfoType getCurrentContactInfoType() {
        return mContactTypeInfo;
    }

    void updateForContactInfoTypeChange() {
        // Fields are cleared first, so a value typed for one kind is never sent as the other.
        clearInputFields();
        // The input rows below are set INVISIBLE rather than GONE, so they keep their space and
        // the layout does not shift when switching.
        mEnterContactInfo.setText(mContactTypeInfo == ContactInfoType.PHONE ? R.string.enter_phone_number
                : R.string.enter_email_address);
        ((View) mPhoneNumber.getParent()).setVisibility(mContactTypeInfo == ContactInfoType.PHONE ? View.VISIBLE
                : View.INVISIBLE);
        ((View) mEmail.getParent()).setVisibility(mContactTypeInfo == ContactInfoType.EMAIL ? View.VISIBLE
                : View.INVISIBLE);
        mFineprint.setText(mContactTypeInfo == ContactInfoType.PHONE ? R.string.tap_address_book_to_select_phone_number
                : R.string.tap_address_book_to_select_email);
        // The toggle's label names the other type, the one a tap switches to.
        mContactInfoTypeButton.setText(mContactTypeInfo == ContactInfoType.PHONE ? R.string.use_email : R.string.use_number);
    }

    void changeContactInfoTypeVisibility(boolean show) {
        // addRule(verb) anchors to the parent and addRule(verb, 0) removes that rule; with the
        // toggle shown the negative button moves right to make room, and with it hidden the button
        // is centred.
        mContactInfoTypeButton.setVisibility(show ? View.VISIBLE : View.GONE);
        ((RelativeLayout.LayoutParams) mDecline.getLayoutParams()).addRule(show ? RelativeLayout.ALIGN_PARENT_RIGHT
                : RelativeLayout.CENTER_HORIZONTAL);
        ((RelativeLayout.LayoutParams) mDecline.getLayoutParams()).addRule(show ? RelativeLayout.CENTER_HORIZONTAL
                : RelativeLayout.ALIGN_PARENT_RIGHT, 0);
    }

    /* Contact info search */

    private void handleContactInfoEntered() {
        // Invalid input only shows a toast; no lookup is sent and the mode stays enter.
        switch (mContactTypeInfo) {
            case PHONE:
                if (isNumberValid()) {
                    // Phone lookups send the digits prefixed with the selected country code.
                    getContactWithContactInfo(constructNumberWithCountryCode());
                } else {
                    Toast.makeText(getActivity(), R.string.error_phone_number_invalid_short,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case EMAIL:
                if (isEmailValid()) {
                    getContactWithContactInfo(mEmail.getText().toString().trim());
                } else {
                    Toast.makeText(getActivity(), R.string.error_email_desc, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    void displaySuccess() {
        // In done mode the positive button closes the dialog and the negative one starts a new
        // entry.
        mInputMode = InputMode.MODE_DONE;
        mTitle.setText(R.string.request_sent);
        mStatus.setText(R.string.awaiting_confirmation);
        mConfirmButton.setText(R.string.bttn_done_lower);
        mDecline.setText(R.string.bttn_enter_new_lower);
    }

    void returnToEnterScreen() {
        // Resets the labels, colours and toggle that bindEntity changed.
        mInputMode = InputMode.MODE_ENTER;
        mTitle.setText(R.string.add_friend);
        mTitle.setTextColor(Color.parseColor("#3399ff"));
        mConfirmButton.setText(R.string.bttn_enter_lower);
        mConfirmButton.setBackgroundResource(R.drawable.bttn_cornered_3399ff_666666);
        mDecline.setText(R.string.bttn_cancel_lower);
        changeContactInfoTypeVisibility(true);

        // Runs while mOtherEntity still holds the old result, so the card leaves the way it came,
        // vertically for a match and horizontally for not found; clearing it first would always
        // pick the horizontal slide.
        animateNumberRequestResult();

        mOtherEntity = null;
    }

    public void inviteFriend() {
        // The invite goes to what the user entered; for phone this is the number with its country
        // code and no "+", e.g. "smsto:447700900123".
        if (mContactTypeInfo == ContactInfoType.PHONE) {
            Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                    Uri.parse("smsto:" + constructNumberWithCountryCode()));
            smsIntent.putExtra("sms_body", Application.get().getString(R.string.tell_friend_sms_body));
            try {
                // A missing SMS app is ignored, and the dialog stays in retry.
                startActivity(smsIntent);
            } catch (ActivityNotFoundException e) {
                // No SMS app is installed.
            }
        } else {
            // The mailto URI carries no address; the typed email goes in BCC as the only
            // recipient.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, Application.get().getString(R.string.download_mask_title));
            emailIntent.putExtra(Intent.EXTRA_TEXT, Application.get().getString(R.string.tell_friend_email_body));
            emailIntent.putExtra(Intent.EXTRA_BCC, new String[] { mEmail.getText().toString() });
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                // No email app is installed.
            }
        }
    }

    /**
     * Animates the removing and or adding of the entity search result card.
     */
    public void animateNumberRequestResult() {
        // The card is the image's parent view; its current visibility decides whether this call
        // hides or shows it.
        final View container = (View) mImage.getParent();

        final boolean visible = container.getVisibility() == View.VISIBLE;
        // Vertical slides are used while an entity is bound and horizontal ones when none is.
        final Animation animation = visible
                ? (mOtherEntity != null ? AnimationHelper.createVerticalSlideOut(false, 150)
                        : AnimationHelper.createHorizontalSlideOut(false, 150))
                : (mOtherEntity != null ? AnimationHelper.createVerticalSlideIn(true, 150)
                        : AnimationHelper.createHorizontalSlideIn(true, 150));

        if (visible) {
            // The card is hidden only when the slide-out ends, so it stays drawn during the
            // animation.
            animation.setAnimationListener(new AnimationHelper.BaseAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    container.setVisibility(View.INVISIBLE);
                }
            });
        }

        // Made visible before starting so a slide-in can be seen; for a slide-out it is already
        // visible.
        container.setVisibility(View.VISIBLE);
        container.startAnimation(animation);
    }

    /**
     * Attempts to retrieve a {@link com.jalmetor.mask.objects.TempEntity} with the given contact info.
     * @param contactInfo Information to search with.
     */
    public void getContactWithContactInfo(String contactInfo) {
        // Disabled so repeated taps cannot start parallel lookups; both callbacks enable it again.
        mConfirmButton.setEnabled(false);
        mConfirmButton.startUpdatingText(getString(R.string.checking));
        // The type's value tells the server whether the contact info is a phone number or an
        // email.
        ContactRetrofitClient.getInstance().doesUserExist(mEntityId,
                mContactTypeInfo.getValue(), contactInfo, new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Late responses after the activity has gone are dropped before any view
                        // is touched.
                        if (!ActivityUtil.isActivityPresent(getActivity())) {
                            return;
                        }

                        mConfirmButton.stopUpdatingText();
                        // A null or missing "contact" field means no account matched, which leads
                        // to retry.
                        TempEntity entity = !response.isNull("contact")
                                ? new TempEntity(response.optJSONObject("contact")) : null;
                        bindEntity(entity);
                        // The card is hidden in enter mode, so this slides it in, in the direction
                        // chosen by whether an entity was just bound.
                        animateNumberRequestResult();
                        mConfirmButton.setEnabled(true);
                    }

                    @Override
                    public void onFailure(int statusCode, String message, JSONObject response) {
                        if (!ActivityUtil.isActivityPresent(getActivity())) {
                            return;
                        }

                        mConfirmButton.stopUpdatingText();
                        // Every failure is shown as not found, so retry and invite are offered.
                        bindEntity(null);
                        animateNumberRequestResult();
                        mConfirmButton.setEnabled(true);

                        // If the user's own email is unverified, the verification prompt also
                        // opens.
                        if (statusCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                            AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(),
                                    null, null);
                        }
                    }
                });
    }

    /**
     * Attempts to create a relationship with the current {@link #mOtherEntity}.
     */
    public void createRelationship() {
        // Only reachable from confirm mode, where a lookup has set mOtherEntity; a match on the
        // user's own id stops here with a toast.
        if (mEntityId == mOtherEntity.mId) {
            Toast.makeText(getActivity(), R.string.error_self_request, Toast.LENGTH_LONG).show();
            return;
        }

        mConfirmButton.setEnabled(false);
        mConfirmButton.startUpdatingText(getString(R.string.sending));
        // The contact info is read again from the field: the full digits with the country code for
        // phone, or the trimmed text for email.
        ContactRetrofitClient.getInstance().createRelationship(
                mEntityId, mOtherEntity.mId, mContactTypeInfo == ContactInfoType.PHONE ? constructNumberWithCountryCode() : mEmail.getText().toString().trim(),
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        mConfirmButton.stopUpdatingText();
                        // The old states are kept so the listener receives both the before and
                        // after values.
                        int prevMyState = mOtherEntity.mMyRelationshipState;
                        int prevTheirState = mOtherEntity.mTheirRelationshipState;
                        JSONObject jsonRelationship = response.optJSONObject("relationship");
                        // optInt gives 0 when a state is absent from the relationship object.
                        mOtherEntity.mMyRelationshipState = jsonRelationship.optInt("my_state");
                        mOtherEntity.mTheirRelationshipState = jsonRelationship.optInt("their_state");
                        if (mRelationshipStateListener != null) {
                            mRelationshipStateListener.onRelationshipStateChanged(
                                    prevMyState, prevTheirState,
                                    mOtherEntity.mMyRelationshipState, mOtherEntity.mTheirRelationshipState);
                        }
                        // The other user is notified only after the request has succeeded, and
                        // then the done state is shown.
                        notifyContact();
                        displaySuccess();
                        mConfirmButton.setEnabled(true);
                    }

                    @Override
                    public void onFailure(int statusCode, String message, JSONObject response) {
                        mConfirmButton.stopUpdatingText();
                        // Rebinding the same entity keeps the confirm state, so the user can press
                        // yes again. A dialog already closed has nothing to rebind.
                        if (ActivityUtil.isActivityPresent(getActivity())) {
                            bindEntity(mOtherEntity);
                        }
                        mConfirmButton.setEnabled(true);

                        // The verification prompt needs a fragment manager, so it opens only while
                        // the activity is present; in every other case a toast on the application
                        // context shows the server message, or a generic error when that is empty,
                        // and this works even after the dialog is gone.
                        if (ActivityUtil.isActivityPresent(getActivity()) && statusCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                            AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(),
                                    null, null);
                        } else {
                            Toast.makeText(Application.get(),
                                    TextUtils.isEmpty(message) ? Application.get().getString(
                                            R.string.error_could_not_send_friend_request) : message, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
    }

    public void notifyContact() {
        // Sends a "request" notification for the found user's id; the result is not handled here.
        NotificationRetrofitClient.getInstance().notifyContact(mOtherEntity.mId, "request");
    }

    private void clearInputFields() {
        // Both fields are cleared whatever the current type is.
        mPhoneNumber.setText("");
        mEmail.setText("");
    }

    private boolean isNumberValid() {
        // Digits only after trimming: "7700900123" passes, while "7700 900123" and "+447700900123"
        // fail; whitespace-only text passes the length check but fails the pattern.
        return mPhoneNumber.length() > 0 && mPhoneNumber.getText().toString().trim().matches("\\d+");
    }

    private boolean isEmailValid() {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(mEmail.getText().toString().trim());

        return matcher.matches();
    }

    private String constructNumberWithCountryCode() {
        // The tag holds the int country code and has no "+", so code 44 with "7700900123" gives
        // "447700900123". The tag is always set in createAndInitDialogView before any input is
        // read. A typed trunk prefix ("07700900123") is dropped, as for a number from the address
        // book.
        String number = mPhoneNumber.getText().toString().trim();
        try {
            // The typed text is parsed as a national number for the region that belongs to the
            // selected code.
            number = mPhoneNumberUtil.getNationalSignificantNumber(mPhoneNumberUtil.parse(number,
                    mPhoneNumberUtil.getRegionCodeForCountryCode((Integer) mCountryCode.getTag())));
        } catch (NumberParseException npe) {
            // Kept as typed.
        }
        // The Integer tag is concatenated as decimal digits directly in front of the number.
        return mCountryCode.getTag() + number;
    }

    /* Action handlers */

    public void onPositiveClicked(View v) {
        // Positive action per mode: confirm sends the request, done closes, enter validates and
        // searches, and retry returns to entry.
        switch (mInputMode) {
            case MODE_CONFIRM:
                createRelationship();
                break;
            case MODE_DONE:
                dismiss();
                break;
            case MODE_ENTER:
                handleContactInfoEntered();
                break;
            case MODE_RETRY:
                returnToEnterScreen();
                break;
            default:
                // Do nothing
        }
    }

    public void onUseContactInfoTypeClicked(View v) {
        // Flips between the two types; the update that follows clears both fields.
        mContactTypeInfo = mContactTypeInfo == ContactInfoType.PHONE ? ContactInfoType.EMAIL : ContactInfoType.PHONE;
        updateForContactInfoTypeChange();
    }

    public void onNegativeClicked(View v) {
        // Negative action per mode: done and confirm return to entry, enter closes, and retry
        // invites without leaving retry.
        switch (mInputMode) {
            case MODE_DONE:
                // There is no break, so done falls through into the confirm case and also clears
                // both fields and returns to entry.
                mPhoneNumber.setText("");
            case MODE_CONFIRM:
                clearInputFields();
                returnToEnterScreen();
                break;
            case MODE_ENTER:
                dismiss();
                break;
            case MODE_RETRY:
                inviteFriend();
                break;
            default:
                // Do nothing
        }
    }

    @Override
    public void dismiss() {
        // Without a dialog the fragment is shown as a plain view and there is nothing to close, so
        // the listener is called directly with a null dialog.
        if (getDialog() == null) {
            if (mDismissListener != null) {
                mDismissListener.onDismiss(getDialog());
            }
        } else {
            // This path reaches onDismiss, which calls the listener, so the listener fires once on
            // either path.
            super.dismiss();
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful contact pick is handled; cancelled picks and other request codes do
        // nothing here.
        if (requestCode == Constants.REQ_CODE_CHOOSE_CONTACT
                && resultCode == Activity.RESULT_OK) {
            Uri contactData = data.getData();
            // Reads a single column: the normalized number for phone or the address for email,
            // matching the current type.
            Cursor c = getActivity().getContentResolver()
                    .query(contactData, new String[]
                            { mContactTypeInfo == ContactInfoType.PHONE ? Phone.NORMALIZED_NUMBER : Email.DATA }, null, null,
                            null);
            // Only the first row is used; an empty cursor leaves the fields as they were.
            if (c != null && c.moveToFirst()) {
                String contactInfo = c.getString(0);
                if (mContactTypeInfo == ContactInfoType.PHONE) {
                    String countryIso = getActivity().getResources().getConfiguration().locale.getCountry();
                    try {
                        // Parsed the same way as in populateWithNumber, but a parse failure shows
                        // a toast, and the cursor position is not set.
                        Phonenumber.PhoneNumber phoneNumber = mPhoneNumberUtil.parse(contactInfo, countryIso);
                        if (phoneNumber.hasCountryCode()) {
                            setCountryCode(new Locale("", mPhoneNumberUtil.getRegionCodeForCountryCode(
                                    phoneNumber.getCountryCode())), phoneNumber.getCountryCode());
                        }
                        mPhoneNumber.setText(phoneNumber.getNationalNumber() + "");
                    } catch (NumberParseException npe) {
                        Toast.makeText(getActivity(), R.string.error_number_not_read, Toast.LENGTH_LONG).show();
                    }
                } else {
                    mEmail.setText(contactInfo);
                }
            }
            // The cursor is closed whether or not a row was read.
            if (c != null) {
                c.close();
            }
        }
    }

    /* Static classes */

    enum InputMode {
        /** In this mode, the user is free to enter details to search with. **/
        MODE_ENTER,
        /** In this mode, UI is showing the found contact to confirm the request. **/
        MODE_CONFIRM,
        /** In this mode, the request process has finished. **/
        MODE_DONE,
        /** In this mode, the search process failed and is ready to be retried. **/
        MODE_RETRY,
    }
}
