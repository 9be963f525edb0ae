/*
 * Routes non-web links to whatever app handles their scheme, launched for a result. Web links are
 * returned to the caller untouched, and a missing handler app is reported through a callback
 * instead of an exception.
 */
package com.pellavo.mobile.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a pay link that belongs to another app (Alipay, WeChat) in that app, for a result.
 */
public class ExternalAppLauncher {
    /**
     * The calling activity receives this code in onActivityResult for launches made here.
     */
    public static final int REQUEST_CODE = 0x5A1;

    public interface AppLaunchCallback {
        void onAppNotFound();
    }

    /**
     * True when the link is an app's (not http or https) and was handed to that app, or no app
     * takes it (the callback is told); false for a web link, which the caller loads itself.
     */
    public static boolean tryOpenExternalApp(Activity activity, String url, AppLaunchCallback callback) {
        // Null and http/https links return false so the caller loads them itself. Any other scheme
        // is treated as an app link.
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onAppNotFound();
            }
        }
        // True is returned even when no app was found, because the callback has already handled
        // that case.
        return true;
    }
}
