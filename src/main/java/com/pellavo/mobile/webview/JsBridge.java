package com.pellavo.mobile.webview;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * Receives JSON strings that page JavaScript posts through the name registered in WebViewManager
 * and sends them to a BridgeCallback according to their "message" field. Calls arrive on the
 * WebView's JavaScript thread, not the UI thread, so callbacks run there too.
 */
public class JsBridge {

    private final static String TAG = "JsBridge";

    /**
     * Messages that arrive while this is null are parsed and then dropped.
     */
    private BridgeCallback callback = null;

    @JavascriptInterface
    public void receiveWebMessage(String messageInfo) {
        // Malformed JSON or a missing "message" key throws JSONException, which is caught and
        // printed, and that message is lost. Unknown message values fall through every branch and
        // are ignored.
        try {
            JSONObject messageObj = new JSONObject(messageInfo);
            if ("adjust-height".equals(messageObj.getString("message"))) {
                // height adjustments need no handling here
            } else if("start-getting-files".equals(messageObj.getString("message"))) {
                if (callback != null) {
                    callback.onStartGettingFiles();
                }
            } else if (messageObj.getString("message").startsWith("url-request-")) {
                if (callback != null) {
                    callback.onUrlRequest(messageInfo);
                }
            } else if ("finish-getting-files".equals(messageObj.getString("message"))) {
                if (callback != null) {
                    callback.onFinishGettingFiles(messageInfo);
                }
            } else if ("get-files-failed".equals(messageObj.getString("message"))) {
                if (callback != null) {
                    callback.onGetFilesFailed();
                }
            } else if ("zhuge-track".equals(messageObj.getString("message"))) {
                if (callback != null) {
                    callback.onZhugeTrack(messageInfo);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setCallback(BridgeCallback callback) {
        this.callback = callback;
    }

    public interface BridgeCallback {
        void onStartGettingFiles();
        void onUrlRequest(String messageInfo);
        void onGetFilesFailed();
        void onFinishGettingFiles(String messageInfo);
        void onZhugeTrack(String messageInfo);
    }
}
