/*
 * Maps Android permission names to fixed request codes and to explanatory strings. Related
 * permissions share one code or one text, so each group is handled as a unit.
 * PermissionRequestObject bundles a permission name, its rationale and the listener to notify.
 */
package com.jalmetor.mask.helper;

import android.Manifest;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.interfaces.PermissionGrantedListener;

public class PermissionHelper {

    /**
     * Coarse and fine location share 1001, and read and write storage share 1002. Any other name
     * returns -1. A null name throws NullPointerException, because a switch on a String calls its
     * hashCode.
     */
    public static int getRequestCodeForPermission(String permissionName) {
        switch (permissionName) {
            case Manifest.permission.READ_CONTACTS:
                return 1000;

            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return 1001;

            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return 1002;

            default:
                return -1;
        }
    }

    /**
     * The strings are read through Application.get(). READ_CONTACTS has no case of its own here
     * and gets the default text.
     */
    public static String getRequestRationaleForPermission(String permissionName) {
        switch (permissionName) {
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return Application.get().getString(R.string.read_location_permission_group_desc);

            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return Application.get().getString(R.string.external_storage_permission_desc);

            default:
                return Application.get().getString(R.string.default_permission_desc);
        }
    }

    /**
     * Its fields are set only in the constructor and are exposed through getters, with no setters.
     */
    public static class PermissionRequestObject {

        private String mPermissionName;
        private String mRationale;
        private PermissionGrantedListener mListener;

        public PermissionRequestObject(String permissionName, String rationale, PermissionGrantedListener listener) {
            mPermissionName = permissionName;
            mRationale = rationale;
            mListener = listener;
        }

        public String getPermissionName() {
            return mPermissionName;
        }

        public String getRationale() {
            return mRationale;
        }

        public PermissionGrantedListener getPermissionGrantedListener() {
            return mListener;
        }
    }
}
