/*
 * Handles location-update broadcasts and stores the latest fix in the shared LocationUpdater,
 * uploading it when the fix is accepted.
 */
package com.jalmetor.mask.location.updater

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.LocationResult
import com.jalmetor.mask.util.LogWriter

class LocationUpdaterBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LogWriter.writeLog("Location", "Handling location update intent")
        val locationResult = LocationResult.extractResult(intent)
        // Intents that carry no location result are ignored.
        locationResult?.let {
            val location = it.lastLocation

            val locationUpdater = LocationUpdater.getInstance()
            val existingLocation = locationUpdater.currentLocation
            // The first fix is always taken, and later ones need an accuracy of 45 m or better,
            // e.g. 30 m replaces the stored fix and 60 m is dropped.
            if (existingLocation == null || location.accuracy <= ACCURACY_THRESHOLD) {
                locationUpdater.currentLocation = location
                locationUpdater.uploadLocation()
            }
        }
    }

    companion object {
        private const val ACCURACY_THRESHOLD = 45
    }
}
