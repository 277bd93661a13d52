/*
 * Abstract application base that, in onCreate, records itself as the process-wide instance, then
 * creates a cached thread pool, looks up the Wi-Fi system service and loads the phone number
 * library. It tracks at most one progress dialog at a time, opening a new one only when none is
 * showing. Logout runs as an AsyncTask in this order: preLogout on the main thread, logout(false)
 * on a background thread, then the callback and an optional restart back on the main thread.
 * Subclasses supply the URI scheme and protocol.
 */
package com.jalmetor.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import androidx.multidex.MultiDexApplication;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Application extends MultiDexApplication {

    /**
     * Assigned in onCreate, so get() returns null for any caller that runs before it.
     */
    private static Application mInstance;

    protected PhoneNumberUtil mPhoneNumberUtil;
    protected ProgressDialog mProgressDialog;
    protected ExecutorService mExecutorService;
    protected WifiManager mWifiManager;

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;

        initExecutorService();
        initWifiManager();
        initPhoneNumberUtil();
    }

    public void initPhoneNumberUtil () {
        // The null guard makes repeat calls no-ops once the utility exists.
        if (mPhoneNumberUtil == null) {
            mPhoneNumberUtil = PhoneNumberUtil.getInstance();
            // Passes the device locale's country code, and the returned example number is
            // discarded.
            mPhoneNumberUtil.getExampleNumber(getResources().getConfiguration().locale.getCountry());
        }
    }

    public PhoneNumberUtil getPhoneNumberUtil () {
        return mPhoneNumberUtil;
    }

    public void initWifiManager () {
        if (mWifiManager == null)
            mWifiManager = (android.net.wifi.WifiManager) getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager getWifiManager () {
        return mWifiManager;
    }

    public ExecutorService getExecutorService () {
        return mExecutorService;
    }

    /**
     * There is no null guard, so each call builds a new pool and overwrites the field; onCreate
     * makes the first call.
     */
    public void initExecutorService () {
        mExecutorService = Executors.newCachedThreadPool();
    }

    public abstract String getAppUriScheme ();

    public abstract String getAppProtocol ();

    public void showProgressDialogIfNecessary (Context context, int currentSavedVersion, String title, String message) {
        // Shows the dialog only when the saved version is zero or negative: 0 shows it, 3 does
        // not.
        if (currentSavedVersion <= 0) {
            showProgress(context, title, message);
        }
    }

    public void showProgress (Context context, String title, String message) {
        // If a dialog is already showing, this call does nothing, so the new title and message are
        // not applied.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            // The two true flags make the dialog indeterminate and cancelable.
            mProgressDialog = ProgressDialog.show(context, title, message, true, true);
        }
    }

    public void showProgress (Context context, String title, String message, DialogInterface.OnCancelListener onCancelListener) {
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = ProgressDialog.show(context, title, message, true, true, onCancelListener);
        }
    }

    public void hideProgress () {
        if(mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                // The dialog's context is unwrapped to its base so the code can check for an
                // Activity; an Activity that is finishing is left alone and is not dismissed.
                Context context = ((ContextWrapper) mProgressDialog.getContext()).getBaseContext();
                if (context instanceof Activity) {
                    if(!((Activity)context).isFinishing()) {
                        mProgressDialog.dismiss();
                    }
                } else {
                    mProgressDialog.dismiss();
                }
            }
            // The reference is cleared even when no dismiss happened, so the next showProgress
            // call creates a fresh dialog.
            mProgressDialog = null;
        }
    }

    protected void preLogout () {}

    public void restart () {
        // The launch intent is looked up by the package of the runtime subclass, not of this base
        // class.
        Intent i = getPackageManager().getLaunchIntentForPackage(getClass().getPackage().getName());
        // NEW_TASK together with CLEAR_TASK wipes the existing task and starts the launch activity
        // fresh; NEW_TASK is needed when starting from an application context.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * By default this only restarts when asked to, and subclasses can override it to add work.
     */
    protected void logout (boolean shouldLaunchLogin) {
        if(shouldLaunchLogin) {
            restart();
        }
    }

    public void performLogout (boolean shouldLaunchLogin) {
        performLogout(shouldLaunchLogin, null);
    }

    public void performLogout (final boolean shouldLaunchLogin, final Runnable logoutCompleteCallback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                preLogout();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Passes false so that no restart runs on the background thread; the restart
                // happens in onPostExecute, after the callback.
                logout(false);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (logoutCompleteCallback != null) {
                    logoutCompleteCallback.run();
                }
                if(shouldLaunchLogin) {
                    Application.this.restart();
                }
            }
        }.execute();
    }

    public static Application get () {
        return mInstance;
    }
}
