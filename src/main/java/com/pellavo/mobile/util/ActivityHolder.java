/*
 * Keeps static references to at most one instance each of four activities, so other code can reach
 * them. Each activity has a setter and a clear method. Three of them also have a finish method
 * that finishes the activity and drops the reference, while EnfiActivity instead gets a presence
 * check and a tab switch. A reference stays held until its clear or finish method runs, so
 * registering and clearing must be paired with the activity's own lifecycle.
 */
package com.pellavo.mobile.util;

import com.pellavo.mobile.activity.EnfiActivity;
import com.pellavo.mobile.activity.InputLinkActivity;
import com.pellavo.mobile.activity.SourceSearchWebActivity;
import com.pellavo.mobile.activity.WebParseFileListActivity;

public class ActivityHolder {
    private static EnfiActivity enfiActivity;
    private static SourceSearchWebActivity sourceSearchActivity;
    private static WebParseFileListActivity fileListActivity;
    private static InputLinkActivity inputLinkActivity;

    public static void setEnfiActivity(EnfiActivity activity) {
        enfiActivity = activity;
    }

    public static void clearEnfiActivity() {
        enfiActivity = null;
    }

    public static boolean hasEnfiActivity() {
        return enfiActivity != null;
    }

    /**
     * Does nothing when no EnfiActivity is registered, so callers need not check hasEnfiActivity
     * first.
     */
    public static void selectEnfiDownloadingTab() {
        if (enfiActivity != null) {
            enfiActivity.selectDownloadingTab();
        }
    }

    public static void setSourceSearchActivity(SourceSearchWebActivity activity) {
        sourceSearchActivity = activity;
    }

    public static void clearSourceSearchActivity() {
        sourceSearchActivity = null;
    }

    public static void finishSourceSearchActivity() {
        if (sourceSearchActivity != null) {
            sourceSearchActivity.finish();
            // The reference is dropped right after finish, so a second call does nothing.
            sourceSearchActivity = null;
        }
    }

    public static void setFileListActivity(WebParseFileListActivity activity) {
        fileListActivity = activity;
    }

    public static void clearFileListActivity() {
        fileListActivity = null;
    }

    public static void finishFileListActivity() {
        if (fileListActivity != null) {
            fileListActivity.finish();
            fileListActivity = null;
        }
    }

    public static void setInputLinkActivity(InputLinkActivity activity) {
        inputLinkActivity = activity;
    }

    public static void clearInputLinkActivity() {
        inputLinkActivity = null;
    }

    public static void finishInputLinkActivity() {
        if (inputLinkActivity != null) {
            inputLinkActivity.finish();
            inputLinkActivity = null;
        }
    }
}
