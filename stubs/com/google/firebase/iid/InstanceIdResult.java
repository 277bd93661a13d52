/*
 * Stand-in for Firebase's InstanceIdResult: the Firebase host can't run here. Called members only.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
