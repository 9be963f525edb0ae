package com.pellavo.mobile.webview;

import android.os.Build;

import com.pellavo.mobile.MyApplication;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.o;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebViewManager {
    private static final String TAG = "c";
    private static WebView webView;
    private static JsBridge bridge = new JsBridge();

    public static int DEFAULT_SIZE = 16;

    public static WebView getWebView() {
        if (webView == null) {
            webView = new WebView(MyApplication.a());

            o webSetting = webView.getSettings();
            webSetting.c(2);
            webSetting.l(true);
            webSetting.d(true);
            webSetting.b(true);

            // 设置字符集
            webSetting.b("utf-8");
            webSetting.c(-1);
            webSetting.a(o.b_2.ON);
            webSetting.c(false);
            webSetting.a(true);
            webSetting.e(true);

            webSetting.b(false);
            webSetting.i(true);
            webSetting.f(true);

            webSetting.h(true);
            webSetting.g(true);
            webSetting.b(100);
            webSetting.o(true);
            webSetting.j(true);
            webSetting.m(true);

            webSetting.a(o.a_2.NARROW_COLUMNS);
            webSetting.p(true);
            webSetting.k(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            webView.a(bridge, "enfiAndroid");

        }
        return webView;
    }

    public static JsBridge getBridge() {
        return bridge;
    }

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
