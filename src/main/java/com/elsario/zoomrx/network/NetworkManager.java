package com.elsario.zoomrx.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Holds the last known network state; MainActivity refreshes it on start and from its network
 * callback.
 */
public class NetworkManager {
    public static boolean isOnline;

    public static boolean checkNetworkConnectivity(Context context) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
