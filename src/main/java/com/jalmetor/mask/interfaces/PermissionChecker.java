package com.jalmetor.mask.interfaces;

import com.jalmetor.mask.helper.PermissionHelper;

/**
 * This interface should be implemented by any {@link android.app.Fragment fragments}
 * that require user permission before executing certain actions, such as requesting
 * location data.
 */
public interface PermissionChecker {

    /**
     * This interface allows a {@link android.app.Fragment fragment} to verify that the user
     * has granted the app permission (or multiple) to access the information the
     * {@link android.app.Fragment fragment} needs.
     *
     * @param requestObject     contains all the metadata required to query for permissions and
     *                          eventually perform some sort of action if permissions are
     *                          granted.
     */
    public void checkForPermission(PermissionHelper.PermissionRequestObject requestObject);
}
