package com.pellavo.mobile.webview;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import com.tencent.smtt.export.external.b.l;
import com.tencent.smtt.export.external.b.m;
import com.tencent.smtt.export.external.b.n;
import com.tencent.smtt.export.external.b.o;
import com.tencent.smtt.export.external.b.p;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.r;

import java.util.Map;

public class CustomWebClient extends r {
    private WebClientListener listener = null;

    @Override
    public boolean a(WebView view, String url) {
        if (listener != null) {
            return listener.onUrlLoading(view, url);
        } else {
            view.a(url);
            return true;
        }
    }

    @Override
    public boolean a(WebView webView, KeyEvent keyEvent) {
        if (listener != null) {
            listener.onKeyEvent(webView, keyEvent);
            return false;
        } else
            return super.a(webView, keyEvent);
    }

    @Override
    public p b(WebView webView, String url) {
        return super.b(webView, url);
    }

    @Override
    public p a(WebView webView, o webResourceRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int version = Build.VERSION.SDK_INT;

                Map<String, String> map = webResourceRequest.c();
                if(map != null) {
                    map.containsKey("Accept");
                }

            for(Map.Entry<String, String> entry: map.entrySet()) {
            }

        }

        if (listener != null)
            listener.onInterceptRequest(webView, webResourceRequest);

        return super.a(webView, webResourceRequest);
    }

    @Override
    public void a(WebView webView, String url, Bitmap bitmap) {
        super.a(webView,url,bitmap);
        if(listener != null)
            listener.onPageStarted(webView, url, bitmap);
    }

    @Override
    public void c(WebView webView, String url) {
        super.c(webView, url);

        if (listener != null)
            listener.onPageFinished(webView, url);

    }

    @Override
    public void d(WebView webView, String url) {
        super.d(webView, url);
        if(listener != null) {
            listener.onPageCommitVisible(webView, url);
        }
    }

    @Override
    public void a(WebView webView, m sslErrorHandler, l sslError) {
        super.a(webView, sslErrorHandler, sslError);
        Log.e("CustomWebClient", "onReceivedSslError() error: " + sslError.toString());
    }

    @Override
    public void a(WebView webView, o webResourceRequests, n webResourceError) {
        super.a(webView, webResourceRequests, webResourceError);
        Log.e("CustomWebClient", "onReceivedError() error: " + webResourceError.b());
    }

    public void setListener(WebClientListener listener) {
        this.listener = listener;
    }

    public static interface WebClientListener {
        boolean onUrlLoading(WebView webView, String url);
        void onInterceptRequest(WebView webView, o webResourceRequest);
        void onPageStarted(WebView webView, String url, Bitmap bitmap);
        void onPageFinished(WebView webView, String url);
        void onPageCommitVisible(WebView webView, String url);

        void onKeyEvent(WebView webView, KeyEvent keyEvent);
    }
}
