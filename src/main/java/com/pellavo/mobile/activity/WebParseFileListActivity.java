/*
 * Hosts a WebView page that extracts a share link's file list, and exchanges JSON messages with
 * it. Once permissions are granted, a first task fetches the Ladder host list with the current
 * user's token, writes uid and token cookies for every host and loads the page. When the page
 * finishes loading it is sent on-show and initialize, and also do-extract when the intent carries
 * SHARE_URL. The page replies through JsBridge: url-request messages are proxied over OkHttp and
 * answered as url-response messages, and the final file list is stored in ShareListApi before
 * SelectActivity opens. Network and parsing steps run as ActivityTask jobs on parseTask, so every
 * UI change they make is posted with runOnUiThread.
 */
package com.pellavo.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.R;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.app.ZhugeEventReporter;
import com.pellavo.mobile.concurrent.SerialThreadPool;
import com.pellavo.mobile.share.ResourceInfo;
import com.pellavo.mobile.share.ShareListApi;
import com.pellavo.mobile.util.ActivityHolder;
import com.pellavo.mobile.util.AppInfo;
import com.pellavo.mobile.util.DensityUtil;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.webview.CustomWebClient;
import com.pellavo.mobile.webview.JsBridge;
import com.pellavo.mobile.webview.WebViewManager;
import com.pellavo.mobile.widget.dialog.ConfirmDialog;
import com.pellavo.mobile.widget.dialog.LoadingDialog;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebChromeClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Outgoing messages are JSON objects of the form {"message": name, "data": ...} evaluated as
 * javascript:receiveAndroidMessage(...), and incoming ones arrive through the JsBridge callbacks
 * set in setListeners.
 */
public class WebParseFileListActivity extends BasePermissionActivity {

    private final static String TAG = WebParseFileListActivity.class.getSimpleName();
    /**
     * onPageFinished reacts only when the finished URL equals this string exactly, and loadPage
     * skips reloading when the WebView already shows it.
     */
    private static final String PARSE_PAGE_URL = "https://www.webparse.example/static/parse-baidu-link/index.html";

    /**
     * Static version name used for the appv query argument of proxied requests; appVersionName
     * below is looked up the same way but gets a fallback in onPermissionsGranted.
     */
    public static final String appVersion = AppInfo.getVersionName(MyApplication.getContext());
    private static HashMap<String, List<Cookie>> cookieStore = new HashMap<>();
    /**
     * One client is shared by every instance and is called synchronously in
     * handleUrlRequestMessage, because a synchronous execute() on the UI thread would throw
     * NetworkOnMainThreadException.
     */
    private static OkHttpClient httpClient = new OkHttpClient.Builder().build();

    private LinearLayout toolbarLeftLayout = null;
    private LinearLayout refreshLayout = null;
    private RelativeLayout contentLayout = null;
    private WebView webView = null;
    private Button highSpeedDownloadButton = null;
    private CustomWebClient webViewClient = null;
    private LoadingDialog loadingDialog = null;
    private ConfirmDialog confirmDialog = null;
    private JsBridge jsBridge = null;
    /**
     * Created with a size of 1 in onPermissionsGranted; every network and parsing step is
     * submitted here rather than run on the UI thread.
     */
    private SerialThreadPool parseTask = null;
    private ActivityTask activityTask = null;
    /**
     * Set by loadLadderHosts; sendInitializeMessage dereferences it and is reached only through
     * loadPage, which runs after a user with a non-empty token was found.
     */
    private UserAccount user = null;
    /**
     * Holds the value of the last response header named exactly SetCookies; once non-empty it is
     * sent as the Cookie header on every later proxied request, replacing any Cookie header the
     * page supplied.
     */
    private String cookies = null;
    private String appVersionName = AppInfo.getVersionName(MyApplication.getContext());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and cleared in onDestroy, so ActivityHolder refers to this instance only
        // while it is alive.
        ActivityHolder.setFileListActivity(this);
        setSwipeEnabled(true);
        setContentView(R.layout.activity_webparse_layout);

        // Setup waits for onPermissionsGranted; nothing in onCreate touches webView, jsBridge or
        // parseTask.
        checkPermissions();
    }

    @Override
    protected void onPermissionsGranted() {

        // Must exist before setListeners registers the page-finished listener on it and before
        // loadPage hands it to the WebView.
        webViewClient = new CustomWebClient();
        jsBridge = WebViewManager.getBridge();

        // Falls back to a lookup with this activity as the context when the field initializer
        // produced an empty name.
        if (TextUtils.isEmpty(appVersionName)) {
            appVersionName = AppInfo.getVersionName(this);
        }

        parseTask = new SerialThreadPool(1);
        // activityTask is used only for the first type 1 job below; bridge messages get fresh
        // instances.
        activityTask = new ActivityTask(this);

        initViews();
        setListeners();

        // Type 1 starts the chain: loadLadderHosts, then loadPage, then onPageLoaded once the page
        // finishes.
        parseTask.execute(activityTask.configure(1, ""));
    }

    @Override
    protected void onDestroy() {

        // The WebView comes from WebViewManager rather than this layout, so the page is told
        // on-hide and the view detached; a failure here must not skip the dialog cleanup and
        // ActivityHolder reset below.
        try {
            sendOnHideMessage();
            contentLayout.removeView(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismissLoadingDialog();
        ActivityHolder.clearFileListActivity();
        super.onDestroy();
    }

    private void initViews() {

        toolbarLeftLayout = (LinearLayout) findViewById(R.id.toolbar_left_iv_layout);
        refreshLayout = (LinearLayout) findViewById(R.id.refresh_layout);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        highSpeedDownloadButton = (Button) findViewById(R.id.high_speed_download_btn);

        // The view from WebViewManager may still be attached to an earlier parent, and addView
        // throws IllegalStateException for a child that already has one, so it is detached first.
        webView = WebViewManager.getWebView();
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // 15dp side margins and a 10dp top margin with no bottom margin, while the ABOVE rule
        // keeps the page clear of the download button.
        layoutParams.setMargins(DensityUtil.dpToPx(this, 15), DensityUtil.dpToPx(this, 10), DensityUtil.dpToPx(this, 15), 0);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.high_speed_download_btn);
        webView.setLayoutParams(layoutParams);
        contentLayout.addView(webView);
    }

    private void setListeners() {

        // 点击后退按钮
        toolbarLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 点击切换本地解析按钮
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String messageString = "切换为本地解析？此后所有解析都在本地完成";
                showSwitchToLocalDialog(messageString);
            }
        });

        highSpeedDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only prompts the page to start extracting; results come back later through the
                // bridge callbacks below.
                sendDoExtractMessage();
            }
        });

        // These hooks are registered on webViewClient, which becomes the WebView's client only in
        // loadPage, so they fire only after the host list has loaded.
        webViewClient.setListener(new CustomWebClient.WebClientListener() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // Finishes of any other URL, including redirects, are ignored; only the parse page
                // triggers the handshake in onPageLoaded.
                if (!PARSE_PAGE_URL.equals(url)) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPageLoaded();
                    }
                });
            }

            @Override
            public void onInterceptRequest(WebView view, WebResourceRequest request) {
            }

            @Override
            public void onKeyEvent(WebView view, KeyEvent event) {
            }

            @Override
            public boolean onUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every navigation itself.
                return false;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }
        });

        jsBridge.setCallback(new JsBridge.BridgeCallback() {

            @Override
            public void onStartGettingFiles() {
                WebParseFileListActivity.this.onStartGettingFiles();
            }

            @Override
            public void onUrlRequest(String message) {
                // Each message gets its own ActivityTask so queued requests keep their own
                // payload; reusing one instance would overwrite actionData before it ran.
                parseTask.execute(new ActivityTask(WebParseFileListActivity.this).configure(2, message));
            }

            @Override
            public void onFinishGettingFiles(String data) {
                // The final file list likewise gets a fresh task and is parsed off the UI thread
                // as type 3.
                parseTask.execute(new ActivityTask(WebParseFileListActivity.this).configure(3, data));
            }

            @Override
            public void onGetFilesFailed() {
                // A failure reported by the page only closes the loading dialog.
                WebParseFileListActivity.this.onParseCancelled();
            }

            @Override
            public void onZhugeTrack(String data) {
                WebParseFileListActivity.this.handleZhugeTrackMessage(data);
            }
        });
    }

    // 获取Ladder服务器地址
    private void loadLadderHosts() {
        // Runs as task type 1; without a logged-in user holding a token, only a login toast is
        // shown and the page is never loaded.
        user = ApiClient.getCurrentUser();
        if (user != null && !TextUtils.isEmpty(user.getToken())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoadingDialog("获取Ladder 服务器列表");
                }
            });
            // The callback thread is not assumed to be the UI thread, so every dialog and toast
            // below goes through runOnUiThread.
            ApiClient.fetchLadders(user.getToken(), new ApiClient.ResponseCallback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            ToastUtil.showToast(WebParseFileListActivity.this, "获取Ladder服务器链接失败 , error :" + e.getMessage(), Toast.LENGTH_LONG);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response result) {
                    try {
                        // The body must be a JSON array of strings, such as ["h1","h2"], which
                        // becomes ShareListApi's host list; anything else lands in the catch and
                        // shows the same toast as a network failure.
                        String response = result.body().string();
                        JSONArray jsonArray = new JSONArray(response);
                        ArrayList<String> hostList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            hostList.add(jsonArray.getString(i));
                        }
                        ShareListApi.setHostList(hostList);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The loading text switches to page loading; onPageLoaded
                                // dismisses it once the page finishes.
                                showLoadingDialog("加载网页");
                                WebParseFileListActivity.this.loadPage(user, PARSE_PAGE_URL);
                            }
                        });
                    } catch (final Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoadingDialog();
                                ToastUtil.showToast(WebParseFileListActivity.this, "获取Ladder服务器链接失败 , error :" + e.getMessage(), Toast.LENGTH_LONG);
                            }
                        });
                    }
                }
            });
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(WebParseFileListActivity.this, "请登录", Toast.LENGTH_LONG);
                }
            });
        }
    }

    private void loadPage(UserAccount account, String url) {

        com.tencent.smtt.sdk.WebSettings webSetting = webView.getSettings();
        // Appends " enfi-cloud-android/" plus the version name to the view's current agent string.
        webSetting.setUserAgentString(webSetting.getUserAgentString() + " enfi-cloud-android/" + appVersionName);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(webViewClient);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookie acceptance exists only from Lollipop (API 21), hence the version
            // check.
            com.tencent.smtt.sdk.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        ArrayList<String> hostList = ShareListApi.getHostList();
        // Session cookies are cleared before the uid and token cookies are written for each Ladder
        // host, so the load carries the current account's values.
        com.tencent.smtt.sdk.CookieManager.getInstance().removeSessionCookie();
        if (hostList != null) {
            for (int i = 0; i < hostList.size(); i++) {
                syncCookies(this, hostList.get(i), account);
            }
        }
        // If the view already shows the parse page, nothing new will finish loading, so
        // onPageLoaded is called directly to repeat the handshake.
        if (!url.equals(webView.getUrl())) {
            webView.loadUrl(url);
        }else {
            onPageLoaded();
        }

    }

    private void sendOnShowMessage() {
        try {
            JSONObject js = new JSONObject();
            js.put("message", "on-show");
            // Produces javascript:receiveAndroidMessage({"message":"on-show"}), since
            // JSONObject.toString yields a valid JavaScript object literal.
            webView.loadUrl("javascript:receiveAndroidMessage(" + js + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendOnHideMessage() {
        try {
            JSONObject js = new JSONObject();
            js.put("message", "on-hide");
            webView.loadUrl("javascript:receiveAndroidMessage(" + js + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendInitializeMessage() {
        try {
            // initialize carries the Ladder hosts (an empty array when there are none), the app
            // version, platform "android" and the user's token and id.
            JSONObject js = new JSONObject();
            js.put("message", "initialize");

            JSONObject param = new JSONObject();
            JSONArray hosts = new JSONArray();
            ArrayList<String> hostList = ShareListApi.getHostList();
            if (hostList != null && hostList.size() > 0) {
                for (int i = 0; i < hostList.size(); i++) {
                    hosts.put(hostList.get(i));
                }
            }
            param.put("ladderHosts", hosts);
            param.put("appver", appVersionName);
            param.put("platform", "android");
            // user was set by loadLadderHosts before any page load, so it is non-null on this
            // path.
            param.put("enfiToken", user.getToken());
            param.put("enfiUid", user.getUserId());

            js.put("data", param);
            webView.loadUrl("javascript:receiveAndroidMessage(" + js + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendDoExtractMessage() {
        try {
            JSONObject js = new JSONObject();
            js.put("message", "do-extract");
            webView.loadUrl("javascript:receiveAndroidMessage(" + js + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies to one proxied request under the id the page chose, so id 7 is answered as
     * "url-response-7". code is -1 when there is no response at all, 0 for any 2xx status, and
     * otherwise the HTTP status such as 404. Headers become a flat JSON object, so repeated names
     * keep only the last value.
     */
    private void sendUrlResponse(String requestId, Response response) {
        try {
            JSONObject js = new JSONObject();
            js.put("message", "url-response-" + requestId);

            JSONObject param = new JSONObject();
            JSONObject headers = new JSONObject();
            Headers responseHeaders = response != null ? response.headers() : null;
            if (responseHeaders != null && responseHeaders.size() > 0) {
                for (int i = 0; i < responseHeaders.size(); i++) {
                    headers.put(responseHeaders.name(i), responseHeaders.value(i));
                    if ("SetCookies".equals(responseHeaders.name(i))) {
                        cookies = responseHeaders.value(i);
                    }
                }
            }
            // Reading the body consumes it and stays on the calling thread; the text is sent as a
            // JSON object when it parses as one, otherwise as a raw string, and as an empty string
            // when there is no response.
            String body = response != null ? response.body().string() : "";
            JSONObject data = null;
            try {
                data = new JSONObject(body);
            } catch (Exception e) {
                e.printStackTrace();
            }

            param.put("code", response == null ? -1 : response.isSuccessful() ? 0 : response.code());
            param.put("headers", headers);
            if (data != null) {
                param.put("data", data);
            }else {
                param.put("data", body);
            }

            js.put("data", param);
            // Only the loadUrl call is posted to the UI thread, because WebView methods must run
            // there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:receiveAndroidMessage(" + js + ")");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects
     * {"message":"url-request-ID","data":{"url":...,"method":...,"headers":{...},"data":...}}. A
     * message that is not JSON, or lacks message or data, is dropped with a failure toast and gets
     * no reply; errors in later fields still produce a reply.
     */
    private void handleUrlRequestMessage(String message) {
        JSONObject messageJson = null;
        try {
            messageJson = new JSONObject(message);
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    ToastUtil.showToast(WebParseFileListActivity.this, "解析失败，请重新尝试！", Toast.LENGTH_LONG);
                }
            });
            return;
        }
        JSONObject paramJson = new JSONObject();
        String messageString;
        try {
            messageString = messageJson.getString("message");
            paramJson = messageJson.getJSONObject("data");
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    ToastUtil.showToast(WebParseFileListActivity.this, "解析失败，请重新尝试！", Toast.LENGTH_LONG);
                }
            });
            return;
        }
        // "url-request-7" yields the id "7", which sendUrlResponse echoes back.
        String requestId = messageString.replace("url-request-", "");
        String requestUrl = "";
        String requestMethod = "";
        HashMap<String, String> requestHeaders = new HashMap<>();
        String requestData = "";
        try {
            String args = "?plt=android&appv=" + appVersion + "&devid=" + ApiClient.getDeviceId() + "&tm=" + System.currentTimeMillis();
            requestUrl = paramJson.getString("url");
            requestUrl = requestUrl + args;
            requestMethod = paramJson.getString("method");
            // Fields are read in order, so a missing headers object leaves url and method set but
            // skips data and the headers. A missing method leaves it empty, Request.Builder then
            // throws and the page receives code -1.
            JSONObject headersJson = paramJson.getJSONObject("headers");
            if (paramJson.has("data")) {
                requestData = paramJson.getString("data");
            }

            if (headersJson != null && headersJson.length() > 0) {
                Iterator<String> iterator = headersJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    requestHeaders.put(key, headersJson.getString(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(cookies)) {
            requestHeaders.put("Cookie", cookies);
        }

        RequestBody requestBody = null;
        // OkHttp requires a body for exactly these methods and rejects one for GET and HEAD, so
        // every other method is sent with no body.
        if (!TextUtils.isEmpty(requestMethod)
                && ("POST".equals(requestMethod)
                || "PUT".equals(requestMethod)
                || "PATCH".equals(requestMethod)
                || "PROPPATCH".equals(requestMethod)
                || "REPORT".equals(requestMethod))) {
            // The page's data string is sent unchanged under a form-urlencoded content type.
            requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), requestData);
        }

        Request request = null;
        Response response = null;
        try {
            request = new Request.Builder().url(requestUrl)
                    .method(requestMethod, requestBody)
                    .headers(Headers.of(requestHeaders))
                    .build();
            // Synchronous call; any failure, including a bad URL or method from the builder above,
            // leaves response null, and that is still reported to the page.
            response = httpClient.newCall(request).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sendUrlResponse(requestId, response);
    }

    private void onStartGettingFiles() {
        // Called directly from the bridge callback, so the dialog is posted to the UI thread.
        Log.e(TAG, "receiveStartGettingFilesMessageFromWeb()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog("解析中");
            }
        });
    }

    /**
     * Runs as task type 3 and expects {"data":{"files":[...],"shareUrl":...,"shareCode":...}}.
     * Unparsable JSON or any missing field shows the failure toast; a null or empty parsed list
     * shows the empty-list toast instead.
     */
    private void handleFileListMessage(String data) {

        JSONObject dataJson = null;
        try {
            dataJson = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    ToastUtil.showToast(WebParseFileListActivity.this, "解析失败，请重新尝试！", Toast.LENGTH_LONG);
                }
            });
            return;
        }
        JSONArray filesArray = null;
        String shareUrl = "";
        String shareCode = "";
        try {
            dataJson = dataJson.getJSONObject("data");
            filesArray = dataJson.getJSONArray("files");
            shareUrl = dataJson.getString("shareUrl");
            shareCode = dataJson.getString("shareCode");
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    ToastUtil.showToast(WebParseFileListActivity.this, "解析失败，请重新尝试！", Toast.LENGTH_LONG);
                }
            });
            return;
        }
        ArrayList<ResourceInfo> fileList = ShareListApi.parseFileArray(filesArray);
        if (fileList != null && fileList.size() != 0) {
            // 数据有效
            ShareListApi.setFileList(fileList);
            // The share URL and code are stored with the list, and both verify-code fields are
            // reset to "" so no value from an earlier share remains.
            ShareListApi.setShareUrl(shareUrl);
            ShareListApi.setShareCode(shareCode);
            ShareListApi.setVerifyCode("");
            ShareListApi.setVerifyCodeStr("");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                }
            });

            // The intent carries no extras; the list and share details are left in ShareListApi.
            Intent intent = new Intent(this, SelectActivity.class);
            startActivity(intent);
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    ToastUtil.showToast(WebParseFileListActivity.this, "获取文件列表为空，请重新尝试", Toast.LENGTH_LONG);
                }
            });
        }

    }

    /**
     * Only hides the loading dialog; no toast is shown when the page reports a failure.
     */
    private void onParseCancelled() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Expects {"data":[eventName, properties]}. properties becomes null unless the second element
     * is a JSON object, and a missing second element throws into the catch, so no event is
     * tracked.
     */
    private void handleZhugeTrackMessage(String message) {
        try {
            JSONObject eventJson = new JSONObject(message);
            JSONArray jsonArr = eventJson.getJSONArray("data");
            String eventName = jsonArr.getString(0);
            JSONObject eventProperties = (jsonArr.get(1) == null || !(jsonArr.get(1) instanceof JSONObject)) ? null : jsonArr.getJSONObject(1);
            ZhugeEventReporter.trackEvent(MyApplication.getContext(), eventName, eventProperties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread, either from onPageFinished or directly from loadPage. on-show and
     * initialize are always sent before any do-extract, and the download button is enabled here.
     */
    private void onPageLoaded() {
        dismissLoadingDialog();

        sendOnShowMessage();
        sendInitializeMessage();

        highSpeedDownloadButton.setBackgroundResource(R.drawable.background_custom_button);
        highSpeedDownloadButton.setEnabled(true);

        Intent intent = getIntent();
        // When launched with a SHARE_URL extra, extraction starts automatically with that URL and
        // the SHARE_CODE extra; org.json drops a key put with null, so a missing code leaves
        // shareCode out.
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("SHARE_URL"))) {
            try {
                String shareUrl = intent.getStringExtra("SHARE_URL");
                String shareCode = intent.getStringExtra("SHARE_CODE");
                JSONObject js = new JSONObject();
                js.put("message", "do-extract");
                JSONObject jsonData = new JSONObject();
                jsonData.put("shareUrl", shareUrl);
                jsonData.put("shareCode", shareCode);
                js.put("data", jsonData);
                webView.loadUrl("javascript:receiveAndroidMessage(" + js + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Carries one action: 1 loads the hosts and the page, 2 proxies a url-request message, and 3
     * handles the file list. Types 2 and 3 do nothing on null or empty data, and nothing runs once
     * the weak reference is cleared.
     */
    private class ActivityTask implements Runnable {
        private WeakReference<WebParseFileListActivity> activityRef = null;
        private int actionType = 0;
        private String actionData = null;

        public ActivityTask(WebParseFileListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            if (activityRef.get() != null) {
                if (actionType == 1) {
                    activityRef.get().loadLadderHosts();
                }
                if (actionType == 2 && !TextUtils.isEmpty(actionData)) {
                    activityRef.get().handleUrlRequestMessage(actionData);
                }
                if (actionType == 3 && !TextUtils.isEmpty(actionData)) {
                    activityRef.get().handleFileListMessage(actionData);
                }
            }
        }

        /**
         * Returns this so creation and submission fit one expression, as in parseTask.execute(new
         * ActivityTask(this).configure(2, message)).
         */
        public ActivityTask configure(int type, String data) {
            actionType = type;
            actionData = data;
            return this;
        }
    }

    /**
     * Keeps at most one loading dialog by dismissing the previous one, and does nothing once the
     * activity is finishing.
     */
    private void showLoadingDialog(String message) {
        if (WebParseFileListActivity.this.isFinishing()) {
            return;
        }
        dismissLoadingDialog();
        try {
            loadingDialog = new LoadingDialog(this, message);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns early while finishing, so loadingDialog is left as is. Otherwise the field is always
     * cleared, even if dismiss throws.
     */
    private void dismissLoadingDialog() {
        if (WebParseFileListActivity.this.isFinishing()) {
            return;
        }
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog = null;
    }

    private void showSwitchToLocalDialog(String message) {
        if (WebParseFileListActivity.this.isFinishing()) {
            return;
        }
        dismissConfirmDialog();
        try {
            confirmDialog = new ConfirmDialog(this, message, "", new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    // commit writes synchronously, so the false online_parse flag is stored before
                    // InputLinkActivity starts and this screen finishes.
                    SharedPreferences parseTypeSP = getSharedPreferences("parse_type", MODE_PRIVATE);
                    SharedPreferences.Editor editor = parseTypeSP.edit();
                    editor.putBoolean("online_parse", false);
                    editor.commit();
                    Intent intent = new Intent(WebParseFileListActivity.this, InputLinkActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            confirmDialog.setCancelable(false);
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissConfirmDialog() {
        if (WebParseFileListActivity.this.isFinishing()) {
            return;
        }
        try {
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        confirmDialog = null;
    }

    /**
     * Writes enfi-uid and enfi-token cookies for the given host and then flushes them with sync.
     * account must be non-null.
     */
    public static void syncCookies(Context context, String url, UserAccount account) {
        com.tencent.smtt.sdk.CookieSyncManager.createInstance(context);
        com.tencent.smtt.sdk.CookieManager cookieManager = com.tencent.smtt.sdk.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        cookieManager.setCookie(url, "enfi-uid=" + account.getUserId());
        cookieManager.setCookie(url, "enfi-token=" + account.getToken());
        com.tencent.smtt.sdk.CookieSyncManager.getInstance().sync();
    }

}
