package com.pellavo.mobile.webview;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

/**
 * Presents an android.webkit request with a request body attached and, optionally, a different
 * URL, and passes most other queries through to the wrapped request.
 */
public class WebResourceRequestWrapper implements WebResourceRequest {

    private final WebResourceRequest delegate;
    private final Uri url;
    private final String requestBody;

    public WebResourceRequestWrapper(WebResourceRequest delegate, String requestBody, Uri uri) {
        this.delegate = delegate;
        this.requestBody = requestBody;
        // A null uri keeps the wrapped request's own URL, so callers pass one only when it should
        // be replaced.
        if (uri != null)
            this.url = uri;
        else
            this.url = delegate.getUrl();
    }

    @Override
    public Uri getUrl() {
        return url;
    }

    @Override
    public boolean isForMainFrame() {
        return delegate.isForMainFrame();
    }

    @Override
    public boolean isRedirect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasGesture() {
        return delegate.hasGesture();
    }

    @Override
    public String getMethod() {
        return delegate.getMethod();
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return delegate.getRequestHeaders();
    }

    /**
     * Returns exactly what the constructor received, which may be null.
     */
    public String getRequestBody() {
        return requestBody;
    }
}
