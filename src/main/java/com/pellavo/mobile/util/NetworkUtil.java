/*
 * Reports whether the current connection is mobile data, using a ConnectivityManager looked up
 * once from the application instance when the class loads.
 */
package com.pellavo.mobile.util;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pellavo.mobile.MyApplication;

public class NetworkUtil {
    private static ConnectivityManager connectivityManager;

    static {
        // Runs on first use of the class, so MyApplication.getInstance() must already return the
        // running application by then.
        connectivityManager = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // True when the active network is mobile data, and also when the network state cannot be read.
    public static boolean isMobileNetwork() {
        boolean result = true;
        try {
            // With no active network, getActiveNetworkInfo returns null; the resulting exception
            // is caught and the method falls back to true.
            result = (connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
