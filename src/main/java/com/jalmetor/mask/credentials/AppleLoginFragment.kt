/*
 * Drives a sign-in screen. A tap on the fragment's view starts authorization through the OAuth
 * client. The host passes the redirect URI back through handleAuthorizationRedirect, and the token
 * listener then reads the identity token's subject as the user id. The user JSON is merged with,
 * or replaces, the copy kept in encrypted preferences, then sent to the social-login endpoint. A
 * returned entity is stored and reported to the host activity; an unregistered-user error opens
 * registration prefilled from the same JSON, which the appleJsonUser field carries between those
 * steps.
 */
package com.jalmetor.mask.credentials

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.auth0.android.jwt.JWT
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalmetor.library.ErrorCodes
import com.jalmetor.library.core.views.UpdatableTextView
import com.jalmetor.library.utils.JSONUtil
import com.jalmetor.mask.Application
import com.jalmetor.mask.R
import com.jalmetor.mask.credentials.oauth.AppleOAuthClient
import com.jalmetor.mask.credentials.oauth.OAuthTokenResultListener
import com.jalmetor.mask.net.EntityRetrofitClient
import com.jalmetor.mask.net.RetrofitResponseHandlers
import com.jalmetor.mask.objects.TempEntity

import org.json.JSONException
import org.json.JSONObject

class AppleLoginFragment : Fragment() {
    private lateinit var oauthClient: AppleOAuthClient
    private lateinit var appleButton: UpdatableTextView
    /**
     * User JSON chosen in parseAuthorizedJWT. launchRegistrationActivity reads it again after the
     * login call fails, so it must be set before attemptSocialLogin runs.
     */
    private var appleJsonUser: JSONObject? = null

    /**
     * Host activity, set in onAttach; it receives the global id after a successful login.
     */
    private lateinit var credentialListener: CredentialVerifiedListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host must implement the listener; otherwise the cast failure is rethrown with a
            // message naming the context, so attaching to any other host fails at once.
            credentialListener = context as CredentialVerifiedListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement CredentialVerifiedListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.login_apple, container, false)
        // Kept so the progress text can be started and stopped from the callbacks below.
        appleButton = layout.findViewById<View>(R.id.bttn_apple_login) as UpdatableTextView
        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            // The client is built only when an activity is present; oauthClient is lateinit, so
            // calling handleAuthorizationRedirect or clicking before this point throws.
            oauthClient = AppleOAuthClient(it)
        }
        // The listener sits on the whole root view, not on the button alone.
        view?.setOnClickListener { onLoginClicked(it) }
    }

    fun handleAuthorizationRedirect(uri: Uri) {
        // Shows the logging-in text; handleAuthError and both login callbacks stop it again.
        appleButton.startUpdatingText(getString(R.string.logging_in))
        oauthClient.processAuthorizationRedirectUri(uri)
    }

    private fun onLoginClicked(view: View) {
        oauthClient.authorize(view.context, object : OAuthTokenResultListener {
            override fun onTokenSuccess(jsonResponse: JSONObject) {
                // The token is not taken from jsonResponse; the client's parsed identity token is
                // read instead, and a missing one is treated as an auth error.
                val privateJwt = oauthClient.identityToken
                if (privateJwt != null) {
                    parseAuthorizedJWT(privateJwt)
                } else {
                    handleAuthError(Exception("Error parsing Apple Auth JWT"))
                }
            }

            override fun onTokenError(t: Throwable) {
                handleAuthError(t)
            }
        })
    }

    /**
     * Uses the JWT subject as the Apple user id; reuses the stored credentials when the ids match.
     */
    private fun parseAuthorizedJWT(jwt: JWT) {
        // The subject claim is taken as the user id; without one nothing further happens. A
        // missing or unreadable stored copy gives null, which never equals the subject, so first
        // sign-ins take the else branch.
        jwt.subject?.let { appleUserId ->
            retrieveCredentials().let { storedCredentials ->
                if (storedCredentials?.optString("id") == appleUserId) {
                    // The authorized id matches the stored id, so merge with the stored credentials
                    oauthClient.authUserJson!!.let {
                        // Merge example: stored {id:"u1", firstName:"Ann"} and client JSON
                        // {emailAddress:"a@x"} differ in id, so id "u1" and firstName "Ann" are
                        // copied in. lastName stays empty, and the result is persisted and used
                        // for login.
                        appleJsonUser = mergeCredentialsIfNeeded(storedCredentials, it)
                        appleJsonUser?.let { user -> attemptSocialLogin(user) }
                    }
                } else {
                    // Recheck what the oauth client has locally and store from there
                    appleJsonUser = oauthClient.authUserJson
                    // Forces the subject as the id before storing, so the next sign-in's id
                    // comparison above can match.
                    appleJsonUser?.put("id", appleUserId)
                    appleJsonUser?.let {
                        persistCredentials(it)
                        attemptSocialLogin(it)
                    }
                }
            }
        }
    }

    /**
     * Returns null when encrypted preferences are unavailable, the key is absent, or the stored
     * text is not valid JSON.
     */
    private fun retrieveCredentials(): JSONObject? =
            Application.get().encryptedPreferences?.let {
                it.getString("apple_sign_in_user_info", null)?.let { jsonString ->
                    try {
                        JSONObject(jsonString)
                    } catch (e: JSONException) {
                        null
                    }
                }
            }

    /**
     * When any of id, emailAddress, firstName or lastName differ, fills an empty id, firstName or
     * lastName in newCredentials from the old values and persists the result; emailAddress is
     * never copied back. newCredentials is changed in place and returned on both branches, so the
     * result here is never null.
     */
    @Throws(JSONException::class)
    private fun mergeCredentialsIfNeeded(oldCredentials: JSONObject?, newCredentials: JSONObject): JSONObject? =
            if (JSONUtil.optString(oldCredentials, "id") !=
                            JSONUtil.optString(newCredentials, "id") ||
                    JSONUtil.optString(oldCredentials, "emailAddress") !=
                            JSONUtil.optString(newCredentials, "emailAddress") ||
                    JSONUtil.optString(oldCredentials, "firstName") !=
                            JSONUtil.optString(newCredentials, "firstName") ||
                    JSONUtil.optString(oldCredentials, "lastName") !=
                            JSONUtil.optString(newCredentials, "lastName")
            ) {
                if (TextUtils.isEmpty(JSONUtil.optString(newCredentials, "id")) && !TextUtils.isEmpty(JSONUtil.optString(oldCredentials, "id"))) {
                    newCredentials.put("id", JSONUtil.optString(oldCredentials, "id"))
                }
                if (TextUtils.isEmpty(JSONUtil.optString(newCredentials, "firstName")) && !TextUtils.isEmpty(JSONUtil.optString(oldCredentials, "firstName"))) {
                    newCredentials.put("firstName", JSONUtil.optString(oldCredentials, "firstName"))
                }
                if (TextUtils.isEmpty(JSONUtil.optString(newCredentials, "lastName")) && !TextUtils.isEmpty(JSONUtil.optString(oldCredentials, "lastName"))) {
                    newCredentials.put("lastName", JSONUtil.optString(oldCredentials, "lastName"))
                }
                // Only the changed case writes to storage; identical credentials stay as stored.
                persistCredentials(newCredentials)
                newCredentials
            } else
                newCredentials

    private fun persistCredentials(json: JSONObject) {
        Application.get().encryptedPreferences?.let {
            // apply writes asynchronously. If preferences are unavailable nothing is saved, and
            // the next sign-in treats the user as new again.
            it.edit().putString("apple_sign_in_user_info", json.toString()).apply()
        }
    }

    private fun handleAuthError(t: Throwable) {
        appleButton.stopUpdatingText()
        Toast.makeText(Application.get(), R.string.error_unable_to_connect_apple, Toast.LENGTH_LONG).show()
        // Every auth failure is also reported to Crashlytics besides the toast.
        FirebaseCrashlytics.getInstance().recordException(t)
    }

    /**
     * Sends the email, a fixed client name, the provider type and the user id to the social-login
     * endpoint; the handler's callbacks settle the outcome.
     */
    private fun attemptSocialLogin(appleJsonUser: JSONObject) =
            EntityRetrofitClient.getInstance().socialLogin(
                    JSONUtil.optString(appleJsonUser, "emailAddress"),
                    "mask",
                    "APPLE",
                    JSONUtil.optString(appleJsonUser, "id"),
                    object : RetrofitResponseHandlers.JSONResponseHandler {
                        override fun onSuccess(jsonResponse: JSONObject) {
                            appleButton.stopUpdatingText()
                            try {
                                // A response without an entity object, or a failure while storing
                                // it, lands in the catch and shows a generic error instead of
                                // completing login.
                                jsonResponse.getJSONObject("entity").let {
                                    val newEntity = AccountManager.getInstance().storeEntity(it)
                                    // Hands the new entity's global id to the host, which owns
                                    // what happens after login.
                                    credentialListener.onSocialLoginComplete(newEntity.globalId)
                                }
                            } catch (e: Exception) {
                                Toast.makeText(Application.get(), R.string.error_unable_to_log_in_at_this_time, Toast.LENGTH_LONG).show()
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                        }

                        override fun onFailure(errorCode: Int, message: String?, jsonResponse: JSONObject?) {
                            appleButton.stopUpdatingText()
                            // 36: no account is linked to this social id yet
                            if (errorCode == ErrorCodes.SOCIAL_REGISTER_USER) {
                                launchRegistrationActivity()
                            } else {
                                // Any other failure shows the server message, or a generic message
                                // when that is empty or null.
                                Toast.makeText(Application.get(), if (TextUtils.isEmpty(message)) getString(R.string.error_unable_to_log_in_at_this_time) else message, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
            )

    private fun launchRegistrationActivity() {
        // If appleJsonUser is null, registration opens with an empty TempEntity.
        val tempEntity = TempEntity()
        appleJsonUser?.let {
            tempEntity.addMiscellaneousInfo("social_id", JSONUtil.optString(it, "id"))
            tempEntity.addMiscellaneousInfo("social_type", "APPLE")
            tempEntity.mEmail = JSONUtil.optString(it, "emailAddress")
            tempEntity.mFirstName = JSONUtil.optString(it, "firstName")
            tempEntity.mLastName = JSONUtil.optString(it, "lastName")
        }

        activity?.let {
            // Started from the activity, so the result for this request code goes to the
            // activity's onActivityResult, not the fragment's.
            it.startActivityForResult(Intent(it, RegisterActivity::class.java)
                    .putExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA", tempEntity),
                    1001)
        }
    }
}
