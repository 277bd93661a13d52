/*
 * Callback that receives a reverse-geocoded address, or null when none was found.
 */
package com.jalmetor.mask.location

import android.location.Address

interface AddressReadyListener {
    fun onAddressReady(address: Address?)
}
