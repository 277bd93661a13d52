/*
 * Signs a user in with LinkedIn: a click either reuses a still-valid OAuth token or starts
 * authorization, and the host passes the resulting redirect back through
 * handleAuthorizationRedirect. With a token, two authenticated GET requests for email and profile
 * each write their fields into the shared mLinkedInUserJson and leave mAuthenticationGroup when
 * they finish. The group's notify callback then checks that email, id, first name and last name
 * are all non-blank before sending them to the backend's social login. A successful login stores
 * the returned entity and reports its global id to the host. The SOCIAL_REGISTER_USER error code
 * instead opens RegisterActivity, prefilled from the same JSON.
 */
package com.jalmetor.mask.credentials;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.views.UpdatableTextView;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.oauth.LinkedInOAuthClient;
import com.jalmetor.mask.credentials.oauth.OAuthTokenResultListener;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.net.DispatchGroup;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.LogWriter;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedInLoginFragment
    extends Fragment
{
  /**
   * Log tag used by the Log.d and LogWriter calls below; its value is the canonical name of
   * LinkedInOAuthClient.
   */
  private final String                 TAG                           = LinkedInOAuthClient.class.getCanonicalName();

  /**
   * Redirect target handed to authorize whenever no valid token is held.
   */
  private static final String          CALLBACK_URL                  = "https://maker.example/mask/api/linkedin/oauth/callback";
  /**
   * The projection asks for the id, both names and the display image streams that requestProfile
   * walks through.
   */
  private static final String LINKEDIN_API_PROFILE_URL      = "https://api.linkedin.com/v2/me?projection=(id,firstName,lastName,profilePicture(displayImage~:playableStreams))";
  /**
   * The response holds an elements array; the first entry's handle~ object carries emailAddress.
   */
  private static final String          LINKEDIN_API_EMAIL_URL        = "https://api.linkedin.com/v2/emailAddress?q=members&projection=(elements*(handle~))";

  private static final String          JSON_KEY_ID                   = "id";
  private static final String          JSON_KEY_FIRST_NAME           = "firstName";
  private static final String          JSON_KEY_LAST_NAME            = "lastName";
  private static final String          JSON_KEY_PROFILE_PICTURE      = "profilePicture";
  private static final String          JSON_KEY_EMAIL                = "emailAddress";

  /**
   * Tracks the outstanding LinkedIn requests; one instance serves every login attempt made by this
   * fragment.
   */
  private DispatchGroup                mAuthenticationGroup          = new DispatchGroup();
  private LinkedInOAuthClient          mOAuthClient;
  /**
   * Fields gathered from both responses, later read by verification, login and registration;
   * requestMeWithToken replaces it with an empty object so a retry keeps no stale values.
   */
  private JSONObject                   mLinkedInUserJson;
  private UpdatableTextView            mLinkedInButton;

  private CredentialVerifiedListener   mCredentialListener;

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    try
    {
      // A host that does not implement the listener fails here at attach time, not later when
      // login completes.
      mCredentialListener = (CredentialVerifiedListener) context;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(context.toString() + " must implement CredentialVerifiedListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    View root = inflater.inflate(R.layout.login_linkedin, container, false);
    mLinkedInButton = root.findViewById(R.id.bttn_linkedin_login);
    return root;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // The OAuth client needs the activity, so it is created once the activity exists;
    // onLoginClicked and handleAuthorizationRedirect both rely on it being set.
    mOAuthClient = new LinkedInOAuthClient(getActivity());
    // The click listener is set on the fragment's whole root view rather than on mLinkedInButton.
    getView().setOnClickListener(this::onLoginClicked);
  }

  private void onLoginClicked(View view)
  {
    // A token that is still valid skips authorization and goes straight to the two profile
    // requests.
    if (mOAuthClient.isTokenValid())
    {
      mLinkedInButton.startUpdatingText(getString(R.string.logging_in));
      requestMeWithToken();
    }
    else
    {
      // The logging-in animation is not started on this path; handleAuthorizationRedirect starts
      // it once the redirect arrives.
      mOAuthClient.authorize(view.getContext(), CALLBACK_URL, new OAuthTokenResultListener()
      {
        @Override
        public void onTokenSuccess(JSONObject response)
        {
          requestMeWithToken();
        }

        @Override
        public void onTokenError(Throwable error)
        {
          // On token failure the animation stops, the user is told, and the error goes to
          // Crashlytics; no profile request is made.
          mLinkedInButton.stopUpdatingText();
          Toast.makeText(Application.get(),
              R.string.error_unable_to_connect_linkedin,
              Toast.LENGTH_LONG)
              .show();
          FirebaseCrashlytics.getInstance().recordException(error);
        }
      });
    }
  }

  /*
   * Processes the redirect received at the end of the OAuth authorization
   */
  public void handleAuthorizationRedirect(Uri redirect)
  {
    // The animation starts here because the authorize path in onLoginClicked does not start it.
    mLinkedInButton.startUpdatingText(getString(R.string.logging_in));
    mOAuthClient.processAuthorizationRedirectUri(redirect);
  }

  private void requestMeWithToken()
  {
    mLinkedInUserJson = new JSONObject();

    // The verification callback is registered before either request calls enter.
    mAuthenticationGroup.notify(() -> verifyLinkedInJson());

    /*
     * The email address and the profile come from separate endpoints.
     * Each response is extracted independently and added to the "me" JSON.
     */
    requestEmail();
    requestProfile();
  }

  private void requestEmail()
  {
    // Entered before the request is sent and left in both onSuccess and onFailure, so a failed or
    // unparsable response still balances the group; the email key is then simply absent.
    mAuthenticationGroup.enter();

    mOAuthClient.authenticatedGetRequest(LINKEDIN_API_EMAIL_URL,
                                         new RetrofitResponseHandlers.JSONResponseHandler()
    {
      @Override
      public void onSuccess(JSONObject linkedInEmailJson)
      {
        try
        {
          // If any step is missing, including an empty elements array, a JSONException is thrown
          // and the email key stays unset.
          mLinkedInUserJson.put(JSON_KEY_EMAIL, linkedInEmailJson
              .getJSONArray("elements")
              .getJSONObject(0)
              .getJSONObject("handle~").optString(JSON_KEY_EMAIL));
        }
        catch (JSONException e)
        {
          Log.d(TAG, "Error parsing requestEmail JSON");
        }

        mAuthenticationGroup.leave();
      }

      @Override
      public void onFailure(int code, String message, JSONObject json)
      {
        mAuthenticationGroup.leave();
      }
    });
  }

  private void requestProfile()
  {
    // Balanced the same way as in requestEmail: each outcome leaves exactly once.
    mAuthenticationGroup.enter();

    mOAuthClient.authenticatedGetRequest(LINKEDIN_API_PROFILE_URL,
                                         new RetrofitResponseHandlers.JSONResponseHandler()
    {

      @Override
      public void onSuccess(JSONObject linkedInProfileJson)
      {
        try
        {
          // extract profile id
          mLinkedInUserJson.put(JSON_KEY_ID, linkedInProfileJson.optString(JSON_KEY_ID));

          /*
           * Extract names
           */

          // extract first name from the first localized entry
          JSONObject nameJson = linkedInProfileJson.getJSONObject(JSON_KEY_FIRST_NAME);
          // localized maps locale keys to name strings; the first key the iterator yields is used,
          // so when several locales exist the choice follows JSONObject's key order.
          JSONObject localeJson = nameJson.getJSONObject("localized");
          Iterator<String> iterator = localeJson.keys();
          String key = iterator.next();
          mLinkedInUserJson.put(JSON_KEY_FIRST_NAME,
              localeJson.optString(key));

          // extract last name from the first localized entry
          nameJson = linkedInProfileJson.getJSONObject(JSON_KEY_LAST_NAME);
          localeJson = nameJson.getJSONObject("localized");
          iterator = localeJson.keys();
          key = iterator.next();
          mLinkedInUserJson.put(JSON_KEY_LAST_NAME,
              localeJson.optString(key));

          /*
           * Extract profile picture
           */

          if (!linkedInProfileJson.isNull(JSON_KEY_PROFILE_PICTURE))
          {

            // Reached only when profilePicture is present and not JSON null, since isNull is true
            // in both of those cases.
            JSONObject profileJson = linkedInProfileJson.getJSONObject(JSON_KEY_PROFILE_PICTURE);
            JSONObject displayImageJson = profileJson.getJSONObject("displayImage~");
            JSONArray elementsJson = displayImageJson.getJSONArray("elements");
            if (elementsJson.length() > 0)
            {
              // store the external URL of the last listed display image
              JSONObject sizeJson = elementsJson.getJSONObject(elementsJson.length() - 1);
              // Uses the last element of displayImage~.elements; with three listed images, index 2
              // is read.
              JSONArray identifiersJson = sizeJson.getJSONArray("identifiers");
              for (int i = 0; i < identifiersJson.length(); i++)
              {
                JSONObject identifierJson = identifiersJson.getJSONObject(i);
                // Only the first identifier of type EXTERNAL_URL is stored; if none matches, the
                // picture key stays unset.
                if (identifierJson.getString("identifierType").equals("EXTERNAL_URL"))
                {
                  mLinkedInUserJson.put(JSON_KEY_PROFILE_PICTURE, JSONUtil.optString(identifierJson, "identifier"));
                  break;
                }
              }
            }
          }
        }
        catch (JSONException e)
        {
          // Values put before the failing step remain; for example, the id and names survive a
          // malformed picture block, and verification decides whether that is enough.
          Log.d(TAG, "Error parsing requestProfile JSON");
        }

        mAuthenticationGroup.leave();
      }

      @Override
      public void onFailure(int code, String message, JSONObject json)
      {
        mAuthenticationGroup.leave();
      }
    });
  }

  private void verifyLinkedInJson()
  {
    // Email, id, first name and last name must all be non-blank after trimming, while the picture
    // is optional. For example, if the email request failed the key is absent, the "" default
    // trims to empty, and the profile error is shown.
    if (!JSONUtil.optString(mLinkedInUserJson, JSON_KEY_EMAIL, "").trim().isEmpty() &&
        !JSONUtil.optString(mLinkedInUserJson, JSON_KEY_ID, "").trim().isEmpty() &&
        !JSONUtil.optString(mLinkedInUserJson, JSON_KEY_FIRST_NAME, "").trim().isEmpty() &&
        !JSONUtil.optString(mLinkedInUserJson, JSON_KEY_LAST_NAME, "").trim().isEmpty())
    {
      attemptSocialLogin();
    }
    else
    {
      mLinkedInButton.stopUpdatingText();
      Toast.makeText(Application.get(),
                     R.string.error_unable_to_retrieve_linkedin_profile,
                     Toast.LENGTH_LONG)
           .show();
    }
  }

  private void attemptSocialLogin()
  {
    // The email and LinkedIn id are sent with app id "mask" and social type "LINKEDIN".
    EntityRetrofitClient.getInstance().socialLogin(mLinkedInUserJson.optString(JSON_KEY_EMAIL),
        "mask",
        "LINKEDIN",
        mLinkedInUserJson.optString(JSON_KEY_ID),
        new RetrofitResponseHandlers.JSONResponseHandler()
    {
      @Override
      public void onSuccess(JSONObject json)
      {
        mLinkedInButton.stopUpdatingText();

        try
        {
          // The entity is stored before the host hears its global id; any failure here, including
          // a missing entity key, is handled in the catch below.
          Entity entity = AccountManager.getInstance().storeEntity(json.getJSONObject("entity"));
          mCredentialListener.onSocialLoginComplete(entity.getGlobalId());
        }
        catch (Exception e)
        {
          LogWriter.writeLog(TAG, "Exception while processing attemptSocialLogin LinkedIn onSuccess: " + e.getLocalizedMessage());
          Toast.makeText(Application.get(), R.string.error_unable_to_log_in_at_this_time, Toast.LENGTH_LONG).show();
          FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The OAuth session is cleared after both successful and failed login responses.
        mOAuthClient.clearSession();
      }

      @Override
      public void onFailure(int code, String message, JSONObject json)
      {
        mLinkedInButton.stopUpdatingText();

        // need to register a new account?
        if (code == ErrorCodes.SOCIAL_REGISTER_USER)
        {
          // This code means the backend has no account for this LinkedIn id, so registration opens
          // with the data already fetched.
          launchRegisterActivity();
        }
        else
        {
          // A server message is shown when present; a null or empty one falls back to the generic
          // error string.
          Toast.makeText(Application.get(), TextUtils.isEmpty(message) ?
                         getString(R.string.error_unable_to_log_in_at_this_time) : message,
                         Toast.LENGTH_LONG).show();
        }

        mOAuthClient.clearSession();
      }
    });
  }

  private void launchRegisterActivity()
  {
    TempEntity tempEntity = new TempEntity();
    // social_id and social_type are the same misc keys the registration dialog tests when it
    // chooses socialRegister.
    tempEntity.addMiscellaneousInfo("social_id", JSONUtil.optString(mLinkedInUserJson, JSON_KEY_ID));
    tempEntity.addMiscellaneousInfo("social_type", "LINKEDIN");

    tempEntity.mEmail = JSONUtil.optString(mLinkedInUserJson, JSON_KEY_EMAIL);
    tempEntity.mFirstName = JSONUtil.optString(mLinkedInUserJson, JSON_KEY_FIRST_NAME);
    tempEntity.mLastName = JSONUtil.optString(mLinkedInUserJson, JSON_KEY_LAST_NAME);
    tempEntity.mImage = JSONUtil.optString(mLinkedInUserJson, JSON_KEY_PROFILE_PICTURE);

    Intent intent = new Intent(getActivity(), RegisterActivity.class);
    intent.putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", tempEntity);
    // Started from the activity, so the activity receives the result for REQ_CODE_REGISTER, not
    // this fragment.
    getActivity().startActivityForResult(intent, Constants.REQ_CODE_REGISTER);
  }
}
