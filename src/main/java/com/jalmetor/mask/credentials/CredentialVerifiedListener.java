package com.jalmetor.mask.credentials;

/**
 * Implement this interface if the activity, or at least one of it's fragments, needs to be
 * informed when a social login has completed.
 */

public interface CredentialVerifiedListener {
    void onSocialLoginComplete(long entityId);
}
