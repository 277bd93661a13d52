package com.jalmetor.mask.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalmetor.mask.Application;

public class NetworkUtil {

    /**
     * Whether the device has a connected network to reach the internet through.
     */
    public static boolean isInternetReachable() {
        ConnectivityManager manager = (ConnectivityManager) Application.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
