/*
 * Lets the signed-in account edit its profile: picture, name or first and last name, email, phone
 * with country code, expertise, gender, birthday, about text and location. Fields are first filled
 * from the locally stored entity, then refilled from the server's profile fetch. Each setter also
 * stores a value in its view's tag, and getMapping later compares those tags and texts with
 * mEntity to build a map of only the changed fields. Saving validates the phone (parsed off the
 * main thread), the email and the required fields. It then sends the map and any new picture
 * through EntityRetrofitClient and updates the stored account, local chat tables and chatroom
 * listeners. Finally it hands control back through ProfileEditorDelegate, while a hidden country
 * code picker, created once the window is ready, is reused on each country code tap.
 */
package com.jalmetor.mask.credentials;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalmetor.library.core.fragments.DatePickerFragment;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.helper.AnimationHelper;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.BaseActivity;
import com.jalmetor.mask.contacts.CountryCodePickerDialogFragment;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.database.writers.AnonymousPostItemQueries;
import com.jalmetor.mask.database.writers.AnonymousPostItemRecipientQueries;
import com.jalmetor.mask.database.writers.ChatParticipantQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.mapping.SelectLocationActivity;
import com.jalmetor.mask.media.GalleryActivity;
import com.jalmetor.mask.net.ContactRetrofitClient;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.NotificationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.objects.TempExpertise;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.media.MediaUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Hosted by an activity that implements ProfileEditorDelegate. The view tags of mBirthday,
 * mExpertise, mCountryCode and mLocation hold the edited values, so any code reading them must
 * expect what the setters store.
 */
public class ProfileEditorFragment extends Fragment implements CountryCodePickerDialogFragment.OnCountryCodePickerListener {
    /**
     * Signs passed to updateAnimationDirectionIfNecessary: FORWARD pairs with showNext and
     * BACKWARD with showPrevious, so the slide matches the way the user stepped.
     */
    private static final int FORWARD_ANIMATION = 1;
    private static final int BACKWARD_ANIMATION = -1;
    /**
     * Bundle key recording whether the country code dialog was on screen, so a restored picker
     * stays hidden unless it was showing.
     */
    private final String INSTANCE_COUNTRY_CODE_DIALOG_VISIBLE = "country_code_dialog_visible";
    TextView mFirstName;
    TextView mLastName;
    TextView mName;
    TextView mEmail;
    TextView mCountryCode;
    TextView mPhone;
    TextView mExpertise;
    ImageView mImageView;
    TextView mAbout;
    TextView mBirthday;
    TextView mLocation;
    View mGenderPopupLink;
    ViewFlipper mGenderFlipper;
    CountryCodePickerDialogFragment mCountryCodePickerFragment;
    /**
     * True while an editProfile request is in flight; onPrepareOptionsMenu swaps the save item for
     * a progress bar while it is set.
     */
    boolean mSavingProfile;
    PhoneNumberUtil mPhoneNumberUtil;
    /**
     * Picture currently shown: the remote URL of the stored image, a local URI the user picked or
     * shot, or null when there is none or it was removed. getMapping compares it with the stored
     * image name.
     */
    Uri mImageUri;
    /**
     * Starts at 0, which matches neither direction, so the first
     * updateAnimationDirectionIfNecessary call always installs animations.
     */
    int mLastGenderDirection;
    /**
     * Baseline the edits are compared against; replaced by the server copy after a fetch and again
     * after a save.
     */
    TempEntity mEntity;
    private ProfileEditorDelegate mDelegate;
    /**
     * Country behind the current country code, handed to the picker so it opens on that entry.
     */
    private Locale mSelectedLocale;
    /**
     * One listener for every tappable view. The row containers registered in
     * configureAndPopulateViews must carry the row ids below to reach their handlers.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.image:
                    onImageClicked(v);
                    break;
                case R.id.bttn_camera:
                    onCameraClicked(v);
                    break;
                case R.id.location_row:
                    onLocationClicked(v);
                    break;
                case R.id.name_label:
                case R.id.first_name_label:
                case R.id.last_name_label:
                case R.id.email_label:
                case R.id.phone_label:
                case R.id.about_label:
                    onLabelClicked(v);
                    break;
                case R.id.country_code:
                    onCountryCodeClicked(v);
                    break;
                case R.id.expertise_row:
                    onExpertiseClicked(v);
                    break;
                case R.id.left:
                    onGenderLeftClicked(v);
                    break;
                case R.id.right:
                    onGenderRightClicked(v);
                    break;
                case R.id.gender_popup_link:
                    onWhatsThisClicked(v);
                    break;
                case R.id.birthday_row:
                    onBirthdayClicked(v);
            }
        }
    };

    /***********************************************************************************************
     * Fragment Lifecycle and Setup
     **********************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because bindEntity, which runs from onActivityCreated, parses the stored
        // phone number with it.
        mPhoneNumberUtil = Application.get().getPhoneNumberUtil();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time, so the later delegate calls for the expertise selector and
            // finish never meet a host of the wrong type.
            mDelegate = (ProfileEditorDelegate)activity;
        } catch(ClassCastException cce){
            throw new ClassCastException(activity.toString() + " must implement ProfileEditorDelegate");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views. Listeners and data are set in onActivityCreated, once getView() is
        // available to configureAndPopulateViews.
        View view = inflater.inflate(R.layout.profile_editor, container, false);
        mImageView = (ImageView)view.findViewById(R.id.image);
        mFirstName = (TextView)view.findViewById(R.id.first_name);
        mLastName = (TextView)view.findViewById(R.id.last_name);
        mName = (TextView)view.findViewById(R.id.name);
        mEmail = (TextView) view.findViewById(R.id.email);
        mCountryCode = (TextView)view.findViewById(R.id.country_code);
        mPhone = (TextView)view.findViewById(R.id.phone);
        mExpertise = (TextView)view.findViewById(R.id.expertise);
        mGenderFlipper = (ViewFlipper)view.findViewById(R.id.gender_flipper);
        mGenderPopupLink = view.findViewById(R.id.gender_popup_link);
        mBirthday = (TextView)view.findViewById(R.id.birthday);
        mAbout =  (TextView)view.findViewById(R.id.about);
        mLocation = (TextView)view.findViewById(R.id.location);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.edit_profile_title);
        setHasOptionsMenu(true);
        // Runs first because it binds the local entity. That sets mSelectedLocale for the picker
        // below and mEntity, whose id the posted profile fetch needs.
        configureAndPopulateViews();
        initCountryCodePickerFragment(savedInstanceState);
        // Posting defers the network fetch past the current frame, so the locally bound values
        // appear first and the server copy then overwrites them.
        getActivity().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                getUserProfile();
            }
        });
    }

    private void configureAndPopulateViews(){
        mImageView.setOnClickListener(mClickListener);
        // The camera button and the field labels all route through mClickListener. Each label is
        // found through its field's parent; the phone label is two levels up, above the row it
        // shares with the country code.
        getView().findViewById(R.id.bttn_camera).setOnClickListener(mClickListener);
        ((View)mName.getParent()).findViewById(R.id.name_label).setOnClickListener(mClickListener);
        ((View)mFirstName.getParent()).findViewById(R.id.first_name_label).setOnClickListener(mClickListener);
        ((View)mLastName.getParent()).findViewById(R.id.last_name_label).setOnClickListener(mClickListener);
        ((View)mEmail.getParent()).findViewById(R.id.email_label).setOnClickListener(mClickListener);
        ((View)mPhone.getParent().getParent()).findViewById(R.id.phone_label).setOnClickListener(mClickListener);
        ((View)mAbout.getParent()).findViewById(R.id.about_label).setOnClickListener(mClickListener);
        mCountryCode.setOnClickListener(mClickListener);
        ((View)mExpertise.getParent()).setOnClickListener(mClickListener);
        ((View)mGenderFlipper.getParent()).findViewById(R.id.left).setOnClickListener(mClickListener);
        ((View)mGenderFlipper.getParent()).findViewById(R.id.right).setOnClickListener(mClickListener);
        mGenderPopupLink.setOnClickListener(mClickListener);
        ((View)mBirthday.getParent()).setOnClickListener(mClickListener);
        ((View)mLocation.getParent()).setOnClickListener(mClickListener);

        addNameFilters();

        // Installs the forward slide animations before bindEntity calls setGender, which saves and
        // restores whatever animations are set at that moment.
        updateAnimationDirectionIfNecessary(FORWARD_ANIMATION);
        // Binds the cached copy of the signed-in account from the local database; the server copy
        // replaces it after getUserProfile.
        bindEntity(new TempEntity(Entity.findOneByGlobalId(DatabaseManager.getInstance(), AccountManager.getInstance().getEntityId())));

        // Persons edit first name, last name and birthday; other entity types edit a single name
        // field and have no birthday row.
        boolean isPerson = TempEntity.isPerson(mEntity);
        getView().findViewById(R.id.first_name_container).setVisibility(isPerson ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.last_name_container).setVisibility(isPerson ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.name_container).setVisibility(isPerson ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.birthday_container).setVisibility(isPerson ? View.VISIBLE : View.GONE);

        // Deferred until after layout. Selecting these TextViews lets a marquee, if the layout
        // sets one, scroll long expertise and location text.
        getView().post(new Runnable() {
            @Override
            public void run() {
                mExpertise.setSelected(true);
                mLocation.setSelected(true);
            }
        });

    }

    /**
     * Adds a character filter to the first and last name fields, appended after any filters
     * already set, such as a length limit, so those keep working.
     */
    private void addNameFilters() {
        InputFilter characterAllowanceFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Strip digits, underscores and anything that isn't a word, whitespace, dash, comma,
                // period, apostrophe or question mark character.
                String allowedCharacters = source.toString().replaceAll("[[^\\w\\s-,.'?]\\d_]", "");
                boolean valid = allowedCharacters.toString().equals(source.toString());
                if(!valid){
                    Toast.makeText(getActivity(), R.string.error_invalid_name_character, Toast.LENGTH_LONG).show();
                }
                // Returning null keeps the typed text; returning the stripped text replaces it.
                // For example, pasting O'Neil_2 yields O'Neil and shows the toast.
                return valid ? null : allowedCharacters;
            }
        };
        // Only the person name fields get the filter; the single business name field is left
        // unfiltered.
        for(TextView textView : new TextView[]{mFirstName, mLastName}){
            InputFilter[] filters = textView.getFilters();
            // Copies the existing filters into an array one slot longer, so the new filter runs
            // last.
            InputFilter[] newFilters = new InputFilter[filters == null ? 1 : filters.length + 1];
            if(filters != null) {
                for (int i = 0, length = filters.length; i < length; i++) {
                    newFilters[i] = filters[i];
                }
            }
            newFilters[newFilters.length-1] = characterAllowanceFilter;
            textView.setFilters(newFilters);
        }
    }


    /**
     * Reinstalls the slide animations only when the direction changes, so repeated taps in the
     * same direction reuse the current ones. The duration is half the platform's short animation
     * time.
     */
    private void updateAnimationDirectionIfNecessary(int direction){
        int animationDur = getResources().getInteger(android.R.integer.config_shortAnimTime) / 2;
        if(mLastGenderDirection != direction){
            mLastGenderDirection = direction;
            // Both animations take the same forward flag, so the old option slides out on one side
            // while the new one slides in from the other.
            mGenderFlipper.setOutAnimation(AnimationHelper.createHorizontalSlideOut(direction == FORWARD_ANIMATION, animationDur, 2));
            mGenderFlipper.setInAnimation(AnimationHelper.createHorizontalSlideIn(mLastGenderDirection == FORWARD_ANIMATION, animationDur, 2));
        }
    }

    /**
     * Posted until the window exists, so the fragment manager can show a dialog. After a restore
     * it reuses the picker the manager already holds. Otherwise it shows a new picker and hides it
     * at once, so its dialog exists before the user ever taps the country code.
     */
    private void initCountryCodePickerFragment(final Bundle savedInstanceState) {
        getActivity().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if(savedInstanceState != null && getFragmentManager().findFragmentByTag("country_code_picker") != null){
                    mCountryCodePickerFragment = (CountryCodePickerDialogFragment) getFragmentManager().findFragmentByTag("country_code_picker");
                    // Keeps the restored dialog hidden unless onSaveInstanceState recorded it as
                    // visible.
                    if(!savedInstanceState.getBoolean(INSTANCE_COUNTRY_CODE_DIALOG_VISIBLE, false)){
                        mCountryCodePickerFragment.getDialog().hide();
                    }
                } else{
                    mCountryCodePickerFragment = new CountryCodePickerDialogFragment();
                    mCountryCodePickerFragment.setSelectedLocale(mSelectedLocale);
                    mCountryCodePickerFragment.show(getFragmentManager(), "country_code_picker");

                    // After we show the dialog, we're going to want to hide it immediately.
                    // We're going to have to wait for the dialog to truly show first, then hide it.
                    getFragmentManager().executePendingTransactions();
                    mCountryCodePickerFragment.getDialog().hide();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Visibility is read from the dialog's decor view because a hidden dialog still exists, so
        // a non-null getDialog() alone cannot tell shown from hidden.
        if(mCountryCodePickerFragment.getDialog() != null){
            outState.putBoolean(INSTANCE_COUNTRY_CODE_DIALOG_VISIBLE, (mCountryCodePickerFragment.getDialog().getWindow().getDecorView().getVisibility() == View.VISIBLE));
        }
    }

    /**
     * Fills every field from the entity and replaces mEntity, so later comparisons in getMapping
     * use this entity as their baseline.
     */
    private void bindEntity(TempEntity entity){
        mEntity = entity;
        // An empty image name gives a null URI, which makes Glide show the stock placeholder.
        mImageUri = TextUtils.isEmpty(mEntity.mImage) ? null : Uri.parse(Constants.mediaUrl("https://images.example/uploads/") + mEntity.mImage);
        GlideApp.with(this).load(mImageUri).placeholder(R.drawable.mask_stock_photo).centerCrop().into(mImageView);
        // Expertise, gender and birthday are set only for persons; for other types their views get
        // no value from here.
        if(TempEntity.isPerson(entity)){
            mFirstName.setText(mEntity.mFirstName);
            mLastName.setText(mEntity.mLastName);
            setExpertise(mEntity.mExpertise);
            setGender(mEntity.mGender);
            setBirthday(mEntity.mBirthday);

        } else{
            mName.setText(mEntity.getFullName());
        }

        mAbout.setText(mEntity.getMiscellaneousInfo("about") != null ? mEntity.getMiscellaneousInfo("about") : "");
        mEmail.setText(mEntity.mEmail);

        // The region comes from the device locale. It is used both to read numbers without a
        // leading plus and as the fallback country code.
        String regionCode = getResources().getConfiguration().locale.getCountry();
        int countryCode = mPhoneNumberUtil.getCountryCodeForRegion(regionCode);
        try{
            Phonenumber.PhoneNumber phoneNumber = mPhoneNumberUtil.parse(mEntity.mPhoneNumber, regionCode);
            // Example: a stored +442071234567 on a device set to the United States parses with
            // country code 44. The picker locale becomes region GB, the button shows +44 and the
            // field shows 2071234567.
            int numberCountryCode = phoneNumber.hasCountryCode() ? phoneNumber.getCountryCode() : countryCode;
            setCountryCode(new Locale("", mPhoneNumberUtil.getRegionCodeForCountryCode(numberCountryCode)), phoneNumber.hasCountryCode() ? phoneNumber.getCountryCode() : countryCode);
            mPhone.setText("" + phoneNumber.getNationalNumber());
        } catch(Exception e){
            setCountryCode(Locale.getDefault(), countryCode);
        }
        // Uses the argument, which is the same object as mEntity after the assignment above.
        mLocation.setText(entity.getAddressForProfile());
    }

    /**
     * Asks the server for the account's own profile. A complete profile is rebuilt from its basic,
     * relationship and misc sections; otherwise the whole user_profile object is wrapped as an
     * anonymous entity. Either way bindEntity refreshes the fields.
     */
    private void getUserProfile() {
        ContactRetrofitClient.getInstance().fetchContactProfile(
                AccountManager.getInstance().getEntityId(),
                mEntity.mId,
                mEntity.mEntityType,
                false,
                false,
                false,
                null,
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONObject userProfile = result.optJSONObject("user_profile");
                        boolean complete = result.optBoolean("complete");
                        if(complete){
                            bindEntity(new TempEntity(
                                    userProfile.optJSONObject("basic_info"),
                                    userProfile.optJSONObject("relationship"),
                                    userProfile.optJSONObject("misc_info")));
                        } else{
                            bindEntity(new TempAnonymousEntity(userProfile));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String rawJSON, JSONObject errorObject) {
                        // A failed fetch keeps the locally bound values and shows the server's
                        // text only when there is some.
                        if(!TextUtils.isEmpty(rawJSON)){
                            Toast.makeText(Application.get(), rawJSON, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.save_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs again after each invalidateOptionsMenu from updateOptionsMenuForProfileSaving.
        MenuItem saveItem = menu.findItem(R.id.save);
        if(mSavingProfile){
            // Sets the progress layout only once, so repeated invalidations don't inflate it
            // again.
            if(saveItem.getActionView() == null){
                saveItem.setActionView(R.layout.action_bar_themed_progress_bar);
            }
        } else{
            saveItem.setActionView(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.save:
                onSaveClicked();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // A handled save tap reports the event as consumed; other items fall to the default
        // handling above.
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        String editProfileTitle = getString(R.string.edit_profile_title);
        // Clears the shared activity title only while it is still this fragment's title, and
        // restores it when shown again, so another fragment's title is left alone.
        if(hidden && getActivity().getTitle().equals(editProfileTitle)){
            getActivity().setTitle("");
        } else if( !hidden && !getActivity().getTitle().equals(editProfileTitle)){
            getActivity().setTitle(editProfileTitle);
        }
    }

    /***********************************************************************************************
     * Image Management
     **********************************************************************************************/

    public void onImageClicked(View view){
        // Nothing to show when there is no picture.
        if(mImageUri == null){
            return;
        }

        ArrayList<AttachmentResource> resources = new ArrayList<>();
        // Wraps the single picture in a list so the gallery opens at index 0.
        resources.add(new AttachmentResource(mImageUri, 1));

        GalleryActivity.launchIntent(getActivity(), mImageView, resources, 0, "profile_editor_", mImageUri.toString());
    }

    public void onCameraClicked(View view){
        showImageDialog();
    }

    private void showImageDialog(){
        SimpleDialogFragment simpleDialog = new SimpleDialogFragment();
        simpleDialog.setTitle(getString(R.string.upload_picture_title));
        // Remove picture is offered only when a picture exists, so index 2 can be chosen only
        // then.
        CharSequence[] items = mImageUri == null ? new CharSequence[]{getString(R.string.choose_from_gallery_title), getString(R.string.take_new_photo_title)} :
                new CharSequence[]{getString(R.string.choose_from_gallery_title), getString(R.string.take_new_photo_title), getString(R.string.remove_picture_title)};
        simpleDialog.setItems(items, (dialog, which) -> {
            switch(which){
                case 0:
                    MediaUtil.launchMediaIntentIfPermissable((BaseActivity)getActivity(), ProfileEditorFragment.this, 1004);
                    break;
                case 1:
                    MediaUtil.launchMediaIntentIfPermissable((BaseActivity)getActivity(), ProfileEditorFragment.this, 1002);
                    break;
                case 2:
                    // Removing sets mImageUri to null; getMapping then sends photo as JSON null if
                    // the stored entity had an image.
                    updateUploadedImage(null);
                    break;
            }
        });
        simpleDialog.show(getFragmentManager(), "UploadImageDialog");
    }

    /**
     * Only the preview and mImageUri change here; nothing is uploaded until the profile is saved.
     */
    public void updateUploadedImage(Uri imageUri){
        mImageUri = imageUri;
        GlideApp.with(this).load(mImageUri).placeholder(R.drawable.mask_stock_photo).centerCrop().into(mImageView);
    }


    /***********************************************************************************************
     * User Information Management
     **********************************************************************************************/

    public void onLabelClicked(View view){
        // Tapping a label moves focus to the view named as the label's next-focus-forward target.
        // A label without a target found in this view does nothing.
        View nextFocusForwardView = getView().findViewById(view.getNextFocusForwardId());
        if(nextFocusForwardView == null){
            return;
        }
        nextFocusForwardView.requestFocus();
    }

    public void onBirthdayClicked(View view){
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        // Once setBirthday has run the tag is a Long, and Long.MIN_VALUE there stands for no
        // birthday.
        if(mBirthday.getTag() != null){
            datePickerFragment.setInitialTime((Long)mBirthday.getTag());
        }
        datePickerFragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // selectedTime keeps the current time of day while calendar is today at midnight,
                // so any date from today on counts as after it. Example: picking today at 14:30 is
                // after today at 00:00:00 and shows the error; yesterday is accepted.
                Calendar selectedTime = Calendar.getInstance();
                selectedTime.set(year, monthOfYear, dayOfMonth);
                Calendar calendar = Calendar.getInstance();
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

                if(selectedTime.after(calendar)){
                    showDateErrorDialog();
                } else{
                    // Stores the picked date as epoch milliseconds in the tag for getMapping to
                    // compare.
                    setBirthday(selectedTime.getTimeInMillis());
                }
            }
        });
        datePickerFragment.show(getFragmentManager(), "birthday_picker");
    }

    public void showDateErrorDialog() {
        SimpleDialogFragment simpleDialog = new SimpleDialogFragment();
        simpleDialog.setTitle(getString(R.string.error_bday_title));
        simpleDialog.setMessage(getString(R.string.error_bday_desc));
        simpleDialog.setPositiveButton(R.string.bttn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        simpleDialog.show(getFragmentManager(), "date_error_dialog");
    }

    public void onCountryCodeClicked(View v){
        // When the picker has no dialog, as after it has been dismissed, it is shown afresh with
        // the current locale; otherwise its existing hidden dialog is shown again.
        if(mCountryCodePickerFragment.getDialog() == null){
            mCountryCodePickerFragment.setSelectedLocale(mSelectedLocale);
            mCountryCodePickerFragment.show(getFragmentManager(), "country_code_picker");
        }
        else{
            mCountryCodePickerFragment.getDialog().show();
        }
    }

    public void onExpertiseClicked(View view){
        // Reads the current selection from the tag set by setExpertise; it may be null.
        TempExpertise expertise = (TempExpertise)mExpertise.getTag();
        mDelegate.launchExpertiseSelector(view, expertise);
    }

    public void setExpertise(TempExpertise expertise){
        // The tag, not the text, is what getMapping compares and sends.
        mExpertise.setText(expertise == null ? "" : expertise.mName);
        mExpertise.setTag(expertise);
    }

    private void setGender(int gender){
        // For setting the display child without some unnecessary animation,
        // we're going to have to temporarily null out the animation.
        Animation inAnimation = mGenderFlipper.getInAnimation();
        Animation outAnimation = mGenderFlipper.getOutAnimation();
        mGenderFlipper.setInAnimation(null);
        mGenderFlipper.setOutAnimation(null);
        // The gender value is used directly as the child index, which
        // convertGenderFlipperToGenderId maps back to a gender constant.
        mGenderFlipper.setDisplayedChild(gender);
        mGenderFlipper.setInAnimation(inAnimation);
        mGenderFlipper.setOutAnimation(outAnimation);
    }

    public void onGenderLeftClicked(View view){
        updateAnimationDirectionIfNecessary(BACKWARD_ANIMATION);
        // ViewFlipper wraps around, so going back from the first option shows the last.
        mGenderFlipper.showPrevious();
    }

    public void onGenderRightClicked(View view){
        updateAnimationDirectionIfNecessary(FORWARD_ANIMATION);
        mGenderFlipper.showNext();
    }

    public void onWhatsThisClicked(View view){
        SimpleDialogFragment genderDialog = new SimpleDialogFragment();
        genderDialog.setTitle(getString(R.string.gender_disclosure_title));
        genderDialog.setMessage(getString(R.string.gender_disclose_desc));
        genderDialog.setPositiveButton(R.string.bttn_ok, null);
        genderDialog.show(getFragmentManager(), "GenderDisclosureDialog");
    }

    private void setBirthday(long time){
        // Long.MIN_VALUE means no birthday. The text is cleared but the tag is still set, so
        // getMapping can unbox it and compare it with the stored value.
        if(time == Long.MIN_VALUE) {
            mBirthday.setText("");
            mBirthday.setTag(time);
        } else{
            mBirthday.setText(DateFormat.format("MM/dd/yyyy", time));
            mBirthday.setTag(time);
        }
    }

    private void setCountryCode(Locale locale, int countryCode) {
        mSelectedLocale = locale;
        // The Integer tag feeds the plus-prefixed number built in onSaveClicked and getMapping;
        // the text is formatted through the plus_number string.
        mCountryCode.setText(getString(R.string.plus_number, countryCode + ""));
        mCountryCode.setTag(countryCode);
    }


    /***********************************************************************************************
     * Location Management
     **********************************************************************************************/

    public void onLocationClicked(View view){
        // Person addresses are requested in abstract form, and geofencing is requested only for
        // businesses.
        Intent intent = new Intent(getActivity(), SelectLocationActivity.class)
                .putExtra("com.jalmetor.EXTRA_SHOULD_GEOFENCE", TempEntity.isBusiness(mEntity))
                .putExtra("com.jalmetor.EXTRA_ABSTRACT_ADDRESS", TempEntity.isPerson(mEntity));
        boolean isBusiness = TempEntity.isBusiness(mEntity);
        // A HashMap tag exists only after setLocation stored a pick from this session. Its values,
        // NaN for any missing extra included, are passed back so the picker reopens where the user
        // left it.
        if(mLocation.getTag() instanceof HashMap){
            HashMap<String, Object> tag = (HashMap<String, Object>)mLocation.getTag();
            intent.putExtra("com.jalmetor.EXTRA_LAT", (Serializable)tag.get("com.jalmetor.EXTRA_LAT"))
                    .putExtra("com.jalmetor.EXTRA_LON", (Serializable)tag.get("com.jalmetor.EXTRA_LON"))
                    .putExtra("com.jalmetor.EXTRA_ADDRESS", mLocation.getText().toString().trim());
            if(isBusiness){ // Only care for businesses.
                intent.putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", true)
                        .putExtra("com.jalmetor.EXTRA_GEOFENCE_LAT", (Serializable)tag.get("com.jalmetor.EXTRA_GEOFENCE_LAT"));
                intent.putExtra("com.jalmetor.EXTRA_GEOFENCE_LON", (Serializable)tag.get("com.jalmetor.EXTRA_GEOFENCE_LON"));
                intent.putExtra("com.jalmetor.EXTRA_RADIUS", (Serializable)tag.get("com.jalmetor.EXTRA_RADIUS"))
                        .putExtra("com.jalmetor.EXTRA_MAXIMUM_RADIUS", 150.0F);
            }
        } else{
            // Without a pick from this session, stored coordinates are passed only when an address
            // is shown, and business geofence values come from mEntity.mGeofence.
            if(!TextUtils.isEmpty(mLocation.getText())){
                intent.putExtra("com.jalmetor.EXTRA_LAT", mEntity.mLat)
                        .putExtra("com.jalmetor.EXTRA_LON", mEntity.mLon)
                        .putExtra("com.jalmetor.EXTRA_ADDRESS", mLocation.getText().toString());
            }
            if(isBusiness){ // Only care for businesses.
                intent.putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", true)
                        .putExtra("com.jalmetor.EXTRA_GEOFENCE_LAT", mEntity.mGeofence.getLatitude())
                        .putExtra("com.jalmetor.EXTRA_GEOFENCE_LON", mEntity.mGeofence.getLongitude())
                        .putExtra("com.jalmetor.EXTRA_RADIUS", mEntity.mGeofence.getRadius())
                        .putExtra("com.jalmetor.EXTRA_MAXIMUM_RADIUS", 150.0F);
            }
        }

        startActivityForResult(intent, Constants.REQ_CODE_SELECT_LOCATION);
    }

    private void setLocation(Intent data) {
        mLocation.setText(data.getStringExtra("com.jalmetor.EXTRA_ADDRESS"));
        HashMap<String, Object> tag = new HashMap<>();
        // Each missing extra becomes NaN, which getMapping treats as absent.
        tag.put("com.jalmetor.EXTRA_LAT", data.getDoubleExtra("com.jalmetor.EXTRA_LAT", Double.NaN));
        tag.put("com.jalmetor.EXTRA_LON", data.getDoubleExtra("com.jalmetor.EXTRA_LON", Double.NaN));
        tag.put("com.jalmetor.EXTRA_GEOFENCE_LAT", data.getDoubleExtra("com.jalmetor.EXTRA_GEOFENCE_LAT", Double.NaN));
        tag.put("com.jalmetor.EXTRA_GEOFENCE_LON", data.getDoubleExtra("com.jalmetor.EXTRA_GEOFENCE_LON", Double.NaN));
        tag.put("com.jalmetor.EXTRA_RADIUS", data.getDoubleExtra("com.jalmetor.EXTRA_RADIUS", Double.NaN));
        mLocation.setTag(tag);
    }

    /***********************************************************************************************
     * Profile Updating
     **********************************************************************************************/

    public void onSaveClicked(){
        // A blank phone skips phone validation entirely; getMapping then clears any stored number.
        if(TextUtils.isEmpty(mPhone.getText().toString().trim())){
            validateEmailFieldBeforeSaving();
        } else{
            // The country code tag (an Integer) is joined to the national digits in E.164 form,
            // as registration stores it. For example, 44 and "2071234567" give "+442071234567".
            validatePhoneEmailAndFieldsBeforeSaving("+" + mCountryCode.getTag() + mPhone.getText().toString());
        }
    }

    private void validateEmailFieldBeforeSaving() {
        // Checks run in order and stop at the first failure, each with its own toast: email
        // format, then required fields, then the save.
        if(!isEmailValid(mEmail.getText().toString())){
            Toast.makeText(Application.get(), R.string.error_email_invalid, Toast.LENGTH_LONG).show();
        } else if(areRequiredFieldsFilled()){
            saveProfile();
        }
    }

    private void validatePhoneEmailAndFieldsBeforeSaving(final String phone) {
        // Parsing runs off the main thread; mNumber carries the parsed number from doInBackground
        // to onPostExecute.
        new AsyncTask<Void, Void, Boolean>(){
            Phonenumber.PhoneNumber mNumber;
            @Override
            protected Boolean doInBackground(Void... params) {
                PhoneNumberUtil phoneNumberUtil = Application.get().getPhoneNumberUtil();
                try{
                    // The string built in onSaveClicked starts with a plus, so the country code is
                    // read from it and the region serves only as a fallback.
                    String regionCode = getResources().getConfiguration().locale.getCountry();
                    mNumber = phoneNumberUtil.parse(phone, regionCode);
                    return phoneNumberUtil.isValidNumber(mNumber);
                } catch(NumberParseException npe){
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean valid) {
                if(valid){
                    // If the parsed country code differs from the chosen one, the button is
                    // corrected to the parsed code and its region.
                    if(mNumber.hasCountryCode() && (mCountryCode.getTag() == null || (int)mCountryCode.getTag() != mNumber.getCountryCode())){
                        Locale locale = new Locale("", mPhoneNumberUtil.getRegionCodeForCountryCode(mNumber.getCountryCode()));
                        setCountryCode(locale, mNumber.getCountryCode());
                    }
                    // Rewrites the field as bare national digits, dropping any spaces or other
                    // formatting the user typed, so getMapping compares the normalized number.
                    mPhone.setText(mNumber.getNationalNumber() + "");
                    validateEmailFieldBeforeSaving();
                } else{
                    Toast.makeText(Application.get(), R.string.error_invalid_phone_number_leave_blank, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private boolean isEmailValid(String email){
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(email).matches();
    }

    /**
     * Email is required for every entity. Persons also need first and last name, and other types
     * need name, phone and location; only the first missing field is reported.
     */
    private boolean areRequiredFieldsFilled(){
        boolean valid;
        String fieldName = "";
        if(!mEmail.getText().toString().trim().isEmpty()){
            if(TempEntity.isPerson(mEntity)) {
                if(mFirstName.getText().toString().trim().isEmpty()){
                    fieldName = getString(R.string.first_name);
                    valid = false;
                } else if(mLastName.getText().toString().trim().isEmpty()){
                    fieldName = getString(R.string.last_name);
                    valid = false;
                } else{
                    valid = true;
                }
            } else{
                if(mName.getText().toString().trim().isEmpty()){
                    fieldName = getString(R.string.name);
                    valid = false;
                } else if(mPhone.getText().toString().trim().isEmpty()){
                    fieldName = getString(R.string.phone_number);
                    valid = false;
                } else if(mLocation.getText().toString().trim().isEmpty()){
                    fieldName = getString(R.string.location_title);
                    valid = false;
                } else{
                    valid = true;
                }
            }
        } else{
            fieldName = getString(R.string.email);
            valid = false;
        }

        if(!valid){
            StringBuilder field = new StringBuilder(fieldName);
            // Capitalizes the first letter of the field name for the toast; for example, email
            // becomes Email.
            field.setCharAt(0, Character.toTitleCase(fieldName.charAt(0)));
            Toast.makeText(getActivity(), getString(R.string.error_field_cannot_be_left_blank, field.toString()), Toast.LENGTH_LONG).show();
        }
        return valid;
    }

    private void saveProfile(){
        // An empty map means nothing changed, so the host is finished with RESULT_CANCELED and no
        // request is sent.
        Map<String, Object> mapping = getMapping();
        if(!mapping.isEmpty()){
            updateOptionsMenuForProfileSaving(true);
            // The copy is taken before the photo is removed, so the chat sync checks below still
            // see a photo change.
            final Map<String, Object> originalChanges = new HashMap<>(mapping);
            // A new local picture is sent as a separate upload. A JSON null photo, meaning
            // removal, stays in the field map.
            Uri image = mapping.get("photo") instanceof Uri ? (Uri)mapping.remove("photo") : null;
            EntityRetrofitClient.getInstance().editProfile(mEntity.mId, mEntity.mEntityType,
                    mapping, image,
                    new RetrofitResponseHandlers.JSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            updateOptionsMenuForProfileSaving(false);
                            JSONObject userInfo = result.optJSONObject("user_profile");
                            // The server's reply becomes the new baseline and is also stored as
                            // the signed-in account.
                            mEntity = new TempEntity(userInfo.optJSONObject("basic_info"), userInfo.optJSONObject("relationship"), userInfo.optJSONObject("misc_info"));
                            AccountManager.getInstance().storeEntity(userInfo.optJSONObject("basic_info"));
                            updateChatroomPostsWithInfoChangeIfNecessary(originalChanges, mEntity);
                            notifyLocationChattersOfInfoChangeIfNecessary(originalChanges);
                            updateChatroomOnGenderChange(originalChanges);
                            // An email change first shows the verification notice, whose OK button
                            // then finishes like a plain save.
                            if (originalChanges.containsKey("email")) {
                                showVerifyEmailDialog();
                            } else {
                                showSuccessfulSaveToastAndDismiss();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String rawJSON, JSONObject errorObject) {
                            updateOptionsMenuForProfileSaving(false);
                            // The toast is skipped once the activity is gone, and a blank server
                            // message falls back to a generic error.
                            if (ActivityUtil.isActivityPresent(getActivity())) {
                                if (TextUtils.isEmpty(rawJSON)) {
                                    rawJSON = getString(R.string.error_profile_update);
                                }
                                Toast.makeText(Application.get(), rawJSON, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else{
            mDelegate.finish(Activity.RESULT_CANCELED, null);
        }
    }


    private void showVerifyEmailDialog(){
        // The save callback may arrive after the activity is gone, in which case no dialog is
        // shown.
        if(!ActivityUtil.isActivityPresent(getActivity())){
            return;
        }
        SimpleDialogFragment alert = new SimpleDialogFragment();
        alert.setTitle(getString(R.string.verify_email_address_title));
        alert.setMessage(getString(R.string.weve_emailed_you_verification_link_please_verify));
        alert.setPositiveButton(R.string.bttn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showSuccessfulSaveToastAndDismiss();
            }
        });
        // Not cancelable, so OK is the only way out, and it always leads to finishing the editor.
        alert.setCancelable(false);
        alert.show(getFragmentManager(), "verify_email_dialog");
    }

    private void showSuccessfulSaveToastAndDismiss() {
        Toast.makeText(getActivity(), R.string.profile_changes_saved, Toast.LENGTH_LONG).show();
        // Hands the saved entity back to the host with RESULT_OK.
        mDelegate.finish(Activity.RESULT_OK, mEntity);
    }

    /**
     * Builds the request body from differences only. A key is added just when the form differs
     * from mEntity, and a cleared value is sent as JSON null; hasChanges relies on the same
     * method.
     */
    private HashMap<String, Object> getMapping() {
        HashMap<String, Object> mapping = new HashMap<>();
        // A removed picture sends null when one was stored, and a picture whose URI differs from
        // the stored image's remote URL is sent as a Uri. Keeping the stored picture adds nothing.
        if (mImageUri == null && !mEntity.mImage.isEmpty()) {
            mapping.put("photo", JSONObject.NULL);
        } else if (mImageUri != null && !Uri.parse(Constants.mediaUrl("https://images.example/uploads/") + mEntity.mImage).equals(mImageUri)) {
            mapping.put("photo", mImageUri);
        }
        if(TempEntity.isPerson(mEntity)) {
            if (!mFirstName.getText().toString().trim().equals(mEntity.mFirstName)) {
                mapping.put("first_name", mFirstName.getText().toString().trim());
            }
            if (!mLastName.getText().toString().trim().equals(mEntity.mLastName)) {
                mapping.put("last_name", mLastName.getText().toString().trim());
            }
            if(!TempExpertise.areEquals((TempExpertise)mExpertise.getTag(), mEntity.mExpertise)){
                TempExpertise expertise = (TempExpertise)mExpertise.getTag();
                mapping.put("expertise", expertise == null ? JSONObject.NULL : expertise.mId);
            }
            if(convertGenderFlipperToGenderId() != mEntity.mGender){
                int gender = convertGenderFlipperToGenderId();
                // A gender id of 0 is sent as JSON null.
                mapping.put("gender", gender == 0 ? JSONObject.NULL : gender);
            }
            // Both sides are compared as long values once the tag is unboxed.
            if((Long)mBirthday.getTag() != mEntity.mBirthday){
                mapping.put("birthday", mBirthday.getTag());
            }
        } else if(TempEntity.isBusiness(mEntity)){
            if(!mName.getText().toString().trim().equals(mEntity.getFullName())){
                mapping.put("name", mName.getText().toString().trim());
            }
        }

        String aboutInDatabase = mEntity.getMiscellaneousInfo("about");
        String userInput =  mAbout.getText().toString().trim();
        // Sends about when it turns empty or non-empty, or when its text changes. Example: stored
        // null with empty input adds nothing; stored text with empty input sends an empty string.
        if(TextUtils.isEmpty(aboutInDatabase) != TextUtils.isEmpty(userInput)
                || (!TextUtils.isEmpty(userInput) && !userInput.equals(aboutInDatabase))){
            mapping.put("about", userInput);
        }

        if(mPhone.getText().toString().trim().isEmpty()){
            if(!TextUtils.isEmpty(mEntity.mPhoneNumber)){
                mapping.put("phone_number", JSONObject.NULL);
            }
        } else if(!("+" + mCountryCode.getTag() + mPhone.getText().toString()).trim().equals(mEntity.mPhoneNumber)){
            mapping.put("phone_number", ("+" + mCountryCode.getTag() + mPhone.getText().toString()).trim());
        }

        if(!mEmail.getText().toString().trim().equals(mEntity.mEmail)){
            mapping.put("email", mEmail.getText().toString().trim());
        }

        HashMap<String, Object> newLocation = (HashMap<String, Object>)mLocation.getTag();
        // The tag is a map only after a location pick in this session; without one, location keys
        // are left out.
        if(newLocation != null){
            Double lat = (Double) newLocation.get("com.jalmetor.EXTRA_LAT");
            Double lon = (Double) newLocation.get("com.jalmetor.EXTRA_LON");
            // Double.equals treats NaN as equal to NaN, unlike ==, so this catches the NaN
            // defaults from setLocation.
            if(!lat.equals(Double.NaN) && !lon.equals(Double.NaN)){
                float[] errorRange = new float[1];
                // Only update the position if it moved at least 10 meters.
                Location.distanceBetween(lat, lon, mEntity.mLat, mEntity.mLon, errorRange);
                // Example: a pick 5 meters from the stored point keeps the old coordinates and
                // address, while one 12 meters away sends lat, lon and address.
                if(errorRange[0] >= 10.0F){
                    mapping.put("lat", lat);
                    mapping.put("lon", lon);
                    mapping.put("address", mLocation.getText().toString().trim());
                }

                // Geofence values are sent whenever all three are present, regardless of the 10
                // meter rule above.
                Double geofence_lat = (Double) newLocation.get("com.jalmetor.EXTRA_GEOFENCE_LAT");
                Double geofence_lon = (Double) newLocation.get("com.jalmetor.EXTRA_GEOFENCE_LON");
                Double geofence_radius = (Double) newLocation.get("com.jalmetor.EXTRA_RADIUS");
                if(!geofence_lat.equals(Double.NaN) && !geofence_lon.equals(Double.NaN) && !geofence_radius.equals(Double.NaN)){
                    mapping.put("geofence_lat", geofence_lat);
                    mapping.put("geofence_lon", geofence_lon);
                    mapping.put("geofence_radius", geofence_radius);
                }
            } else{
                // A pick without coordinates and with an empty address, while an address is
                // stored, asks the server to clear it.
                if(mLocation.getText().toString().trim().isEmpty() && !TextUtils.isEmpty(mEntity.getAddressForProfile())){
                    mapping.put("clear_address", true);
                }
            }
        }

        return mapping;
    }

    /**
     * Maps flipper positions to gender constants; position 0 and any position beyond 3 count as
     * unknown.
     */
    private int convertGenderFlipperToGenderId(){
        switch(mGenderFlipper.getDisplayedChild()){
            case 0:
            default: return Constants.GENDER_UNKNOWN;
            case 1: return Constants.GENDER_FEMALE;
            case 2: return Constants.GENDER_MALE;
            case 3: return Constants.GENDER_NEUTROIS;
        }
    }

    /**
     * Reports pending edits without sending anything; it rebuilds the full comparison on every
     * call.
     */
    boolean hasChanges(){
        return !getMapping().isEmpty();
    }

    /******************************
     * Sync Notifications
     *****************************/

    private void updateChatroomPostsWithInfoChangeIfNecessary(final Map<String, Object> changes, final TempEntity entity){
        // Rewrites the account's own rows in the chat participant and anonymous post tables off
        // the main thread; the collected table names are handed on through notifyTables.
        if(containsChatroomAffectingChanges(changes)) {
            QueryTask.build(() -> {
                Set<String> affectedTables = new HashSet<>();
                affectedTables.addAll(ChatParticipantQueries.Update.updateSelf(entity));
                affectedTables.addAll(AnonymousPostItemQueries.Update.updateOwnAnonymousPosts(entity));
                affectedTables.addAll(AnonymousPostItemRecipientQueries.Update.updateSelf(entity.getFullName()));
                return affectedTables;
            }).async(true).notifyTables(true).run();
        }
    }

    public void notifyLocationChattersOfInfoChangeIfNecessary(final Map<String, Object> changes){
        if(containsChatroomAffectingChanges(changes)) {
            // Sends one reveal notification for the first available place, with no other data.
            NotificationRetrofitClient.getInstance().notifyChatroomOfReveal(null,
                    PlaceHelper.getFirstAvailablePlace(), -1, null, null);
        }
    }

    private boolean containsChatroomAffectingChanges(Map<String, Object> changes){
        // Location, about, birthday and business name changes are not listed, so they trigger no
        // chat sync.
        return changes.containsKey("first_name")
                || changes.containsKey("last_name")
                || changes.containsKey("photo")
                || changes.containsKey("phone_number")
                || changes.containsKey("email")
                || changes.containsKey("expertise")
                || changes.containsKey("gender");
    }

    public void updateChatroomOnGenderChange(Map<String, Object> changes){
        if(changes.containsKey("gender")){
            // A gender change also sends a local message asking chatroom screens to refresh their
            // info.
            ApplicationMessageCenter.getInstance().sendLocalMessage(Message.obtain(null, Constants.MSG_REFRESH_CHATROOM_INFO));
        }
    }

    private void updateOptionsMenuForProfileSaving(boolean savingProfile){
        mSavingProfile = savingProfile;
        // Stores the flag even when the activity is gone; the menu is rebuilt only while the
        // activity exists.
        if(ActivityUtil.isActivityPresent(getActivity())){
            getActivity().invalidateOptionsMenu();
        }
    }

    /***********************************************************************************************
     * Fragment Result Handling
     **********************************************************************************************/

    @Override
    public void onCountryCodeLoadStarted() {
    }

    @Override
    public void onCountryCodeLoadEnded() {
        // Once the picker's list has loaded, it is pointed at the current country, or at the
        // default locale when none is known, and its dialog is dismissed on the next frame.
        mCountryCodePickerFragment.setSelectedLocale(mSelectedLocale == null ? Locale.getDefault() : mSelectedLocale, true);
        getActivity().getWindow().getDecorView().post(() -> {
            if(mCountryCodePickerFragment.getDialog() != null) {
                mCountryCodePickerFragment.getDialog().dismiss();
            }
        });
    }

    @Override
    public void onCountryCodeSelected(DialogFragment dialog, Locale locale, int countryCode) {
        // The picked country becomes the new locale and tag; this fragment closes the dialog
        // rather than the picker.
        setCountryCode(locale, countryCode);
        dialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case Constants.REQ_CODE_SNAP_PICTURE:
                if(resultCode == Activity.RESULT_OK){
                    // The camera result arrives through the callback into updateUploadedImage; a
                    // cancelled shot shows an error, while a cancelled gallery pick below stays
                    // silent.
                    MediaUtil.retrieveMediaUriFromIntent(data, true, this::updateUploadedImage);
                } else{
                    Toast.makeText(getActivity(), R.string.error_no_image_selected, Toast.LENGTH_LONG).show();
                }
                break;
            case Constants.REQ_CODE_CHOOSE_PICTURE:
                if(resultCode == Activity.RESULT_OK){
                    // A null URI is reported as an invalid file format and leaves the current
                    // picture unchanged.
                    Uri uri = MediaUtil.getMediaPathFromContentResolver(getActivity(), data.getData(), true);
                    if(uri == null){
                        Toast.makeText(getActivity(), R.string.error_invalid_file_format, Toast.LENGTH_LONG).show();
                    } else {
                        updateUploadedImage(uri);
                    }
                }
                break;
            case Constants.REQ_CODE_SELECT_LOCATION:
                if(resultCode == Activity.RESULT_OK){
                    // A cancelled location pick leaves the field and its tag unchanged.
                    setLocation(data);
                }
                break;
        }
    }

    /**
     * Implemented by the host activity and checked in onAttach. It opens the expertise selector
     * and receives the finish result: the saved entity with RESULT_OK, null with RESULT_CANCELED.
     */
    public interface ProfileEditorDelegate{
        void launchExpertiseSelector(View view, TempExpertise expertise);
        void finish(int result, TempEntity entity);
    }
}
