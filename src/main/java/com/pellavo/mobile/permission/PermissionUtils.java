/*
 * Checks and requests runtime permissions. hasPermissions reports whether every listed permission
 * is granted. requestPermissions either calls back at once or hands the request to the system.
 */
package com.pellavo.mobile.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks. The result of a request comes back to the activity's
 * onRequestPermissionsResult; the callback runs at once where no request is needed.
 */
public class PermissionUtils {

    public interface PermissionCallback {
        void onGranted();
    }

    /**
     * Stops at the first permission that is not granted. An empty array counts as all granted and
     * returns true.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions, PermissionCallback callback) {
        // Before API 23, permissions are granted at install time, so the callback runs here. From
        // API 23 on, this method does not call the callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onGranted();
            return;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
