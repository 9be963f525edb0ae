/*
 * Hosts an in-app web browser for searching shared cloud-drive resources, starting from a search
 * page chosen from the launching intent once permissions are granted. Every navigation goes
 * through handleUrl, which tags search-site links, forwards a Referer header within one host, and
 * hands custom schemes to other apps. After a share or detail page loads, an injected script calls
 * the ShareMessageBridge, which fills shareUrl and shareCode and shows the floating button and a
 * confirm dialog that opens DaLiPanStartActivity. webClient must exist before loadUrl installs it,
 * and the views must be bound by initViews before any of them are used.
 */
package com.pellavo.mobile.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.R;
import com.pellavo.mobile.account2.SourceType;
import com.pellavo.mobile.util.ActivityHolder;
import com.pellavo.mobile.util.AppInfo;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.webview.CustomWebClient;
import com.pellavo.mobile.widget.dialog.ConfirmDialog;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebChromeClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Pattern;

public class SourceSearchWebActivity extends BasePermissionActivity {
    private static final String TAG = "SourceSearchWebActivity";
    /**
     * Prefixes that isBaiduShareUrl accepts for the pan host, with and without a scheme, covering
     * short-link, wap, share-by-user, album and share-id pages.
     */
    public static final String[] PAN_URL_PREFIXES = {
            "pan.baidu.com/s/",
            "//pan.baidu.com/s/",
            "https://pan.baidu.com/s/",
            "https://pan.baidu.com/wap/link?surl=",
            "https://pan.baidu.com/share/link?uk=",
            "https://pan.baidu.com/pcloud/album/info?uk=",
            "https://pan.baidu.com/share/link?shareid="
    };
    /**
     * The same share-page prefixes for the yun host; isBaiduShareUrl checks them after
     * PAN_URL_PREFIXES.
     */
    public static final String[] YUN_URL_PREFIXES = {
            "yun.baidu.com/s/",
            "//yun.baidu.com/s/",
            "https://yun.baidu.com/s/",
            "https://yun.baidu.com/wap/link?surl=",
            "https://yun.baidu.com/share/link?uk=",
            "https://yun.baidu.com/pcloud/album/info?uk=",
            "https://yun.baidu.com/share/link?shareid="
    };

    private LinearLayout toolbarLeftLayout = null;
    private LinearLayout toolbarRightLayout = null;
    private ProgressBar progressBar = null;
    private WebView webView = null;
    private FloatingActionButton shareDownloadButton = null;

    /**
     * At most one dialog is kept here; showDownloadDialog dismisses the previous one before
     * building a new one.
     */
    private ConfirmDialog downloadDialog = null;
    private CustomWebClient webClient = null;

    /**
     * Taken from the SOURCE_TYPE extra and forced back to DEFAULT when no usable URL is given.
     */
    private int sourceType = SourceType.DEFAULT;
    /**
     * Last URL that handleUrl loaded for a host other than the search site; it is sent as the
     * Referer when the next link stays on the same host.
     */
    private String referer = null;
    /**
     * shareUrl and shareCode are filled by the JS bridge and read by the floating button's click
     * handler, so a tap reopens the dialog with the last link and code found.
     */
    private String shareUrl = null;
    private String shareCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this instance with ActivityHolder; onDestroy clears it again.
        ActivityHolder.setSourceSearchActivity(this);

        setSwipeEnabled(true);
        setContentView(R.layout.activity_source_search_layout);

        // The web view is set up only in onPermissionsGranted, so nothing is loaded until the
        // permission check reports success.
        checkPermissions();
    }

    @Override
    protected void onPermissionsGranted() {
        //configure the webClient
        webClient = new CustomWebClient();
        webClient.setListener(new CustomWebClient.WebClientListener() {
            @Override
            public boolean onUrlLoading(WebView webView, String url) {
                // The listener's return value is whatever handleUrl decides, so that method alone
                // controls whether and how each navigation loads.
                return handleUrl(webView, url);
            }

            @Override
            public void onKeyEvent(WebView webView, KeyEvent keyEvent) {
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);

                // A new page starts, so the button for the previous page's share link is hidden
                // until the bridge reports a link again.
                hideShareButton();
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                progressBar.setVisibility(View.INVISIBLE);

                // inject a script that reports the share link back through the JS bridge
                if (isBaiduShareUrl(url)) {
                    // Defines getShareUrl in the page: it reads the aria-label of the copy-link
                    // button under either of two container layouts and passes it to the bridge
                    // registered as enfiAndroidParseBaidu. The next line runs it; the function has
                    // to be defined by this load before it can be called.
                    SourceSearchWebActivity.this.webView.loadUrl("javascript:function getShareUrl() {if (document.querySelector('.main-container .copy-link .content .mbtn')) {window.enfiAndroidParseBaidu.sendAndroidMessage(document.querySelector('.main-container .copy-link .content .mbtn').getAttribute('aria-label'))} else if (document.querySelector('.container .copy-link .content .mbtn')) {window.enfiAndroidParseBaidu.sendAndroidMessage(document.querySelector('.container .copy-link .content .mbtn').getAttribute('aria-label'))}}");
                    SourceSearchWebActivity.this.webView.loadUrl("javascript:getShareUrl()");
                }

                // Detail pages on the search site use a different layout, so a second version of
                // getShareUrl replaces the first for them.
                if (!TextUtils.isEmpty(url) && url.startsWith("https://dalipan.com/detail/")) {
                    // When a code element exists, the message is the first alphanumeric run of its
                    // text, then a space, then the first button's link, for example "ab12 <link>".
                    // Otherwise only the link is sent. sendAndroidMessage splits on that space.
                    SourceSearchWebActivity.this.webView.loadUrl("javascript:function getShareUrl() {if (document.querySelector('.button-wrap :first-child a')){if(document.querySelector('.resource-meta .copy-item')) {window.enfiAndroidParseBaidu.sendAndroidMessage(document.querySelector('.resource-meta .copy-item').textContent.match(/[0-9a-zA-Z]+/)[0] + ' ' + document.querySelector('.button-wrap :first-child a').href)} else {window.enfiAndroidParseBaidu.sendAndroidMessage(document.querySelector('.button-wrap :first-child a').href)}}}");
                    SourceSearchWebActivity.this.webView.loadUrl("javascript: getShareUrl()");
                }
            }

            @Override
            public void onInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            }

            @Override
            public void onPageCommitVisible(WebView webView, String s) {
            }
        });

        initViews();
        setClickListeners();

        String keyWord = null;
        String url = null;
        Intent intent = getIntent();
        if (intent != null) {
            keyWord = intent.getStringExtra("KEY_WORDS");

            sourceType = intent.getIntExtra("SOURCE_TYPE", SourceType.DEFAULT);
            url = intent.getStringExtra("SOURCE_URL");
        }

        // A keyword takes effect only for the DEFAULT source type. It is URL-encoded into the
        // search query, so "a b" becomes "a%20b".
        if (sourceType == SourceType.DEFAULT && !TextUtils.isEmpty(keyWord)) {
            url = "http://www.dalipan.com/search?keyword=" + Uri.encode(keyWord) + "&from=enfi_android";
        } else {
            // No URL and no usable keyword falls back to an empty search, and the type is reset to
            // DEFAULT to match.
            if (TextUtils.isEmpty(url)) {
                url = "http://www.dalipan.com/search?keyword=&from=enfi_android";
                sourceType = SourceType.DEFAULT;
            }

            Uri uri = Uri.parse(url);
            if ("dalipan.com".equals(uri.getHost())) {
                Set<String> paramKeys = uri.getQueryParameterNames();
                if (paramKeys != null && paramKeys.size() > 0) {
                    // A URL with a query gets "&from=enfi_android" appended once; one without a
                    // query gets "?from=enfi_android". So "/detail/x" becomes
                    // "/detail/x?from=enfi_android".
                    if (!url.contains("?from=enfi_android") && !url.contains("&from=enfi_android")) {
                        url += "&from=enfi_android";
                    }
                } else {
                    url += "?from=enfi_android";
                }
            } else if ("https://www.toutiao.com/search/".equals(url)) {
                url = "https://m.toutiao.com/search/";
            }
        }

        loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history first and closes the activity only when there is none
        // left; the left toolbar button does the same.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the ActivityHolder registration, closes any dialog and destroys the web view
        // before the superclass teardown.
        ActivityHolder.clearSourceSearchActivity();

        dismissDownloadDialog();

        if (webView != null) {
            webView.destroy();
        }

        super.onDestroy();
    }

    /**
     * All view fields stay null until this runs, so listeners and loadUrl must come after it.
     */
    private void initViews() {
        toolbarLeftLayout = (LinearLayout) findViewById(R.id.toolbar_left_iv_layout);
        toolbarRightLayout = (LinearLayout) findViewById(R.id.toolbar_right_iv_layout);

        webView = (WebView) findViewById(R.id.source_search_webview);
        progressBar = (ProgressBar) findViewById(R.id.web_loading_progressbar);
        shareDownloadButton = (FloatingActionButton) findViewById(R.id.baidu_share_download_btn);
    }

    private void setClickListeners() {
        toolbarLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        toolbarRightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Reopens the dialog with whatever shareUrl and shareCode the bridge last stored.
        shareDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownloadDialog(
                        "已经获取分享链接和提取码，点击下载",
                        shareUrl,
                        shareCode
                );
            }
        });
    }

    /**
     * Called once from onPermissionsGranted. It sets up JavaScript, storage, zoom and layout, then
     * installs the clients and starts the first load.
     */
    private void loadUrl(String url) {
        com.tencent.smtt.sdk.WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The name given here must match the window.enfiAndroidParseBaidu object that the injected
        // scripts call.
        webView.addJavascriptInterface(new ShareMessageBridge(this), "enfiAndroidParseBaidu");

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(com.tencent.smtt.sdk.WebSettings.LOAD_DEFAULT);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(com.tencent.smtt.sdk.WebSettings.PluginState.ON);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLayoutAlgorithm(com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Remote debugging of web contents is turned on only when AppInfo reports a debuggable
        // build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(AppInfo.isDebuggable(this));
        }

        // Appends the app's version name to the default user agent, so pages receive "
        // enfi-cloud-android/<version>".
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " enfi-cloud-android/" +
                AppInfo.getVersionName(MyApplication.getInstance()));

        // Progress values from the chrome client drive the bar that the page start and finish
        // callbacks show and hide.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                progressBar.setProgress(newProgress);

                super.onProgressChanged(webView, newProgress);
            }
        });

        // Uses the CustomWebClient built in onPermissionsGranted; calling this method before that
        // would install null.
        webView.setWebViewClient(webClient);

        // Third-party cookies are enabled only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            com.tencent.smtt.sdk.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.loadUrl(url);
    }

    /**
     * Always returns true, so the web view never loads a URL on its own: http(s) links are
     * reloaded here, two custom schemes go to other apps, and any other scheme is dropped.
     */
    private boolean handleUrl(WebView webView, String url) {
        if (!TextUtils.isEmpty(url)
                && (url.startsWith("http://") || url.startsWith("https://"))) {
            Uri uri = Uri.parse(url);
            // Search-site links get the same from tagging as in onPermissionsGranted, are reloaded
            // without a Referer, and leave referer unchanged.
            if ("dalipan.com".equals(uri.getHost())) {
                Set<String> paramKeys = uri.getQueryParameterNames();
                if (paramKeys != null && paramKeys.size() > 0) {
                    if (!url.contains("?from=enfi_android") && !url.contains("&from=enfi_android")) {
                        url += "&from=enfi_android";
                    }
                } else {
                    url += "?from=enfi_android";
                }

                webView.loadUrl(url);
            } else {
                // A Referer is added only when the target host equals the host of the previous
                // referer. For example, after one page on host A, a link to another page on A
                // carries it, while a link to host B does not. Any parse failure falls back to a
                // plain load.
                if (!TextUtils.isEmpty(referer)) {
                    try {
                        Uri referUri = Uri.parse(referer);
                        Uri targetUri = Uri.parse(url);
                        if (!TextUtils.isEmpty(targetUri.getHost()) && targetUri.getHost().equals(referUri.getHost())) {
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Referer", referer);

                            webView.loadUrl(url, headers);
                        } else {
                            webView.loadUrl(url);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        webView.loadUrl(url);
                    }
                } else {
                    webView.loadUrl(url);
                }

                // Set after every non-search-site load, whether or not a header was sent, so the
                // next link is compared with this one.
                referer = url;
            }

            return true;
        }

        // Deep links of this app's own scheme are opened in a new task; if starting them fails, a
        // long toast is shown.
        if (!TextUtils.isEmpty(url) && url.startsWith("enfi-cloud://create-direct-download?")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();

                ToastUtil.showToast(this, "启动Enfii客户端失败", Toast.LENGTH_LONG);
            }

            return true;
        }

        // The cloud-drive app's scheme is handed to that app. If no app handles it, a dialog
        // offers to open the app's download page.
        if (!TextUtils.isEmpty(url) && url.startsWith("bdnetdisk://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(SourceSearchWebActivity.this)
                                .setMessage("未检测到百度网盘客户端，请安装后重试。")
                                .setPositiveButton("立即安装",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Uri uri = Uri.parse("https://pan.baidu.com/download");
                                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                            }
                                        })
                                .setNegativeButton("取消", null)
                                .show();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();

                ToastUtil.showToast(this, "启动百度网盘失败", Toast.LENGTH_LONG);
            }

            return true;
        }

        // Any other non-http scheme is reported as handled, so it is neither loaded nor passed on.
        return true;
    }

    /**
     * The cheap contains check screens out other hosts before the prefix loops. A URL such as a
     * pan-host "/s/" link matches; a pan-host home page does not.
     */
    private boolean isBaiduShareUrl(String url) {
        if (!TextUtils.isEmpty(url)
                && (url.contains("pan.baidu.com") || url.contains("yun.baidu.com"))) {
            for (int index = 0; index < PAN_URL_PREFIXES.length; ++index) {
                if (url.startsWith(PAN_URL_PREFIXES[index])) {
                    return true;
                }
            }

            for (int index = 0; index < YUN_URL_PREFIXES.length; ++index) {
                if (url.startsWith(YUN_URL_PREFIXES[index])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns early while finishing, and dismisses any previous dialog so a repeated bridge
     * message replaces the dialog rather than stacking a second one.
     */
    private void showDownloadDialog(String message, final String shareUrl,
                                    final String shareCode) {
        if (isFinishing()) return;

        dismissDownloadDialog();

        try {
            downloadDialog = new ConfirmDialog(
                    this,
                    message,
                    "去下载",
                    new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent(
                                    SourceSearchWebActivity.this,
                                    DaLiPanStartActivity.class
                            );
                            intent.putExtra("ENFI_ANDROID_BAIDU_SHARE", true);
                            intent.putExtra("SHARE_URL", shareUrl);
                            intent.putExtra("SHARE_CODE", shareCode);
                            startActivity(intent);

                            dismissDownloadDialog();
                        }
                    }
            );
            // The dialog can be closed only through its confirm action, which starts
            // DaLiPanStartActivity with the link and code and then dismisses the dialog.
            downloadDialog.setCancelable(false);
            downloadDialog.setCanceledOnTouchOutside(false);
            downloadDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When the activity is finishing, this returns before touching the dialog or the field.
     * Otherwise it dismisses a showing dialog and always clears the reference.
     */
    private void dismissDownloadDialog() {
        if (isFinishing()) return;

        try {
            if (null != downloadDialog && downloadDialog.isShowing()) {
                downloadDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Cleared even when dismiss throws, so the next show starts from no dialog.
        downloadDialog = null;
    }

    /**
     * Restores full scale after hideShareButton shrank the button to zero.
     */
    private void showShareButton() {
        shareDownloadButton.show();
        shareDownloadButton.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Shrinks the button to zero scale so that showShareButton can animate it back to full size.
     */
    private void hideShareButton() {
        shareDownloadButton.animate()
                .scaleX(0.0f)
                .scaleY(0.0f)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator());
        shareDownloadButton.hide();
    }

    /**
     * An inner class, so it writes the activity's shareUrl and shareCode fields directly. The
     * WeakReference is stored but not read.
     */
    public class ShareMessageBridge {
        private WeakReference<SourceSearchWebActivity> activityRef = null;

        public ShareMessageBridge(SourceSearchWebActivity activity) {
            activityRef = new WeakReference<SourceSearchWebActivity>(activity);
        }

        /**
         * Bridge calls do not arrive on the UI thread, so all view and dialog work is posted
         * through runOnUiThread.
         */
        @JavascriptInterface
        public void sendAndroidMessage(String message) {
            if (!TextUtils.isEmpty(message)) {
                // Tokens are split on single spaces, matching the "code link" format built by the
                // detail-page script.
                String[] part = message.split(" ");

                // Both fields are reset on each message, so a message with no matching token
                // clears them. When several tokens match, the last one wins.
                shareUrl = "";
                shareCode = "";
                for (int i = 0; i < part.length; ++i) {
                    if (!TextUtils.isEmpty(part[i]) && part[i].startsWith("https://pan.baidu.com/s/")) {
                        shareUrl = part[i];
                    }
                    // Any token made of exactly four characters that match this pattern is taken
                    // as the extraction code. For "ab12 <pan link>", shareCode is "ab12" and
                    // shareUrl is the link.
                    if (!TextUtils.isEmpty(part[i]) &&
                            Pattern.compile("[A-Za-z0-9-~]{4}").matcher(part[i]).matches()) {
                        shareCode = part[i];
                    }
                }

                // Without a pan "/s/" link nothing is shown, even if a code was found.
                if (!TextUtils.isEmpty(shareUrl)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showShareButton();

                            showDownloadDialog("已经获取分享链接和提取码，点击下载", shareUrl, shareCode);
                        }
                    });
                }
            }
        }
    }
}
