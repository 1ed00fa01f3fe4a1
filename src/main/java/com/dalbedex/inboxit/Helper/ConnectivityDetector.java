/*
 * Reports device state from two system services fetched once in the constructor: whether an active
 * network is connected and whether battery saver is on. Each check returns false when its service
 * was unavailable, so callers always get a plain boolean.
 */
package com.dalbedex.inboxit.Helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import com.dalbedex.inboxit.Logger.Logger;

public class ConnectivityDetector {
    private final String TAG = ConnectivityDetector.class.getSimpleName();

    private ConnectivityManager cm;
    private PowerManager pm;

    public ConnectivityDetector(Context context) {
        cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * True only when an active network exists and reports connected. No active network, for
     * example with every radio off, gives false.
     */
    public boolean hasInternetConnection() {
        if (cm == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

        return activeNetworkInfo != null
                && activeNetworkInfo.isConnected();
    }

    public boolean isPowerSavingMode() {
        if (pm == null) {
            Logger.log(Log.WARN, TAG, "null context, can't check if power saving mode");
            return false;
        }

        return pm.isPowerSaveMode();
    }
}
