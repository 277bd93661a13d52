package com.jalmetor.mask.interfaces;

/**
 * This interface should be implemented by any {@link android.app.Fragment fragments}
 * that wish to receive notification when permission is granted to access data.
 */
public interface PermissionGrantedListener {

    /**
     * Notifies this fragment that the user granted it the permission it requested.
     *
     * @param permission    the actual permission description as stored in
     *                      {@link android.Manifest}
     */
    public void onPermissionGranted(String permission);
}
