/*
 * Builds the settings screen: going back, feedback, about, a toggle between online and local
 * parsing, and logging out of the signed-in account. All setup waits for onPermissionsGranted,
 * which starts and binds DownloadService, opens the "parse_type" preferences, finds the views and
 * wires the click handlers. Confirming logout hands a task to a single-thread executor, and
 * switchToTempAccount does the network work there. It logs in a temporary account for this device
 * and fetches points, traffic packages and exchange rates with the new token, storing each in
 * ApiClient. It then sets the bound service's download speed limit, posts UI updates back with
 * runOnUiThread and finishes the screen on success.
 */
package com.pellavo.mobile.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.R;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.ApiResult;
import com.pellavo.mobile.account.ExchangeRate;
import com.pellavo.mobile.account.PointInfo;
import com.pellavo.mobile.account.TrafficPackage;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.app.ZhugeEventReporter;
import com.pellavo.mobile.concurrent.SerialThreadPool;
import com.pellavo.mobile.service.DownloadService;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.device.DeviceId;
import com.pellavo.mobile.widget.dialog.ConfirmDialog;
import com.pellavo.mobile.widget.dialog.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends BasePermissionActivity {

    private static final String TAG = "SettingsActivity";
    private LinearLayout backLayout = null;
    private RelativeLayout feedbackLayout = null;
    private RelativeLayout setParseLayout = null;
    private RelativeLayout aboutLayout = null;
    private LinearLayout logoutLayout = null;

    private TextView parseModeText = null;

    /**
     * Holds the logout confirmation dialog that is showing, if any; showLogoutConfirm replaces it
     * and dismissLogoutConfirm clears it.
     */
    private ConfirmDialog confirmDialog = null;
    private LoadingDialog loadingDialog = null;
    /**
     * Built with one thread, so repeated logout confirmations queue and run their account switches
     * one after another.
     */
    private SerialThreadPool taskExecutor = null;
    /**
     * A single instance, created once, that is reused for every logout confirmation.
     */
    private SwitchAccountTask switchAccountTask = null;

    /**
     * Stays null until the service connection callback delivers the binder, so code that sets
     * speed limits checks it for null first.
     */
    private DownloadService downloadService = null;
    private ActivityServiceConnection serviceConnection = null;

    private Handler handler = null;

    private SharedPreferences prefs = null;
    /**
     * Mirrors the "online_parse" preference; it defaults to true when the key has never been
     * written.
     */
    private boolean onlineParse = true;
    private SharedPreferences.Editor prefsEditor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeEnabled(true);
        setContentView(R.layout.activity_settings_layout);
        // Views, the handler, the executor and the preferences are all set up in
        // onPermissionsGranted, so until that runs, fields such as logoutLayout stay null.
        checkPermissions();
    }

    @Override
    protected void onPermissionsGranted() {
        serviceConnection = new ActivityServiceConnection(this);
        // From Android O (API 26) on, a service started from the app must be started as a
        // foreground service; older versions use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, DownloadService.class));
        } else {
            startService(new Intent(this, DownloadService.class));
        }
        // The service is both started and bound, so it can outlive this screen's binding; the
        // binder reaches bindDownloadService through the connection.
        bindService(new Intent(this, DownloadService.class), serviceConnection, BIND_AUTO_CREATE);

        taskExecutor = new SerialThreadPool(1);
        switchAccountTask = new SwitchAccountTask(this);

        handler = new Handler();

        prefs = getSharedPreferences("parse_type", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        onlineParse = prefs.getBoolean("online_parse", true);

        findViews();
        setListeners();
        // The label names the mode the tap would switch to, so online parsing shows the
        // local-parse text and local parsing shows the online text.
        parseModeText.setText(onlineParse ? "设置为本地解析" : "设置为在线解析");
        // A login state of 1 shows the logout row; any other value hides and disables it.
        refreshLogoutVisibility();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        // unbindService can throw when nothing was bound, for example when permissions were never
        // granted and serviceConnection is still null, so the error is caught and only printed.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        downloadService = null;
        serviceConnection = null;
        super.onDestroy();
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.toolbar_left_iv_layout);
        feedbackLayout = (RelativeLayout) findViewById(R.id.feedback_layout);
        setParseLayout = (RelativeLayout) findViewById(R.id.set_parse_layout);
        parseModeText = (TextView) findViewById(R.id.set_parse_tv);
        aboutLayout = (RelativeLayout) findViewById(R.id.about_layout);
        logoutLayout = (LinearLayout) findViewById(R.id.logout_layout);
    }

    private void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, FeedBackActivity.class);
                startActivity(intent);
            }
        });
        setParseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleParseMode();
            }
        });
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutConfirm("确定退出登录？");
            }
        });
    }

    private void refreshLogoutVisibility() {
        setLogoutVisible(ApiClient.getLoginState() == 1);
    }

    /**
     * Flips the stored parse mode, then shows a loading dialog for a fixed 500 ms as feedback.
     */
    private void toggleParseMode() {
        showLoading("切换解析方式中...");
        // commit writes synchronously, so the read that follows already sees the new value;
        // starting from true, it stores false, reads false and shows the online-parse label.
        prefsEditor.putBoolean("online_parse", !onlineParse);
        prefsEditor.commit();
        onlineParse = prefs.getBoolean("online_parse", true);
        parseModeText.setText(onlineParse ? "设置为本地解析" : "设置为在线解析");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        }, 500);
    }

    /**
     * Hiding uses GONE, so the row takes no space and is disabled too; the null check lets this
     * run before the views are found.
     */
    public void setLogoutVisible(boolean visible) {
        if (logoutLayout != null) {
            if (visible) {
                logoutLayout.setVisibility(View.VISIBLE);
                logoutLayout.setEnabled(true);
            } else {
                logoutLayout.setVisibility(View.GONE);
                logoutLayout.setEnabled(false);
            }
        }
    }

    /**
     * Does nothing once the activity is finishing; otherwise any dialog already showing is
     * dismissed first, so only one loading dialog exists at a time.
     */
    private void showLoading(String hint) {
        if (this.isFinishing()) {
            return;
        }
        this.dismissProgress();
        try {
            loadingDialog = new LoadingDialog(this, hint);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reference is cleared even when dismiss throws, so later calls start fresh.
     */
    private void dismissProgress() {
        if (this.isFinishing()) {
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

    /**
     * The dialog can't be cancelled by back or outside touches, so it closes only through its own
     * buttons; confirming runs the account switch on the executor.
     */
    private void showLogoutConfirm(String content) {
        if (this.isFinishing()) {
            return;
        }
        this.dismissLogoutConfirm();
        try {
            confirmDialog = new ConfirmDialog(this, content, "", new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    taskExecutor.execute(switchAccountTask);
                }
            });
            confirmDialog.setCancelable(false);
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLogoutConfirm() {
        if (this.isFinishing()) {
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
     * Runs on the executor thread and blocks on network calls, so every UI change inside it goes
     * through runOnUiThread.
     */
    private void switchToTempAccount() {
        boolean success = false;
        boolean trafficFetched = false;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading("正在切换至临时账号");
            }
        });
        // The same device info is sent to the temporary login and later supplies the hashed id for
        // the new UserAccount.
        DeviceId deviceInfo = ApiClient.getDeviceInfo();
        ApiResult loginResult = ApiClient.tempLogin(deviceInfo);
        // A null response means the request itself failed, and its error text goes to the event
        // reporter; a response that isn't successful falls through with success still false.
        if (loginResult.getResponse() != null) {
            Response response = loginResult.getResponse();
            if (response.isSuccessful()) {
                try {
                    String json = null;
                    json = response.body().string();
                    JSONObject jsonObj = new JSONObject(json);
                    // The "data" field is read as a string and parsed again, so it must be a JSON
                    // object or a string that holds one; a missing key throws into the catch
                    // below.
                    String resultData = jsonObj.getString("data");
                    JSONObject jsonData = new JSONObject(resultData);
                    String token = jsonData.getString("token");
                    // A non-empty token alone counts as success, even when the three fetches that
                    // follow fail.
                    if (!TextUtils.isEmpty(token)) {
                        success = true;
                        // Clears the saved user with null values before the temporary account is
                        // installed below.
                        ApiClient.saveUser(MyApplication.getAppContext(), null, null, null);
                        ZhugeEventReporter.reportLogout(MyApplication.getAppContext());
                        ZhugeEventReporter.setUserType(MyApplication.getAppContext(), "TEMP");

                        // All three fetches always run, since each call is assigned before the
                        // check; trafficFetched records the traffic result for the speed-limit
                        // step after the try.
                        boolean pointResult = fetchPointInfo(token);
                        boolean trafficResult = trafficFetched = fetchTrafficPackages(token);
                        boolean rateResult = fetchExchangeRate(token);

                        // One toast covers any combination of failed fetches.
                        if (!pointResult || !trafficResult || !rateResult) {
                            this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(SettingsActivity.this, "获取积分流量失败", Toast.LENGTH_LONG);
                                }
                            });
                        }
                        // The account uses the hashed device id and the new token; it is set only
                        // on the success path.
                        UserAccount account = new UserAccount(deviceInfo.getHashedId(), token, "", true);
                        ApiClient.setCurrentUser(account);
                    } else {
                        // An empty token is reported as a logout failure, and success stays false.
                        ZhugeEventReporter.reportLogoutFailed(MyApplication.getAppContext(), "token is " + token);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ZhugeEventReporter.reportLogoutFailed(MyApplication.getAppContext(), e.getMessage());
                }
            }
        } else {
            ZhugeEventReporter.reportLogoutFailed(MyApplication.getAppContext(), loginResult.getError());
        }
        // the traffic fetch sets the limit from the account's traffic; without it the slow speed applies
        if (success && !trafficFetched) {
            if (downloadService != null) {
                downloadService.setSpeedLimit(120);
            }
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final boolean finalSuccess = success;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!finalSuccess) {
                    ToastUtil.showToast(SettingsActivity.this, "退出正式账号登录失败", Toast.LENGTH_LONG);
                }
                // The logout row is recomputed from the login state after the switch, whatever the
                // outcome.
                setLogoutVisible(ApiClient.getLoginState() == 1);
                dismissProgress();
            }
        });
        // finish is called only on success; on failure the screen stays open with the failure
        // toast.
        if (success) {
            finish();
        }
    }

    /**
     * Returns true only when the response is successful, "code" is 0, "data" is non-empty and all
     * three point fields are present; any parse error returns false.
     */
    private boolean fetchPointInfo(String token) {
        boolean result = false;
        Response response = ApiClient.getUserInfo(token);
        if (response != null && response.isSuccessful()) {
            try {
                String infoStr = response.body().string();
                JSONObject infoObj = new JSONObject(infoStr);
                int code = infoObj.getInt("code");
                String data = infoObj.getString("data");
                if (code == 0 && !TextUtils.isEmpty(data)) {
                    JSONObject dataObj = new JSONObject(data);
                    // All three point fields must be present; otherwise the point info is left
                    // untouched and false is returned.
                    if (dataObj.has("total_point") && dataObj.has("used_point") && dataObj.has("seed_point")) {
                        result = true;
                        long totalPoint = dataObj.getLong("total_point");
                        long usedPoint = dataObj.getLong("used_point");
                        long seedPoint = dataObj.getLong("seed_point");
                        PointInfo pointInfo = new PointInfo(totalPoint, usedPoint, seedPoint);
                        ApiClient.setPointInfo(pointInfo);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Stores every package that has quantity, usedQuantity and expire, sums what remains of each,
     * and sets the service speed limit from that sum.
     */
    private boolean fetchTrafficPackages(String token) {
        boolean result = false;
        // Starts at 0, so a missing response, a non-zero code or a parse error all leave no
        // remaining traffic.
        long remainingTraffic = 0L;
        Response packageResponse = ApiClient.getTraffic(token);
        if (packageResponse != null) {
            try {
                String listStr = packageResponse.body().string();
                JSONObject listObj = new JSONObject(listStr);
                int code = listObj.getInt("code");
                String data = listObj.getString("data");
                if (code == 0 && !TextUtils.isEmpty(data)) {
                    JSONObject dataObj = new JSONObject(data);
                    // getJSONArray throws when "packages" is missing, which skips storing the list
                    // and leaves the result false.
                    JSONArray packages = dataObj.getJSONArray("packages");
                    ArrayList<TrafficPackage> packageList = new ArrayList<TrafficPackage>();
                    if (packages != null) {
                        // a failure while reading the packages keeps the result
                        result = true;
                        for (int i = 0; i < packages.length(); i++) {
                            JSONObject packageObj = packages.getJSONObject(i);
                            if (packageObj != null) {
                                // A package without all three fields is skipped silently and adds
                                // nothing to the total.
                                if (packageObj.has("quantity")
                                    && packageObj.has("usedQuantity")
                                    && packageObj.has("expire")) {
                                    long quantity = packageObj.getLong("quantity");
                                    long usedQuantity = packageObj.getLong("usedQuantity");
                                    long expireAt = packageObj.getLong("expire");
                                    TrafficPackage trafficPackage = new TrafficPackage(quantity, usedQuantity, expireAt);
                                    packageList.add(trafficPackage);
                                    // Example: packages of 100 with 30 used and 50 with 50 used
                                    // give 70 + 0 = 70, so the limit below becomes 0.
                                    remainingTraffic += quantity - usedQuantity;
                                }
                            }
                        }
                    }
                    // Runs whenever the code is 0 and data is non-empty, even when no package
                    // qualified, in which case an empty list is stored.
                    ApiClient.setTrafficPackages(packageList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // no speed limit while traffic remains
        if (downloadService != null) {
            // This also runs when the fetch failed. In that case remainingTraffic is 0 and the 120 limit
            // applies.
            if (remainingTraffic > 0L) {
                downloadService.setSpeedLimit(0);
            } else {
                downloadService.setSpeedLimit(120);
            }
        }
        return result;
    }

    /**
     * Returns true only when the response is successful and all six fields are present; a missing
     * field or any parse error returns false and leaves the stored rate unchanged.
     */
    private boolean fetchExchangeRate(String token) {
        boolean result = false;
        Response rateResponse = ApiClient.getRate(token);
        if (rateResponse != null && rateResponse.isSuccessful()) {
            try {
                String str = rateResponse.body().string();
                JSONObject rateObj = new JSONObject(str);
                if (rateObj.has("payType")
                        && rateObj.has("fiat2pointPay")
                        && rateObj.has("fiat2pointWithdrawal")
                        && rateObj.has("fiat2pointSeed")
                        && rateObj.has("point2traffic")
                        && rateObj.has("withdrawLimit")) {
                    ArrayList<String> payTypeList = new ArrayList<String>();
                    // "payType" is read as text and parsed as a JSON array, so either a real array
                    // or a string that holds one is accepted.
                    String payTypeStr = rateObj.getString("payType");
                    JSONArray payTypeArray = new JSONArray(payTypeStr);
                    for (int i = 0; i < payTypeArray.length(); i++) {
                        payTypeList.add(payTypeArray.getString(i));
                    }
                    // Each number is read with getInt and then widened to long.
                    long fiat2pointPay = Long.valueOf(rateObj.getInt("fiat2pointPay"));
                    long fiat2pointWithDraw = Long.valueOf(rateObj.getInt("fiat2pointWithdrawal"));
                    long fiat2pointSeed = Long.valueOf(rateObj.getInt("fiat2pointSeed"));
                    long point2traffic = Long.valueOf(rateObj.getInt("point2traffic"));
                    long pointWithDrawLimit = Long.valueOf(rateObj.getInt("withdrawLimit"));
                    ExchangeRate exchangeRate = new ExchangeRate(payTypeList, fiat2pointPay, fiat2pointWithDraw,
                            fiat2pointSeed, point2traffic, pointWithDrawLimit);
                    ApiClient.setExchangeRate(exchangeRate);
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The cast requires the binder to be DownloadService.LocalBinder; another binder type would
     * throw ClassCastException here.
     */
    private void bindDownloadService(IBinder service) {
        DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
        downloadService = binder.getService();
    }

    /**
     * Holds the activity only weakly, so a pending bind callback doesn't keep the activity in
     * memory; if it has been collected, the binder is ignored.
     */
    static class ActivityServiceConnection implements ServiceConnection {

        final WeakReference<SettingsActivity> activityRef;

        public ActivityServiceConnection(SettingsActivity activity) {
            activityRef = new WeakReference<SettingsActivity>(activity);
        }

        @Override
        public void onServiceConnected(final ComponentName name, IBinder service) {
            // Each get() on the weak reference can return null once the activity is collected; the
            // first check only guards the usual case.
            if (activityRef.get() != null) {
                activityRef.get().bindDownloadService(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Holds the activity weakly, so a queued switch doesn't keep the screen alive; if it has been
     * collected, the run does nothing.
     */
    private static class SwitchAccountTask implements Runnable {

        private WeakReference<SettingsActivity> activityRef = null;

        public SwitchAccountTask(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            if (activityRef.get() != null) {
                activityRef.get().switchToTempAccount();
            }
        }
    }
}
