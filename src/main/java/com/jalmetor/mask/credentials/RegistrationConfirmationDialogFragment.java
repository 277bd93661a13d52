/*
 * Shows a prefilled entity for review and registers it with the backend. The entity is read from
 * the arguments while the dialog view is built, and each of its fields is rendered or hidden.
 * Tapping register turns the entity into a parameter map; any photo Uri is pulled out of that map
 * and sent separately. Entities that carry both social_id and social_type go to socialRegister and
 * all others go to register. Either response stops the button's dot animation, which
 * UpdateRegisterButtonRunnable drives by reposting itself on the button, and is then reported to
 * the host listener.
 */
package com.jalmetor.mask.credentials;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempEntity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a prefilled entity for review and registers it. The host activity must implement
 * OnRegistrationCompleteListener. The arguments must carry the entity as "com.jalmetor.EXTRA_ENTITY".
 */
public class RegistrationConfirmationDialogFragment
    extends DialogFragment
{
  /**
   * Host callback assigned in onAttach; both response paths of performRegistration call it.
   */
  private OnRegistrationCompleteListener mListener;

  /**
   * Shared by the view setup, the response handlers and the animation runnable, so it must be set
   * by createAndInitDialogView before performRegistration runs.
   */
  TextView                               mRegisterButton;
  TempEntity                             mEntity;
  UpdateRegisterButtonRunnable           mUpdateRegisterRunnable;

  public interface OnRegistrationCompleteListener
  {
    void onRegistrationSuccess(JSONObject entityRegistrationJson);

    void onRegistrationFailure(String message);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Created in onCreate, which runs before onCreateDialog, so the runnable exists by the time
    // the register button can be tapped.
    mUpdateRegisterRunnable = new UpdateRegisterButtonRunnable();
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    try
    {
      mListener = (OnRegistrationCompleteListener) activity;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString() + " must implement OnRegistrationCompleteListener");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // When the activity is embedded in a parent activity, the dialog is built on the parent
    // instead.
    Activity activity = getActivity().getParent() != null ?
                        getActivity().getParent() : getActivity();
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(createAndInitDialogView(activity));

    // A back press or a tap outside closes the dialog without registering.
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);

    return dialog;
  }

  private View createAndInitDialogView(Context context)
  {
    View root = View.inflate(context, R.layout.dialog_registration_review, null);

    root.findViewById(R.id.ex).setOnClickListener(this::onCancelClicked);

    mRegisterButton = root.findViewById(R.id.bttn_positive);
    mRegisterButton.setOnClickListener(this::onRegisterClicked);

    root.findViewById(R.id.bttn_negative).setOnClickListener(this::onCancelClicked);

    // The entity is read while the view is built; every later method depends on this step having
    // run.
    mEntity = getArguments().getParcelable("com.jalmetor.EXTRA_ENTITY");

    // photo
    if (TextUtils.isEmpty(mEntity.mImage))
    {
      root.findViewById(R.id.photo_container).setVisibility(View.GONE);
    }
    else
    {
      Uri uri = Uri.parse(mEntity.mImage);

      // While the image loads, a stock picture matching the entity type is shown, and the result
      // is cropped round.
      GlideApp.with(this)
                      .asBitmap()
                      .load(uri)
                      .placeholder(getDefaultImageFromEntityType(mEntity.mEntityType))
                      .roundedCenterCrop(62.5f)
                      .into((ImageView) root.findViewById(R.id.image));
    }

    // name
    ((TextView) root.findViewById(R.id.name))
                                             .setText(mEntity.getFullName());

    // address, shown only for the business entity types
    if (mEntity.mEntityType == Constants.ENTITY_TYPE_RETAIL_ID
        || mEntity.mEntityType == Constants.ENTITY_TYPE_CORPORATE_ID)
    {
      // Only retail and corporate entities show an address; every other type hides the label.
      TextView addressLabel = root.findViewById(R.id.address);
      addressLabel.setText(mEntity.mAddress);
      addressLabel.setSelected(true);
    }
    else
    {
      root.findViewById(R.id.address).setVisibility(View.GONE);
    }

    // email
    TextView emailLabel = root.findViewById(R.id.email);
    emailLabel.setText(mEntity.mEmail);
    emailLabel.setSelected(true);

    // phone
    if (TextUtils.isEmpty(mEntity.mPhoneNumber))
    {
      root.findViewById(R.id.phone).setVisibility(View.GONE);
    }
    else
    {
      ((TextView) root.findViewById(R.id.phone)).setText(mEntity.mPhoneNumber);
    }

    return root;
  }

  public void onRegisterClicked(View view)
  {
    performRegistration();
  }

  public void onCancelClicked(View view)
  {
    dismiss();
  }

  public void performRegistration()
  {
    // Both handlers first remove the pending animation tick; otherwise the runnable would
    // overwrite the restored label within 500 ms.
    RetrofitResponseHandlers.JSONResponseHandler registrationResponseHandler = new RetrofitResponseHandlers.JSONResponseHandler()
    {

      @Override
      public void onSuccess(JSONObject json)
      {
        mRegisterButton.removeCallbacks(mUpdateRegisterRunnable);
        mRegisterButton.setText(R.string.register);
        mRegisterButton.setEnabled(true);

        // Dismissed with state loss allowed because the response can arrive after the host has
        // saved its state.
        dismissAllowingStateLoss();

        try
        {
          mListener.onRegistrationSuccess(json.getJSONObject("entity"));
        }
        catch (JSONException e)
        {
          Toast.makeText(Application.get(),
                         R.string.error_something_went_wrong_try_again_later,
                         Toast.LENGTH_LONG).show();

          // The parse error is wrapped so the Crashlytics report names the registration response
          // as its source.
          FirebaseCrashlytics.getInstance().recordException(new JSONException("Error while retrieving entity from Registration JSON. Here is the message: " + e.getLocalizedMessage()));
        }
      }

      @Override
      public void onFailure(int code, String message, JSONObject json)
      {
        mRegisterButton.removeCallbacks(mUpdateRegisterRunnable);

        // The host learns of the failure while the dialog stays open, and the button is then
        // re-enabled for a retry.
        mListener.onRegistrationFailure(message);

        mRegisterButton.setText(R.string.register);
        mRegisterButton.setEnabled(true);
      }
    };

    // start the ellipsis animation on the button
    mRegisterButton.setEnabled(false);

    // The count is reset to zero dots so that a retry starts again from the bare text.
    mUpdateRegisterRunnable.setConfirmText(getString(R.string.registering));
    mUpdateRegisterRunnable.resetEllipsesCount();

    // The first tick runs on a later pass of the button's message queue and then reschedules
    // itself.
    mRegisterButton.post(mUpdateRegisterRunnable);

    HashMap<String, Object> params = getRegistrationMapping();
    Uri uri = null;
    // register and socialRegister take the photo as a separate Uri argument, so it is removed from
    // the form fields; with no image, uri stays null.
    if (params.get("photo") instanceof Uri)
    {
      uri = (Uri) params.remove("photo");
    }

    // does this account have a social id and social type - ie. was credential logged in through social?
    if (mEntity.getMiscellaneousInfo("social_id") != null &&
        mEntity.getMiscellaneousInfo("social_type") != null)
    {
      EntityRetrofitClient.getInstance().socialRegister(params,
                                                        uri,
                                                        registrationResponseHandler);
    }
    else
    {
      EntityRetrofitClient.getInstance().register(params, uri, registrationResponseHandler);
    }
  }

  private HashMap<String, Object> getRegistrationMapping()
  {
    HashMap<String, Object> mapping = new HashMap<>();
    // The email is always sent, trimmed; the phone number is sent only when non-empty.
    mapping.put("email", mEntity.mEmail.trim());
    if (!TextUtils.isEmpty(mEntity.mPhoneNumber))
    {
      mapping.put("phone_number", mEntity.mPhoneNumber);
    }
    // The password comes from the entity's miscellaneous info under the temp password key, not
    // from a field.
    mapping.put("password", mEntity.getMiscellaneousInfo("com.jalmetor.EXTRA_TEMP_PASSWORD"));
    mapping.put("entity_type", mEntity.getEntityTypeAsAlias());

    // person entity types use first and last name, the others a name and location
    if (mEntity.mEntityType == Constants.ENTITY_TYPE_PUBLIC_ID
        || mEntity.mEntityType == Constants.ENTITY_TYPE_STANDARD_ID)
    {
      // Both names are trimmed; for other entity types mGeofence must be non-null, because its
      // getters are called unconditionally.
      mapping.put("first_name", mEntity.mFirstName.trim());
      mapping.put("last_name", mEntity.mLastName.trim());
    }
    else
    {
      mapping.put("name", mEntity.mName);
      mapping.put("lat", mEntity.mLat);
      mapping.put("lon", mEntity.mLon);
      mapping.put("address", mEntity.mAddress);
      mapping.put("geofence_lat", mEntity.mGeofence.getLatitude());
      mapping.put("geofence_lon", mEntity.mGeofence.getLongitude());
      mapping.put("geofence_radius", mEntity.mGeofence.getRadius());
    }

    if (!TextUtils.isEmpty(mEntity.mImage))
    {
      // Stored as a Uri so performRegistration can detect it by type and remove it.
      mapping.put("photo", Uri.parse(mEntity.mImage));
    }

    // attach the app_id
    mapping.put("app_id", "mask");
    // does this account have a social id and social type - ie. was credential logged in through social?
    if (mEntity.getMiscellaneousInfo("social_id") != null &&
        mEntity.getMiscellaneousInfo("social_type") != null)
    {
      // Same test that performRegistration uses, so the social fields are sent exactly when
      // socialRegister is chosen.
      mapping.put("social_id", mEntity.getMiscellaneousInfo("social_id"));
      mapping.put("social_type", mEntity.getMiscellaneousInfo("social_type"));
    }

    return mapping;
  }

  /**
   * Gives the placeholder drawable for the four known entity types and returns 0 for any other
   * type.
   */
  private int getDefaultImageFromEntityType(int entityType)
  {
    switch (entityType)
    {
      case Constants.ENTITY_TYPE_STANDARD_ID:
        return R.drawable.login_reg_stock_img_person;
      case Constants.ENTITY_TYPE_PUBLIC_ID:
        return R.drawable.login_reg_stock_img_public_figure;
      case Constants.ENTITY_TYPE_CORPORATE_ID:
        return R.drawable.login_reg_stock_img_gen_business;
      case Constants.ENTITY_TYPE_RETAIL_ID:
        return R.drawable.login_reg_stock_img_retail_business;
      default:
        return 0;
    }
  }

  /**
   * Cycles the label through zero to three period signs: with confirm text X, successive ticks
   * show X, X., X.., X..., then X again.
   */
  private class UpdateRegisterButtonRunnable
      implements Runnable
  {
    /**
     * Resolved from the application's resources when the runnable is created.
     */
    String mPeriod      = Application.get().getString(R.string.period_sign);

    int    mEllipsesCount;
    String mConfirmText = "";

    @Override
    public void run()
    {
      String ellipses = "";
      for (int i = 0; i < mEllipsesCount; i++)
      {
        ellipses += mPeriod;
      }

      mRegisterButton.setText(mConfirmText + ellipses);

      updateEllipsesCount();

      // Reschedules itself every 500 ms; the response handlers end the loop with removeCallbacks.
      mRegisterButton.postDelayed(this, 500);
    }

    void updateEllipsesCount()
    {
      // 3 wraps back to 0, so the count stays between 0 and 3.
      mEllipsesCount = mEllipsesCount == 3 ? 0 : mEllipsesCount + 1;
    }

    void resetEllipsesCount()
    {
      mEllipsesCount = 0;
    }

    void setConfirmText(String text)
    {
      mConfirmText = text;
    }
  }
}
