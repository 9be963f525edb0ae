/*
 * Runs a recharge flow: the page in rechargeWebView talks to the app through JavascriptBridge, and
 * the app answers by calling the page's receiveAndroidMsg function. Each page message and button
 * press becomes a numbered task. submitTask hands it to executor, and RechargeRunnable sends it to
 * the method that calls ApiClient and then posts view changes with runOnUiThread. Page messages
 * set rechargeEnabled, selectedPlan and payType, which together decide whether rechargeButton is
 * enabled. Pressing it creates an order, stores orderId and loads the returned payment URL into
 * startPayWebView. The lifecycle callbacks later use requestCode and hasStartAliPay to start the
 * order status check when the user comes back.
 */
package com.pellavo.mobile.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import com.tencent.smtt.sdk.CookieManager;
import android.webkit.JavascriptInterface;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pellavo.mobile.R;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.concurrent.SerialThreadPool;
import com.pellavo.mobile.util.AppInfo;
import com.pellavo.mobile.util.SdkManager;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.device.DeviceId;
import com.pellavo.mobile.webview.CustomWebClient;
import com.pellavo.mobile.web.ExternalAppLauncher;
import com.pellavo.mobile.widget.dialog.LoadingDialog;

import java.lang.ref.WeakReference;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeWebActivity extends BasePermissionActivity {

    private static final String TAG = RechargeWebActivity.class.getSimpleName();

    private LinearLayout toolbarLeftLayout = null;
    private ProgressBar progressBar = null;
    private WebView startPayWebView = null;
    private WebView rechargeWebView = null;
    private Button rechargeButton = null;
    private LoadingDialog loadingDialog = null;
    /**
     * Client for startPayWebView: every navigation goes through ExternalAppLauncher first, and a
     * finished page closes the loading dialog that startPayment opened.
     */
    private CustomWebClient startPayWebClient = null;
    private CustomWebClient rechargeWebClient = null;

    /**
     * Read once in onPermissionsGranted and never refreshed here, which is why every task checks
     * its token again before calling the server.
     */
    private UserAccount userInfo = null;

    /**
     * Created only in onPermissionsGranted; submitTask dereferences it, so no task may be
     * submitted before permissions are granted.
     */
    private SerialThreadPool executor = null;


    /**
     * Set only by task 2 from the page's buy-page-is-loaded message; until then it is false and
     * the enable checks in tasks 3 and 4 always fail.
     */
    private boolean rechargeEnabled = false;
    /**
     * Plan name taken from buy-page-selected-plan; it is sent to createRechargeOrder and, after a
     * successful status check, sent back to the page.
     */
    private String selectedPlan = null;
    /**
     * Pay type string from buy-page-pay-type; both startPayment and checkOrderStatus refuse to run
     * while it is empty.
     */
    private String payType = null;
    /**
     * Trade number of the last created order; checkOrderStatus queries the server with it and
     * stops with a toast while it is empty.
     */
    private String orderId = null;

    /**
     * Request code last delivered to onActivityResult; -1000 means none, and onResume puts it back
     * to -1000 after starting a check.
     */
    private int requestCode = -1000;

    /**
     * Set by onStop only when requestCode already equals ExternalAppLauncher.REQUEST_CODE;
     * together with requestCode it gates the order check in onResume.
     */
    private boolean hasStartAliPay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate(@Nullable Bundle savedInstanceState)");

        setSwipeEnabled(true);

        setContentView(R.layout.activity_recharge_web_layout);

        // Views, web clients and executor are created only in onPermissionsGranted; until it runs,
        // every one of those fields stays null.
        checkPermissions();
    }

    @Override
    protected void onPermissionsGranted() {

        Log.e(TAG, "init()");

        rechargeWebClient = new CustomWebClient();
        rechargeWebClient.setListener(new CustomWebClient.WebClientListener() {
            @Override
            public boolean onUrlLoading(WebView view, String url) {
                // only the shop's own pages are given the bridge; any other site opens outside the app
                loadOnlyFromHost(view, url, "www.acmecloud.example");
                // Returning true tells the WebView that the navigation was handled here, so the
                // WebView never loads the URL on its own.
                return true;
            }

            @Override
            public void onInterceptRequest(WebView view, WebResourceRequest request) {

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // INVISIBLE rather than GONE keeps the bar's space in the layout, so the page
                // below does not shift between loads.
                progressBar.setVisibility(View.INVISIBLE);

                // Queues task 1 after every finished page, so each page load in this view gets a
                // fresh buy-page-init message with the current recharge records.
                submitTask(1, "");
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {

            }

            @Override
            public void onKeyEvent(WebView view, KeyEvent event) {

            }
        });

        startPayWebClient = new CustomWebClient();
        startPayWebClient.setListener(new CustomWebClient.WebClientListener() {
            @Override
            public boolean onUrlLoading(final WebView view, final String url) {

                // When tryOpenExternalApp returns false, the URL is loaded in startPayWebView
                // itself. When it returns true the URL was handed off, and onAppNotFound may later
                // report that no app could take it.
                if (!ExternalAppLauncher.tryOpenExternalApp(RechargeWebActivity.this, url, new ExternalAppLauncher.AppLaunchCallback() {
                    @Override
                    public void onAppNotFound() {

                        if (RechargeWebActivity.this != null && !RechargeWebActivity.this.isFinishing()) {
                            // The callback may arrive off the UI thread, so the toast is posted to
                            // it. It is skipped once the activity is finishing.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(RechargeWebActivity.this, "没有找到可以打开的应用", Toast.LENGTH_LONG);
                                }
                            });
                        }

                    }
                }))
                    view.loadUrl(url);

                return true;
            }

            @Override
            public void onInterceptRequest(WebView view, WebResourceRequest request) {

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismisses the dialog shown by startPayment once the payment page has loaded,
                // since the successful order path never dismisses it itself.
                dismissLoading();
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {

            }

            @Override
            public void onKeyEvent(WebView view, KeyEvent event) {

            }
        });

        findViews();

        bindListeners();

        // A missing login only warns here. Setup continues, and startPayment, checkOrderStatus and
        // the init message each repeat the check.
        userInfo = ApiClient.getCurrentUser();
        if (userInfo == null || TextUtils.isEmpty(userInfo.getToken())) {
            ToastUtil.showToast(RechargeWebActivity.this, "请登录", Toast.LENGTH_LONG);
        }

        executor = new SerialThreadPool(1);

        // The dialog stays up until task 2 handles the page's status message, or until another
        // showLoading call replaces it.
        showLoading("加载支付界面");

        // Loading the recharge page starts the message exchange: its onPageFinished queues task 1,
        // which sends the init message to the page.
        setupRechargeWebView("https://www.acmecloud.example/test/static/recharge/index.html");

        // startPayWebView gets its settings and client here but no URL; it loads something only
        // after startPayment receives a payment link.
        initStartPayWebView();
    }

    @Override
    protected void onStart() {

        Log.e(TAG, "onStart()");

        super.onStart();
    }

    @Override
    protected void onResume() {

        Log.e(TAG, "onResume() mRequestCode = " + requestCode);
        Log.e(TAG, "onResume() mHasStartAliPay = " + hasStartAliPay);

        super.onResume();

        // Both conditions are needed. requestCode comes from onActivityResult, while
        // hasStartAliPay is set only by an onStop that already sees that code. So the check fires
        // on the resume that follows a stop occurring after the result was delivered.
        if (requestCode == ExternalAppLauncher.REQUEST_CODE && hasStartAliPay) {

            //恢复默认值
            requestCode = -1000;
            // Both values are reset before the task is queued, so each recorded result triggers at
            // most one status check.
            hasStartAliPay = false;

            // Task 6 runs checkOrderStatus, which asks the server for the order state instead of
            // relying on the result Intent.
            submitTask(6, "");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.e(TAG, "onActivityResult()  mRequestCode = " + this.requestCode);

        // Only the request code is kept; resultCode and data are not used anywhere in this class.
        this.requestCode = requestCode;

    }

    @Override
    public void onBackPressed() {

        Log.e(TAG, "onBackPressed()");

        // Back first walks the recharge page's own history, and only closes the activity when that
        // history is empty.
        if (rechargeWebView.canGoBack())
            rechargeWebView.goBack();
        else
            this.finish();
    }

    @Override
    protected void onPause() {

        Log.e(TAG, "onPause()");

        super.onPause();
    }

    @Override
    protected void onStop() {

        Log.e(TAG, "onStop() mRequestCode = " + requestCode);

        if (requestCode == ExternalAppLauncher.REQUEST_CODE)
            hasStartAliPay = true;

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        Log.e(TAG, "onDestroy()");

        dismissLoading();

        SdkManager.release();

        super.onDestroy();
    }

    private void findViews() {

        toolbarLeftLayout = (LinearLayout) findViewById(R.id.toolbar_left_iv_layout);
        progressBar = (ProgressBar) findViewById(R.id.web_loading_progressbar);
        startPayWebView = (WebView) findViewById(R.id.start_pay_webview);
        rechargeWebView = (WebView) findViewById(R.id.recharge_webview);
        rechargeButton = (Button) findViewById(R.id.recharge_btn);
    }

    private void bindListeners() {

        toolbarLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same rule as onBackPressed, applied to the toolbar's left area.
                if (rechargeWebView.canGoBack())
                    rechargeWebView.goBack();
                else
                    RechargeWebActivity.this.finish();
            }
        });


        //启动支付界面
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Task 5 runs startPayment. Its checks repeat the button's enable rule, because
                // the button state can be stale by the time the task runs.
                submitTask(5, "");
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void setupRechargeWebView(final String url) {

        WebSettings webSettings = rechargeWebView.getSettings();

        // Several settings are written twice below and the later call wins. Cache mode ends as
        // LOAD_DEFAULT, built-in zoom is off, and wide viewport and overview mode are off.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 设置缓存模式：LOAD_NO_CACHE //不使用缓存，只从网络获取数据。
        webSettings.setJavaScriptEnabled(true);//JS支持
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);//使用内置缩放机制
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDisplayZoomControls(false); //不显示webview缩放按钮
        webSettings.setSupportZoom(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setBuiltInZoomControls(false); //内置缩放机制
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);//保存表单数据
        webSettings.setTextZoom(100); //设置默认字体大小
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过 JS 打开新窗口

        webSettings.setLoadWithOverviewMode(false); //缩放至屏幕的大小
        webSettings.setUseWideViewPort(false); //将图片调整到适合webview的大小

        webSettings.setAppCacheEnabled(true);//设置缓存
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); //支持内容重新布局
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);//支持自动加载图片

        // Remote debugging of page contents follows AppInfo.isDebuggable(this). The setting is
        // static, so it applies to every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(AppInfo.isDebuggable(this));

        String ua = webSettings.getUserAgentString();
        // The server and page scripts see the default agent string with this app tag appended.
        webSettings.setUserAgentString(ua + " acmecloud-android/v1.0.0");

        // The page reaches the bridge through the global enfiAndroid object. Only methods marked
        // @JavascriptInterface, here sendAndroidMessage, are callable.
        rechargeWebView.addJavascriptInterface(new JavascriptBridge(this), "enfiAndroid");

        rechargeWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Feeds the loading percentage, 0 to 100, into the bar that rechargeWebClient
                // shows and hides.
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

        });

        rechargeWebView.setWebViewClient(rechargeWebClient);

        // Third-party cookies are accepted in this view on API 21 and above; older versions keep
        // their default behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(rechargeWebView, true);

        rechargeWebView.loadUrl(url);

    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void initStartPayWebView() {

        // Same settings as the recharge view, but without the bridge, chrome client, user agent
        // suffix or initial URL.
        WebSettings webSettings = startPayWebView.getSettings();

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 设置缓存模式：LOAD_NO_CACHE //不使用缓存，只从网络获取数据。
        webSettings.setJavaScriptEnabled(true);//JS支持
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);//使用内置缩放机制
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDisplayZoomControls(false); //不显示webview缩放按钮
        webSettings.setSupportZoom(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setBuiltInZoomControls(false); //内置缩放机制
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);//保存表单数据
        webSettings.setTextZoom(100); //设置默认字体大小
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过 JS 打开新窗口

        webSettings.setLoadWithOverviewMode(false); //缩放至屏幕的大小
        webSettings.setUseWideViewPort(false); //将图片调整到适合webview的大小

        webSettings.setAppCacheEnabled(true);//设置缓存
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); //支持内容重新布局
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);//支持自动加载图片

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(AppInfo.isDebuggable(this));

        startPayWebView.setWebViewClient(startPayWebClient);
    }

    /**
     * Task 1: sends {channel: buy-page-init, data: {platform: android, rechargeRecords: [...]}} to
     * the page. It asks the server for paid packages first. A null or unsuccessful response still
     * sends the message, with an empty rechargeRecords array. A missing login or device id, or an
     * unparsable body, sends nothing.
     */
    private void sendBuyPageInitMessage() {

        try {

            final JSONObject buyPageInitJSONObject = new JSONObject();
            buyPageInitJSONObject.put("channel", "buy-page-init");

            JSONObject buyPageInitDataJSONObject = new JSONObject();
            buyPageInitDataJSONObject.put("platform", "android");

            String rechargeRecordResponseBodyStr;
            String[] rechargeRecords = null;
            JSONArray rechargeRecordJSONArray = null;

            // Device identity comes from ApiClient on every call; its hashed id is required by
            // each server request made in this class.
            final DeviceId deviceInfo = ApiClient.getDeviceInfo();

            if (userInfo == null || TextUtils.isEmpty(userInfo.getToken())) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(RechargeWebActivity.this, "请登录", Toast.LENGTH_LONG);
                    }
                });

                return;
            }
            else if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.getHashedId())) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(RechargeWebActivity.this, "请保证设备已经登录", Toast.LENGTH_LONG);
                    }
                });

                return;
            }
            else {

                Response rechargeRecordResponse = ApiClient.getPaidPackages(userInfo.getToken(), deviceInfo.getHashedId());
                if (rechargeRecordResponse != null && rechargeRecordResponse.isSuccessful()) {

                    try {

                        // The body is read once here; an exception from reading or parsing returns
                        // before the message is built.
                        rechargeRecordResponseBodyStr = rechargeRecordResponse.body().string();

                        Log.e(TAG, "sendBuyPageInitMessageToWeb() rechargeRecordResponseBodyStr =" + rechargeRecordResponseBodyStr);

                        JSONObject rechargeRecordJSONObject = new JSONObject(rechargeRecordResponseBodyStr);

                        int code = rechargeRecordJSONObject.getInt("code");
                        // getJSONArray throws when data is missing or not an array, which lands in
                        // the catch and skips the message.
                        rechargeRecordJSONArray = rechargeRecordJSONObject.getJSONArray("data");

                        // Only code 0 fills the records. For example {code: 0, data: ["a", "b"]}
                        // gives ["a", "b"], while any other code leaves rechargeRecords null.
                        if (code == 0 && rechargeRecordJSONArray != null) {

                            int rechargeRecordJSONArrayLength = rechargeRecordJSONArray.length();

                            rechargeRecords = new String[rechargeRecordJSONArrayLength];
                            for (int i = 0; i < rechargeRecordJSONArrayLength; i++)
                                rechargeRecords[i] = rechargeRecordJSONArray.getString(i);
                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showToast(RechargeWebActivity.this, "获取支付记录失败", Toast.LENGTH_LONG);
                            }
                        });

                        return;
                    }

                }

            }

            // Null becomes an empty array, so the page always receives an array under
            // rechargeRecords.
            JSONArray rechargeRecordsJSONArray = new JSONArray();
            if (rechargeRecords != null) {
                for (int i = 0; i < rechargeRecords.length; i++) {
                    rechargeRecordsJSONArray.put(rechargeRecords[i]);
                }
            }
            buyPageInitDataJSONObject.put("rechargeRecords", rechargeRecordsJSONArray);

            buyPageInitJSONObject.put("data", buyPageInitDataJSONObject);

            Log.e(TAG, "onBuyPageInitJSONObject = " + buyPageInitJSONObject.toString());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The JSON text is spliced in as an object literal argument of
                    // receiveAndroidMsg, so the page must define that function globally.
                    rechargeWebView.loadUrl("javascript:receiveAndroidMsg(" + String.valueOf(buyPageInitJSONObject) + ")");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Task 2: expects a message whose data field is a boolean. A missing, unparsable or
     * non-boolean value sets rechargeEnabled to false.
     */
    private void onPlanStatusReceived(final String messageStr) {

        try {

            JSONObject messageObject = new JSONObject(messageStr);
            rechargeEnabled = messageObject.getBoolean("data");

        } catch (Exception e) {
            e.printStackTrace();
            rechargeEnabled = false;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Closes the dialog opened in onPermissionsGranted, whatever the status turned out
                // to be.
                dismissLoading();

                // When the page is ready but login, plan or pay type is still missing, the button
                // is left as it was; tasks 3 and 4 evaluate it again later.
                if (rechargeEnabled == true) {

                    if (userInfo != null && !TextUtils.isEmpty(userInfo.getToken())
                        && !TextUtils.isEmpty(selectedPlan)
                        && !TextUtils.isEmpty(payType)) {

                        rechargeButton.setEnabled(true);
                        rechargeButton.setBackgroundResource(R.drawable.background_recharge_button);
                    }
                }
                else {

                    rechargeButton.setEnabled(false);
                    rechargeButton.setBackgroundResource(R.drawable.background_recharge_disable_button);

                    ToastUtil.showToast(RechargeWebActivity.this, "支付页面加载失败", Toast.LENGTH_LONG);
                }
            }

        });
    }

    /**
     * Sends selectedPlan as the data of a buy-page-add-recharge-records message after a paid
     * order. If selectedPlan is null, JSONObject.put drops the data key entirely.
     */
    private void sendRechargeRecordsToWeb() {

        Log.e(TAG, "sendBuyPageAddRechargeRecords()");

        try {

            final JSONObject addPayRecordMessageJSONObject = new JSONObject();//创建一个Object，头
            addPayRecordMessageJSONObject.put("channel", "buy-page-add-recharge-records");
            addPayRecordMessageJSONObject.put("data", selectedPlan);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rechargeWebView.loadUrl("javascript:receiveAndroidMsg(" + String.valueOf(addPayRecordMessageJSONObject) + ")");
                }
            });

        } catch (Exception e) {

            e.printStackTrace();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(RechargeWebActivity.this, "更新支付界面失败", Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Task 3: reads data.name. For example
     * {"channel":"buy-page-selected-plan","data":{"name":"P1"}} sets selectedPlan to P1. Any parse
     * failure clears selectedPlan, so the button turns off.
     */
    private void onPlanSelected(final String messageStr) {

        try {

            JSONObject selectedPlanChangeJSONObject = new JSONObject(messageStr);
            JSONObject dataJSONObject = selectedPlanChangeJSONObject.getJSONObject("data");
            selectedPlan = dataJSONObject.getString("name");

        } catch (Exception e) {
            e.printStackTrace();
            selectedPlan = null;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(RechargeWebActivity.this, "选择套餐失败", Toast.LENGTH_LONG);
                }
            });
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // All five conditions must hold to enable the button, otherwise it is disabled, so
                // a failed selection switches it off again.
                if (rechargeEnabled && userInfo != null && !TextUtils.isEmpty(userInfo.getToken())
                        && !TextUtils.isEmpty(selectedPlan)
                        && !TextUtils.isEmpty(payType)) {

                    rechargeButton.setEnabled(true);
                    rechargeButton.setBackgroundResource(R.drawable.background_recharge_button);
                }
                else {
                    rechargeButton.setEnabled(false);
                    rechargeButton.setBackgroundResource(R.drawable.background_recharge_disable_button);
                }
            }

        });
    }

    /**
     * Task 4: reads data as a string into payType. A failure clears payType and then applies the
     * same enable rule as task 3.
     */
    private void onPayTypeSelected(final String messageStr) {

        try {

            JSONObject messageJSONObject = new JSONObject(messageStr);
            payType = messageJSONObject.getString("data");

        } catch (Exception e) {
            e.printStackTrace();
            payType = null;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(RechargeWebActivity.this, "选择支付方式失败", Toast.LENGTH_LONG);
                }
            });
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (rechargeEnabled && userInfo != null && !TextUtils.isEmpty(userInfo.getToken())
                        && !TextUtils.isEmpty(selectedPlan)
                        && !TextUtils.isEmpty(payType)) {

                    rechargeButton.setEnabled(true);
                    rechargeButton.setBackgroundResource(R.drawable.background_recharge_button);
                }
                else {
                    rechargeButton.setEnabled(false);
                    rechargeButton.setBackgroundResource(R.drawable.background_recharge_disable_button);
                }
            }

        });

    }


    /**
     * Task 5: shows a dialog, then checks login, device id, plan and pay type in that order. Each
     * failed check closes the dialog with its own toast, and only when all pass is the order
     * requested from the server.
     */
    private void startPayment() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading("正在启动付款界面");
            }
        });

        if (userInfo != null && !TextUtils.isEmpty(userInfo.getToken())) {

            final DeviceId currentDevice = ApiClient.getDeviceInfo();
            if (currentDevice == null || TextUtils.isEmpty(currentDevice.getHashedId())) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        ToastUtil.showToast(RechargeWebActivity.this, "请确保已经登录设备", Toast.LENGTH_LONG);
                    }
                });

                return;
            }

            if (TextUtils.isEmpty(selectedPlan)) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        ToastUtil.showToast(RechargeWebActivity.this, "请选择套餐", Toast.LENGTH_LONG);
                    }
                });

                return;
            }

            if (TextUtils.isEmpty(payType)) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        ToastUtil.showToast(RechargeWebActivity.this, "请选择支付方式", Toast.LENGTH_LONG);
                    }
                });

                return;
            }

            // Runs on the task thread, since ApiClient calls return a finished okhttp Response
            // here; a null or non-2xx response takes the else branch.
            Response rechargeOrderResponse = ApiClient.createRechargeOrder(userInfo.getToken(), currentDevice.getHashedId(), selectedPlan, payType);
            if (rechargeOrderResponse != null && rechargeOrderResponse.isSuccessful()) {

                try {

                    String rechargeOrderResponseBodyStr = rechargeOrderResponse.body().string();
                    Log.e(TAG, "recharge() responseBodyStr = " + rechargeOrderResponseBodyStr);

                    JSONObject rechargeOrderResponseBodyJSONObject = new JSONObject(rechargeOrderResponseBodyStr);

                    int code = rechargeOrderResponseBodyJSONObject.getInt("code");
                    if (code == 0) {

                        JSONObject rechargeOrderDataJSONObject = rechargeOrderResponseBodyJSONObject.getJSONObject("data");

                        orderId = rechargeOrderDataJSONObject.getString("outTradeNo"); //内部交易号（在未来拿这个outTradeNo到服务端去核对用这个）
                        // The server returns the payment link together with the trade number; both
                        // are read as strings from data.
                        final String url = rechargeOrderDataJSONObject.getString("url");


                        // Both values must be non-empty. The dialog then stays up until
                        // startPayWebClient reports that the payment URL has finished loading.
                        if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(url)) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    startPayWebView.loadUrl(url);
                                }
                            });
                        }
                    }
                    else {

                        String message = "启动付款界面失败";

                        // Maps known server codes to their own texts. For example 10075 shows the
                        // same text as 10070, and unlisted codes keep the generic failure text.
                        switch (code) {
                            case 10103:
                                message = "参数不合法";
                                break;
                            case 10099:
                                message = "用户不存在或身份失效";
                                break;
                            case 10070:
                            case 10075:
                                message = "生成订单失败";
                                break;
                            case 10101:
                                message = "获取流量套餐配置失败";
                                break;
                            case 10102:
                                message = "获取购买套餐信息失败";
                                break;
                            default:
                                break;
                        }

                        // A final copy is needed because the Runnable below captures it.
                        final String errorMessage = message;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                ToastUtil.showToast(RechargeWebActivity.this, errorMessage, Toast.LENGTH_LONG);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            ToastUtil.showToast(RechargeWebActivity.this, "启动付款界面失败", Toast.LENGTH_LONG);
                        }
                    });
                }
            }
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        ToastUtil.showToast(RechargeWebActivity.this, "启动付款界面失败", Toast.LENGTH_LONG);
                    }
                });
            }
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    ToastUtil.showToast(RechargeWebActivity.this, "请先登录", Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Task 6: needs login, device id, orderId and payType, then queries the order state with all
     * four and reports the result as a toast.
     */
    private void checkOrderStatus() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading("正在查询订单支付情况");
            }
        });

        if (userInfo != null && !TextUtils.isEmpty(userInfo.getToken())) {

            final DeviceId currentDevice = ApiClient.getDeviceInfo();
            if (currentDevice == null || TextUtils.isEmpty(currentDevice.getHashedId())) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        ToastUtil.showToast(RechargeWebActivity.this, "请确保已经登录设备", Toast.LENGTH_LONG);
                    }
                });
                return;
            }

            if (TextUtils.isEmpty(orderId)) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        ToastUtil.showToast(RechargeWebActivity.this, "订单号为空", Toast.LENGTH_LONG);
                    }
                });
                return;
            }

            if (TextUtils.isEmpty(payType)) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        ToastUtil.showToast(RechargeWebActivity.this, "支付方式为空", Toast.LENGTH_LONG);
                    }
                });
                return;
            }

            Log.e(TAG, "checkOrder() mOrderId  = " + orderId);

            Response queryOrderStatusResponse = ApiClient.queryOrderStatus(userInfo.getToken(), currentDevice.getHashedId(), orderId, payType);
            if (queryOrderStatusResponse != null && queryOrderStatusResponse.isSuccessful()) {

                try {

                    String queryOrderStatusResponseBodyStr = queryOrderStatusResponse.body().string();
                    Log.e(TAG, "checkOrder() responseBodyStr = " + queryOrderStatusResponseBodyStr);

                    JSONObject queryOrderStatusResponseBodyJSONObject = new JSONObject(queryOrderStatusResponseBodyStr);

                    int code = queryOrderStatusResponseBodyJSONObject.getInt("code");

                    String message = "";
                    // Code 0 means paid. The listed codes each map to their own status text.
                    switch (code) {

                        case 0:
                            message = "支付成功";
                            break;
                        case 10134:
                            message = "设备ID不存在";
                            break;
                        case 10124:
                            message = "kj 未支付";
                            break;
                        case 10128:
                            message = "kj 支付驳回";
                            break;
                        case 10122:
                            message = "kj 支付查询失败";
                            break;
                        case 10126:
                            message = "kj 支付冻结";
                            break;
                        case 10129:
                            message = "kj 支付关闭";
                            break;
                        case 10125:
                            message = "kj 支付失败";
                            break;
                        case 10123:
                            message = "kj 支付未完成";
                            break;
                        case 10127:
                            message = "kj 支付异常";
                            break;

                    }

                    // Only a paid order makes the page receive the plan, through
                    // sendRechargeRecordsToWeb, which posts its own loadUrl to the UI thread.
                    if (code == 0)
                        sendRechargeRecordsToWeb();

                    final String statusMessage = message;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            ToastUtil.showToast(RechargeWebActivity.this, statusMessage, Toast.LENGTH_LONG);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            ToastUtil.showToast(RechargeWebActivity.this, "查询订单状态失败", Toast.LENGTH_LONG);
                        }
                    });
                }
            }
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        ToastUtil.showToast(RechargeWebActivity.this, "查询订单状态失败", Toast.LENGTH_LONG);
                    }
                });
            }

        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    ToastUtil.showToast(RechargeWebActivity.this, "请先登录", Toast.LENGTH_LONG);
                }
            });
        }

    }

    // id selects the action run by RechargeRunnable (1 to 6)
    private void submitTask(int id, String arg) {

        // A new RechargeRunnable is built for each call. configure returns the same instance, so
        // id and arg are set before execute receives it.
        executor.execute(new RechargeRunnable(this).configure(id, arg));
    }

    private void showLoading(String message) {
        // No dialog is created for a finishing activity, because showing a window there can fail.
        if (isFinishing())
            return;

        // Closing the current dialog first means loadingDialog refers to at most one dialog at a
        // time.
        dismissLoading();

        try {
            loadingDialog = new LoadingDialog(RechargeWebActivity.this, message);
            // Neither back nor outside touches close it, so only code paths that call
            // dismissLoading end the wait.
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();

        } catch (Exception e) {
            // Any exception from creating or showing the dialog is printed and ignored, leaving
            // loadingDialog possibly set but not showing.
            e.printStackTrace();
        }
    }

    private void dismissLoading() {

        if (isFinishing())
            return;

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when nothing was showing, so the next showLoading starts from a clean
        // state.
        loadingDialog = null;
    }

    /**
     * Holds the activity weakly and checks it on each run; once the referent has been collected,
     * the task does nothing.
     */
    private class RechargeRunnable implements Runnable {

        private WeakReference<RechargeWebActivity> activityRef = null;
        private int id = 0;
        private String arg = null;

        public RechargeRunnable(RechargeWebActivity activity) {
            activityRef = new WeakReference<RechargeWebActivity>(activity);
        }

        @Override
        public void run() {

            Log.e(TAG, "RechargeRunnable() run()");
            if (activityRef.get() != null) {
                // Ids match the submitTask callers: 1 page finished, 2 to 4 bridge channels, 5
                // button press, 6 return from the external app. Unknown ids do nothing.
                switch (id) {
                    case 1:
                        activityRef.get().sendBuyPageInitMessage();
                        break;
                    case 2:
                        activityRef.get().onPlanStatusReceived(arg);
                        break;
                    case 3:
                        activityRef.get().onPlanSelected(arg);
                        break;
                    case 4:
                        activityRef.get().onPayTypeSelected(arg);
                        break;
                    case 5:
                        activityRef.get().startPayment();
                        break;
                    case 6:
                        activityRef.get().checkOrderStatus();
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Returns this so creation and setup fit in one expression. It must be called before the
         * task runs, or id stays 0 and the switch does nothing.
         */
        public RechargeRunnable configure(int id, String arg) {

            this.id = id;
            this.arg = arg;

            return this;
        }
    }

    /**
     * Bridge object that the recharge page calls as enfiAndroid. Each call carries a JSON string
     * with a channel field that picks the task.
     */
    public class JavascriptBridge {

        private WeakReference<RechargeWebActivity> activityRef = null;

        public JavascriptBridge(RechargeWebActivity activity){

            activityRef = new WeakReference<RechargeWebActivity>(activity);
        }

        @JavascriptInterface
        public void sendAndroidMessage(final String messageStr) {

            // Does no view work itself; it only reads the channel and queues a task, so calls are
            // handled off the bridge's calling thread.
            Log.e(TAG, "EnfiAndroidInterface sendAndroidMessage() message = " + messageStr);

            try {

                JSONObject messageJSONObject = new JSONObject(messageStr);

                // The whole original string is forwarded, and each task parses it again. Other
                // channels are ignored, and malformed JSON is only printed.
                if ("buy-page-is-loaded".equals(messageJSONObject.getString("channel"))) {

                    if (activityRef.get() != null)
                        activityRef.get().submitTask(2, messageStr);
                }
                else if ("buy-page-selected-plan".equals(messageJSONObject.getString("channel"))) {

                    if (activityRef.get() != null)
                        activityRef.get().submitTask(3, messageStr);
                }
                else if ("buy-page-pay-type".equals(messageJSONObject.getString("channel"))) {

                    if (activityRef.get() != null)
                        activityRef.get().submitTask(4, messageStr);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
