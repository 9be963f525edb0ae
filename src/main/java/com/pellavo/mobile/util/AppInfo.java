package com.pellavo.mobile.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The query that the account requests start with: the app's version.
     */
    public static String getQueryPrefix(Context context) {
        return "?version=" + getVersionName(context);
    }
}
