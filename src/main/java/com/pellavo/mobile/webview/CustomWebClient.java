/*
 * Forwards callbacks from the com.tencent.smtt WebView to one optional WebClientListener, set
 * through setListener, so a screen can watch navigation, page lifecycle, requests and key events
 * without subclassing. When no listener is set, each callback falls back to the WebViewClient
 * default, except URL loading, which is handled here. Lifecycle callbacks run the default handling
 * first and then notify the listener. SSL and resource errors get only the default handling plus a
 * log line, and the listener never hears of them.
 */
package com.pellavo.mobile.webview;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Map;

public class CustomWebClient extends WebViewClient {
    /**
     * Stays null until setListener is called; every callback checks it, so the client also works
     * with no listener at all.
     */
    private WebClientListener listener = null;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true marks the navigation as handled by the app. The listener's return value
        // decides this, and without a listener the URL is loaded into the same view, so links stay
        // inside it.
        if (listener != null) {
            return listener.onUrlLoading(view, url);
        } else {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
        if (listener != null) {
            // The listener only observes the key. Returning false still lets the WebView process
            // it, so a listener cannot consume keys.
            listener.onKeyEvent(webView, keyEvent);
            return false;
        } else
            return super.shouldOverrideKeyEvent(webView, keyEvent);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        return super.shouldInterceptRequest(webView, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Map<String, String> map = webResourceRequest.getRequestHeaders();
                if(map != null) {
                    map.containsKey("Accept");

                    for(Map.Entry<String, String> entry: map.entrySet()) {
                    }
                }

        }

        // The listener only sees the request. The response always comes from the default
        // implementation, so the listener cannot supply its own.
        if (listener != null)
            listener.onInterceptRequest(webView, webResourceRequest);

        return super.shouldInterceptRequest(webView, webResourceRequest);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        // The default handling runs before the listener, so the listener sees state that has
        // already been updated; the other lifecycle callbacks keep the same order.
        super.onPageStarted(webView,url,bitmap);
        if(listener != null)
            listener.onPageStarted(webView, url, bitmap);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);

        if (listener != null)
            listener.onPageFinished(webView, url);

    }

    @Override
    public void onPageCommitVisible(WebView webView, String url) {
        super.onPageCommitVisible(webView, url);
        if(listener != null) {
            listener.onPageCommitVisible(webView, url);
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
        // Errors are logged only after the default handling has decided the outcome.
        Log.e("CustomWebClient", "onReceivedSslError() error: " + sslError.toString());
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        Log.e("CustomWebClient", "onReceivedError() error: " + webResourceError.getDescription());
    }

    public void setListener(WebClientListener listener) {
        this.listener = listener;
    }

    /**
     * A listener must implement every method. onUrlLoading is the only one whose result changes
     * WebView behaviour.
     */
    public static interface WebClientListener {
        boolean onUrlLoading(WebView webView, String url);
        void onInterceptRequest(WebView webView, WebResourceRequest webResourceRequest);
        void onPageStarted(WebView webView, String url, Bitmap bitmap);
        void onPageFinished(WebView webView, String url);
        void onPageCommitVisible(WebView webView, String url);

        void onKeyEvent(WebView webView, KeyEvent keyEvent);
    }
}
