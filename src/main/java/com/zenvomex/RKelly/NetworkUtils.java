package com.zenvomex.RKelly;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks without a Context argument: the application's context is handed over once, in
 * AudioApplication.onCreate.
 */
public final class NetworkUtils {

    /**
     * Null until setContext; isAvailable before that throws NullPointerException.
     */
    private static Context context;

    private NetworkUtils() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * True when there is a connected active network.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The same check as isAvailable.
     */
    public static boolean isOnline() {
        return isAvailable();
    }
}
