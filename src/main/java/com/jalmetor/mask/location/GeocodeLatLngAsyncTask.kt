/*
 * Reverse-geocodes one coordinate on a background thread and delivers the first matching address
 * to the listener on the main thread.
 */
package com.jalmetor.mask.location

import android.location.Address
import android.location.Geocoder
import android.os.AsyncTask

import com.google.android.gms.maps.model.LatLng
import com.jalmetor.mask.Application
import com.jalmetor.mask.util.CollectionsUtil

import java.io.IOException

class GeocodeLatLngAsyncTask(val latLng: LatLng, val listener: AddressReadyListener) : AsyncTask<Void?, Void?, Address?>() {
    override fun doInBackground(vararg params: Void?): Address? {
        try {
            // Asks for at most one result, so only index 0 can exist.
            val addresses = Geocoder(Application.get()).getFromLocation(latLng.latitude, latLng.longitude, 1)
            if (!CollectionsUtil.isEmpty(addresses)) {
                return addresses!![0]
            }
        } catch (e: IOException) {
        }
        // Reached on an empty result or an IOException, and the listener then gets null.
        return null
    }

    override fun onPostExecute(address: Address?) {
        listener.onAddressReady(address)
    }
}
