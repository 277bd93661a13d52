package com.jalmetor.mask.web

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

fun launchCustomTabsIntent(context: Context, intent: CustomTabsIntent, uri: Uri) {
    try {
        intent.launchUrl(context, uri)
    } catch (e: ActivityNotFoundException) {
        // No browser can handle custom tabs, fall back to the in-app web view
        val intent = Intent(context, SimpleWebViewActivity::class.java)
        intent.data = uri
        // NEW_TASK lets this start from a non-Activity context; CLEAR_TOP removes activities above
        // an existing web view activity in the task.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }
}
