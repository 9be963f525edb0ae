package com.pellavo.mobile.webview;

import android.os.Build;

import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.util.AppInfo;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates one WebView for the whole process on first request and configures it. The shared
 * JsBridge is registered on it, so page JavaScript and native callbacks meet through getBridge.
 * Because the view and the bridge are static, every caller gets the same instance. Settings are
 * applied only when the view is created. A helper reads a whole stream into memory.
 */
public class WebViewManager {
    private static final String TAG = "WebViewManager";
    private static WebView webView;
    /**
     * Created eagerly, so a callback can be set through getBridge before or after the WebView
     * exists; the same object is what gets registered.
     */
    private static JsBridge bridge = new JsBridge();

    public static int DEFAULT_SIZE = 16;

    public static WebView getWebView() {
        if (webView == null) {
            // Uses the application context, so the cached view is not tied to any one activity's
            // lifetime.
            webView = new WebView(MyApplication.getInstance());

            WebSettings webSetting = webView.getSettings();
            webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSetting.setJavaScriptEnabled(true);
            webSetting.setAllowFileAccess(true);
            webSetting.setBuiltInZoomControls(true);

            // 设置字符集
            webSetting.setDefaultTextEncodingName("utf-8");
            webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSetting.setPluginState(WebSettings.PluginState.ON);
            webSetting.setDisplayZoomControls(false);
            webSetting.setSupportZoom(true);
            webSetting.setAllowContentAccess(true);

            webSetting.setBuiltInZoomControls(false);
            webSetting.setUseWideViewPort(true);
            webSetting.setLoadWithOverviewMode(true);

            webSetting.setSavePassword(true);
            webSetting.setSaveFormData(true);
            // A text zoom of 100 percent keeps page text at the size the page sets.
            webSetting.setTextZoom(100);
            webSetting.setDomStorageEnabled(true);
            webSetting.setSupportMultipleWindows(true);
            webSetting.setAppCacheEnabled(true);

            webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
            webSetting.setLoadsImagesAutomatically(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // WebView.setWebContentsDebuggingEnabled is static and so affects every WebView in
                // the process. It turns debugging on only when the app is debuggable.
                WebView.setWebContentsDebuggingEnabled(AppInfo.isDebuggable(MyApplication.getInstance()));
            }

            // Pages reach the bridge as enfiAndroid.receiveWebMessage(jsonString).
            webView.addJavascriptInterface(bridge, "enfiAndroid");

        }
        return webView;
    }

    public static JsBridge getBridge() {
        return bridge;
    }

    /**
     * Reads in chunks of at most 1024 bytes until read returns -1; an empty stream gives a
     * zero-length array. A 2500-byte stream might arrive as 1024, 1024 and 452 bytes. The stream
     * is not closed here, so the caller still owns it.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
}
