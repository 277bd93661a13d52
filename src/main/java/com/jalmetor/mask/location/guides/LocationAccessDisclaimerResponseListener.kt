/*
 * Receives the user's yes or no answer to the location disclaimer.
 */
package com.jalmetor.mask.location.guides

interface LocationAccessDisclaimerResponseListener {
    fun allowAccess(allow: Boolean)
}
