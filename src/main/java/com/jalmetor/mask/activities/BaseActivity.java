/*
 * Base for the app's activities that records lifecycle flags, checks Google Play services on each
 * resume, and runs runtime permission requests one at a time. A request whose permission is
 * already held calls its listener at once. Otherwise it shows a rationale dialog or asks the
 * system, and while mPermissionCheckInProgress is set, later requests wait in a queue. Declining
 * or cancelling the dialog clears the flag and starts the next queued request, as does
 * onRequestPermissionsResult, which also calls the listener stored under the request code.
 */
package com.jalmetor.mask.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.mask.R;
import com.jalmetor.mask.helper.PermissionHelper;
import com.jalmetor.mask.helper.PermissionHelper.PermissionRequestObject;
import com.jalmetor.mask.interfaces.PermissionChecker;
import com.jalmetor.mask.interfaces.PermissionGrantedListener;
import com.jalmetor.mask.media.video.VideoPlayerContentHandler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class BaseActivity extends AppCompatActivity implements PermissionChecker {

    private boolean mActivityResumed;
    private boolean mActivityPaused;
    private boolean mActivityDestroyed;
    private boolean mDidActivitySaveInstanceState;

    /**
     * Grant listeners keyed by the request code PermissionHelper assigns to each permission; a
     * later request with the same code replaces the earlier listener, and entries are never
     * removed.
     */
    private Map<Integer, PermissionGrantedListener> mPermissionGrantedListenerMap;

    private Queue<Runnable> mPendingPermissionRequests;
    /**
     * Set from the moment a rationale dialog or system prompt starts until its outcome is handled;
     * only the two signal methods change it.
     */
    private boolean mPermissionCheckInProgress = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityResumed = true;
        mActivityDestroyed = false;
        mPermissionGrantedListenerMap = new HashMap<>();
        mPendingPermissionRequests = new LinkedList<>();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityPaused  = true;
        mActivityResumed = false;
        mActivityDestroyed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityPaused  = false;
        mDidActivitySaveInstanceState = false;
        mActivityResumed = true;
        mActivityDestroyed = false;
        // Runs on every resume, so the Play services dialog or toast can appear again each time
        // the activity returns to the foreground.
        checkPlayServices();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mDidActivitySaveInstanceState = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mActivityDestroyed = true;
    }

    public boolean isActivityResumed() {
        return mActivityResumed;
    }
    public boolean isActivityPaused() {
        return mActivityPaused;
    }
    public boolean didActivitySaveInstanceState() {
        return mDidActivitySaveInstanceState;
    }
    public boolean isActivityDestroyed() { return mActivityDestroyed; }

    protected void checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Resolvable problems get the Play services error dialog; any other failure only gets
            // a long toast.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 1019).show();
            } else {
                Toast.makeText(this, R.string.error_google_play_services_absent_or_obsolete, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Allows the rationale dialog by default; queued requests are also replayed through this
     * overload, so they allow it too.
     */
    @Override
    public void checkForPermission(final PermissionRequestObject permObj) {
        checkForPermission(permObj, true);
    }

    protected void checkForPermission(final PermissionRequestObject permObj, boolean showReasonDialog) {
        final String permission = permObj.getPermissionName();
        final String reason = permObj.getRationale();
        final PermissionGrantedListener listener = permObj.getPermissionGrantedListener();
        // Already granted: the listener runs synchronously, and the in-progress flag and queue are
        // left untouched.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            if (null != listener) {
                listener.onPermissionGranted(permission);
            }
        }
        else {
            // Another check is active, so this one is deferred; when replayed it repeats the whole
            // check and re-reads the permission state at that time.
            if (mPermissionCheckInProgress) {
                mPendingPermissionRequests.add(() -> checkForPermission(permObj));
                return;
            }
            signalPermissionCheckAsInProgress();
            // The rationale is shown only when the caller allows it, the system suggests it and
            // the activity is resumed; otherwise the system prompt is requested straight away.
            if (showReasonDialog && ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && isActivityResumed()) {
                final SimpleDialogFragment dialog = new SimpleDialogFragment();
                dialog.setTitleAndMessage(getString(R.string.reason_for_permission_title), (null == reason) ? PermissionHelper.getRequestRationaleForPermission(permission) : reason);
                // OK leaves the flag set because onRequestPermissionsResult will clear it; Cancel
                // and dismissal clear it here, since no system prompt follows.
                dialog.setPositiveButton(R.string.bttn_ok, (dialogInterface, i) -> requestPermission(permission, listener));
                dialog.setNegativeButton(R.string.bttn_cancel, (dialogInterface, i) -> signalPermissionCheckAsNotInProgress());
                dialog.setOnCancelListener(dialogInterface -> signalPermissionCheckAsNotInProgress());

                dialog.show(getFragmentManager(), "rationale_dialog");
            }
            else {
                requestPermission(permission, listener);
            }
        }
    }

    /**
     * Stores the listener before the system call so onRequestPermissionsResult can find it by the
     * same code; each call requests exactly one permission.
     */
    private void requestPermission(final String permission, final PermissionGrantedListener listener) {
        final int requestCode = PermissionHelper.getRequestCodeForPermission(permission);
        mPermissionGrantedListenerMap.put(requestCode, listener);
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    private void signalPermissionCheckAsInProgress() {
        mPermissionCheckInProgress = true;
    }

    /**
     * Starts at most one queued request; that request may set the flag again, and the rest stay
     * queued until its own outcome clears it.
     */
    private void signalPermissionCheckAsNotInProgress() {
        mPermissionCheckInProgress = false;
        if (!mPendingPermissionRequests.isEmpty()) {
            mPendingPermissionRequests.poll().run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry is read because each request carries a single permission; an empty
        // result array counts as a denial and shows the toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            final PermissionGrantedListener listener = mPermissionGrantedListenerMap.get(requestCode);
            if (null != listener) {
                listener.onPermissionGranted(permissions[0]);
            }
        }
        else {
            Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
        }
        // Cleared on every outcome, granted or not, so queued requests can continue.
        signalPermissionCheckAsNotInProgress();
    }


    @Override
    public void finish() {
        if (canLaunchPictureInPictureVideoPlayer()) {
            VideoPlayerContentHandler.INSTANCE.forceQuitIfRunningInPictureInPicture();
        }
        super.finish();
    }

    @Override
    public boolean navigateUpTo(Intent upIntent) {
        if (canLaunchPictureInPictureVideoPlayer()) {
            VideoPlayerContentHandler.INSTANCE.forceQuitIfRunningInPictureInPicture();
        }
        return super.navigateUpTo(upIntent);
    }

    /**
     * Subclasses that host the picture-in-picture player return true so that finishing or
     * navigating up also quits it.
     */
    protected boolean canLaunchPictureInPictureVideoPlayer() {
        return false;
    }
}
