/*
 * Hosts a search web page in a WebView and routes every navigation and, on API 21 and up, every
 * resource load through its own code. After permissions are granted it picks a start URL from the
 * intent extras, configures the WebView, and attaches one InterceptingWebViewClient that an
 * AjaxBridge exposed to page script also shares. Navigations go through handleUrl, which loads web
 * links itself and hands two custom schemes to other apps. Subresources are refetched with
 * HttpURLConnection. HTML responses get a header from the interceptheader.html asset prepended to
 * their head. URLs carrying the AJAXINTERCEPT marker are sent with a body that page script stored
 * earlier through the bridge under a key.
 */
package com.pellavo.mobile.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.R;
import com.pellavo.mobile.account2.SourceType;
import com.pellavo.mobile.util.ActivityHolder;
import com.pellavo.mobile.util.AppInfo;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.webview.WebResourceRequestWrapper;
import com.pellavo.mobile.webview.WebViewManager;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class SourceSearchWebActivity2 extends BasePermissionActivity {

    private static final String TAG = SourceSearchWebActivity2.class.getSimpleName();
    private LinearLayout toolbarLeftLayout = null;
    private LinearLayout toolbarRightLayout = null;
    private ProgressBar progressBar = null;
    private WebView webView = null;
    private InterceptingWebViewClient webViewClient = null;
    /**
     * Starts as SourceType.DEFAULT and falls back to it when the intent URL is unusable. DEFAULT
     * turns on the from=enfi_android query tag and the user-agent suffix. Any other value turns on
     * Referer tracking through lastUrl instead.
     */
    private int sourceType = SourceType.DEFAULT;
    /**
     * Last web URL that handleUrl loaded for a non-DEFAULT source; it becomes the Referer of the
     * next navigation to the same host. Never set for DEFAULT sources.
     */
    private String lastUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_source_search_layout2);
        // Nothing else is initialised here; views, the client and the first load all happen in
        // onPermissionsGranted, so those fields stay null until then.
        checkPermissions();
    }

    @Override
    protected void onPermissionsGranted() {
        // Created before loadUrl because loadUrl attaches this same instance both to the WebView
        // and to the JavaScript bridge.
        this.webViewClient = new InterceptingWebViewClient();
        initViews();
        initListeners();
        String keyWords = null;
        String sourceUrl = null;
        Intent intent = getIntent();
        if (intent != null) {
            keyWords = intent.getStringExtra("KEY_WORDS");
            this.sourceType = intent.getIntExtra("SOURCE_TYPE", SourceType.DEFAULT);
            sourceUrl = intent.getStringExtra("SOURCE_URL");
        }

        // A DEFAULT source with keywords searches them directly, with the keywords appended as
        // given: keyWords "abc" gives a URL ending in keyword=abc&from=enfi_android. Every other
        // case goes through SOURCE_URL.
        if (this.sourceType == SourceType.DEFAULT && !TextUtils.isEmpty(keyWords)) {
            loadUrl("http://www.dalipan.com/search?keyword=" + keyWords + "&from=enfi_android");
        }
        else {
            if (TextUtils.isEmpty(sourceUrl) || !isWebUrl(sourceUrl)) {
                this.sourceType = SourceType.DEFAULT;
                sourceUrl = "http://www.dalipan.com/search?keyword=&from=enfi_android";
            }
            loadUrl(sourceUrl);
        }
    }

    /**
     * Only http and https pass, compared without case. A string with no scheme parses to a null
     * scheme and fails both checks.
     */
    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public void onBackPressed() {
        // Back walks WebView history first and closes the activity only when there is no earlier
        // page.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        }
        else {
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        ActivityHolder.clearEnfiActivity();
        super.onDestroy();
    }

    private void initViews() {
        this.toolbarLeftLayout = (LinearLayout) findViewById(R.id.toolbar_left_iv_layout);
        this.toolbarRightLayout = (LinearLayout) findViewById(R.id.toolbar_right_iv_layout);
        this.progressBar = (ProgressBar) findViewById(R.id.web_loading_progressbar);
        this.webView = (WebView) findViewById(R.id.source_search_webview);
    }

    private void initListeners() {
        // The left toolbar button mirrors onBackPressed; the right button always closes at once.
        this.toolbarLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SourceSearchWebActivity2.this.webView.canGoBack()) {
                    SourceSearchWebActivity2.this.webView.goBack();
                }
                else {
                    finish();
                }
            }
        });

        this.toolbarRightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadUrl(String url) {
        // Only onPermissionsGranted calls this, once per activity, so these settings and clients
        // are applied a single time before the first load.
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLoadsImagesAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents follows the app's debuggable flag; the static call
            // exists only from API 19.
            WebView.setWebContentsDebuggingEnabled(AppInfo.isDebuggable(this));
        }

        String userAgentString = settings.getUserAgentString();
        // The app-version suffix is added only for DEFAULT sources; other sources keep the stock
        // user agent.
        if (this.sourceType == SourceType.DEFAULT) {
            userAgentString = userAgentString + " enfi-cloud-android/" + AppInfo.getVersionName(MyApplication.getContext());
            settings.setUserAgentString(userAgentString);
        }

        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Page progress, 0 to 100, is fed straight into the progress bar.
                SourceSearchWebActivity2.this.progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });

        this.webView.setWebViewClient(this.webViewClient);
        // The bridge holds the same client, so customAjax fills the map that
        // shouldInterceptRequest later reads; page script reaches it as window.ajaxBridge.
        AjaxBridge ajaxBridge = new AjaxBridge();
        ajaxBridge.webViewClient = this.webViewClient;
        this.webView.addJavascriptInterface(ajaxBridge, "ajaxBridge");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 5.0及以上
            // Third-party cookies are accepted from API 21 on, the level where this per-WebView
            // setting exists.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView,true);
        }
        // The first URL is loaded directly and does not pass through handleUrl.
        this.webView.loadUrl(url);
    }


    /**
     * Decides every navigation given by the String shouldOverrideUrlLoading and always returns
     * true, so the WebView never continues a navigation by itself. Web links are loaded again
     * explicitly, the two custom schemes become intents, and every other URL is dropped.
     */
    private boolean handleUrl(WebView webView, String url) {
        if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
            if (this.sourceType == SourceType.DEFAULT) {
                if (url.contains("?from=enfi_android") || url.contains("&from=enfi_android")) {
                    webView.loadUrl(url);
                } else {
                    webView.loadUrl(url + (url.contains("?") ? "&" : "?") + "from=enfi_android");
                }
            }
            else {
                if (!TextUtils.isEmpty(this.lastUrl)) {
                    try {
                        Uri lastUri = Uri.parse(this.lastUrl);
                        Uri currentUri = Uri.parse(url);
                        if (!TextUtils.isEmpty(currentUri.getHost()) && currentUri.getHost().equals(lastUri.getHost())) {
                            Map<String, String> extraHeaders = new HashMap<String, String>();
                            extraHeaders.put("Referer", this.lastUrl);
                            webView.loadUrl(url, extraHeaders);
                        }
                        else {
                            webView.loadUrl(url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        webView.loadUrl(url);
                    }
                }
                else {
                    webView.loadUrl(url);
                }

                // Recorded after every web load, cross-host ones too, so the next comparison is
                // made against this URL.
                this.lastUrl = url;
            }

            return true;
        }

        // The enfi-cloud create-direct-download link is passed unchanged in an ACTION_VIEW intent;
        // any failure, including no handling app, only shows a toast.
        if (!TextUtils.isEmpty(url) && url.startsWith("enfi-cloud://create-direct-download?")) {
            try {
                Uri thirdPartSchemeUri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, thirdPartSchemeUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(SourceSearchWebActivity2.this, "启动Enfii客户端失败", Toast.LENGTH_LONG);
            }

            return true;
        }

        // bdnetdisk links go to their app. ActivityNotFoundException opens a dialog whose positive
        // button sends the download page to a browser; any other failure shows a toast.
        if (!TextUtils.isEmpty(url) && url.startsWith("bdnetdisk://")) {
            try {
                Uri baiDuWanPanUri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, baiDuWanPanUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(SourceSearchWebActivity2.this)
                                .setMessage("未检测到百度网盘客户端，请安装后重试。")
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri baiDuWanPanUri = Uri.parse("https://pan.baidu.com/download");
                                        Intent intent = new Intent(Intent.ACTION_VIEW, baiDuWanPanUri);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(SourceSearchWebActivity2.this, "启动百度网盘失败", Toast.LENGTH_LONG);
            }

            return true;
        }

        // URLs with other schemes are consumed as well, so they neither load nor leave the current
        // page.
        return true;
    }

    /***
     * JavaScript bridge that hands AJAX request bodies to the intercepting client and injects the intercept header
     * into HTML pages.
     */
    static class AjaxBridge {
        /**
         * Cached after the first injectIntercept call for all instances, so later calls skip the
         * asset read.
         */
        private static String interceptHeader;
        private InterceptingWebViewClient webViewClient;

        /**
         * Parses the response bytes with Jsoup in the given charset, prepends the cached header
         * inside the first head element, and serialises the whole document again, pretty-printed.
         * An unsupported charset name throws, and injectInterceptToStream then passes the original
         * bytes through.
         */
        public static String injectIntercept(Context context, byte[] responseData, String charset) throws IOException {
            if (interceptHeader == null)
                interceptHeader = new String(WebViewManager.readBytes(context.getAssets().open("interceptheader.html")));
            Document document = Jsoup.parse(new String(responseData, charset));
            document.outputSettings().prettyPrint(true);
            Elements heads = document.select("head");
            if (heads.size() > 0) {
                // prepend puts the header before the page's existing head children, so it comes
                // first in document order.
                heads.get(0).prepend(interceptHeader);
            }
            return document.toString();
        }

        /**
         * Page script calls this, on a WebView background thread rather than the UI thread, to
         * store a request body under key until the matching marked request takes it.
         */
        @JavascriptInterface
        public void customAjax(String key, String data) {
            webViewClient.putAjaxResult(key,data);
        }
    }

    class InterceptingWebViewClient extends WebViewClient {
        /**
         * Splits a request URL into two parts: the real URL before it and the ajaxResults key
         * after it.
         */
        final String marker = "AJAXINTERCEPT";
        /**
         * Pending request bodies by key. An entry is removed when read, so each stored body serves
         * one request at most.
         */
        Map<String, String> ajaxResults = new HashMap<>();

        InterceptingWebViewClient() {

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The String overload sends navigations to handleUrl.
            return handleUrl(webView, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // The default implementation forwards to the String overload, so handleUrl still
            // decides navigations on API 24 and up.
            return super.shouldOverrideUrlLoading(webView, webResourceRequest);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The pre-21 path leaves loading to the WebView, so neither marker handling nor header
            // injection happens there.
            return super.shouldInterceptRequest(view, url);
        }

        /***
         * Loads every request itself. For URLs carrying the AJAXINTERCEPT marker the stored request body is sent and
         * the part after the marker is cut from the URL. HTML responses get the intercept header injected.
         * @param webView the web view issuing the request
         * @param webResourceRequest the details of the web request being loaded
         * @return the fetched and injected response, or null if fetching failed
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            String requestBody = null;
            Uri actualUrl = webResourceRequest.getUrl();
            if (hasAjaxMarker(webResourceRequest)) {
                requestBody = takeRequestBody(webResourceRequest);
                actualUrl = getUrlBeforeMarker(webResourceRequest, marker);
            }

            Log.e(TAG, "shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) requestBody = " + requestBody);
            // Every request, images and scripts included, is refetched here, wrapped together with
            // the taken body and the URL without the marker.
            WebResourceResponse webResourceResponse =fetchResponse(webView, new WebResourceRequestWrapper(webResourceRequest, requestBody, actualUrl));
            Log.e(TAG, "shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) webResourceResponse = " + webResourceResponse);

            // Returning null lets the WebView load the request itself.
            if (null == webResourceResponse) {
                return webResourceResponse;
            }

            // Non-HTML responses come back with their bytes unchanged; only HTML is rewritten.
            return injectInterceptResponse(webResourceResponse, SourceSearchWebActivity2.this);
        }

        void putAjaxResult(String key, String value) {
            // Called from the JavaScript bridge thread via AjaxBridge.customAjax.
            ajaxResults.put(key, value);
        }

        private String takeRequestBody(WebResourceRequest webResourceRequest) {
            // Looks up the key after the marker and removes it; a key with no stored body yields
            // null.
            return takeAjaxResult(getAjaxPayload(webResourceRequest));
        }

        private boolean hasAjaxMarker(WebResourceRequest webResourceRequest) {
            return webResourceRequest.getUrl().toString().contains(marker);
        }

        private String[] splitUrl(WebResourceRequest webResourceRequest, String marker) {
            // split takes the marker as a regular expression, but it has no special characters, so
            // it splits on the literal text. Only the first two parts are ever used.
            return webResourceRequest.getUrl().toString().split(marker);
        }

        private String getAjaxPayload(WebResourceRequest webResourceRequest) {
            return splitUrl(webResourceRequest, marker)[1];
        }

        private Uri getUrlBeforeMarker(WebResourceRequest webResourceRequest, String marker) {
            return Uri.parse(splitUrl(webResourceRequest, marker)[0]);
        }

        private String takeAjaxResult(String key) {
            // Removed right after reading, so a second request with the same key gets null.
            String result = ajaxResults.get(key);
            this.ajaxResults.remove(key);
            return result;
        }

        /***
         * Fetch the WebResourceResponse for the wrapped request; a POST request sends the wrapped body.
         * @param webView view the request belongs to
         * @param webViewRequest the wrapped request to load
         * @return the fetched response, or null if loading failed
         */

        public WebResourceResponse fetchResponse(WebView webView, WebResourceRequestWrapper webViewRequest) {
            // Create connection
            WebResourceResponse webResourceResponse = null;
            try {
                // Takes only the URL, the method and, for POST, the body from the wrapper; no
                // other request headers are set on this connection.
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(webViewRequest.getUrl().toString()).openConnection();
                urlConnection.setRequestMethod(webViewRequest.getMethod());


                // Only an exact "POST" sends a body, encoded as UTF-8. A write failure is rethrown
                // unchecked and ends in the outer catch, which gives null.
                if ("POST".equals(webViewRequest.getMethod())) {
                    urlConnection.setDoOutput(true);
                    OutputStream out = urlConnection.getOutputStream();
                    try {
                        out.write(webViewRequest.getRequestBody().getBytes("UTF-8"));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    out.close();
                }

                // The whole Content-Type header becomes the MIME type, parameters included.
                String mimeType = urlConnection.getContentType();
                // The charset is everything after the first charset=, so "text/html;
                // charset=UTF-8" yields UTF-8. Without one, the display name of the device default
                // charset is used.
                String enc = (mimeType != null && mimeType.toLowerCase().contains("charset=") ? mimeType.substring(mimeType.toLowerCase().indexOf("charset=") + 8).trim() : Charset.defaultCharset().displayName());

                // Read fully into memory so the WebView gets a complete stream. HTTP error
                // statuses make getInputStream throw, so the method returns null.
                byte[] data = WebViewManager.readBytes(urlConnection.getInputStream());
                InputStream inputStream = new ByteArrayInputStream(data);
                webResourceResponse = new WebResourceResponse(mimeType, enc, inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return webResourceResponse;
        }

        /****
         * Javascript/html injection hook that will modify any web response pages with additional javascript.
         * @param webResourceResponse any original web resource returned by the server
         * @param context the context of the application
         * @return injected web resource response body
         */

        private WebResourceResponse injectInterceptResponse(WebResourceResponse webResourceResponse, Context context) {
            Log.e(TAG, "injectIntercept(WebResourceResponse response, Context context)");
            // The MIME type may still carry parameters. injectInterceptToStream normalises it only
            // for its own check, so the new response keeps the original type string.
            String enc = webResourceResponse.getEncoding();
            String type = webResourceResponse.getMimeType();
            InputStream inject = injectInterceptToStream(context, webResourceResponse.getData(), type, enc);
            return new WebResourceResponse(type, enc, inject);
        }

        /***
         * Inject the intercept header into an HTML body; other content is passed through unchanged.
         * @param context context of the application
         * @param body stream containing the body content of the web view request
         * @param mime the mime content type of the response
         * @param encoding the encoding of the data that will be returned
         * @return an InputStream of the resulting content
         */
        private InputStream injectInterceptToStream(Context context, InputStream body, String mime, String encoding) {
            Log.e(TAG, "injectInterceptToStream() mime = " + mime);
            // Any type containing text/html, such as "text/html; charset=utf-8", is treated as
            // HTML.
            if (mime != null && mime.contains("text/html")) {
                mime = "text/html";
            }
            Log.e(TAG, "injectInterceptToStream() after mime = " + mime);

            InputStream inputStream = null;
            // Starts empty, so a read failure yields an empty body. A failure after reading, in
            // parsing or with an unknown encoding, returns the unmodified bytes instead.
            byte[] data = new byte[0];
            try {
                // read data
                data = WebViewManager.readBytes(body);
                if ("text/html".equals(mime)) {
                    String injectInterceptData = AjaxBridge.injectIntercept(context, data, encoding);
                    // Re-encoded in the same charset, so the encoding reported in the response
                    // still matches the bytes.
                    byte[] bytes  = injectInterceptData.getBytes(encoding);
                    inputStream = new ByteArrayInputStream(bytes);
                }
                else {
                    inputStream = new ByteArrayInputStream(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                inputStream = new ByteArrayInputStream(data);
            }
            return inputStream;
        }
    }
}
