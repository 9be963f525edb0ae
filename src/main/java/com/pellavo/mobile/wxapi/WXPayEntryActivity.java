/*
 * Hosts a web purchase page and drives the payment flow behind it. The recharge WebView shows the
 * shop page, and that page's script talks to the app through JsBridge. Each message channel maps
 * to a numeric action that postAction queues on taskExecutor, and ActionRunnable then dispatches
 * it to a handler method. The chosen plan and pay type are kept in fields, the order URL is opened
 * in the start-pay WebView, and payment-app links are handed to an external app. When the activity
 * resumes after that hand-off, the order status is queried and a success or feedback dialog
 * appears, while login changes mark the page for a reload on the next resume.
 */
package com.pellavo.mobile.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.R;
import com.pellavo.mobile.activity.BasePermissionActivity;
import com.pellavo.mobile.activity.FeedBackActivity;
import com.pellavo.mobile.activity.FormalLogInInterfaceActivity;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.BuyPackage;
import com.pellavo.mobile.account.PayOrder;
import com.pellavo.mobile.account.TrafficPackage;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.app.ZhugeEventReporter;
import com.pellavo.mobile.concurrent.SerialThreadPool;
import com.pellavo.mobile.util.AppInfo;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.device.DeviceId;
import com.pellavo.mobile.webview.CustomWebClient;
import com.pellavo.mobile.widget.dialog.LoadingDialog;
import com.pellavo.mobile.widget.dialog.PayFeedbackDialog;
import com.pellavo.mobile.widget.dialog.PaySucceedDialog;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are shared between UI callbacks and the tasks run through taskExecutor, so handler
 * methods change views only inside runOnUiThread blocks.
 */
public class WXPayEntryActivity extends BasePermissionActivity {

    private static final String TAG = WXPayEntryActivity.class.getSimpleName();

    private LinearLayout toolbarLeft = null;
    private ProgressBar progressBar = null;
    /**
     * Loads only the order URL returned by the page; its client sends every navigation through
     * handleUrlLoading, which turns payment-app links into external intents.
     */
    private WebView startPayWebView = null;
    /**
     * Shows the purchase page and is the only view that has the JsBridge attached.
     */
    private WebView rechargeWebView = null;

    private LoadingDialog loadingDialog = null;
    private PaySucceedDialog resultDialog = null;
    private PayFeedbackDialog noticeDialog = null;

    private CustomWebClient startPayClient = null;
    private CustomWebClient rechargeClient = null;

    private Handler handler = null;
    /**
     * Created with argument 1 and used for the activity's whole life; every JsBridge message and
     * every status query is queued here through postAction.
     */
    private SerialThreadPool taskExecutor = null;

    private UserAccount userSession = null;

    /**
     * Set from the buy-page-selected-plan message and passed to the analytics reports; reset to
     * null on a parse failure, a new submit or a failed order.
     */
    private BuyPackage selectedPlan = null;
    /**
     * Holds the failure reason across repeated status queries for one order; it is created on the
     * first failure and cleared once the feedback dialog reports it.
     */
    private PayOrder payResult = null;
    /**
     * The outer data.name of the selected-plan message, sent back to the page after a successful
     * payment.
     */
    private String orderName = null;
    private String payType = null;
    /**
     * Taken from the order response and required by queryOrderStatus; an empty value stops the
     * query with a toast.
     */
    private String outTradeNo = null;

    /**
     * Set only when an intent to a payment app actually starts; onResume consumes it to run one
     * status query when the user comes back.
     */
    private boolean payAppLaunched = false;
    /**
     * Set by the login listener; onResume consumes it to reload the purchase page so the page
     * receives the new token.
     */
    private boolean needRefresh = false;

    /**
     * Registered with ApiClient in initListeners and unregistered in onDestroy.
     */
    private ApiClient.LoginStateListener sessionListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZhugeEventReporter.reportOpenBuy(MyApplication.getContext());
        setSwipeEnabled(true);
        setContentView(R.layout.activity_web_recharge_layout);
        onPermissionsGranted();
    }

    @Override
    protected void onPermissionsGranted() {
        userSession = ApiClient.getCurrentUser();
        handler = new Handler();

        taskExecutor = new SerialThreadPool(1);
        rechargeClient = new CustomWebClient();
        startPayClient = new CustomWebClient();

        // Login and logout are handled the same way: reread the current user and mark the page for
        // a reload.
        sessionListener = new ApiClient.LoginStateListener() {
            @Override
            public void onLogin(UserAccount user) {
                markAccountChanged();
            }

            @Override
            public void onLogout() {
                markAccountChanged();
            }
        };

        this.initViews();
        this.initListeners();

        this.userSession = ApiClient.getCurrentUser();
        if (this.userSession == null || TextUtils.isEmpty(this.userSession.getToken())) {
            ToastUtil.showToast(this, "请登录", Toast.LENGTH_LONG);
        }

        // Every finished load of this page queues action 1, which sends the init data to the page.
        this.rechargeWebView.loadUrl("https://www.shopfront.example/static/recharge/index.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRefresh) {
            needRefresh = false;
            // Blanks the view and clears its history before loading the page again, so back
            // navigation cannot return to the page that was loaded for the previous account.
            rechargeWebView.loadData("","", "");
            rechargeWebView.clearHistory();
            rechargeWebView.loadUrl("\"about:blank\"");
            rechargeWebView.loadUrl("https://www.shopfront.example/static/recharge/index.html");
        }
        if (payAppLaunched) {
            payAppLaunched = false;
            // Action 16 runs queryOrderStatus for the order whose payment app was just opened.
            this.postAction(16, "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes any open dialogs and detaches the login listener, so ApiClient stops calling back
        // into this activity.
        super.onDestroy();
        dismissLoadingDialog();
        dismissNoticeDialog();
        dismissResultDialog();
        ApiClient.setLoginStateListener(null);
    }

    private void initViews() {
        this.toolbarLeft = (LinearLayout) this.findViewById(R.id.toolbar_left_iv_layout);
        this.progressBar = (ProgressBar) this.findViewById(R.id.web_loading_progressbar);
        this.startPayWebView = (WebView) this.findViewById(R.id.web_start_pay_webview);
        this.rechargeWebView = (WebView) this.findViewById(R.id.web_recharge_webview);

        this.setupRechargeWebView();

        this.setupStartPayWebView();
    }

    /**
     * Wires the login listener, the back button and both web clients. The recharge client keeps
     * navigation tied to the shop page, and the start-pay client routes every link through
     * handleUrlLoading.
     */
    private void initListeners() {
        ApiClient.setLoginStateListener(this.sessionListener);
        this.toolbarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.rechargeClient.setListener(new CustomWebClient.WebClientListener() {
            @Override
            public void onInterceptRequest(WebView view, WebResourceRequest request) {}
            @Override
            public void onKeyEvent(WebView view, KeyEvent event) {}
            @Override
            public void onPageCommitVisible(WebView view, String url) {}
            @Override
            public boolean onUrlLoading(WebView view, String url) {
                // only the shop's own pages are given the bridge; any other site opens outside the app
                loadOnlyFromHost(view, url, "www.shopfront.example");
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
                // Every completed load, including a reload after a login change, queues action 1,
                // so the page always gets init data that matches the current user.
                postAction(1, "");
            }
        });

        this.startPayClient.setListener(new CustomWebClient.WebClientListener() {
            @Override
            public void onInterceptRequest(WebView view, WebResourceRequest request) {}
            @Override
            public void onKeyEvent(WebView view, KeyEvent event) {}
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {}
            @Override
            public void onPageCommitVisible(WebView view, String url) {}
            @Override
            public boolean onUrlLoading(WebView view, String url) {
                return handleUrlLoading(view, url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // When a page from the pay API host finishes loading, script clicks its
                // continue_pay element, which moves the checkout on without a tap from the user.
                if (!TextUtils.isEmpty(url) && url.startsWith("http://api.wiipay.cn/")) {
                    startPayWebView.loadUrl("javascript:document.querySelector('#continue_pay').click()");
                }
            }
        });
    }

    /**
     * Several settings are set twice, and the later call wins: cache mode ends as LOAD_DEFAULT,
     * built-in zoom is off, and wide viewport and overview mode are off. The user agent gets the
     * app version name appended. The JsBridge is exposed to page script under the name
     * enfiAndroid, which is how page messages reach sendAndroidMessage.
     */
    private void setupRechargeWebView() {
        WebSettings webSettings = this.rechargeWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setTextZoom(100);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the web content follows whether the app build is debuggable.
            this.rechargeWebView.setWebContentsDebuggingEnabled(AppInfo.isDebuggable(this));
        }
        String old = webSettings.getUserAgentString();
        webSettings.setUserAgentString(old + " shopfront-android/" + AppInfo.getVersionName(this));
        this.rechargeWebView.addJavascriptInterface(new JsBridge(this), "enfiAndroid");
        // Drives the progress bar from load progress; onPageStarted and onPageFinished in the
        // recharge client show and hide it.
        this.rechargeWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        this.rechargeWebView.setWebViewClient(this.rechargeClient);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allows cookies from other sites inside this view; the call exists only from Lollipop
            // on.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.rechargeWebView, true);
        }
    }

    /**
     * Uses the same settings as the recharge view but attaches no JsBridge and no chrome client.
     * Pages loaded here therefore cannot post messages to the app and do not move the progress
     * bar.
     */
    private void setupStartPayWebView() {
        WebSettings webSettings = this.startPayWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setTextZoom(100);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.startPayWebView.setWebContentsDebuggingEnabled(AppInfo.isDebuggable(this));
        }
        String old = webSettings.getUserAgentString();
        webSettings.setUserAgentString(old + " shopfront-android/" + AppInfo.getVersionName(this));
        this.startPayWebView.setWebViewClient(this.startPayClient);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.startPayWebView, true);
        }
    }

    /**
     * Called from the login listener; it only records the change, and the reload itself waits for
     * onResume.
     */
    private void markAccountChanged() {
        this.userSession = ApiClient.getCurrentUser();
        needRefresh = true;
    }

    /**
     * Runs as action 1. It needs a token and a hashed device id; without either it shows a toast
     * and sends nothing. Otherwise it fetches the paid package list and calls the page's
     * receiveAndroidMsg on channel buy-page-init. Example: for a temporary user whose list comes
     * back as ["a","b"], data holds platform android, the token, userType temp and rechargeRecords
     * ["a","b"].
     */
    private void sendInitDataToPage() {
        try {
            JSONObject message = new JSONObject();
            message.put("channel", "buy-page-init");
            JSONObject data = new JSONObject();
            data.put("platform", "android");

            String[] res = null;
            DeviceId deviceInfo = ApiClient.getDeviceInfo();
            // The token is checked before the device id, so a logged-out user sees only the login
            // toast.
            if (this.userSession == null || TextUtils.isEmpty(this.userSession.getToken())) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(WXPayEntryActivity.this, "请登录", Toast.LENGTH_LONG);
                    }
                });
                return;
            }
            if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.getHashedId())) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(WXPayEntryActivity.this, "请保证设备已经登录", Toast.LENGTH_LONG);
                    }
                });
                return;
            }

            data.put("enfi_token", this.userSession.getToken());
            // userType tells the page whether the token belongs to a temporary account.
            if (this.userSession.isTemporary()) {
                data.put("userType", "temp");
            } else {
                data.put("userType", "user");
            }

            // A null or unsuccessful response is not treated as an error here: res stays null and
            // the page gets an empty rechargeRecords array.
            Response response = ApiClient.getPaidPackages(this.userSession.getToken(), deviceInfo.getHashedId());
            if (response != null && response.isSuccessful()) {
                try {
                    String resJson = response.body().string();
                    JSONObject js = new JSONObject(resJson);
                    // A missing code or data key throws into the catch below, which shows a toast
                    // and returns without sending. A non-zero code instead leaves res null, so the
                    // page still gets an empty list.
                    int code = js.getInt("code");
                    JSONArray datas = js.getJSONArray("data");
                    if (code == 0 && datas != null) {
                        int len = datas.length();
                        res = new String[len];
                        for (int i = 0; i < len; i++) {
                            res[i] = datas.getString(i);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(WXPayEntryActivity.this, "获取支付记录失败", Toast.LENGTH_LONG);
                        }
                    });
                    return;
                }
            }

            JSONArray array = new JSONArray();
            if (res != null) {
                int len = res.length;
                for (int i = 0; i < len; i++) {
                    array.put(res[i]);
                }
            }
            data.put("rechargeRecords", array);
            message.put("data", data);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The JSON object's text is placed directly into the script call as the
                    // argument literal.
                    rechargeWebView.loadUrl("javascript:receiveAndroidMsg(" + message + ")");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Action 4: opens the app login screen. If the user logs in there, the login listener marks
     * the page for a reload on return.
     */
    private void openLoginPage() {
        Intent intent = new Intent(this, FormalLogInInterfaceActivity.class);
        startActivity(intent);
    }

    /**
     * Action 3: the payload is only parsed as JSON. A parse failure is logged, and in either case
     * the loading dialog is closed.
     */
    private void onPageLoaded(String data) {
        try {
            JSONObject json = new JSONObject(data);

        } catch (Exception e) {
            e.printStackTrace();
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Tells the page about a finished purchase by sending orderName on channel
     * buy-page-add-recharge-records. With a null orderName, put removes the data key, so the
     * message carries only the channel.
     */
    private void pushRechargeRecords() {
        try {
            JSONObject message = new JSONObject();
            message.put("channel", "buy-page-add-recharge-records");
            message.put("data", this.orderName);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rechargeWebView.loadUrl("javascript:receiveAndroidMsg(" + message + ")");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(WXPayEntryActivity.this, "更新支付界面失败", Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Action 5: expects data.name and data.plan, where plan holds discountPrice, theme and name.
     * Example: data {name: N, plan: {theme: T, name: P, discountPrice: 9.9}} sets orderName to N
     * and selectedPlan to BuyPackage(T, P, 9.9, null). Any missing key throws, and both fields are
     * reset so an earlier plan is not reused.
     */
    private void parseSelectedPlan(String data) {
        try {
            JSONObject json = new JSONObject(data);
            JSONObject plan = json.getJSONObject("data");
            JSONObject buyPackage = plan.getJSONObject("plan");
            double price = buyPackage.getDouble("discountPrice");
            String theme = buyPackage.getString("theme");
            String planName = buyPackage.getString("name");
            this.orderName = plan.getString("name");
            this.selectedPlan = new BuyPackage(theme, planName, price, null);
        } catch (Exception e) {
            e.printStackTrace();
            this.orderName = null;
            this.selectedPlan = null;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(WXPayEntryActivity.this, "选择套餐失败", Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Action 6: the whole data field is the pay type string that is later sent with the status
     * query. On failure payType stays null, which makes queryOrderStatus stop with a toast.
     */
    private void parsePayType(String data) {
        try {
            JSONObject json = new JSONObject(data);
            this.payType = json.getString("data");
        } catch (Exception e) {
            e.printStackTrace();
            this.payType = null;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(WXPayEntryActivity.this, "选择支付方式失败", Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Action 7, sent when the page's submit button is tapped. It clears the previous result and
     * plan, reports the submit, and shows the launching dialog. That dialog stays up until the
     * order response, a failure message or a payment link closes it.
     */
    private void launchPayApp() {
        this.payResult = null;
        this.selectedPlan = null;
        ZhugeEventReporter.reportSubmitBuy(MyApplication.getContext(), this.payType, this.selectedPlan);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog("正在启动支付APP");
            }
        });
    }

    /**
     * Action 8: reads data.url and data.outTradeNo and loads the url into startPayWebView, whose
     * client then passes any payment-app link to handleUrlLoading. If either key is missing or the
     * message cannot be parsed, the loading dialog is closed and a failure toast is shown.
     */
    private void handleOrderResponse(String data) {
        this.payResult = null;
        try {
            JSONObject json = new JSONObject(data);
            final JSONObject order = json.getJSONObject("data");
            if (order == null || !order.has("url") || !order.has("outTradeNo")) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        ToastUtil.showToast(WXPayEntryActivity.this, "启动支付APP失败", Toast.LENGTH_LONG);
                    }
                });
                return;
            }
            final String url = order.getString("url");
            this.outTradeNo = order.getString("outTradeNo");

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Order URLs on the tenpay host are loaded with a Referer header that names
                    // the shop site; all other URLs load without extra headers.
                    if (url.startsWith("https://wx.tenpay.com")) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("Referer","http://www.shopfront.example");
                        startPayWebView.loadUrl(url, map);
                    } else {
                        startPayWebView.loadUrl(url);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    ToastUtil.showToast(WXPayEntryActivity.this, "启动支付APP失败", Toast.LENGTH_LONG);
                }
            });
            return;
        }

    }

    /**
     * Action 17: redeeming changes the user's traffic, so the quota is refreshed before the
     * success dialog appears.
     */
    private void onRedeemSuccess(String data) {
        this.refreshUserQuota();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                showResultDialog("兑换成功");
            }
        });
    }

    /**
     * Action 9: drops the pending result and plan, reports the failure, and replaces the loading
     * dialog with a toast.
     */
    private void onCreateOrderFailed() {
        this.payResult = null;
        this.selectedPlan = null;
        ZhugeEventReporter.reportCreateOrderFail(MyApplication.getContext());
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                ToastUtil.showToast(WXPayEntryActivity.this, "获取支付订单失败", Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Action 16, run after returning from a payment app or when the user taps has-paid in the
     * notice dialog. The loading dialog is shown first, and every early exit closes it. The method
     * needs a token, a hashed device id, outTradeNo and payType, checked in that order, and each
     * missing item ends the query with its own toast.
     */
    private void queryOrderStatus() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog("正在查询订单支付情况");
            }
        });
        if (this.userSession == null || TextUtils.isEmpty(this.userSession.getToken())) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    ToastUtil.showToast(WXPayEntryActivity.this, "请先登录", Toast.LENGTH_LONG);
                }
            });
            return;
        }

        DeviceId deviceInfo = ApiClient.getDeviceInfo();
        if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.getHashedId())) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    ToastUtil.showToast(WXPayEntryActivity.this, "请确保已经登录设备", Toast.LENGTH_LONG);
                }
            });
            return;
        }

        if (TextUtils.isEmpty(this.outTradeNo)) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    ToastUtil.showToast(WXPayEntryActivity.this, "订单号为空", Toast.LENGTH_LONG);
                }
            });
            return;
        }

        if (TextUtils.isEmpty(payType)) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    ToastUtil.showToast(WXPayEntryActivity.this, "支付方式为空", Toast.LENGTH_LONG);
                }
            });
            return;
        }

        // A null or unsuccessful response counts as a network failure and is recorded on payResult
        // as internet error.
        Response response = ApiClient.queryOrderStatus(this.userSession.getToken(), deviceInfo.getHashedId(), this.outTradeNo, this.payType);
        if (response != null && response.isSuccessful()) {
            try {
                String resJson = response.body().string();
                JSONObject res = new JSONObject(resJson);
                int code = res.getInt("code");

                String alarmText = null;
                String message = null;
                if (res.has("message")) {
                    message = res.getString("message");
                }

                // Maps the server code to a reason text. Unknown codes keep their number: for
                // example, code 10200 becomes the status-code prefix followed by 10200.
                switch (code) {
                    case 0:
                        alarmText = "支付成功";
                        break;
                    case 10122:
                        alarmText = "kj 支付查询失败";
                        break;
                    case 10123:
                        alarmText = "kj 支付未完成";
                        break;
                    case 10124:
                        alarmText = "kj 未支付";
                        break;
                    case 10125:
                        alarmText = "kj 支付失败";
                        break;
                    case 10126:
                        alarmText = "kj 支付冻结";
                        break;
                    case 10127:
                        alarmText = "kj 支付异常";
                        break;
                    case 10128:
                        alarmText = "kj 支付驳回";
                        break;
                    case 10129:
                        alarmText = "kj 支付关闭";
                        break;
                    case 10134:
                        alarmText = "设备ID不存在";
                        break;
                    case 10021:
                        alarmText = "查询订单状态失败";
                        break;
                    default:
                        alarmText = "支付状态码: " + code;
                        break;
                }
                // On success the page is told first, then a fixed three-second wait runs before
                // the quota refresh, and only after that does the success dialog replace the
                // loading dialog.
                if (code == 0) {
                    ZhugeEventReporter.reportPaySuccess(MyApplication.getContext(), this.payType, this.outTradeNo, this.selectedPlan);
                    this.pushRechargeRecords();
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.refreshUserQuota();
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            showResultDialog("支付成功");
                        }
                    });

                } else {
                    // One PayOrder gathers the reasons for a pending result. The first failure
                    // creates it with setReason, and later queries call updateReason on it until
                    // the feedback dialog reports and clears it.
                    if (this.payResult == null) {
                        this.payResult = new PayOrder(this.outTradeNo);
                        this.payResult.setReason(alarmText);
                    } else {
                        this.payResult.updateReason(alarmText);
                    }
                    this.showPayFeedback();
                }

            } catch (Exception e) {
                // A body that cannot be parsed is handled like any other failure: the reason is
                // recorded and the feedback dialog is offered.
                e.printStackTrace();
                if (this.payResult == null) {
                    this.payResult = new PayOrder(this.outTradeNo);
                    this.payResult.setReason("Parsing response failed");
                } else {
                    this.payResult.updateReason("Parsing response failed");
                }
                this.showPayFeedback();
            }
        } else {
            if (this.payResult == null) {
                this.payResult = new PayOrder(this.outTradeNo);
                this.payResult.setReason("internet error");
            } else {
                this.payResult.updateReason("internet error");
            }
            this.showPayFeedback();
        }
    }

    /**
     * Fetches the traffic packages and stores them through ApiClient.setTrafficPackages; the data
     * field arrives as a JSON string and is parsed a second time. Only entries with quantity,
     * usedQuantity and expire are kept: for example, [{quantity:100, usedQuantity:40, expire:E},
     * {quantity:50}] stores one TrafficPackage(100, 40, E). Without a token, on a null response,
     * or on a failure before packages is read, a toast is shown.
     */
    private void refreshUserQuota() {
        boolean success = false;
        if (this.userSession != null && !TextUtils.isEmpty(this.userSession.getToken())) {
            Response response = ApiClient.getTraffic(this.userSession.getToken());
            if (response != null) {
                try {
                    String resJson = response.body().string();
                    JSONObject res = new JSONObject(resJson);
                    int code = res.getInt("code");
                    String trafficJson = res.getString("data");
                    if (code == 0 && !TextUtils.isEmpty(trafficJson)) {
                        JSONObject data = new JSONObject(trafficJson);
                        JSONArray arrays = data.getJSONArray("packages");
                        ArrayList<TrafficPackage> ladders = new ArrayList<TrafficPackage>();
                        if (arrays != null) {
                            // once the package list is read, a failing entry no longer shows the failure toast
                            success = true;
                            int length = arrays.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject ladder = arrays.getJSONObject(i);
                                if (ladder != null && ladder.has("quantity")
                                        && ladder.has("usedQuantity") && ladder.has("expire")) {
                                    long quantity = ladder.getLong("quantity");
                                    long usedQuantity = ladder.getLong("usedQuantity");
                                    long expire = ladder.getLong("expire");
                                    ladders.add(new TrafficPackage(quantity, usedQuantity, expire));
                                }
                            }
                        }
                        // Runs whenever code is 0 and data is not empty, so an empty package list
                        // replaces the stored one.
                        ApiClient.setTrafficPackages(ladders);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(WXPayEntryActivity.this, "刷新用户流量失败", Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Because showNoticeDialog returns early while a notice is already open, repeated failed
     * queries leave the one open dialog in place. Meanwhile the loading dialog shown by each query
     * is still closed 300 ms later through handler.
     */
    private void showPayFeedback() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                }, 300);
                showNoticeDialog("");
            }
        });
    }

    /**
     * Public because the start-pay client calls it for every navigation. It always returns true,
     * so the WebView never navigates on its own. Payment-app schemes start an external activity,
     * http and https links are loaded explicitly into the same view, and every other scheme is
     * dropped.
     */
    public boolean handleUrlLoading(WebView view, String url) {
        if (url.startsWith("alipays:") || url.startsWith("alipay")) {
            // 启动支付宝支付
            WXPayEntryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    // The start-pay view is blanked before the hand-off, so the checkout page does
                    // not stay loaded behind the external app.
                    clearWebView();
                }
            });

            try {
                // startActivity throws when nothing on the device handles the scheme. The catch
                // then offers a download page, and payAppLaunched stays false, so onResume runs no
                // query.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                payAppLaunched = true;
            } catch (Exception e) {
                payAppLaunched = false;
                final Activity activity = WXPayEntryActivity.this;
                new AlertDialog.Builder(this)
                        .setMessage("未检测到支付宝客户端，请安装后重试。")
                        .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                            }
                        }).setNegativeButton("取消", null).show();
            }

            if (payAppLaunched) {
                // The open-pay-app event is reported only when the intent actually started.
                ZhugeEventReporter.reportOpenPayApp(MyApplication.getContext());
            }
            return true;

        } else if (url.startsWith("weixin://wap/pay?")) {
            // 启动微信支付
            WXPayEntryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    clearWebView();
                }
            });

            // Same handling as the alipay branch, with the intent built step by step; the flag set
            // after startActivity is what makes onResume query the order.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                startActivity(intent);
                payAppLaunched = true;
            } catch (Exception e) {
                e.printStackTrace();
                payAppLaunched = false;
                final Activity activity = WXPayEntryActivity.this;
                new AlertDialog.Builder(this)
                    .setMessage("未检测到微信客户端，请安装后重试。")
                    .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri weixinUrl = Uri.parse("https://weixin.qq.com/");
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, weixinUrl));
                        }
                    }).setNegativeButton("取消", null).show();
            }

            if (payAppLaunched) {
                ZhugeEventReporter.reportOpenPayApp(MyApplication.getContext());
            }
            return true;

        } else if (url.startsWith("http") || url.startsWith("https")) {
            // 其他 WEB 链接
            view.loadUrl(url);
            return true;

        } else {
            return true;
        }
    }

    /**
     * Empties the start-pay view and drops its history; exceptions are only logged, so the payment
     * hand-off still goes ahead.
     */
    private void clearWebView() {
        try {
            this.startPayWebView.loadData("", "", "");
            this.startPayWebView.clearHistory();
            this.startPayWebView.loadUrl("\"about:blank\"");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new ActionRunnable is built for each call, so queued actions never share their action code
     * or data.
     */
    private void postAction(int action, String data) {
        this.taskExecutor.execute(new ActionRunnable(this).configure(action, data));
    }

    /**
     * Does nothing while the activity is finishing. Any current loading dialog is closed first, so
     * loadingDialog tracks at most one. The dialog cannot be cancelled by the user; only
     * dismissLoadingDialog closes it.
     */
    private void showLoadingDialog(String message) {
        if (isFinishing()) {
            return;
        }
        this.dismissLoadingDialog();
        try {
            this.loadingDialog = new LoadingDialog(this, message);
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.setCanceledOnTouchOutside(false);
            this.loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no dialog open it only resets the field; dismissal errors are logged, and the field is
     * cleared either way.
     */
    private void dismissLoadingDialog() {
        if (isFinishing()) {
            return;
        }
        try {
            if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
                this.loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.loadingDialog = null;
    }

    /**
     * Same pattern as the loading dialog, used for the success dialog, which the user also cannot
     * cancel.
     */
    private void showResultDialog(String message) {
        if (isFinishing()) {
            return;
        }
        this.dismissResultDialog();
        try {
            this.resultDialog = new PaySucceedDialog(this, message);
            this.resultDialog.setCancelable(false);
            this.resultDialog.setCanceledOnTouchOutside(false);
            this.resultDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissResultDialog() {
        if (isFinishing()) {
            return;
        }
        try {
            if (this.resultDialog != null && this.resultDialog.isShowing()) {
                this.resultDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.resultDialog = null;
    }

    /**
     * Unlike the other show methods, this keeps an open notice dialog instead of replacing it. In
     * its listener, has-paid queues another status query, problem reports payResult and opens the
     * feedback screen, and close reports payResult. Reporting clears payResult, so the next
     * failure starts a new PayOrder.
     */
    private void showNoticeDialog(String message) {
        if (isFinishing()) {
            return;
        }
        if (this.noticeDialog != null && this.noticeDialog.isShowing()) {
            return;
        }
        try {
            this.noticeDialog = new PayFeedbackDialog(this);
            this.noticeDialog.setCancelable(false);
            this.noticeDialog.setCanceledOnTouchOutside(false);
            this.noticeDialog.setListener(new PayFeedbackDialog.PayFeedbackListener() {
                @Override
                public void onHasPaid() {
                    postAction(16, "");
                }

                @Override
                public void onHasProblem() {
                    noticeDialog.dismiss();
                    if (payResult != null) {
                        ZhugeEventReporter.reportPayMessage(MyApplication.getContext(), payType, payResult, selectedPlan);
                        payResult = null;
                    }
                    startActivity(new Intent(WXPayEntryActivity.this, FeedBackActivity.class));
                }

                @Override
                public void onClose() {
                    if (payResult != null) {
                        ZhugeEventReporter.reportPayMessage(MyApplication.getContext(), payType, payResult, selectedPlan);
                        payResult = null;
                    }
                }
            });
            this.noticeDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissNoticeDialog() {
        if (isFinishing()) {
            return;
        }
        try {
            if (this.noticeDialog != null && this.noticeDialog.isShowing()) {
                this.noticeDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.noticeDialog = null;
    }

    private void doNothing() {

    }

    public void onWeiXinClick(View view) {}

    /**
     * Receives JSON strings from page script. The channel field picks the action code, and the
     * whole raw message is passed on, so each handler parses it again. Unknown channels are
     * ignored, and a malformed message is only logged.
     */
    public class JsBridge {

        /**
         * Held weakly so the bridge object does not keep the activity alive; once the activity is
         * collected, incoming messages do nothing.
         */
        private WeakReference<WXPayEntryActivity> activityRef = null;

        public JsBridge(WXPayEntryActivity activity) {
            activityRef = new WeakReference<WXPayEntryActivity>(activity);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void sendAndroidMessage(String message) {
            try {
                JSONObject json = new JSONObject(message);
                // Channel to action code: adjust-height 2, is-loaded 3, call-app-login 4,
                // selected-plan 5, pay-type 6, click-submit 7, submit-pay-res 8,
                // create-buy-order-fail 9, use-redeem-succ 17.
                if ("buy-page-adjust-height".equals(json.getString("channel"))) {
                    if (activityRef.get() != null) {
                        activityRef.get().postAction(2, message);
                    }
                } else if ("buy-page-is-loaded".equals(json.getString("channel"))) {
                    if (activityRef.get() != null) {
                        activityRef.get().postAction(3, message);
                    }
                } else if ("buy-page-call-app-login".equals(json.getString("channel"))) {
                    if (activityRef.get() != null) {
                        activityRef.get().postAction(4, message);
                    }
                } else if ("buy-page-selected-plan".equals(json.getString("channel"))) {
                    if (activityRef.get() != null) {
                        activityRef.get().postAction(5, message);
                    }
                } else if ("buy-page-pay-type".equals(json.getString("channel"))) {
                    if (activityRef.get() != null) {
                        activityRef.get().postAction(6, message);
                    }
                } else if ("buy-page-click-submit".equals(json.getString("channel"))) {
                    if (activityRef.get() != null) {
                        activityRef.get().postAction(7, message);
                    }
                } else if ("buy-page-submit-pay-res".equals(json.getString("channel"))) {
                    if (activityRef.get() != null) {
                        activityRef.get().postAction(8, message);
                    }
                } else if ("create-buy-order-fail".equals(json.getString("channel"))) {
                    if (activityRef.get() != null) {
                        activityRef.get().postAction(9, message);
                    }
                } else if ("buy-page-use-redeem-succ".equals(json.getString("channel"))) {
                    if (activityRef.get() != null) {
                        activityRef.get().postAction(17, message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Carries one action code and its raw message to the activity. Codes 1 and 16 come from the
     * activity itself and the rest from JsBridge; code 2 maps to a method with an empty body, and
     * unknown codes fall through.
     */
    private class ActionRunnable implements Runnable {
        private WeakReference<WXPayEntryActivity> activityRef = null;

        private int action = 0;
        private String data = null;

        public ActionRunnable(WXPayEntryActivity activity) {
            this.activityRef = new WeakReference<WXPayEntryActivity>(activity);
        }

        @Override
        public void run() {
            // If the activity has been collected, the task ends without doing anything.
            if (this.activityRef.get() != null) {
                switch (this.action) {
                    case 1:
                        this.activityRef.get().sendInitDataToPage();
                        break;
                    case 16:
                        this.activityRef.get().queryOrderStatus();
                        break;
                    case 2:
                        this.activityRef.get().doNothing();
                        break;
                    case 3:
                        this.activityRef.get().onPageLoaded(this.data);
                        break;
                    case 4:
                        this.activityRef.get().openLoginPage();
                        break;
                    case 5:
                        this.activityRef.get().parseSelectedPlan(this.data);
                        break;
                    case 6:
                        this.activityRef.get().parsePayType(this.data);
                        break;
                    case 7:
                        this.activityRef.get().launchPayApp();
                        break;
                    case 8:
                        this.activityRef.get().handleOrderResponse(this.data);
                        break;
                    case 9:
                        this.activityRef.get().onCreateOrderFailed();
                        break;
                    case 17:
                        this.activityRef.get().onRedeemSuccess(this.data);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Returns this so postAction can build and queue the runnable in one expression.
         */
        public ActionRunnable configure(int action, String data) {
            this.action = action;
            this.data = data;
            return this;
        }
    }

}
