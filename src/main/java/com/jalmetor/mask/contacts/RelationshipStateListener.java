/*
 * Callback carrying the new relationship state and flag on both sides.
 */
package com.jalmetor.mask.contacts;

public interface RelationshipStateListener {
    void onRelationshipStateChanged(int state, int myFlag, int theirState, int theirFlag);
}
