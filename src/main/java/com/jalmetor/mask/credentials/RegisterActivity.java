/*
 * Collects a new account's details over a ViewAnimator of field pages, validates them, and passes
 * the result as a TempEntity to a confirmation dialog whose callbacks store the account and close
 * the screen. The fields are prefilled either from the device owner's profile contact rows, loaded
 * through a CursorLoader once READ_CONTACTS is granted, or from a TempEntity passed in the
 * launching intent. Some state lives outside fields: the chosen entity type is an Integer tag on
 * mEntityType, and the picked location is a HashMap tag on mAddress. A non-null mEntity switches
 * to prefilled mode, which drops the last page and skips password checks. Review runs
 * required-field checks, then an optional background phone check, then email and password checks,
 * and only then opens the dialog.
 */
package com.jalmetor.mask.credentials;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.helper.AnimationHelper;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ThemedActivity;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.helper.PermissionHelper;
import com.jalmetor.mask.interfaces.PermissionGrantedListener;
import com.jalmetor.mask.location.mapping.SelectLocationActivity;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.objects.TempGeofence;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.media.MediaUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements the loader callbacks for the profile query and receives results from the entity-type
 * picker and the registration confirmation dialog.
 */
public class RegisterActivity extends ThemedActivity implements
		LoaderManager.LoaderCallbacks<Cursor>,
		EntityTypeSelectorDialogFragment.OnEntityTypeSelectedListener,
		RegistrationConfirmationDialogFragment.OnRegistrationCompleteListener {

	/**
	 * Direction constants passed to updateAnimationDirectionIfNecessary to pick slide-in and
	 * slide-out animations.
	 */
	private static final int BACKWARD_ANIMATION = -1;
	private static final int FORWARD_ANIMATION = 1;

	ViewAnimator mAnimator;
	TextView mEntityType;
	ImageView mImage;
	TextView mFirstName;
	TextView mLastName;
	TextView mAddress;
	TextView mEmail;
	TextView mPhoneNumber;
	TextView mWhyPhoneNumber;
	TextView mPassword;
	TextView mPasswordConfirm;
	TextView mRevealPasswords;
	View mRegisterButton;

	/**
	 * Null or empty until the user picks or shoots a photo, or the prefilled entity has one; while
	 * empty the add-photo overlay keeps flashing.
	 */
	Uri mImageUri; // Image Uri
	/**
	 * Non-null only when the intent supplied prefilled data; this turns off password requirements
	 * and carries the social fields into the built entity.
	 */
	TempEntity mEntity;

	View mImageOverlay;
	/**
	 * Starts at 0, matching neither direction, so the first call from initFields always installs
	 * animations.
	 */
	int mLastDirection;
	/**
	 * True while an auto-advance runnable may be queued on the decor view, so manual navigation
	 * can cancel it.
	 */
	boolean mPendingAdvance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);

		// The entity-type tag must exist before initFields and the prefill steps, because several
		// of them read it.
		initEntityType();
		initFields();
		configureFinePrint();

		mEntity = getIntent().getParcelableExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA");
		if (mEntity == null) {
			prepopulateFieldsWithDefaults(true);
		} else {
			prepopulateFieldsWithEntity(mEntity);
		}
		// Starts the add-photo hint cycle five seconds after launch if no image was set during
		// prefill.
		flashImageOverlayIfNecessary(5000);
	}

	private void initEntityType() {
		mEntityType = findViewById(R.id.entity_type);
		mEntityType.setText(getString(R.string.a_something, getString(R.string.standard_user)));
		// The Integer tag is the value read as the entity type wherever one is needed; it starts
		// at 1 alongside the standard-user label.
		mEntityType.setTag(1);
	}

	private void initFields() {
		this.mAnimator = findViewById(R.id.entity_type_animator);
		updateAnimationDirectionIfNecessary(FORWARD_ANIMATION);

		this.mImage = findViewById(R.id.image);
		this.mImageOverlay = findViewById(R.id.add_photo);
		// Shared by the last-name and phone fields: Next, Done or no action advances one page.
		// With a hardware key, only the key-down event counts, so one press does not move two
		// pages. Returning false lets the framework's own handling run as well.
		TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NONE) {
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						showNextFields();
					}
				}
				return false;
			}
		};
		// Each edit to a watched field rechecks the required fields and updates the register
		// button's selected look.
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				enableOrDisableRegistrationButton();
			}

			@Override
			public void afterTextChanged(Editable s) {}
		};
		mFirstName = findViewById(R.id.first_name);
		mFirstName.addTextChangedListener(textWatcher);
		mLastName = findViewById(R.id.last_name);
		mLastName.addTextChangedListener(textWatcher);
		mLastName.setOnEditorActionListener(editorActionListener);
		addNameFilters();

		mAddress = findViewById(R.id.address);
		mAddress.addTextChangedListener(textWatcher);
		// Selected state is set here, possibly so a long address can scroll as a marquee.
		mAddress.setSelected(true);
		mEmail = findViewById(R.id.email);
		mEmail.addTextChangedListener(textWatcher);
		mPhoneNumber = findViewById(R.id.phone);
		mPhoneNumber.addTextChangedListener(textWatcher);
		mWhyPhoneNumber = findViewById(R.id.why_phone_number);
		mPhoneNumber.setOnEditorActionListener(editorActionListener);
		mPassword = findViewById(R.id.password);
		mPassword.addTextChangedListener(textWatcher);
		mPasswordConfirm = findViewById(R.id.password_confirm);
		mPasswordConfirm.addTextChangedListener(textWatcher);
		mRevealPasswords = findViewById(R.id.reveal_passwords);
		mRegisterButton = findViewById(R.id.bttn_register);

		configureFieldHints();
	}

	private void addNameFilters() {
		// Strips characters matched by the pattern, which include digits, underscores and anything
		// outside the allowed set. A toast is shown whenever something was removed. Returning null
		// keeps the input as typed; returning the cleaned string replaces it.
		InputFilter nameFilter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String cleanString = source.toString().replaceAll("[[^\\w\\s-,.'?]\\d_]", "");
				boolean isValidNameCharacter = cleanString.toString().equals(source.toString());
				if (!isValidNameCharacter) {
					Toast.makeText(RegisterActivity.this, R.string.error_invalid_name_character, Toast.LENGTH_LONG).show();
				}
				return (isValidNameCharacter ? null : cleanString);
			}
		};

		// Appends the name filter after any filters the layout already set, such as a length
		// limit, rather than replacing them.
		for (TextView view : new TextView[] {mFirstName, mLastName}) {
			InputFilter[] filters = view.getFilters();
			InputFilter[] newFilters = new InputFilter[filters != null ? filters.length + 1 : 1];
			if (filters != null) {
				for (int i = 0, length = filters.length; i < length; i++) {
					newFilters[i] = filters[i];
				}
			}
			newFilters[newFilters.length - 1] = nameFilter;
			view.setFilters(newFilters);
		}
	}

	/**
	 * Colours only the last character of each hint, so every one of these hint strings must be
	 * non-empty, or the span start becomes -1 and setSpan throws.
	 */
	private void configureFieldHints() {
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#3399ff")); // light blue
		SpannableString hint = new SpannableString(mFirstName.getHint());
		hint.setSpan(fcs, hint.length() - 1, hint.length(), 0);
		mFirstName.setHint(hint);

		hint = new SpannableString(mLastName.getHint());
		hint.setSpan(fcs, hint.length() - 1, hint.length(), 0);
		mLastName.setHint(hint);

		hint = new SpannableString(mAddress.getHint());
		hint.setSpan(fcs, hint.length() - 1, hint.length(), 0);
		mAddress.setHint(hint);

		hint = new SpannableString(mEmail.getHint());
		hint.setSpan(fcs, hint.length() - 1, hint.length(), 0);
		mEmail.setHint(hint);

		hint = new SpannableString(mPassword.getHint());
		hint.setSpan(fcs, hint.length() - 1, hint.length(), 0);
		mPassword.setHint(hint);

		hint = new SpannableString(mPasswordConfirm.getHint());
		hint.setSpan(fcs, hint.length() - 1, hint.length(), 0);
		mPasswordConfirm.setHint(hint);
	}

	private void configureFinePrint() {
		TypefacedTextView finePrint = findViewById(R.id.fine_print);
		SpannableString styledText = new SpannableString(finePrint.getText());
		// The link spans use fixed character offsets into the fine-print string resource, so
		// editing that text or translating it requires moving these ranges to match.
		styledText.setSpan(new TypefacedTextView.URLSpanNoUnderline("http://app.example/terms"), 33, 49, 0);
		styledText.setSpan(new TypefacedTextView.URLSpanNoUnderline("http://app.example/privacy"), 52, 66, 0);
		finePrint.setText(styledText);
		finePrint.setLinkTextColor(Color.parseColor("#3399ff")); // light blue
		finePrint.setMovementMethod(null);
	}

	/**
	 * With true, it asks for READ_CONTACTS and calls itself again with false once granted. With
	 * false, it starts loader 0, whose result arrives in onLoadFinished.
	 */
	private void prepopulateFieldsWithDefaults(boolean requestPermission) {
		// check for permission
		if (requestPermission) {
			PermissionHelper.PermissionRequestObject requestObject = new PermissionHelper.PermissionRequestObject(Manifest.permission.READ_CONTACTS,
					getString(R.string.read_contacts_permission_for_reg_desc),
					new PermissionGrantedListener() {

						@Override
						public void onPermissionGranted(String permission) {
							prepopulateFieldsWithDefaults(false);
						}
					});

			checkForPermission(requestObject);
		} else
			getLoaderManager().initLoader(0, null, this);

	}

	private void prepopulateFieldsWithEntity(TempEntity entity) {
		mEntity = entity;
		// A verified prefilled entity switches the type to 2, using the second label of the
		// entity_types array, before the fields are filled.
		if (entity.mIsVerified)
			onEntityTypeSelected(2,
					getResources().getStringArray(R.array.entity_types)[1]);

		// Drops the last page of the animator, which prefilled mode does not use; page indices 0
		// and 1 are unchanged.
		mAnimator.removeViewAt(mAnimator.getChildCount() - 1);
		mFirstName.setText(mEntity.mFirstName == null ? "" : mEntity.mFirstName);
		mLastName.setText(mEntity.mLastName == null ? "" : mEntity.mLastName);
		mEmail.setText(mEntity.mEmail == null ? "" : mEntity.mEmail);
		mEmail.setEnabled(false);
		// Done on the phone field now only closes the keyboard instead of advancing, because there
		// is no next page.
		mPhoneNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mPhoneNumber.setOnEditorActionListener(null);

		// update image
		if (!TextUtils.isEmpty(mEntity.mImage))
			updateUploadedImage(Uri.parse(mEntity.mImage));

		// Skips the automatic review when a confirmation dialog with this tag already exists, as
		// after the activity is recreated, so a second dialog is not stacked.
		if (getFragmentManager().findFragmentByTag("registration_confirmation_dialog") == null)
			performValidationForConfirmation();
	}

	/**
	 * Always cancels any queued flash first, so at most one is pending. It schedules a new flash
	 * only while no image is set, so choosing a photo ends the cycle.
	 */
	private void flashImageOverlayIfNecessary(long showDelay) {
		View decorView = getWindow().getDecorView();
		decorView.removeCallbacks(mDisplayAddPhotoRunnable);
		if (Util.isUriEmpty(mImageUri))
			decorView.postDelayed(mDisplayAddPhotoRunnable, showDelay);
	}

	/**
	 * Decides whether the current page is already complete and, if so, schedules
	 * mAdvanceFieldsRunnable a second later. That runnable advances and calls back here, so
	 * prefilled pages are skipped in a chain. Example: given and family names plus an email from
	 * the profile, and no phone, move from page 0 to page 1, then stop there because the phone is
	 * empty. Other pages never auto-advance.
	 */
	private void moveToNextEmptyField() {
		mPendingAdvance = false;
		int entityType = ((Integer) mEntityType.getTag()).intValue();
		switch(mAnimator.getDisplayedChild()) {
			case 0: // name
				mPendingAdvance = !mFirstName.getText().toString().trim().isEmpty()
						&& (((entityType == Constants.ENTITY_TYPE_STANDARD_ID
									|| entityType == Constants.ENTITY_TYPE_PUBLIC_ID)
								&& !mLastName.getText().toString().trim().isEmpty())
							|| ((entityType == Constants.ENTITY_TYPE_RETAIL_ID
									|| entityType == Constants.ENTITY_TYPE_CORPORATE_ID)
								&& !mAddress.getText().toString().trim().isEmpty()));
				break;

			case 1: // contact info
				mPendingAdvance = !mEmail.getText().toString().trim().isEmpty()
						&& !mPhoneNumber.getText().toString().trim().isEmpty();
				break;
		}

		if (mPendingAdvance)
			getWindow().getDecorView().postDelayed(mAdvanceFieldsRunnable, 1000);
	}

	private void updateAnimationDirectionIfNecessary(int direction) {
		// Half the platform short animation time, so page slides stay brief.
		int duration = getResources().getInteger(android.R.integer.config_shortAnimTime) / 2;
		// Animations are rebuilt only when the direction flips, so repeated moves in one direction
		// reuse the same pair.
		if (mLastDirection != direction) {
			mLastDirection = direction;
			mAnimator.setOutAnimation(AnimationHelper.createVerticalSlideOut(direction == FORWARD_ANIMATION, duration));
			mAnimator.setInAnimation(AnimationHelper.createVerticalSlideIn(mLastDirection == FORWARD_ANIMATION, duration));
		}
	}

	/**
	 * Invoked from the layout on click; the current type is passed so the dialog can mark it.
	 */
	public void onEntityTypeClicked(View v) {
		// stop flashing the photo overlay while the dialog is open
		getWindow().getDecorView().removeCallbacks(mDisplayAddPhotoRunnable);

		EntityTypeSelectorDialogFragment entityTypeDialog = new EntityTypeSelectorDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("com.jalmetor.EXTRA_PREPOPULATED_DATA", ((Integer)mEntityType.getTag()).intValue());
		bundle.putBoolean("com.jalmetor.mask.INCLUDE_BUSINESSES", false);
		entityTypeDialog.setArguments(bundle);
		entityTypeDialog.show(getFragmentManager(), "entity_type_dialog");
	}

	@Override
	public void onEntityTypeSelected(int entityType, String label) {
		// Also reached from prefill with type 2; the visibility and placeholder changes follow
		// from the new tag.
		mEntityType.setText(getString(R.string.a_something, label));
		mEntityType.setTag(entityType);
		updateRegistrationForNewEntityType();
		enableOrDisableRegistrationButton();
		flashImageOverlayIfNecessary(5000);
	}

	@Override
	public void onEntityTypeNotSelected() {
		flashImageOverlayIfNecessary(5000);
	}

	public void onUpClicked(View v) {
		// Cancels a pending auto-advance so a manual step is not followed by an unexpected extra
		// jump.
		if (mPendingAdvance)
			getWindow().getDecorView().removeCallbacks(mAdvanceFieldsRunnable);
		showPreviousFields();
	}

	public void showPreviousFields() {
		updateAnimationDirectionIfNecessary(BACKWARD_ANIMATION);
		// ViewAnimator wraps around, so stepping back from the first page shows the last.
		mAnimator.showPrevious();
		updateRegistrationForFieldChange();
	}

	public void onDownClicked(View v) {
		if (mPendingAdvance)
			getWindow().getDecorView().removeCallbacks(mAdvanceFieldsRunnable);
		showNextFields();
	}

	public void showNextFields() {
		updateAnimationDirectionIfNecessary(FORWARD_ANIMATION);
		mAnimator.showNext();
		updateRegistrationForFieldChange();
	}

	public void updateRegistrationForFieldChange() {
		// Looks up the phone and password fields inside the page now shown, so each helper link is
		// visible only on the page that holds its field.
		mWhyPhoneNumber.setVisibility(mAnimator.getCurrentView().findViewById(mPhoneNumber.getId()) != null ? View.VISIBLE : View.INVISIBLE);
		mRevealPasswords.setVisibility(mAnimator.getCurrentView().findViewById(mPassword.getId()) == null ? View.INVISIBLE : View.VISIBLE);
	}

	private void updateRegistrationForNewEntityType() {
		int entityType = ((Integer)mEntityType.getTag()).intValue();
		// Reloads the current image so the placeholder matches the new type while no image is set.
		GlideApp.with(this)
				.asBitmap()
				.load(mImageUri)
				.placeholder(getDefaultImageFromEntityType(entityType))
				.roundedCenterCrop(62.5f)
				.into(mImage);
		// Person types use first and last name; business types reuse the first-name field for a
		// single name and show the address field instead.
		mFirstName.setHint((entityType == Constants.ENTITY_TYPE_STANDARD_ID || entityType == Constants.ENTITY_TYPE_PUBLIC_ID) ? R.string.first_name : R.string.name);
		mLastName.setVisibility((entityType == Constants.ENTITY_TYPE_STANDARD_ID || entityType == Constants.ENTITY_TYPE_PUBLIC_ID) ? View.VISIBLE : View.GONE);
		mAddress.setVisibility((entityType == Constants.ENTITY_TYPE_RETAIL_ID || entityType == Constants.ENTITY_TYPE_CORPORATE_ID) ? View.VISIBLE : View.GONE);
	}

	public void onImageClicked(View v) {
		showImageDialog();
	}

	private void showImageDialog() {
		SimpleDialogFragment uploadImageDialog = new SimpleDialogFragment();
		uploadImageDialog.setTitle(getString(R.string.upload_picture_title));
		// The remove option is offered only when an image exists, so choice index 2 can only be
		// picked then.
		CharSequence[] items = Util.isUriEmpty(mImageUri) ? new CharSequence[] {getString(R.string.choose_from_gallery_title),
										    getString(R.string.take_new_photo_title)}
					  : new CharSequence[] {getString(R.string.choose_from_gallery_title),
								getString(R.string.take_new_photo_title),
								getString(R.string.remove_picture_title)};

		uploadImageDialog.setItems(items, (dialog, which) -> {
			switch (which) {
				case 0:
					// The numbers passed here are the request codes the media launch is tagged
					// with.
					MediaUtil.launchMediaIntentIfPermissable(RegisterActivity.this, null, 1004);
					break;

				case 1:
					MediaUtil.launchMediaIntentIfPermissable(RegisterActivity.this, null, 1002);
					break;

				case 2:
					// Clearing the image restores the type placeholder and restarts the add-photo
					// flash.
					updateUploadedImage(null);
					break;
			}
		});

		uploadImageDialog.show(getFragmentManager(), "UploadImageDialog");
	}

	/**
	 * Public so MediaUtil can call it back with the chosen URI; null removes the image.
	 */
	public void updateUploadedImage(Uri contentUri) {
		mImageUri = contentUri;
		int entityType = ((Integer)mEntityType.getTag()).intValue();
		GlideApp.with(this)
				.asBitmap()
				.load(mImageUri)
				.placeholder(getDefaultImageFromEntityType(entityType))
				.roundedCenterCrop(62.5f)
				.into(mImage);
		flashImageOverlayIfNecessary(5000);
	}

	/**
	 * Shows the overlay and animates its alpha from 1 to 0 twice (one repeat), each pass lasting
	 * five short-animation times. At the end it hides the overlay and schedules itself again
	 * fifteen seconds later, unless an image has been set by then.
	 */
	Runnable mDisplayAddPhotoRunnable = new Runnable() {

		@Override
		public void run() {
			mImageOverlay.setVisibility(View.VISIBLE);
			final int time = RegisterActivity.this.getResources().
					getInteger(android.R.integer.config_shortAnimTime) * 5;

			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mImageOverlay, View.ALPHA, 1f, 0f);
			fadeIn.setDuration(time);
			fadeIn.setRepeatCount(1);
			fadeIn.setInterpolator(new LinearInterpolator());
			fadeIn.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					mImageOverlay.setVisibility(View.GONE);
					flashImageOverlayIfNecessary(15000);
				}
			});
			fadeIn.start();
		}
	};

	public void onAddressClicked(View v) {
		Intent intent = new Intent(this, SelectLocationActivity.class)
				.putExtra("com.jalmetor.EXTRA_SHOULD_GEOFENCE", true);

		// The tag is a HashMap only after a location has been picked, so the picker reopens at the
		// previous coordinates.
		if (v.getTag() instanceof HashMap) {
			HashMap<String, Serializable> tags = (HashMap<String, Serializable>)v.getTag();
			intent.putExtra("com.jalmetor.EXTRA_LAT", tags.get("com.jalmetor.EXTRA_LAT"))
					.putExtra("com.jalmetor.EXTRA_LON", tags.get("com.jalmetor.EXTRA_LON"));
		}

		startActivityForResult(intent, Constants.REQ_CODE_SELECT_LOCATION);
	}

	public void onWhyPhoneNumberClicked(View v) {
		SimpleDialogFragment whyPhoneNumberDialog = new SimpleDialogFragment();
		whyPhoneNumberDialog.setTitle(getString(R.string.why_phone_number_title));
		whyPhoneNumberDialog.setMessage(getString(R.string.why_phone_number_desc));
		whyPhoneNumberDialog.setPositiveButton(R.string.bttn_ok, null);
		whyPhoneNumberDialog.show(getFragmentManager(), "ExplainPhoneNumberDialog");
	}

	public void onRevealPasswordsClicked(View v) {
		// A null transformation means the passwords are shown in plain text. The toggle then masks
		// both fields and sets the label to offer revealing them again; otherwise it unmasks both.
		boolean reveal = mPassword.getTransformationMethod() == null;
		mRevealPasswords.setText(reveal ? R.string.reveal_passwords : R.string.hide_passwords);
		mPassword.setTransformationMethod(reveal ? new PasswordTransformationMethod() : null);
		mPasswordConfirm.setTransformationMethod(reveal ? new PasswordTransformationMethod() : null);
	}

	public void onReviewClicked(View v) {
		// With true, a missing required field also moves to its page and shows a toast.
		if (areRequiredFieldsFilled(true)) {
			// The button is disabled only while the synchronous part runs; the phone check
			// continues in the background after it returns.
			mRegisterButton.setEnabled(false);
			performValidationForConfirmation();
			mRegisterButton.setEnabled(true);
		}
	}

	public void showRegistrationConfirmationDialog() {
		RegistrationConfirmationDialogFragment registrationConfirmationDialog = new RegistrationConfirmationDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("com.jalmetor.EXTRA_ENTITY", constructTempEntityFromFields());
		registrationConfirmationDialog.setArguments(bundle);
		registrationConfirmationDialog.show(getFragmentManager(), "registration_confirmation_dialog");
	}

	/**
	 * Builds the entity from the current field values and the type tag. Business types read the
	 * mAddress tag map, so a location must have been picked through onActivityResult before this
	 * runs. Coordinates left at NaN there pass through unchanged.
	 */
	private TempEntity constructTempEntityFromFields() {
		TempEntity entity = new TempEntity();
		entity.mEntityType = ((Integer) mEntityType.getTag()).intValue();
		if (entity.mEntityType == Constants.ENTITY_TYPE_STANDARD_ID || entity.mEntityType == Constants.ENTITY_TYPE_PUBLIC_ID) {
			entity.mFirstName = mFirstName.getText().toString().trim();
			entity.mLastName = mLastName.getText().toString().trim();

		} else {
			entity.mName = mFirstName.getText().toString().trim();
			HashMap<String, Double> addressDetails = (HashMap<String, Double>) mAddress.getTag();
			entity.mLat = addressDetails.get("com.jalmetor.EXTRA_LAT");
			entity.mLon = addressDetails.get("com.jalmetor.EXTRA_LON");
			entity.mAddress = mAddress.getText().toString();
			entity.mGeofence = new TempGeofence("", addressDetails.get("com.jalmetor.EXTRA_GEOFENCE_LAT"),
												addressDetails.get("com.jalmetor.EXTRA_GEOFENCE_LON"),
												addressDetails.get("com.jalmetor.EXTRA_RADIUS").floatValue());
		}

		entity.mEmail = mEmail.getText().toString().trim();
		entity.mPhoneNumber = mPhoneNumber.getText().toString().trim();

		if (!Util.isUriEmpty(mImageUri))
			entity.mImage = mImageUri.toString();

		// New sign-ups carry the typed password. Prefilled ones carry the social id and type from
		// the incoming entity instead.
		if (mEntity == null)
			entity.addMiscellaneousInfo("com.jalmetor.EXTRA_TEMP_PASSWORD", mPassword.getText().toString());
		else {
			entity.addMiscellaneousInfo("social_id", mEntity.getMiscellaneousInfo("social_id"));
			entity.addMiscellaneousInfo("social_type", mEntity.getMiscellaneousInfo("social_type"));
		}
		return entity;
	}

	private void performValidationForConfirmation() {
		// An empty phone skips the background check, and only the email, password or name checks
		// decide whether the dialog opens.
		if (mPhoneNumber.getText().toString().trim().isEmpty()) {
			if (areCredentialsValid())
				showRegistrationConfirmationDialog();

			return;
		}
		showRegistrationConfirmationOnValidCredentials();
	}

	/**
	 * Posted by moveToNextEmptyField; it advances one page and then tests the new page, which may
	 * post it again.
	 */
	Runnable mAdvanceFieldsRunnable = new Runnable() {

		@Override
		public void run() {
			showNextFields();
			moveToNextEmptyField();
		}
	};

	private void enableOrDisableRegistrationButton() {
		// Changes only the selected look. The button stays clickable, and onReviewClicked reports
		// what is missing.
		mRegisterButton.setSelected(areRequiredFieldsFilled(false));
	}

	/**
	 * Checks fields in page order and keeps the first failure, recording its message and page (0
	 * names, 1 email, 2 passwords). Password fields count only when nothing was prefilled. Only
	 * when catalogError is true does it navigate and show a toast.
	 */
	private boolean areRequiredFieldsFilled(boolean catalogError) {
		int currentPage = -1,
			errorMessageID = 0;
		boolean requiredFieldsFilled = true;

		if (mFirstName.getText().toString().trim().isEmpty()) {
			errorMessageID = R.string.error_registration_first_name_blank;
			currentPage = 0;
			requiredFieldsFilled = false;

		} else if (mLastName.getText().toString().trim().isEmpty()) {
			errorMessageID = R.string.error_registration_last_name_blank;
			currentPage = 0;
			requiredFieldsFilled = false;

		} else if (mEmail.getText().toString().trim().isEmpty()) {
			errorMessageID = R.string.error_registration_email_blank;
			currentPage = 1;
			requiredFieldsFilled = false;

		} else if (mEntity == null) {
			if (mPassword.getText().toString().trim().isEmpty()) {
				errorMessageID = R.string.error_registration_password_blank;
				currentPage = 2;
				requiredFieldsFilled = false;

			} else if (mPasswordConfirm.getText().toString().trim().isEmpty()) {
				errorMessageID = R.string.error_registration_confirm_password_blank;
				currentPage = 2;
				requiredFieldsFilled = false;
			}

		}

		if (catalogError && errorMessageID != 0) {
			if (mAnimator.getDisplayedChild() != currentPage) {
				// Works out the shortest step on the three-page cycle, given that the animator
				// wraps around. Example: on page 2 with target 0, the difference is -2, so
				// showNextFields wraps forward to 0. On page 0 with target 2, the difference is 2,
				// so showPreviousFields wraps back to 2.
				if (currentPage - mAnimator.getDisplayedChild() == 1 || currentPage - mAnimator.getDisplayedChild() == -2)
					showNextFields();
				else if (currentPage - mAnimator.getDisplayedChild() == -1 || currentPage - mAnimator.getDisplayedChild() == 2)
					showPreviousFields();
			}
			Toast.makeText(this, errorMessageID, Toast.LENGTH_LONG).show();
		}
		return requiredFieldsFilled;
	}

	private void showRegistrationConfirmationOnValidCredentials() {
		// Parses the phone number off the main thread with libphonenumber, then updates views in
		// onPostExecute back on the main thread.
		AsyncTask<Void, Void, Boolean> credentialsValidator = new AsyncTask<Void, Void, Boolean>() {
			String mNumber;
			String mNumberFormat;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The text is read on the main thread before the background work starts.
				mNumber = mPhoneNumber.getText().toString();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// The locale's country is the default region, so numbers without a country code
				// are read as local.
				String countryISO = getResources().getConfiguration().locale.getCountry();
				PhoneNumberUtil numberUtil = Application.get().getPhoneNumberUtil();
				boolean valid = false;
				try {
					Phonenumber.PhoneNumber phoneNumber = numberUtil.parse(mNumber, countryISO);
					valid = numberUtil.isValidNumber(phoneNumber);
					if (valid)
						mNumberFormat = numberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

				} catch (NumberParseException e) {}

				return Boolean.valueOf(valid);
			}

			@Override
			protected void onPostExecute(Boolean valid) {
				// The activity may be gone by the time parsing ends, and its views must not be
				// touched then.
				if (RegisterActivity.this.isDestroyed())
					return;

				if (valid.booleanValue() && Application.get().isApplicationInForeground()) {
					// Replaces the typed number with its normalized E.164 form, which the built
					// entity then carries.
					mPhoneNumber.setText(mNumberFormat);
					if (areCredentialsValid())
						showRegistrationConfirmationDialog();

				} else {
					// In every other case the invalid-number toast is shown, and if needed the
					// contact page is brought up with focus on the phone field.
					Toast.makeText(RegisterActivity.this, R.string.error_phone_number_invalid, Toast.LENGTH_LONG).show();
					if (RegisterActivity.this.mAnimator.getDisplayedChild() != 1) {
						if (RegisterActivity.this.mAnimator.getDisplayedChild() == 0)
							RegisterActivity.this.showNextFields();
						else
							RegisterActivity.this.showPreviousFields();
						mPhoneNumber.requestFocus();
					}
				}
			}
		};
		credentialsValidator.execute();
	}

	/**
	 * With a prefilled entity, only the two names are checked. Otherwise, in order: email format,
	 * a trimmed password of at least six characters, and an exact, untrimmed match with the
	 * confirmation. Each failure shows a toast, moves to the page concerned, and returns false.
	 */
	private boolean areCredentialsValid() {
		// message the user as to what went wrong
		if (mEntity != null) {
			if (TextUtils.isEmpty(mFirstName.getText().toString().trim())
					|| TextUtils.isEmpty(mLastName.getText().toString().trim())) {
				Toast.makeText(this, R.string.error_first_name_and_or_last_name_empty, Toast.LENGTH_LONG).show();
				if (mAnimator.getDisplayedChild() == 1)
					showPreviousFields();
				return false;
			}

		} else {
			if (!isEmailValid(mEmail.getText().toString())) {
				Toast.makeText(this, R.string.error_email_invalid, Toast.LENGTH_LONG).show();
				if (mAnimator.getDisplayedChild() != 1) {
					if (mAnimator.getDisplayedChild() == 0)
						showNextFields();

					else
						showPreviousFields();
				}
				return false;

			} else if (mPassword.getText().toString().trim().length() < 6) {
				Toast.makeText(this, R.string.error_short_password, Toast.LENGTH_LONG).show();
				if (mAnimator.getDisplayedChild() != 2) {
					if (mAnimator.getDisplayedChild() == 1)
						showNextFields();

					else
						showPreviousFields();
				}
				return false;

			} else if (!mPassword.getText().toString().equals(mPasswordConfirm.getText().toString())) {
				Toast.makeText(this, R.string.error_match_password_fields, Toast.LENGTH_LONG).show();
				if (mAnimator.getDisplayedChild() != 2) {
					if (mAnimator.getDisplayedChild() == 1)
						showNextFields();

					else
						showPreviousFields();
				}
				return false;
			}
		}
		return true;
	}

	private boolean isEmailValid(CharSequence email) {
		Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
		Matcher emailPattern = pattern.matcher(email);
		return emailPattern.matches();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the data rows of the device owner's profile contact, limited to email,
		// structured-name and phone MIME types. Rows whose IS_PRIMARY flag is set come first.
		String[] projection = new String[] {
			ContactsContract.CommonDataKinds.Email.DATA,
			ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
			ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
			ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
			ContactsContract.Contacts.Data.MIMETYPE,
		};
		Uri contentUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
							ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
		String selection = ContactsContract.Contacts.Data.MIMETYPE + "=? OR "
					      + ContactsContract.Contacts.Data.MIMETYPE + "=? OR "
					      + ContactsContract.Contacts.Data.MIMETYPE + "=?";
		String[] selectionArgs = new String[] {
			ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
			ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
			ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
		};

		return new CursorLoader(this, contentUri, projection, selection, selectionArgs,
			ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor == null)
			return;

		// Rewinds before iterating, so every row is read even if the cursor was walked before.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE));
			// Only email and name rows fill fields. Each later row of a kind overwrites the
			// earlier one, so the last row of that kind is what remains.
			if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
				mEmail.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
			} else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
				mFirstName.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
				mLastName.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
			}
		}
		// Once prefilled, any already-complete pages are skipped automatically.
		moveToNextEmptyField();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case Constants.REQ_CODE_SELECT_LOCATION:
				if (resultCode == RESULT_OK) {
					// Stores the address text and keeps the coordinates, geofence centre and
					// radius in a map tag. Missing extras become NaN. The map is read by
					// constructTempEntityFromFields and onAddressClicked.
					mAddress.setText(data.getStringExtra("com.jalmetor.EXTRA_ADDRESS"));
					HashMap<String, Double> tags = new HashMap<>();
					tags.put("com.jalmetor.EXTRA_LAT", data.getDoubleExtra("com.jalmetor.EXTRA_LAT", Double.NaN));
					tags.put("com.jalmetor.EXTRA_LON", data.getDoubleExtra("com.jalmetor.EXTRA_LON", Double.NaN));
					tags.put("com.jalmetor.EXTRA_GEOFENCE_LAT", data.getDoubleExtra("com.jalmetor.EXTRA_GEOFENCE_LAT", Double.NaN));
					tags.put("com.jalmetor.EXTRA_GEOFENCE_LON", data.getDoubleExtra("com.jalmetor.EXTRA_GEOFENCE_LON", Double.NaN));
					tags.put("com.jalmetor.EXTRA_RADIUS", data.getDoubleExtra("com.jalmetor.EXTRA_RADIUS", Double.NaN));
					mAddress.setTag(tags);
				}
				break;

			case Constants.REQ_CODE_SNAP_PICTURE:
				if (resultCode == RESULT_OK) {
					// The URI comes back through a callback, which then updates the image and
					// overlay.
					MediaUtil.retrieveMediaUriFromIntent(data, true, RegisterActivity.this::updateUploadedImage);
				} else
					Toast.makeText(this, R.string.error_no_image_selected, Toast.LENGTH_LONG).show();
				break;

			case Constants.REQ_CODE_CHOOSE_PICTURE:
				if (resultCode == RESULT_OK) {
					// A null result means the file could not be resolved into a usable media URI,
					// and the user is told about the format.
					Uri resultUri = MediaUtil.getMediaPathFromContentResolver(this, data.getData(), true);
					if (resultUri == null)
						Toast.makeText(this, R.string.error_invalid_file_format, Toast.LENGTH_LONG).show();
					else
						updateUploadedImage(resultUri);
				}
				break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Replaces the default exit animation with one that slides this screen down.
		overridePendingTransition(R.anim.stationary_200, R.anim.slide_out_top_to_bottom_200);
	}

	@Override
	protected int getTheme(String themePreference) {
		return ThemeManager.getInstance().getTheme(themePreference, false);
	}

	@Override
	protected boolean isThemed() {
		return true;
	}

	@Override
	public void onRegistrationSuccess(JSONObject creds) {
		Application app = Application.get();
		app.getPreferences()
				.edit()
				.putBoolean("new_registrant", true)
				.putBoolean("email_verification_shown", true)
				.remove("location_access_disclaimer")
				.remove("main_tooltip_walkthrough_tour_shown")
				.remove("include_gender_expertise_shown")
				.remove("find_friend_dialog_shown")
				.remove("anywhere_tooltip_shown")
				.remove("send_video_tooltip_shown")
				.remove("notification_tooltip_shown")
				.apply();
		Entity entity = AccountManager.getInstance().storeEntity(creds);
		if (ActivityUtil.isActivityPresent(this)) {
			setResult(RESULT_OK, getIntent().putExtra("com.jalmetor.EXTRA_ENTITY", new TempEntity(entity)));
			finish();
		}
	}

	@Override
	public void onRegistrationFailure(String message) {
		// Falls back to a generic message when the server gave none.
		Toast.makeText(RegisterActivity.this, TextUtils.isEmpty(message) ? getString(R.string.error_unexpected_reg_done) : message, Toast.LENGTH_LONG).show();
	}

	private int getDefaultImageFromEntityType(int entityType) {
		switch (entityType) {
			case Constants.ENTITY_TYPE_STANDARD_ID:
				return R.drawable.login_reg_stock_img_person;
			case Constants.ENTITY_TYPE_PUBLIC_ID:
				return R.drawable.login_reg_stock_img_public_figure;
			case Constants.ENTITY_TYPE_RETAIL_ID:
				return R.drawable.login_reg_stock_img_retail_business;
			case Constants.ENTITY_TYPE_CORPORATE_ID:
				return R.drawable.login_reg_stock_img_gen_business;
			default:
				// An unknown type yields resource 0, which the image loads pass as the
				// placeholder.
				return 0;
		}
	}
}
