/*
 * Signs a user in with a Google account and exchanges its email and id for an app account on the
 * server. onActivityCreated builds the sign-in client once. A click launches Google's sign-in
 * intent, and onActivityResult passes a successful result to handleSignInResult and then
 * attemptSocialLogin. onStart also calls attemptSocialLogin directly when Google reports a
 * previously signed-in account. The server either returns an entity, which is stored and reported
 * to the host, or asks for registration, which is prefilled from mGoogleAccount. The client is
 * signed out after each server answer and on every onStop.
 */
package com.jalmetor.mask.credentials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.views.UpdatableTextView;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempEntity;

import org.json.JSONObject;

public class GoogleLoginFragment extends Fragment {

   /**
    * Host activity cast in onAttach; receives the global id of the stored entity after a
    * successful server login.
    */
   CredentialVerifiedListener mCredentialListener;
   /**
    * Set either in onStart from the last signed-in account or in handleSignInResult, and read by
    * attemptSocialLogin and launchRegisterActivity.
    */
   GoogleSignInAccount mGoogleAccount;
   UpdatableTextView mGoogleButton;
   private GoogleSignInClient mGoogleSignInClient;

   /**
    * Matched in onActivityResult to recognise the sign-in intent's result.
    */
   private final int REQ_CODE_GOOGLE_SIGN_IN = 2001;

   // ---------------------------------------------------------------------------------------------

   /*
     Lifecycle
    */

   // ---------------------------------------------------------------------------------------------

   @Override public void onAttach(Context context) {
      super.onAttach(context);

      try {
         // The host must implement CredentialVerifiedListener; otherwise the failed cast is
         // rethrown with a message naming the context.
         mCredentialListener = (CredentialVerifiedListener)context;
      } catch (ClassCastException e) {
         throw new ClassCastException(context.toString() + " must implement CredentialVerifiedListener");
      }
   }

   @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      View view = inflater.inflate(R.layout.login_google, container, false);

      mGoogleButton = (UpdatableTextView)view.findViewById(R.id.bttn_google_login);
      return view;
   }

   @Override public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // Listen to clicks on the button
      getView().setOnClickListener(this::onSignInButtonClicked);

      // Create client if it doesn't exist
      if (mGoogleSignInClient == null) {
         // Configure sign-in to request information
         GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                         .requestEmail()
                                         .build();

         // requestEmail in the options above is what makes getEmail available for the server
         // login.
         mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
      }
   }

   @Override public void onStart() {
      super.onStart();

      // On start, check if an account exists (if present, log in via API)
      mGoogleAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
      if (mGoogleAccount != null) {
         attemptSocialLogin();
      }
   }

   @Override public void onStop() {
      super.onStop();

      // On stop, sign out of Google
      mGoogleSignInClient.signOut();
   }

   // ---------------------------------------------------------------------------------------------

   /*
     Google
    */

   // ---------------------------------------------------------------------------------------------

   public void onSignInButtonClicked(View v) {
      // The progress text starts here. Every return path stops it: a failed or cancelled result,
      // an ApiException, or either server callback.
      mGoogleButton.startUpdatingText(getString(R.string.logging_in));

      Intent signInIntent = mGoogleSignInClient.getSignInIntent();
      startActivityForResult(signInIntent, REQ_CODE_GOOGLE_SIGN_IN);
   }

   private void handleSignInResult(Task<GoogleSignInAccount> task) {
      try {
         // getResult throws ApiException when sign-in failed; the catch resets the button, shows a
         // toast and records the error.
         GoogleSignInAccount account = task.getResult(ApiException.class);
         mGoogleAccount = account;

         attemptSocialLogin();
      } catch (ApiException e) {
         mGoogleButton.stopUpdatingText();

         Toast.makeText(getActivity(),
                        R.string.error_unable_to_retrieve_google_profile,
                        Toast.LENGTH_LONG).show();

         FirebaseCrashlytics.getInstance().recordException(e);
      }
   }

   private void attemptSocialLogin() {
      // Sends the account email and Google id, tagged "mask" and "GOOGLE_PLUS", for the server to
      // match an existing account.
      EntityRetrofitClient.getInstance().socialLogin(mGoogleAccount.getEmail(),
                                                     "mask",
                                                     "GOOGLE_PLUS",
                                                     mGoogleAccount.getId(),
                                                     new RetrofitResponseHandlers.JSONResponseHandler() {
                                                        @Override public void onSuccess(JSONObject response) {
                                                           mGoogleButton.stopUpdatingText();

                                                           try {
                                                              // Any failure reading "entity" or storing it is
                                                              // caught. The toast uses the application context
                                                              // since the activity may be gone.
                                                              Entity entity = AccountManager.getInstance().storeEntity(response.getJSONObject("entity"));

                                                              mCredentialListener.onSocialLoginComplete(entity.getGlobalId());
                                                           } catch (Exception e) {
                                                              Toast.makeText(Application.get(),
                                                                             R.string.error_unable_to_log_in_at_this_time,
                                                                             Toast.LENGTH_LONG).show();
                                                              FirebaseCrashlytics.getInstance().recordException(e);
                                                           }

                                                           mGoogleSignInClient.signOut();
                                                        }

                                                        @Override public void onFailure(int error, String message, JSONObject response) {
                                                           mGoogleButton.stopUpdatingText();

                                                           // SOCIAL_REGISTER_USER leads to registration. Any
                                                           // other error always shows a toast, with the generic
                                                           // log-in error when the server message is empty.
                                                           if (error == ErrorCodes.SOCIAL_REGISTER_USER) {
                                                              launchRegisterActivity();
                                                           } else {
                                                              Toast.makeText(Application.get(),
                                                                             TextUtils.isEmpty(message) ?
                                                                             getString(R.string.error_unable_to_log_in_at_this_time) :
                                                                             message,
                                                                             Toast.LENGTH_LONG).show();
                                                           }

                                                           mGoogleSignInClient.signOut();
                                                        }
                                                     });
   }

   private void launchRegisterActivity() {
      TempEntity temp = new TempEntity();
      // social_id and social_type repeat the Google id and "GOOGLE_PLUS" tag sent to the server,
      // tying the registration to this account.
      temp.addMiscellaneousInfo("social_id", mGoogleAccount.getId());
      temp.addMiscellaneousInfo("social_type", "GOOGLE_PLUS");
      temp.mEmail = mGoogleAccount.getEmail();
      temp.mFirstName = mGoogleAccount.getGivenName();
      temp.mLastName = mGoogleAccount.getFamilyName();
      temp.mIsVerified = false;
      // Appends sz=500 to the photo URL. With no photo the image stays null.
      temp.mImage = mGoogleAccount.getPhotoUrl() != null ?
                    mGoogleAccount.getPhotoUrl().buildUpon().appendQueryParameter("sz", "500").build().toString() :
                    null;

      // Launched from the host activity with request code 1001, so the result goes to the
      // activity's onActivityResult rather than this fragment's.
      getActivity().startActivityForResult(new Intent(getActivity(), RegisterActivity.class)
                                                 .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", temp),
                                           1001);
   }

   // ---------------------------------------------------------------------------------------------

   @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // Only a RESULT_OK sign-in result is processed. A cancelled chooser (RESULT_CANCELED) or any
      // other request code just resets the button text.
      if (requestCode == REQ_CODE_GOOGLE_SIGN_IN && resultCode == Activity.RESULT_OK) {
         Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
         handleSignInResult(task);
      } else {
         mGoogleButton.stopUpdatingText();
      }
   }
}
