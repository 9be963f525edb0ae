/*
 * Lets a logged-in user trade points for traffic. A seek bar selects a share of remainingPoints,
 * and exchangePoints times pointToTrafficRate gives the byte amount shown. Network calls run one
 * at a time on a single-thread SerialThreadPool through IntegralRefreshTask. On start it refreshes
 * the rate and then the points; on confirm it sends the exchange and then refreshes the points.
 * Worker code changes views only through runOnUiThread, and showPoints resets the selection after
 * every refresh.
 */
package com.pellavo.mobile.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.R;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.ExchangeRate;
import com.pellavo.mobile.account.PointInfo;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.app.ZhugeEventReporter;
import com.pellavo.mobile.concurrent.SerialThreadPool;
import com.pellavo.mobile.util.FileSizeFormatter;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.widget.dialog.LoadingDialog;
import com.pellavo.mobile.widget.view.SwipeRightLinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeActivity extends BasePermissionActivity {

    private static final String TAG = ExchangeActivity.class.getSimpleName();

    private Context context = null;
    private SwipeRightLinearLayout swipeRightHeader = null;
    private SwipeRightLinearLayout swipeRightFooter = null;
    private LinearLayout toolbarLeftLayout = null;
    private TextView leftIntegralText = null;
    private TextView exchangeTrafficText = null;
    private SeekBar integralSeekBar = null;
    private TextView exchangeIntegralText = null;
    private Button confirmButton = null;
    private LoadingDialog loadingDialog = null;

    private SerialThreadPool executor = null;
    /**
     * Used only for the first refresh started by initData; confirm clicks build fresh tasks.
     */
    private IntegralRefreshTask refreshTask = null;

    private UserAccount user = null;
    /**
     * Set to -1 after a failed load; any value of zero or below disables the seek bar and blocks
     * an exchange.
     */
    private long remainingPoints = 0;
    /**
     * Points currently picked on the seek bar; this is the amount a confirm click sends.
     */
    private long exchangePoints = 0;
    /**
     * Bytes per point. Set to 1 MiB in initData and replaced by the server or cached rate in
     * refreshExchangeRate; it is written from the worker thread as well as the UI thread.
     */
    private long pointToTrafficRate = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reported before the permission check, so it counts every opening of the screen.
        ZhugeEventReporter.reportOpenExchange(MyApplication.getContext());

        setContentView(R.layout.activity_exchange_layout);
        checkPermissions();
    }

    @Override
    protected void onPermissionsGranted() {
        initViews();
        setListeners();
        user = ApiClient.getCurrentUser();
        // Without a user id the button is disabled, but data still loads; the background tasks
        // then show the login toast themselves.
        if (user == null || TextUtils.isEmpty(user.getUserId())) {
            ToastUtil.showToast(this, "请登录", Toast.LENGTH_LONG);
            confirmButton.setEnabled(false);
            confirmButton.setBackgroundResource(R.drawable.background_custom_disable_button);
        }
        initData();
    }

    @Override
    protected void onDestroy() {
        dismissLoading();
        super.onDestroy();
    }

    private void initViews() {
        swipeRightHeader = (SwipeRightLinearLayout) findViewById(R.id.header_swiperightlayout);
        swipeRightFooter = (SwipeRightLinearLayout) findViewById(R.id.footer_swiperightlayout);
        toolbarLeftLayout = (LinearLayout) findViewById(R.id.toolbar_left_iv_layout);
        leftIntegralText = (TextView) findViewById(R.id.left_integral_value_tv);
        exchangeTrafficText = (TextView) findViewById(R.id.exchange_traffic_value_tv);
        integralSeekBar = (SeekBar) findViewById(R.id.exchange_integral_seekbar);
        exchangeIntegralText = (TextView) findViewById(R.id.exchange_integral_traffic_tv);
        confirmButton = (Button) findViewById(R.id.confirm_exchange_btn);
        swipeRightHeader.setSwipeRight(true);
        swipeRightFooter.setSwipeRight(true);
    }

    private void setListeners() {

        swipeRightHeader.setSwipeRightListener(new SwipeRightLinearLayout.SwipeRightListener() {
            @Override
            public void onSwipeRight() {
                finish();
            }
        });

        swipeRightFooter.setSwipeRightListener(new SwipeRightLinearLayout.SwipeRightListener() {
            @Override
            public void onSwipeRight() {
                finish();
            }
        });

        toolbarLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        integralSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: with max 100, remainingPoints 250 and progress 40, exchangePoints = 250
                // * 40 / 100 = 100, and the bytes are 100 * 1048576 = 104857600; the cast drops
                // any fraction. When max or remainingPoints is zero or less, the texts keep their
                // previous values.
                long max = seekBar.getMax();
                if (max > 0 && remainingPoints > 0) {
                    exchangePoints = (long)(remainingPoints * ((double)progress) / (double)max);
                    long exchangeBytes = exchangePoints * pointToTrafficRate;
                    exchangeTrafficText.setText(FileSizeFormatter.formatBytesBinary(exchangeBytes));
                    exchangeIntegralText.setText(
                            "将兑换" + FileSizeFormatter.formatBytesBinary(exchangeBytes) +
                                    "高速流量， 消耗积分" + FileSizeFormatter.formatCountInt(exchangePoints));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click queues a new task with the current selection, and the single thread
                // runs them in order. A selection of 0 falls into the refresh branch of the task
                // instead of sending an exchange.
                executor.execute(new IntegralRefreshTask(ExchangeActivity.this).withPoints(exchangePoints));
            }
        });
    }

    private void initData() {
        // Default rate of 1 MiB per point, used until refreshExchangeRate replaces it.
        pointToTrafficRate = 1024L * 1024L;
        executor = new SerialThreadPool(1);
        refreshTask = new IntegralRefreshTask(this);
        // Shows the cached ApiClient point info at once; the queued task then fetches fresh values
        // and redraws through showPoints.
        PointInfo point = ApiClient.getPointInfo();
        if (point != null) {
            remainingPoints = point.getTotalPoint() - point.getUsedPoint();
            // The seek bar works in percent, 0 to 100, scaled against remainingPoints in
            // onProgressChanged.
            integralSeekBar.setMax(100);
            long exchangeTraffic = remainingPoints * pointToTrafficRate;
            leftIntegralText.setText(
                    FileSizeFormatter.formatCountInt(remainingPoints) + " (\u2248" +
                            FileSizeFormatter.formatBytesBinary(exchangeTraffic) + ")");
            exchangeTrafficText.setText(FileSizeFormatter.formatBytesBinary(0));
            exchangeIntegralText.setText(
                    "将兑换" + FileSizeFormatter.formatBytesBinary(0) +
                            "高速流量， 消耗积分" + FileSizeFormatter.formatCountInt(0));
        } else {
            remainingPoints = -1;
            integralSeekBar.setMax(0);
            leftIntegralText.setText("获取剩余积分失败");
            exchangeTrafficText.setText("--");
            exchangeIntegralText.setText("获取剩余积分失败,无法兑换高速流量");
        }
        integralSeekBar.setEnabled(remainingPoints > 0);
        // -1 selects the branch that refreshes the rate and then the points.
        executor.execute(refreshTask.withPoints(-1));
    }

    /**
     * Called from the worker thread; the values are applied on the UI thread. The selection is
     * always reset to zero, so an amount chosen against the old balance cannot be sent after a
     * refresh.
     */
    private void showPoints(final long hasPoints, final boolean hasConfigInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasConfigInfo) {
                    remainingPoints = hasPoints;
                    integralSeekBar.setMax(100);
                    long exchangeTraffic = remainingPoints * pointToTrafficRate;
                    leftIntegralText.setText(
                            FileSizeFormatter.formatCountInt(remainingPoints) + " (\u2248" +
                                    FileSizeFormatter.formatBytesBinary(exchangeTraffic) + ")");
                    exchangeTrafficText.setText(FileSizeFormatter.formatBytesBinary(0));
                    exchangeIntegralText.setText(
                            "将兑换" + FileSizeFormatter.formatBytesBinary(0) +
                                    "高速流量， 消耗积分" + FileSizeFormatter.formatCountInt(0));
                } else {
                    remainingPoints = -1;
                    integralSeekBar.setMax(0);
                    leftIntegralText.setText("获取剩余积分失败");
                    exchangeTrafficText.setText("--");
                    exchangeIntegralText.setText("获取剩余积分失败,无法兑换高速流量");
                }
                exchangePoints = 0;
                integralSeekBar.setProgress(0);
                integralSeekBar.setEnabled(remainingPoints > 0);
            }
        });
    }

    private void exchangeTraffic(final long exchangePoints) {
        // Tests the field remainingPoints, not the server balance; a failed or empty load stops
        // here with a toast.
        if (remainingPoints <= 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(ExchangeActivity.this, "没有积分", Toast.LENGTH_LONG);
                }
            });
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading("兑换积分");
            }
        });
        boolean success = false;
        // The loading dialog is already showing, so this branch must dismiss it itself.
        if (user == null || TextUtils.isEmpty(user.getUserId())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    ToastUtil.showToast(ExchangeActivity.this, "请登录", Toast.LENGTH_LONG);
                }
            });
        } else {
            Response response = ApiClient.addPermanentTraffic(user.getToken(), exchangePoints);
            // Success needs both an HTTP success and a JSON code of 0; a parse error or any other
            // code reports failure.
            if (response != null && response.isSuccessful()) {
                try {
                    String body = response.body().string();
                    JSONObject jsonObject = new JSONObject(body);
                    int code = jsonObject.getInt("code");

                    if (code == 0) {
                        success = true;
                        // this.exchangePoints is the field holding the current seek bar selection,
                        // not the parameter that was sent.
                        ZhugeEventReporter.reportExchangeSuccess(MyApplication.getContext(), this.exchangePoints);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            final boolean finalSuccess = success;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    if (finalSuccess) {
                        ToastUtil.showToast(ExchangeActivity.this, "积分兑换高速流量成功", Toast.LENGTH_LONG);
                    } else {
                        ToastUtil.showToast(ExchangeActivity.this, "积分兑换高速流量失败", Toast.LENGTH_LONG);
                    }
                }
            });
        }
    }

    private void refreshPoints() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading("更新积分");
            }
        });
        boolean success = false;
        // This local shadows the field and stays 0 on failure; showPoints then ignores it because
        // success is false.
        long remainingPoints = 0L;
        if (user == null || TextUtils.isEmpty(user.getUserId())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    ToastUtil.showToast(ExchangeActivity.this, "请登录", Toast.LENGTH_LONG);
                }
            });
        } else {
            Response response = ApiClient.getUserInfo(user.getToken());
            if (response != null && response.isSuccessful()) {
                try {
                    String body = response.body().string();
                    JSONObject jsonObject = new JSONObject(body);
                    int code = jsonObject.getInt("code");
                    String data = jsonObject.getString("data");
                    // Example: total_point 500 and used_point 120 give 380 remaining; the three
                    // values are also cached through ApiClient.setPointInfo, which initData reads
                    // the next time the screen opens.
                    if (code == 0 && !TextUtils.isEmpty(data)) {
                        JSONObject userInfo = new JSONObject(data);
                        long totalPoints = userInfo.getLong("total_point");
                        long usedPoints = userInfo.getLong("used_point");
                        long seedPoints = userInfo.getLong("seed_point");
                        remainingPoints = totalPoints - usedPoints;
                        success = true;
                        ApiClient.setPointInfo(new PointInfo(totalPoints, usedPoints, seedPoints));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                }
            });
        }
        // Runs even when there is no user, which puts the screen into the failed-load state.
        showPoints(remainingPoints, success);
    }

    private void refreshExchangeRate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading("更新积分汇率");
            }
        });
        if (user == null || TextUtils.isEmpty(user.getUserId())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    ToastUtil.showToast(ExchangeActivity.this, "请登录", Toast.LENGTH_LONG);
                }
            });
        } else {
            Response response = ApiClient.getRate(user.getToken());
            boolean success = false;
            if (response != null && response.isSuccessful()) {
                try {
                    String body = response.body().string();
                    JSONObject jsonObject = new JSONObject(body);
                    // All six keys must be present, or the response counts as a failure. getInt
                    // throws on values outside the int range, which also counts as a failure.
                    if (jsonObject.has("payType") && jsonObject.has("fiat2pointPay") &&
                            jsonObject.has("fiat2pointWithdrawal") && jsonObject.has("fiat2pointSeed")
                            && jsonObject.has("point2traffic") && jsonObject.has("withdrawLimit")) {
                        ArrayList<String> payTypes = new ArrayList<>();
                        String payTypeStr = jsonObject.getString("payType");
                        JSONArray payTypeArray = new JSONArray(payTypeStr);
                        for (int i = 0; i < payTypeArray.length(); i++) {
                            payTypes.add(payTypeArray.getString(i));
                        }
                        long fiat2pointPay = jsonObject.getInt("fiat2pointPay");
                        long fiat2pointWithdrawal = jsonObject.getInt("fiat2pointWithdrawal");
                        long fiat2pointSeed = jsonObject.getInt("fiat2pointSeed");
                        long pointToTraffic = jsonObject.getInt("point2traffic");
                        long withdrawLimit = jsonObject.getInt("withdrawLimit");
                        // Caches the full rate so that a later failed refresh can fall back to it
                        // below.
                        ApiClient.setExchangeRate(new ExchangeRate(payTypes, fiat2pointPay, fiat2pointWithdrawal, fiat2pointSeed, pointToTraffic, withdrawLimit));
                        success = true;
                        pointToTrafficRate = pointToTraffic;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            final boolean finalSuccess = success;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On failure the cached rate is used when it is positive; otherwise the rate
                    // already in use, at first 1 MiB, is kept.
                    if (!finalSuccess) {
                        ToastUtil.showToast(ExchangeActivity.this, "更新积分汇率失败", Toast.LENGTH_LONG);
                        ExchangeRate rate = ApiClient.getExchangeRate();
                        if (rate != null && rate.getPointToTraffic() > 0L) {
                            pointToTrafficRate = rate.getPointToTraffic();
                        }
                    }
                    try {
                        // Uses the field remainingPoints as it stands now, because the task runs
                        // refreshPoints only after this method.
                        leftIntegralText.setText(
                                FileSizeFormatter.formatCountInt(remainingPoints) + " (\u2248" +
                                        FileSizeFormatter.formatBytesBinary(
                                                remainingPoints * pointToTrafficRate) + ")");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void showLoading(String title) {
        // Nothing is shown once the activity is finishing, so no dialog is attached to a closing
        // window.
        if (isFinishing())
            return;
        // Closes any dialog still open, so only one is ever on screen.
        dismissLoading();
        try {
            loadingDialog = new LoadingDialog(ExchangeActivity.this, title);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLoading() {
        if (isFinishing())
            return;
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
     * Holds the activity weakly, so a queued task does not keep a closed screen alive; if the
     * activity is gone when the task runs, it does nothing.
     */
    private static class IntegralRefreshTask implements Runnable {

        private WeakReference<ExchangeActivity> activityRef = null;
        private long pointsToRefresh = -1;

        public IntegralRefreshTask(ExchangeActivity activity) {
            super();
            activityRef = new WeakReference<ExchangeActivity>(activity);
        }

        @Override
        public void run() {
            if (activityRef.get() != null) {
                // 正数时兑换积分，否则刷新汇率
                if (pointsToRefresh > 0) {
                    activityRef.get().exchangeTraffic(pointsToRefresh);
                    activityRef.get().refreshPoints();
                } else {
                    activityRef.get().refreshExchangeRate();
                    activityRef.get().refreshPoints();
                }
            }
        }

        /**
         * Changes and returns this same instance, so a reused task carries the last value set.
         */
        public IntegralRefreshTask withPoints(long exchangePoints) {
            pointsToRefresh = exchangePoints;
            return this;
        }

    }

}
