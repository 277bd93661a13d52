/*
 * Runs a fixed-width popup, hosted by an activity that implements the listener interface, for
 * creating a chatroom at a proposed location or for viewing an existing place. The popup has two
 * pages in mSwitcher: the first shows name, address, picture and a slide-up panel with phone and
 * website, and Next and Back cross-fade between the pages before telling the host. bindToLocation
 * fills the fields from an existing address in read-only mode, and reset(false) clears them for
 * editing. Save checks the fields, combines them with the host's proposed location and geofence,
 * and uploads them with the optional picture. The returned location is stored in the database and
 * the host is told whether creation worked. The visible page, the bound address and the
 * host-supplied display change time survive configuration changes through the instance state.
 */
package com.jalmetor.mask.location.mapping;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.BaseActivity;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.GeneratedLocation;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.location.IdentifiableAddress;
import com.jalmetor.mask.location.MapUtil;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.net.GeneratedLocationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempGeneratedLocation;
import com.jalmetor.mask.objects.TempGeofencedLocation;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.media.MediaUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class CreateChatroomPopupFragment extends Fragment {
    /**
     * Callbacks the host activity must implement, since onAttach casts the activity to this type.
     * The two click callbacks fire only after their cross-fade ends, the creation callbacks fire
     * after the network reply, and getProposedLocation supplies the coordinates and geofence read
     * by areRequiredFieldsFilled and constructDataForCreate.
     */
    public interface OnCreateChatroomInteractionListener {
        void onNextClicked();
        void onBackClicked();
        void onExitClicked();

        void creationFailure();
        /**
         * hasChangedDisplaySinceCreation is true when setDisplayChangeTime stored a different
         * value while the create request was pending.
         */
        void creationSuccess(TempGeneratedLocation response, boolean hasChangedDisplaySinceCreation);
        TempGeofencedLocation getProposedLocation();
    }

    /**
     * Set in onAttach; every button handler and both network callbacks report through it.
     */
    OnCreateChatroomInteractionListener mListener;

    /**
     * Holds exactly two pages, addressed by index 0 and 1; whether child 0 is visible is how the
     * code tells which page is showing.
     */
    ViewGroup mSwitcher;
    View mMainInfo;
    TextView mName;
    TextView mAddress;
    View mLessInfo;
    TextView mPhone;
    TextView mWebsite;
    ImageView mImageView;
    TextView mMoreInfo;
    TextView mRadius;
    /**
     * Null while no picture is chosen; showImageDialog offers a remove option only when it is set,
     * and onSaveClicked sends it with the create request.
     */
    Uri mImageUri;
    InputMethodManager mInputManager;
    /**
     * The existing place being shown; reset makes it null. onGetDirectionsClicked does nothing
     * while it is null, and onSaveInstanceState casts it to Parcelable, so every bound object must
     * implement Parcelable.
     */
    IdentifiableAddress mIdentifiableAddress;
    /**
     * Opaque value supplied by the host; the code only compares it for equality and never reads it
     * as a time.
     */
    private long mLastDisplayChangeTime;

    // 100 feet
    public static double DEFAULT_GEOFENCE_RADIUS_IN_METERS = 30.48;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once from the application context so onNextClicked can dismiss the soft
        // keyboard.
        mInputManager = (InputMethodManager) Application.get().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Not attached to the container here; the width and height are set on the resulting layout
        // params in onActivityCreated.
        View view = inflater.inflate(R.layout.popup_create_chatroom, container, false);

        mSwitcher = (ViewGroup) view.findViewById(R.id.switcher);
        mMainInfo = view.findViewById(R.id.more_info_container);
        mName = (TextView) view.findViewById(R.id.name);
        mAddress = (TextView) view.findViewById(R.id.address);
        mLessInfo = view.findViewById(R.id.less_info_container);
        mPhone = (TextView) view.findViewById(R.id.phone);
        mWebsite = (TextView) view.findViewById(R.id.website);
        mImageView = (ImageView) mSwitcher.findViewById(R.id.image);
        mMoreInfo = (TextView) view.findViewById(R.id.add_more_info);
        mRadius = (TextView) view.findViewById(R.id.radius);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnCreateChatroomInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnUpdateChatroomAddressCompletedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both calls use getView(), which exists only after onCreateView. State is restored last,
        // so a rebound address replaces the defaults that configureFields applies.
        setupButtons();
        configureFields();

        // The layout params are changed in place: the width is 320 dp converted to pixels for this
        // screen, and the height wraps the content.
        ViewGroup.LayoutParams params = getView().getLayoutParams();
        params.width = (int) Util.dpToPixel(getActivity(), 320);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        restoreStateDataIfNeeded(savedInstanceState);
    }

    private final String INSTANCE_VIEW_SWITCHER_CHILD = "view_switcher_child";
    private final String INSTANCE_IDENTIFIABLE_ADDRESS = "identifiable_address";
    private final String INSTANCE_LAST_DISPLAY_CHANGE_TIME = "last_display_change_time";

    private void restoreStateDataIfNeeded(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // getInt returns 0 when the key is missing, so the first page is shown by default.
            int child = savedInstanceState.getInt(INSTANCE_VIEW_SWITCHER_CHILD);
            mSwitcher.getChildAt(child).setVisibility(View.VISIBLE);
            mSwitcher.getChildAt(child == 0 ? 1 : 0).setVisibility(View.INVISIBLE);
            mIdentifiableAddress = (IdentifiableAddress) savedInstanceState.get(INSTANCE_IDENTIFIABLE_ADDRESS);
            // A null address was saved while creating, so nothing is rebound and the fields keep
            // their defaults.
            if(mIdentifiableAddress != null)
                bindToLocation(mIdentifiableAddress);

            // Falls back to 0 when the key is absent.
            mLastDisplayChangeTime = savedInstanceState.getLong(INSTANCE_LAST_DISPLAY_CHANGE_TIME, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // Example: after Next has run, child 0 is INVISIBLE, so 1 is saved and restored as the
        // visible page.
        int child = mSwitcher.getChildAt(0).getVisibility() == View.VISIBLE ? 0 : 1;
        out.putInt(INSTANCE_VIEW_SWITCHER_CHILD, child);
        out.putParcelable(INSTANCE_IDENTIFIABLE_ADDRESS, (Parcelable) mIdentifiableAddress);
        out.putLong(INSTANCE_LAST_DISPLAY_CHANGE_TIME, mLastDisplayChangeTime);
    }

    /**
     * Connects every button in the inflated layout; the two close buttons share one listener that
     * forwards to onExitClicked.
     */
    private void setupButtons() {
        final View view = getView();

        View bttnCamera = view.findViewById(R.id.bttn_camera);
        bttnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageDialog();
            }
        });

        mMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHideMoreInfo(true);
            }
        });

        view.findViewById(R.id.show_less_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHideMoreInfo(false);
            }
        });

        view.findViewById(R.id.bttn_directions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGetDirectionsClicked(v);
            }
        });

        view.findViewById(R.id.bttn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked(v);
            }
        });

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked(v);
            }
        });

        View.OnClickListener xClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onXClicked(v);
            }
        };
        view.findViewById(R.id.bttn_x).setOnClickListener(xClick);
        view.findViewById(R.id.bttn_x_other).setOnClickListener(xClick);

        view.findViewById(R.id.bttn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked(v);
            }
        });
    }

    private void configureFields() {
        // Colors only the last character of the name hint; the hint must not be empty, because an
        // empty hint would give setSpan a start of -1.
        ForegroundColorSpan color = new ForegroundColorSpan(Color.parseColor("#3399ff"));
        SpannableString str = new SpannableString(mName.getHint());
        str.setSpan(color, str.length() - 1, str.length(), 0);
        mName.setHint(str);

        updateRadius(DEFAULT_GEOFENCE_RADIUS_IN_METERS);
    }

    /**
     * true is view mode for an existing place: the text fields are locked, the edit hint, camera
     * and Next are hidden, Directions is shown, and the link reads show more info. false gives the
     * reverse for creation. Both modes reset the radius label.
     */
    public void setPermissions(boolean disabled) {
        mName.setEnabled(!disabled);
        mPhone.setEnabled(!disabled);
        mWebsite.setEnabled(!disabled);

        getView().findViewById(R.id.tap_to_edit).setVisibility(disabled ? View.INVISIBLE : View.VISIBLE);

        mMoreInfo.setText(disabled ? R.string.show_more_info : R.string.add_more_info);
        getView().findViewById(R.id.bttn_camera).setVisibility(disabled ? View.INVISIBLE : View.VISIBLE);
        getView().findViewById(R.id.bttn_next).setVisibility(disabled ? View.INVISIBLE : View.VISIBLE);
        getView().findViewById(R.id.bttn_directions).setVisibility(disabled ? View.VISIBLE : View.INVISIBLE);

        updateRadius(DEFAULT_GEOFENCE_RADIUS_IN_METERS);
    }

    private void showImageDialog() {
        SimpleDialogFragment dialog = new SimpleDialogFragment();
        dialog.setTitle(getString(R.string.upload_picture_title));

        CharSequence[] profileImages;
        // The third choice, removing the picture, is offered only when a picture is already set,
        // so the case 2 index below can only come from that list.
        if(mImageUri == null)
            profileImages = new CharSequence[] {
                    getString(R.string.choose_from_gallery_title),
                    getString(R.string.take_new_photo_title)
            };
        else
            profileImages = new CharSequence[] {
                    getString(R.string.choose_from_gallery_title),
                    getString(R.string.take_new_photo_title),
                    getString(R.string.remove_picture_title)
            };

        dialog.setItems(profileImages, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The result of the launched intent arrives in onActivityResult, which
                        // matches on the request code passed here.
                        MediaUtil.launchMediaIntentIfPermissable((BaseActivity) getActivity(),
                                CreateChatroomPopupFragment.this, 1004);
                        break;
                    case 1:
                        MediaUtil.launchMediaIntentIfPermissable((BaseActivity) getActivity(),
                                CreateChatroomPopupFragment.this, 1002);
                        break;
                    case 2:
                        updateUploadedImage(null);
                        break;
                }
            }
        });
        dialog.show(getFragmentManager(), "UploadImageDialog");
    }

    /**
     * Passing null clears the chosen picture, and Glide then shows the stock placeholder.
     */
    private void updateUploadedImage(Uri uri) {
        mImageUri = uri;
        GlideApp.with(this)
                .load(mImageUri)
                .placeholder(R.drawable.mask_stock_photo)
                .dontTransform()
                .into(mImageView);
    }

    /**
     * Showing fades the main info out and slides the lower panel up from one panel height below
     * its layout position to translation 0. Hiding fades the main info back in and moves the panel
     * down by its height, then makes it invisible when the animation ends.
     */
    private void showOrHideMoreInfo(boolean bShowMoreInfo) {
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mMainInfo.animate().alpha(bShowMoreInfo ? 0f : 1f).setDuration(duration);

        if(bShowMoreInfo) {
            mLessInfo.setVisibility(View.VISIBLE);
            mLessInfo.setY(mLessInfo.getHeight());
            // The hide listener stays on the view's animator, so it is cleared here; otherwise a
            // show would also end by making the panel invisible.
            mLessInfo.animate().translationY(0).setDuration(duration).setListener(null);
        }
        else {
            mLessInfo.animate().yBy(mLessInfo.getHeight()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLessInfo.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Puts both containers back in their collapsed state at once, without animation.
     */
    private void resetInfoContainers() {
        mMainInfo.setAlpha(1f);
        mLessInfo.setVisibility(View.INVISIBLE);
    }

    public void onGetDirectionsClicked(View view) {
        if (mIdentifiableAddress == null)
            return;

        // Without a current fix there is no start point for the route, so the user gets a toast
        // instead.
        Location clientLocation = LocationUpdater.getInstance().getCurrentLocation();
        if (clientLocation == null)
            Toast.makeText(getActivity(), R.string.current_location_unknown, Toast.LENGTH_LONG).show();
        else {
            // Builds a maps URL with the device's coordinates as the start and the bound place as
            // the destination, and opens it with ACTION_VIEW.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?saddr="
                            + clientLocation.getLatitude() + "," + clientLocation.getLongitude()
                            + "&daddr=" + mIdentifiableAddress.getLatitude() + "," + mIdentifiableAddress.getLongitude()));
            startActivity(intent);
        }
    }

    public void onNextClicked(View view) {
        // Hides the keyboard first, so it does not stay over the second page.
        mInputManager.hideSoftInputFromWindow(mName.getWindowToken(), 0);

        final View toHide = mSwitcher.getChildAt(0);
        final View toShow = mSwitcher.getChildAt(1);

        // Alpha is set to 0 before the page becomes visible, so it does not flash at full opacity
        // before the fade starts.
        toShow.setAlpha(0f);
        toShow.setVisibility(View.VISIBLE);

        ObjectAnimator hide = ObjectAnimator.ofFloat(toHide, "alpha", 1f, 0f);
        ObjectAnimator show = ObjectAnimator.ofFloat(toShow, "alpha", 0f, 1f);
        show.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The hidden page is put back to full alpha while invisible, so it is opaque the
                // next time it is shown.
                toHide.setAlpha(1f);
                toHide.setVisibility(View.INVISIBLE);

                mListener.onNextClicked();
            }
        });

        AnimatorSet transition = new AnimatorSet();
        transition.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        transition.play(hide).with(show);
        transition.start();
    }

    /**
     * The clicked view must be an UpdatableButton because of the casts below. It is disabled for
     * the whole request so a second tap cannot send a duplicate, and both callbacks enable it
     * again.
     */
    public void onSaveClicked(final View view) {
        if(!areRequiredFieldsFilled()) {
            Toast.makeText(getActivity(), R.string.error_fields_blank_for_chatroom_creation, Toast.LENGTH_LONG).show();
            return;
        }

        // used to tell whether the display changed while saving
        final long preSaveDisplayTime = mLastDisplayChangeTime;

        view.setEnabled(false);
        ((UpdatableButton) view).startUpdatingText(getString(R.string.saving));

        // constructDataForCreate reads the host's proposed location, which areRequiredFieldsFilled
        // has just checked as complete.
        GeneratedLocationRetrofitClient.getInstance().createGeneratedLocation(constructDataForCreate(), mImageUri,
        new RetrofitResponseHandlers.JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                ((UpdatableButton) view).stopUpdatingText();
                view.setEnabled(true);

                Toast.makeText(Application.get(), R.string.chatroom_created, Toast.LENGTH_LONG).show();

                try {
                    // If the response has no "location" object, or the insert throws,
                    // creationFailure is reported instead of creationSuccess, although the success
                    // toast has already appeared.
                    JSONObject location = response.getJSONObject("location");
                    GeneratedLocation tempLocation = GeneratedLocation.insertOrUpdate(DatabaseManager.getInstance(), location, true);
                    // Example: preSaveDisplayTime is 5 and the host calls setDisplayChangeTime(8)
                    // before the reply comes, so true is passed.
                    mListener.creationSuccess(new TempGeneratedLocation(tempLocation), preSaveDisplayTime != mLastDisplayChangeTime);
                }
                catch(Exception e) {
                    mListener.creationFailure();
                }
            }

            @Override
            public void onFailure(int reason, String message, JSONObject response) {
                ((UpdatableButton) view).stopUpdatingText();
                view.setEnabled(true);

                // The host is told first, whatever the error; the dialog or toast follows.
                mListener.creationFailure();

                // The verification dialog appears only when the activity is still present and the
                // error code says the email is not verified; every other case gets the generic
                // toast.
                if(ActivityUtil.isActivityPresent(getActivity()) && reason == ErrorCodes.EMAIL_NOT_VERIFIED) //cannot create chatroom - not verified
                    AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                else
                    Toast.makeText(Application.get(), R.string.error_could_not_create_chatroom, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Mirrors onNextClicked in the opposite direction: the first page fades in and the second
     * fades out, with the host told at the end.
     */
    public void onBackClicked(View view) {
        final View toShow = mSwitcher.getChildAt(0);
        toShow.setAlpha(0f);
        toShow.setVisibility(View.VISIBLE);

        final View toHide = mSwitcher.getChildAt(1);

        ObjectAnimator show = ObjectAnimator.ofFloat(toShow, "alpha", 0f, 1f);
        show.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                toHide.setAlpha(1f);
                toHide.setVisibility(View.INVISIBLE);

                mListener.onBackClicked();
            }
        });
        ObjectAnimator hide = ObjectAnimator.ofFloat(toHide, "alpha", 1f, 0f);

        AnimatorSet transition = new AnimatorSet();
        transition.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        transition.play(show).with(hide);
        transition.start();
    }

    public void onXClicked(View view) {
        mListener.onExitClicked();
    }

    public void setAddress(String addressText) {
        mAddress.setText(addressText);
        // The selected state is what lets a TextView with marquee ellipsizing scroll long
        // addresses.
        mAddress.setSelected(true);
    }

    public void updateRadius(double radius) {
        String stringTmp = MapUtil.getRadiusStringForMetricToEnglish(radius, 0);
        SpannableString ssb = new SpannableString(stringTmp);
        // Colors only the first character of the formatted radius string.
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#3399ff")), 0, 1, 0);
        mRadius.setText(ssb);
    }

    /**
     * Puts the popup back to a blank first page. disabled is passed to setPermissions before the
     * fields are cleared, and the more-info link is made visible again for bindToLocation to
     * adjust.
     */
    public void reset(boolean disabled) {
        mIdentifiableAddress = null;

        setPermissions(disabled);

        mSwitcher.getChildAt(0).setVisibility(View.VISIBLE);
        mSwitcher.getChildAt(1).setVisibility(View.INVISIBLE);

        resetInfoContainers();

        mName.setText("");
        mAddress.setText("");
        mPhone.setText("");
        mWebsite.setText("");
        mMoreInfo.setVisibility(View.VISIBLE);

        updateUploadedImage(null);

        updateRadius(DEFAULT_GEOFENCE_RADIUS_IN_METERS);
    }

    public void bindToLocation(IdentifiableAddress identifiableAddress) {
        // Forces view mode and clears earlier content before the new place is applied.
        reset(true);

        mIdentifiableAddress = identifiableAddress;

        mName.setText(mIdentifiableAddress.getFullName());
        setAddress(mIdentifiableAddress.getAddress());

        GlideApp.with(this)
                .load(Constants.mediaUrl("https://media.example/chatrooms/") + mIdentifiableAddress.getImage())
                .placeholder(R.drawable.mask_stock_photo)
                .dontTransform()
                .into(mImageView);

        if (mIdentifiableAddress instanceof TempGeneratedLocation) {
            TempGeneratedLocation tGenLoc = ((TempGeneratedLocation) mIdentifiableAddress);
            // An empty phone or website becomes a single space. That space trims to empty below
            // and is left out of the create data.
            mPhone.setText(TextUtils.isEmpty(tGenLoc.mPhone) ? " " : tGenLoc.mPhone);
            mWebsite.setText(TextUtils.isEmpty(tGenLoc.mWebsite) ? " " : tGenLoc.mWebsite);
        }

        // Example: a place with no phone and no website shows " " in both, both trim to empty, and
        // the more-info link is hidden. Other address types keep the empty text set by reset, so
        // they hide it too.
        mMoreInfo.setVisibility((mPhone.getText().toString().trim().isEmpty() &&
                mWebsite.getText().toString().trim().isEmpty()) ? View.INVISIBLE : View.VISIBLE);
    }

    public void setDisplayChangeTime(long displayChangeTime) {
        mLastDisplayChangeTime = displayChangeTime;
    }

    public boolean areRequiredFieldsFilled() {
        // The name must be non-blank after trimming, and the host's proposed location must report
        // itself complete.
        return !mName.getText().toString().trim().isEmpty() && mListener.getProposedLocation().isComplete();
    }

    /**
     * Builds the request body. The name is trimmed, the place and geofence coordinates come from
     * the proposed location, and phone and website are included only when they are non-blank after
     * trimming.
     */
    private HashMap<String, Object> constructDataForCreate() {
        TempGeofencedLocation proposedLocation = mListener.getProposedLocation();
        HashMap<String, Object> data = new HashMap<>();

        data.put("id", AccountManager.getInstance().getEntityId());
        data.put("name", mName.getText().toString().trim());
        data.put("lat", proposedLocation.mLatitude);
        data.put("lon", proposedLocation.mLongitude);
        data.put("address", proposedLocation.mAddress);
        data.put("geofence_lat", proposedLocation.mTempGeofence.getLatitude());
        data.put("geofence_lon", proposedLocation.mTempGeofence.getLongitude());
        data.put("geofence_radius", proposedLocation.mTempGeofence.getRadius());

        if (!mPhone.getText().toString().trim().isEmpty())
            data.put("phone", mPhone.getText().toString().trim());
        if (!mWebsite.getText().toString().trim().isEmpty())
            data.put("website", mWebsite.getText().toString().trim());

        return data;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case Constants.REQ_CODE_SNAP_PICTURE:
                if (resultCode == Activity.RESULT_OK)
                    MediaUtil.retrieveMediaUriFromIntent(data, true, uri -> updateUploadedImage(uri));
                else {
                    Toast.makeText(getActivity(), R.string.error_no_image_selected, Toast.LENGTH_LONG).show();
                }
                break;
            case Constants.REQ_CODE_CHOOSE_PICTURE:
                if(resultCode == Activity.RESULT_OK) {
                    // The content URI is resolved to a media location; null means an unusable
                    // file, so the user gets a format error and the picture is kept. A non-OK
                    // result here is ignored without a message.
                    Uri mediaLocation = MediaUtil.getMediaPathFromContentResolver(getActivity(), data.getData(), true);
                    if(mediaLocation == null)
                        Toast.makeText(getActivity(), R.string.error_invalid_file_format, Toast.LENGTH_LONG).show();
                    else
                        updateUploadedImage(mediaLocation);
                }
                break;
        }
    }
}
