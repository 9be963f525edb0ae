/*
 * Hosts an in-app web page for resource searching inside an inflated layout and turns the page's
 * navigations into query callbacks. The constructor inflates the layout, and initialize then
 * creates the custom web client, finds the WebView and progress bar, applies settings and clients,
 * and only then loads the start page. The CustomWebClient's onUrlLoading hook hands each URL it
 * reports to shouldOverrideUrl and on to the registered OnQueryListener. A WebChromeClient mirrors
 * load progress onto the progress bar.
 */
package com.pellavo.mobile.account2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.R;
import com.pellavo.mobile.util.AppInfo;
import com.pellavo.mobile.webview.CustomWebClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

public class SourceSearchView {

    private Activity activity = null;
    private View rootView = null;

    private WebView webView = null;
    private ProgressBar progressBar = null;

    /**
     * Created before configureWebView runs, because that method attaches this instance to the
     * WebView; bindWebViewClient sets its callbacks afterwards.
     */
    private CustomWebClient webViewClient = null;

    /**
     * Null until setListener is called; dispatchQuery drops any query that arrives before then.
     */
    private OnQueryListener listener = null;

    public SourceSearchView(Activity activity) {
        this.activity = activity;
        // Inflated with no parent, so the caller must add getRootView() to its own hierarchy, and
        // layout attributes on the root element are ignored because there is no parent to read
        // them.
        rootView = LayoutInflater.from(this.activity).inflate(R.layout.view_source_search_layout2, null, false);

        initialize();
    }

    private void initialize() {
        webViewClient = new CustomWebClient();

        // Order matters: findViews must set webView before configureWebView reads its settings,
        // and the page loads last so that settings, clients and user agent already apply to the
        // first request.
        findViews();
        configureWebView();
        bindWebViewClient();

        loadUrl("https://www.app-portal.example/static/resource-search/index.html");
    }

    private void findViews() {
        webView = (WebView) rootView.findViewById(R.id.source_search_enter_webview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.web_loading_progressbar);
    }

    private void bindWebViewClient() {
        webViewClient.setListener(new CustomWebClient.WebClientListener() {
            @Override
            public void onPageCommitVisible(WebView webView, String url) {

            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView webView, String url) {

            }

            @Override
            public void onKeyEvent(WebView webView, KeyEvent event) {

            }

            @Override
            public boolean onUrlLoading(WebView webView, String url) {
                // Every URL the client reports here goes to dispatchQuery and is answered with
                // true, whatever the listener does with it.
                return shouldOverrideUrl(webView, url);
            }

            @Override
            public void onInterceptRequest(WebView webView, WebResourceRequest request) {

            }
        });
    }

    private void configureWebView() {
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setAllowFileAccess(true);

        webSettings.setAllowContentAccess(true);

        webSettings.setBuiltInZoomControls(true);

        webSettings.setDisplayZoomControls(false);

        webSettings.setSupportZoom(true);

        webSettings.setUseWideViewPort(true);

        webSettings.setLoadWithOverviewMode(true);

        //开启插件
        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setDefaultTextEncodingName("utf-8");

        webSettings.setLoadsImagesAutomatically(true);

        //加载网页宽度使其适应屏幕显示
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //调试版允许远程调试WebView
            WebView.setWebContentsDebuggingEnabled(AppInfo.isDebuggable(MyApplication.getInstance()));
        }

        //在默认用户代理后追加客户端版本
        String userAgentString = webSettings.getUserAgentString();
        // Appends to the default agent instead of replacing it, giving "<default agent>
        // app-client-android/<versionName>" with the version name AppInfo reports for the
        // application.
        userAgentString += " app-client-android/" + AppInfo.getVersionName(MyApplication.getInstance());
        webSettings.setUserAgentString(userAgentString);

        //通过WebChromeClient更新加载进度
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // newProgress runs from 0 to 100 as WebChromeClient reports it and is written to
                // the bar without scaling, so the bar's range must match.
                progressBar.setProgress(newProgress);
                super.onProgressChanged(webView, newProgress);
            }
        });

        webView.setWebViewClient(webViewClient);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //允许第三方Cookie
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }

    private void loadUrl(String url) {
        //先重置当前页面，再加载目标地址
        try {
            // All reset steps share one try, so an exception from any of them skips the remaining
            // reset steps but is only printed.
            webView.loadData("", "",  "");
            webView.clearHistory();
            // true also clears the disk cache, not only memory, so the start page is not served
            // from an earlier load's cache.
            webView.clearCache(true);
            webView.loadUrl("\"about:blank\"");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs outside the try, so the target page is still requested when a reset step threw.
        webView.loadUrl(url);
    }

    private boolean shouldOverrideUrl(WebView webView, String url) {
        dispatchQuery(url);
        return true;
    }

    /**
     * Public so callers can also push a URL to the listener directly; with no listener set, the
     * call does nothing.
     */
    public void dispatchQuery(String url) {
        if (listener != null) {
            listener.onQuery(url);
        }
    }

    public View getRootView() {
        return rootView;
    }

    public void setListener(OnQueryListener listener) {
        this.listener = listener;
    }

    public interface OnQueryListener {
        void onQuery(String url);
    }
}
