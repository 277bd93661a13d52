/*
 * Stand-in for Google Play services' MapsInitializer: the device's Play services host can't run
 * here. The stand-in map needs no set-up. Called members only.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Always succeeds (0).
     */
    public static int initialize(Context context) {
        return 0;
    }
}
