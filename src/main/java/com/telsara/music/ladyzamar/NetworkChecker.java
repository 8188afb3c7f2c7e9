package com.telsara.music.ladyzamar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the system's connectivity. The checks are static with no context of their own, so the
 * activity and the cache service register the application context in their onCreate.
 */
public class NetworkChecker {
    /**
     * Must be set before any check, or connectivity() throws NullPointerException.
     */
    static Context context;

    public static boolean isConnected() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected.
        return info != null && info.isConnected();
    }

    // Downloads the user did not ask for just now wait for a network that is not metered.
    public static boolean isDownloadAllowed() {
        return isConnected() && !connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
