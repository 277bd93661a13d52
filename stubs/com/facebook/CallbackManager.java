/*
 * Stand-in for the Facebook SDK's CallbackManager: the Facebook login host can't run here. The
 * stand-in LoginManager answers without starting an activity, so no activity result is ever
 * meant for it. Called members only.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
