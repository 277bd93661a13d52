/*
 * Uploads a push registration token to the server as a background job that waits for any network
 * and retries with backoff. scheduleStandardJob puts the token and a persistence flag into the job
 * extras. The system later calls onStartJob, which may save the token, then starts the
 * asynchronous registration call and keeps it in pendingApiCall so onStopJob can cancel it. The
 * response callbacks end the job, asking for a retry only on failure.
 */
package com.jalmetor.mask.notifications

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import android.util.Log
import com.jalmetor.mask.credentials.AccountManager
import com.jalmetor.mask.net.DeviceRetrofitClient
import com.jalmetor.mask.net.RetrofitResponseHandlers
import com.jalmetor.mask.util.LogWriter
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call

class FCMRegistrationJobService : JobService() {

    /**
     * Set only in onStartJob; holds the in-flight request so onStopJob can cancel it.
     */
    private var pendingApiCall: Call<ResponseBody>? = null

    companion object {
        private val TAG = FCMRegistrationJobService::class.java.canonicalName

        private const val EXTRA_TOKEN = "com.jalmetor.mask.fcm_token"
        private const val EXTRA_REQUIRES_PERSISTENCE = "com.jalmetor.mask.requires_persistence"

        @JvmStatic
        fun scheduleStandardJob(context: Context, registrationToken: String, requiresPersistence: Boolean) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Every registration uses job id 0, so cancelling first leaves only the newest token
            // pending.
            jobScheduler.cancel(0)

            val extras = PersistableBundle()
            extras.putString(EXTRA_TOKEN, registrationToken)
            // Stored as 1 or 0; onStartJob treats only 1 as true.
            extras.putInt(EXTRA_REQUIRES_PERSISTENCE, if (requiresPersistence) 1 else 0)

            // The first retry comes 1000 ms after a failure reported through jobFinished(params,
            // true), and the delay grows exponentially after that.
            jobScheduler.schedule(JobInfo.Builder(0, ComponentName(context, FCMRegistrationJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setBackoffCriteria(1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setExtras(extras)
                    .build())
        }

        @JvmStatic
        fun cancelPendingJob(context: Context) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.cancel(0)
        }
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        // Without extras there is no token, so returning false tells the scheduler the job is
        // already done.
        if (params == null || params.extras == null) {
            return false
        }

        val token = params.extras!!.getString(EXTRA_TOKEN)
        if (token != null) {
            LogWriter.writeLog(Log.INFO, TAG, "FCM Registration Token: $token")
            val requiresPersistence = params.extras!!.getInt(EXTRA_REQUIRES_PERSISTENCE) == 1

            if (requiresPersistence) {
                // The token is saved before the upload, so it stays stored even if the request
                // later fails.
                FCMRegistrar.saveRegisteredToken(this, token)
            }

            // Create API call
            pendingApiCall = DeviceRetrofitClient.getInstance().registerCloudMessagingDevice(token, object : RetrofitResponseHandlers.JSONResponseHandler {
                override fun onSuccess(jsonResponse: JSONObject?) {
                    LogWriter.writeLog(Log.INFO, TAG, "FCM Successfully sent to server!")

                    // The follow-up steps run only for a logged-in account; the job finishes
                    // either way.
                    if (AccountManager.getInstance().isLoggedIn()) {
                        // Acknowledge the device's push state with the server
                        DeviceRetrofitClient.getInstance().sendInitialPushAcknowledgement()

                        // If they are logged in, make sure that the corresponding topics are subscribed
                        FCMRegistrar.subscribeToTopics()
                    }

                    jobFinished(params, false)
                }

                override fun onFailure(errorCode: Int, message: String?, jsonResponse: JSONObject?) {
                    LogWriter.writeLog(Log.INFO, TAG, "FCM registration not sent to server. Retrying!!")
                    // Passing true asks the scheduler to run the job again after the backoff
                    // delay.
                    jobFinished(params, true)
                }

            })

            // True keeps the job alive until a callback calls jobFinished.
            return true
        }

        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // The system calls this when it stops the job early; returning true asks for the job to be
        // rescheduled.
        pendingApiCall?.cancel()
        return true
    }
}
