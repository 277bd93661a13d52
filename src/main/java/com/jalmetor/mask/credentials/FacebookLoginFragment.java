/*
 * Lets a user sign in with Facebook and exchanges the resulting profile for an app account.
 * onCreate initialises the SDK and onActivityCreated creates the callback manager and registers
 * the login callback, both before any click can start a login. The login result comes back through
 * onActivityResult into mCallbackManager. On success, getUser fetches the Graph profile into
 * mUserJSONObject, and attemptLogin sends its email and id to the server. The server either
 * returns an entity, which is stored and reported to the host, or asks for registration, which
 * launchRegisterActivity prefills from the same JSON. The Facebook session is logged out after
 * every server answer.
 */
package com.jalmetor.mask.credentials;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.views.UpdatableTextView;
import com.jalmetor.library.utils.JSONUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.ActivityUtil;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginFragment extends Fragment {

   /**
    * Host activity cast in onAttach; receives the global id of the stored entity once the server
    * login succeeds.
    */
   CredentialVerifiedListener mCredentialListener;
   /**
    * Created in onActivityCreated; onActivityResult dereferences it, so results can only be
    * forwarded after that lifecycle step.
    */
   CallbackManager mCallbackManager;
   UpdatableTextView mFacebookButton;
   /**
    * Graph profile written by getUser's callback and read later by attemptLogin and
    * launchRegisterActivity, so both depend on a successful Graph response having arrived first.
    */
   JSONObject mUserJSONObject;

   // ---------------------------------------------------------------------------------------------

   /*
     Lifecycle
    */

   // ---------------------------------------------------------------------------------------------

   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Initialises the SDK with the application context rather than the activity, before
      // LoginManager is used in onActivityCreated.
      FacebookSdk.sdkInitialize(Application.get());
   }

   @Override public void onAttach(Context context) {
      super.onAttach(context);

      try {
         // The host must implement CredentialVerifiedListener; otherwise the cast fails and is
         // rethrown with a message naming the offending context.
         mCredentialListener = (CredentialVerifiedListener)context;
      } catch (ClassCastException e) {
         throw new ClassCastException(context.toString() + " must implement CredentialVerifiedListener");
      }
   }

   @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      View view = inflater.inflate(R.layout.login_facebook, container, false);

      // Kept so the button text can show a progress state while the Graph and server requests run.
      mFacebookButton = (UpdatableTextView)view.findViewById(R.id.bttn_facebook_login);
      return view;
   }

   @Override public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // Must exist before registerCallback below and before any onActivityResult, which forwards
      // into it. Clicks are taken on the fragment's root view rather than only on the button.
      mCallbackManager = CallbackManager.Factory.create();

      // Start Facebook login when clicked
      getView().setOnClickListener(view -> onLoginClicked());

      // -------------------------------------------------------------------------

      // When any login operation regarding Facebook completes (success, cancel, or error)
      // execute the associated callback to handle information
      LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
         // The Facebook token is now current, and getUser reads it through
         // AccessToken.getCurrentAccessToken.
         @Override public void onSuccess(LoginResult loginResult) {
            getUser();
         }

         // The button text only starts updating inside getUser, so a cancelled login has no
         // progress state to reset.
         @Override public void onCancel() {
            // do nothing
         }

         @Override public void onError(FacebookException exception) {
            Toast.makeText(getActivity(), "Unable to connect to Facebook. Please try again later", Toast.LENGTH_LONG).show();

            FirebaseCrashlytics.getInstance().recordException(exception);
         }
      });
   }

   // ---------------------------------------------------------------------------------------------

   /*
      Facebook
    */

   // ---------------------------------------------------------------------------------------------

   private void onLoginClicked() {
      // Asks only for the email read permission; the outcome reaches the callback above via
      // onActivityResult and mCallbackManager.
      LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("email"));
   }

   private void getUser() {
      mFacebookButton.startUpdatingText(getString(R.string.logging_in));

      Bundle params = new Bundle();
      // picture.type(large) makes the Graph API return a nested picture.data.url object, which
      // launchRegisterActivity reads for the profile image.
      params.putString("fields", "id, email, first_name, last_name, picture.type(large)");

      GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
         @Override public void onCompleted(JSONObject object, GraphResponse response) {
            // The Graph call is asynchronous, so the host may be gone by now; in that case the
            // response is dropped without touching views or toasts.
            if (!ActivityUtil.isActivityPresent(getActivity())) {
               return;
            }

            if (response.getError() == null) {
               mUserJSONObject = object;

               // JSONObject.getString throws when email or id is absent, for example if the user
               // declined the email permission; the catch resets the button and reports a profile
               // error.
               try {
                  attemptLogin();
               } catch (Exception e) {
                  mFacebookButton.stopUpdatingText();

                  Toast.makeText(getActivity(),
                                 R.string.error_unable_to_retrieve_facebook_profile,
                                 Toast.LENGTH_LONG).show();
               }
            } else {
               mFacebookButton.stopUpdatingText();

               Toast.makeText(getActivity(),
                              response.getError().getErrorMessage(),
                              Toast.LENGTH_LONG).show();
            }
         }
      });

      request.setParameters(params);
      request.executeAsync();
   }

   private void attemptLogin() throws JSONException {
      // The server identifies the account by the email plus the Facebook user id, tagged with the
      // fixed values "mask" and "FACEBOOK".
      EntityRetrofitClient.getInstance().socialLogin(mUserJSONObject.getString("email"),
                                                     "mask",
                                                     "FACEBOOK",
                                                     mUserJSONObject.getString("id"),
                                                     new RetrofitResponseHandlers.JSONResponseHandler() {
                                                        @Override public void onSuccess(JSONObject response) {
                                                           mFacebookButton.stopUpdatingText();

                                                           try {
                                                              // Any failure in reading "entity" or storing it is
                                                              // caught. The toast uses the application context
                                                              // because the activity may no longer be valid.
                                                              Entity entity = AccountManager.getInstance().storeEntity(response.getJSONObject("entity"));

                                                              mCredentialListener.onSocialLoginComplete(entity.getGlobalId());
                                                           } catch (Exception e) {
                                                              Toast.makeText(Application.get(),
                                                                             R.string.error_unable_to_log_in_at_this_time,
                                                                             Toast.LENGTH_LONG).show();
                                                              FirebaseCrashlytics.getInstance().recordException(e);
                                                           }

                                                           // Runs after both outcomes, so the SDK holds no
                                                           // Facebook token once the server has answered.
                                                           logoutFromFacebook();
                                                        }

                                                        @Override public void onFailure(int error, String message, JSONObject response) {
                                                           mFacebookButton.stopUpdatingText();

                                                           // SOCIAL_REGISTER_USER sends the user to
                                                           // registration. For other errors, a toast appears
                                                           // only when the server supplied a non-empty message.
                                                           if (error == ErrorCodes.SOCIAL_REGISTER_USER) {
                                                              launchRegisterActivity();
                                                           } else if (!TextUtils.isEmpty(message)) {
                                                              Toast.makeText(getActivity(),
                                                                             message,
                                                                             Toast.LENGTH_LONG).show();
                                                           }

                                                           logoutFromFacebook();
                                                        }
                                                     });
   }

   private void logoutFromFacebook() {
      // Skips logOut when no token is current, for example when the session was already cleared.
      if (AccessToken.getCurrentAccessToken() != null) {
         LoginManager.getInstance().logOut();
      }
   }

   private void launchRegisterActivity() {
      TempEntity temp = new TempEntity();
      // social_id and social_type carry the same id and "FACEBOOK" tag that attemptLogin sent,
      // linking the new registration to this Facebook account.
      temp.addMiscellaneousInfo("social_id", JSONUtil.optString(mUserJSONObject, "id"));
      temp.addMiscellaneousInfo("social_type", "FACEBOOK");
      temp.mEmail = JSONUtil.optString(mUserJSONObject, "email");
      temp.mFirstName = JSONUtil.optString(mUserJSONObject, "first_name");
      temp.mLastName = JSONUtil.optString(mUserJSONObject, "last_name");
      temp.mIsVerified = false;

      // Walks picture, then data, then url, checking each level with isNull. Any JSON error is
      // only printed, and registration proceeds without an image.
      try {
         if (!mUserJSONObject.isNull("picture")) {
            JSONObject pictureObject = mUserJSONObject.getJSONObject("picture");
            if (!pictureObject.isNull("data")) {
               JSONObject dataObject = pictureObject.getJSONObject("data");
               if (!dataObject.isNull("url")) {
                  temp.mImage = dataObject.getString("url");
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Started from the host activity with request code 1001, so the registration result is
      // delivered to the activity's onActivityResult, not this fragment's.
      getActivity().startActivityForResult(new Intent(getActivity(), RegisterActivity.class)
                                                 .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", temp),
                                           1001);
   }

   @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // Passes result of activity back to facebook
      mCallbackManager.onActivityResult(requestCode, resultCode, data);
   }
}
