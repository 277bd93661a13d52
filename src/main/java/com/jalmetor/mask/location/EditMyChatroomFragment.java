package com.jalmetor.mask.location;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.BaseActivity;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.GeneratedLocation;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.location.mapping.UpdateChatroomAddressActivity;
import com.jalmetor.mask.media.GalleryActivity;
import com.jalmetor.mask.net.GeneratedLocationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.TempGeneratedLocation;
import com.jalmetor.mask.objects.TempGeofencedLocation;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.media.MediaUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Edits a TempGeneratedLocation. Fields are enabled only when the logged-in entity id equals the
 * location's creator id. Saving sends only the fields that differ from mLocation. The host
 * activity must implement EditCompleteListener.
 */
public class EditMyChatroomFragment extends Fragment {

    /**
     * Interface that notifies listener when the user has finished editing the
     * user-editable data contained within a {@link com.jalmetor.mask.database.objects.GeneratedLocation}.
     */
    public interface EditCompleteListener {

        /**
         * Notifies the activity that the Chatroom has been edited successfully.
         */
        public void onEditComplete();
    }

    /** Request code for picking a new photo with the camera. */
    private static final int REQUEST_IMAGE_FROM_CAMERA = 1002;

    /** Request code for picking a new photo from the gallery. */
    private static final int REQUEST_IMAGE_FROM_GALLERY = 1004;

    /** Request code for changing the address. */
    private static final int REQUEST_ADDRESS_CHANGE = 1007;

    /** To save the TempGeneratedLocation instance. */
    private final String INSTANCE_TEMP_GENERATED_LOCATION = "temp_generated_location";

    /** Allows the Activity to listen in when it is complete. */
    EditCompleteListener mListener;

    /** The {@link TempGeneratedLocation} being edited. */
    TempGeneratedLocation mLocation;

    /** The Entity ID that identifies the account of the current loggedin user. */
    long mEntityId;

    /** Uri to the location's current profile photo. */
    Uri mImageUri;

    /** The {@link TextView} responsible for displaying the {@link TempGeneratedLocation}'s name. */
    TextView mName;

    /** The {@link TextView} responsible for displaying the {@link TempGeneratedLocation}'s address. */
    TextView mAddress;

    /** The {@link TextView} responsible for displaying the {@link TempGeneratedLocation}'s phone number. */
    TextView mPhone;

    /** The {@link TextView} responsible for displaying the {@link TempGeneratedLocation}'s website. */
    TextView mWebsite;

    /** The {@link ImageView} responsible for displaying the {@link TempGeneratedLocation}'s profile photo. */
    ImageView mImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per creation, and compared with mCreatorId for visibility and writability.
        mEntityId = AccountManager.getInstance().getEntityId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.my_chatrooms_edit, container, false);

        mImage = rootView.findViewById(R.id.image);

        mName = rootView.findViewById(R.id.name);

        mAddress = rootView.findViewById(R.id.address);

        mPhone = rootView.findViewById(R.id.phone);

        mWebsite = rootView.findViewById(R.id.website);

        return rootView;
    }

    /**
     * Implements the appropriate {@link EditCompleteListener}.
     *
     * @param activity the {@link Activity} {@link EditCompleteListener} implemented by
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure that container activity implement the callback interface
        try {
            // Hosts that do not implement EditCompleteListener fail here.
            mListener = (EditCompleteListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement EditCompleteListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views from onCreateView must exist for all three steps. Restoring comes last because
        // updateLocation fills those views and sets their enabled state.
        initNameHint();
        attachClickListeners();
        restoreTempGeneratedLocationIfPossible(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // mLocation may still be null here, which is why the restore step checks for null.
        outState.putParcelable(INSTANCE_TEMP_GENERATED_LOCATION, mLocation);
    }

    /**
     * Changes the color of the asterisk along {@link #mName}'s
     * hint message.
     */
    private void initNameHint(){
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#3399ff"));
        SpannableString hintText = new SpannableString(mName.getHint());

        // The hint must be non-empty and end with the asterisk. An empty hint gives a start of -1,
        // and setSpan throws.
        hintText.setSpan(colorSpan, hintText.length() - 1, hintText.length(), 0);

        mName.setHint(hintText);
    }

    /**
     * Registers various kinds of on-click-listeners to UI objects of interest.
     */
    private void attachClickListeners(){
        mImage.setOnClickListener(this::onImageClicked);
        getView().findViewById(R.id.bttn_edit).setOnClickListener(this::onCameraClicked);
        mAddress.setOnClickListener(this::onAddressClicked);
    }

    /**
     * Recovers the {@link TempGeneratedLocation} instance if it was saved beforehand.
     *
     * @param savedInstanceState    {@link Activity}'s {@link Bundle} of saved data
     */
    private void restoreTempGeneratedLocationIfPossible(Bundle savedInstanceState){
        if(savedInstanceState != null){
            TempGeneratedLocation tempLocation = savedInstanceState.getParcelable(INSTANCE_TEMP_GENERATED_LOCATION);

            if(tempLocation != null){
                updateLocation(tempLocation);
            }
        }
    }

    /**
     * Updates the {@link TempGeneratedLocation} instance being
     * edited and reflects these changes in the UI.
     *
     * @param location      the {@link TempGeneratedLocation} to now edit
     */
    public void updateLocation(TempGeneratedLocation location){
        mLocation = location;

        // The local copy is shown and the writability set first. The server copy then replaces
        // mLocation and is shown again when it arrives.
        populateLocation();
        configureInputWritability();
        refreshLocation();
    }

    /**
     * Populates either image, name, address, phone, or website {@link View}s of the
     * {@link TempGeneratedLocation} instance.
     */
    private void populateLocation(){
        // The image name is appended to the static base path, so "a.jpg" becomes base + "a.jpg".
        // An empty name gives null, which shows the placeholder. With null, onImageClicked does
        // nothing and the photo dialog offers no removal.
        mImageUri = TextUtils.isEmpty(mLocation.mImage) ? null : Uri.parse(Constants.mediaUrl("https://static.example/mask/") + mLocation.mImage);

        GlideApp
                .with(this)
                .load(mImageUri)
                .placeholder(R.drawable.mask_stock_photo)
                .centerCrop()
                .into(mImage);

        mName.setText(mLocation.mName);
        mAddress.setText(mLocation.mAddress);

        mPhone.setText(mLocation.mPhone);
        // The row is hidden only when it is empty and the user is not the creator. The creator
        // sees the empty field so it can be filled in.
        mPhone.setVisibility((mPhone.length() != 0 || mLocation.mCreatorId == mEntityId) ? View.VISIBLE : View.GONE);

        mWebsite.setText(mLocation.mWebsite);
        mWebsite.setVisibility((mWebsite.length() != 0 || mLocation.mCreatorId == mEntityId) ? View.VISIBLE : View.GONE);
    }

    /**
     * Dictates the {@link TextView}s/{@link ImageView}s that can be edited
     * so long as the user is the author of the {@link TempGeneratedLocation}
     * instance in question.
     */
    private void configureInputWritability(){
        // Only the creator may edit. Everyone else gets disabled views.
        final boolean isLocationWriteable = mLocation.mCreatorId == mEntityId;

        mImage.setEnabled(isLocationWriteable);
        mName.setEnabled(isLocationWriteable);
        mAddress.setEnabled(isLocationWriteable);
        mPhone.setEnabled(isLocationWriteable);
        mWebsite.setEnabled(isLocationWriteable);
        getView().findViewById(R.id.bttn_edit).setEnabled(isLocationWriteable);
    }

    /**
     * Refreshes {@link TempGeneratedLocation} with server data.
     */
    private void refreshLocation(){
        // Deferred to a later main-thread pass, so the request starts after the current UI update.
        getActivity().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                getGeneratedLocation();
            }
        });
    }

    /**
     * Fetches the {@link com.jalmetor.mask.database.objects.GeneratedLocation GeneratedLocation}
     * associated with this {@link TempGeneratedLocation}.
     */
    private void getGeneratedLocation(){
        GeneratedLocationRetrofitClient.getInstance()
                .fetchGeneratedLocation(mLocation.mId, new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The server copy replaces mLocation. On failure the local copy stays and
                        // nothing is reported.
                        mLocation = new TempGeneratedLocation(response.optJSONObject("location"));

                        // Writability is not recomputed, so it still follows the creator id seen
                        // before the refresh.
                        populateLocation();
                    }

                    @Override
                    public void onFailure(int errorCode, String errorDescription, JSONObject response) {}
                });
    }

    /**
     * Opens the {@link TempGeneratedLocation}'s profile photo in the gallery.
     *
     * @param view the profile image {@link View}
     */
    public void onImageClicked(View view){
        // With no photo there is nothing to open.
        if(mImageUri == null){
            return;
        }

        AttachmentResource currentLocationPhoto = new AttachmentResource(mImageUri, 1);
        ArrayList<AttachmentResource> images = new ArrayList<>();
        images.add(currentLocationPhoto);

        GalleryActivity.launchIntent(getActivity(), mImage, images, 0, null, null);
    }

    /**
     * Allows user to add profile photo to {@link TempGeneratedLocation}.
     *
     * @param view the edit profile {@link View}
     */
    public void onCameraClicked(View view){
        showImageDialog();
    }

    /**
     * Opens the screen that allows the user to update the
     * address of {@link #mLocation}.
     *
     * @param view      the address {@link TextView}
     */
    public void onAddressClicked(View view){
        TempGeofencedLocation addressableLocation;

        // Use cached address if possible
        if(mAddress.getTag() == null){
            addressableLocation = new TempGeofencedLocation(mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getAddress(), mLocation.mGeofence);
        }else{
            // onActivityResult is the only place that sets this tag, and it always stores a
            // TempGeofencedLocation, so the cast holds.
            addressableLocation = (TempGeofencedLocation) mAddress.getTag();
        }

        startActivityForResult(
                new Intent(getActivity(), UpdateChatroomAddressActivity.class)
                        .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", addressableLocation),
                REQUEST_ADDRESS_CHANGE
        );
    }

    /**
     * Shows a dialog letting the user pick, take or remove the profile photo.
     */
    private void showImageDialog() {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        dialogFragment.setTitle(getString(R.string.upload_picture_title));
        // "Remove" is offered only when a photo exists, so index 2 is reachable only then.
        dialogFragment.setItems(
                mImageUri == null ?
                        new CharSequence[]{
                                getString(R.string.choose_from_gallery_title),
                                getString(R.string.take_new_photo_title)
                        } :
                        new CharSequence[]{
                                getString(R.string.choose_from_gallery_title),
                                getString(R.string.take_new_photo_title),
                                getString(R.string.remove_picture_title)
                        },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int idx) {
                        switch (idx) {
                            case 0:
                                MediaUtil.launchMediaIntentIfPermissable(
                                        (BaseActivity) getActivity(),
                                        EditMyChatroomFragment.this,
                                        REQUEST_IMAGE_FROM_GALLERY
                                );
                                break;
                            case 1:
                                MediaUtil.launchMediaIntentIfPermissable(
                                        (BaseActivity) getActivity(),
                                        EditMyChatroomFragment.this,
                                        REQUEST_IMAGE_FROM_CAMERA
                                );
                                break;
                            case 2:
                                // Only clears the photo locally. Saving then sends JSONObject.NULL
                                // to clear it on the server.
                                updateUploadedImage(null);
                                break;
                            default:
                                break;
                        }
                    }
                });

        dialogFragment.show(getFragmentManager(), "UploadImageDialog");
    }

    /**
     * Updates the profile image {@link Uri} in
     * {@link com.jalmetor.mask.database.objects.GeneratedLocation GeneratedLocation}.
     *
     * @param photoUri        the new image {@link Uri}
     */
    private void updateUploadedImage(Uri photoUri){
        // A null Uri shows the stock placeholder. A real Uri is loaded with no placeholder.
        mImageUri = photoUri;

        if(mImageUri == null){
            GlideApp
                    .with(this)
                    .load((String) null)
                    .placeholder(R.drawable.mask_stock_photo)
                    .centerCrop()
                    .into(mImage);
        }else {
            GlideApp
                    .with(this)
                    .load(mImageUri)
                    .centerCrop()
                    .into(mImage);
        }
    }

    /**
     * Saves changes made to the {@link #mLocation}.
     */
    public void performSave(){
        // Progress is shown before saving, and every path of saveLocationChanges and its callbacks
        // hides it again.
        if(!areRequiredFieldsFilled()){
            Toast.makeText(getActivity(), R.string.error_fields_blank_for_chatroom_edit, Toast.LENGTH_LONG).show();
        }else{
            Application.get().showProgress(getActivity(), null, getString(R.string.progress_update_chatroom));
            saveLocationChanges();
        }
    }

    /**
     * Checks to make sure that a{@link com.jalmetor.mask.database.objects.GeneratedLocation}'s
     * name and address are filled.
     *
     * @return {@code true} if required fields filled, {@code false} if not
     */
    private boolean areRequiredFieldsFilled(){
        // The name is checked after trimming, so whitespace alone fails. The address uses its raw length.
        return mName.getText().toString().trim().length() > 0 && mAddress.length() > 0;
    }

    /**
     * Saves the location object changes made to the {@link com.jalmetor.mask.database.objects.GeneratedLocation}
     * in question by the user.
     */
    private void saveLocationChanges(){
        HashMap<String, Object> changes = new HashMap<>();

        // Values are compared after trimming, and unchanged fields are left out of the request.
        if(!mName.getText().toString().trim().equals(mLocation.mName)){
            changes.put("name", mName.getText().toString().trim());
        }

        // Coordinates are sent only when the user picked an address on this screen.
        if(mAddress.getTag() != null){
            insertLocationChangesIfPresent(changes);
        }

        if(!mPhone.getText().toString().trim().equals(mLocation.mPhone)){
            changes.put("phone", mPhone.getText().toString().trim());
        }

        if(!mWebsite.getText().toString().trim().equals(mLocation.mWebsite)){
            changes.put("website", mWebsite.getText().toString().trim());
        }

        // Without a photo but with a stored image name, JSONObject.NULL asks to clear it. A Uri
        // other than the stored image's URL is a new upload. Otherwise the image is not sent.
        if(mImageUri == null && !mLocation.mImage.isEmpty()){
            changes.put("image", JSONObject.NULL);
        }else if(mImageUri != null && !Uri.parse(Constants.mediaUrl("https://static.example/mask/") + mLocation.mImage).equals(mImageUri)){
            changes.put("image", mImageUri);
        }

        // With nothing changed, finish without a request but still hide the progress.
        if(!changes.isEmpty()){
            editGeneratedLocation(changes);
        }else{
            Application.get().hideProgress();
            mListener.onEditComplete();
        }
    }

    /**
     * Inserts the changes to the {@link com.jalmetor.mask.database.objects.GeneratedLocation}'s
     * location coordinates into a {@link HashMap} to potentially include in the API call to the server.
     *
     * @param changesToLocation the list of changes made to the {@link com.jalmetor.mask.database.objects.GeneratedLocation}
     *                          coordinates
     */
    private void insertLocationChangesIfPresent(HashMap<String, Object> changesToLocation){
        TempGeofencedLocation addressableLocation = (TempGeofencedLocation) mAddress.getTag();
        // The values are boxed on purpose. Double.equals treats NaN as equal to NaN, unlike ==, so
        // the NaN defaults for missing result extras are caught below.
        Double newLatitude = addressableLocation.mLatitude;
        Double newLongitude = addressableLocation.mLongitude;

        if(!newLatitude.equals(Double.NaN) && !newLongitude.equals(Double.NaN)) {
            float[] distanceBetweenLocations = new float[1];

            // The distance in metres is written to element 0.
            Location.distanceBetween(
                    newLatitude,
                    newLongitude,
                    mLocation.getLatitude(),
                    mLocation.getLongitude(),
                    distanceBetweenLocations
            );

            // Moves under 10 m change nothing. The address text is sent only together with new
            // coordinates.
            if (distanceBetweenLocations[0] >= 10) {
                changesToLocation.put("address", mAddress.getText().toString().trim());
                changesToLocation.put("lat", newLatitude);
                changesToLocation.put("lon", newLongitude);
            }

            // The geofence is sent whether or not the point moved 10 m, but only when the new
            // coordinates are present.
            Double geofenceLatitude = addressableLocation.mTempGeofence.getLatitude();
            Double geofenceLongitude = addressableLocation.mTempGeofence.getLongitude();
            Double geofenceRadius = addressableLocation.mTempGeofence.getRadius();

            // All three geofence values must be present, or none of them is sent.
            if(!geofenceLatitude.equals(Double.NaN) && !geofenceLongitude.equals(Double.NaN) && !geofenceRadius.equals(Double.NaN)) {
                changesToLocation.put("geofence_lat", geofenceLatitude);
                changesToLocation.put("geofence_lon", geofenceLongitude);
                changesToLocation.put("geofence_radius", geofenceRadius);
            }
        }
    }

    /**
     * Sends the changes to the {@link com.jalmetor.mask.database.objects.GeneratedLocation}
     * to the server.
     *
     * @param changesToLocation the changes to the {@link com.jalmetor.mask.database.objects.GeneratedLocation}
     */
    private void editGeneratedLocation(HashMap<String, Object> changesToLocation){
        // A new photo Uri is taken out of the map and passed on its own. A JSONObject.NULL clear
        // request stays in the map.
        final Uri image = changesToLocation.get("image") instanceof Uri ? (Uri) changesToLocation.remove("image") : null;

        GeneratedLocationRetrofitClient.getInstance()
                .updateGeneratedLocation(mEntityId, mLocation.mId, changesToLocation, image, new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONObject locationData = response.getJSONObject("location");

                            // The local database is updated before mLocation and the listener.
                            GeneratedLocation.insertOrUpdate(DatabaseManager.getInstance(), locationData, false);

                            mLocation = new TempGeneratedLocation(locationData);

                            mListener.onEditComplete();
                        } catch (Exception e) {
                            Toast.makeText(Application.get(), R.string.error_chatroom_update, Toast.LENGTH_LONG).show();
                        }

                        // Runs even when the response could not be read. In that case the database
                        // and listener steps above were skipped.
                        Application.get().hideProgress();
                    }

                    @Override
                    public void onFailure(int errorCode, String errorDescription, JSONObject response) {
                        Application.get().hideProgress();

                        // Error code 53, with the activity still present, shows the email
                        // verification dialog. Any other failure shows a toast with the
                        // application context, which is still valid if the activity is gone.
                        if(ActivityUtil.isActivityPresent(getActivity()) && errorCode == ErrorCodes.EMAIL_NOT_VERIFIED){
                            AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                        }else {
                            Toast.makeText(Application.get(), R.string.error_chatroom_update, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case REQUEST_ADDRESS_CHANGE:
                if(resultCode == Activity.RESULT_OK){
                    // The text changes at once. The coordinates go in the tag and are read when
                    // saving. Missing doubles default to NaN, which insertLocationChangesIfPresent
                    // skips.
                    mAddress.setText(data.getStringExtra("com.jalmetor.EXTRA_ADDRESS"));

                    TempGeofencedLocation addressableLocation = new TempGeofencedLocation(
                            data.getDoubleExtra("com.jalmetor.EXTRA_LAT", Double.NaN),
                            data.getDoubleExtra("com.jalmetor.EXTRA_LON", Double.NaN),
                            data.getStringExtra("com.jalmetor.EXTRA_ADDRESS"),
                            data.getDoubleExtra("com.jalmetor.EXTRA_GEOFENCE_LAT", Double.NaN),
                            data.getDoubleExtra("com.jalmetor.EXTRA_GEOFENCE_LON", Double.NaN),
                            data.getDoubleExtra("com.jalmetor.EXTRA_RADIUS", Double.NaN));
                    mAddress.setTag(addressableLocation);
                }
                break;

            case REQUEST_IMAGE_FROM_CAMERA:
                if(resultCode == Activity.RESULT_OK) {
                    // The Uri arrives through the callback and updates the preview like a gallery
                    // pick.
                    MediaUtil.retrieveMediaUriFromIntent(data, true, (EditMyChatroomFragment.this::updateUploadedImage));

                }else{
                    Toast.makeText(getActivity(), R.string.error_no_image_selected, Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_IMAGE_FROM_GALLERY:
                if(resultCode == Activity.RESULT_OK) {
                    // Null means the picked file could not be used. A cancelled gallery pick shows
                    // no message.
                    final Uri uri = MediaUtil.getMediaPathFromContentResolver(getActivity(), data.getData(), true);

                    if (uri == null) {
                        Toast.makeText(getActivity(), R.string.error_invalid_file_format, Toast.LENGTH_LONG).show();
                    } else {
                        updateUploadedImage(uri);
                    }
                }
                break;

            default:
                break;
        }
    }
}
