/*
 * Stand-in for Google Play services' Api: the device's Play services host can't run here.
 * A plain token passed to GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.common.api;

public final class Api {

    public Api() {
    }
}
