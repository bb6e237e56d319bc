package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.util.AppContextProvider;

/**
 * Network state of the device.
 */
public class Send {

    /** Whether the device has a connected network. */
    public static boolean isOnline() {
        // Needs AppContextProvider.onCreate to have run; before that getContext returns null.
        ConnectivityManager manager = (ConnectivityManager) AppContextProvider.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }
}
