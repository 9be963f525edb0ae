/*
 * Reads facts about the installed app from the package manager and its application info: the
 * version name, a version query built from it, and the debuggable flag.
 */
package com.pellavo.mobile.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppInfo {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unknown package gives an empty name, so the query prefix becomes ?version= with
            // nothing after it; otherwise the name is appended as it is.
            return "";
        }
    }

    /**
     * The query that the account requests start with: the app's version.
     */
    public static String getQueryPrefix(Context context) {
        return "?version=" + getVersionName(context);
    }

    /**
     * Whether the app was built debuggable; only such a build lets its web contents be debugged.
     */
    public static boolean isDebuggable(Context context) {
        // Tests only the FLAG_DEBUGGABLE bit of the flags mask, so other flags set alongside it do
        // not change the answer.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
