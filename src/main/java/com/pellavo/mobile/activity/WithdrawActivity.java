/*
 * Shows the signed-in user's remaining points with a cash estimate, lets the user pick a one-,
 * two- or three-times cash amount, and submits a withdrawal with a payee name and account. After
 * permissions are granted, the views are bound, the user is read from ApiClient, and one
 * WithdrawTask runs on a one-thread SerialThreadPool. Its first run only loads the rate and
 * points; later runs, with the withdraw flag set, submit and then reload. loadPoints and
 * submitWithdraw run on that worker thread and post every view change through runOnUiThread.
 * availablePoints, cashUnit, pointsNeeded and selectedPackage are written by loadPoints and the
 * select methods, and read by the confirm handler and submitWithdraw.
 */
package com.pellavo.mobile.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.R;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.app.ZhugeEventReporter;
import com.pellavo.mobile.concurrent.SerialThreadPool;
import com.pellavo.mobile.util.FileSizeFormatter;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.widget.dialog.LoadingDialog;

import java.lang.ref.WeakReference;

import okhttp3.Response;

import org.json.JSONObject;

public class WithdrawActivity extends BasePermissionActivity {
    private static final String TAG = "WithdrawActivity";
    private Context context = null;

    private LinearLayout toolbarLeftLayout = null;

    private TextView leftIntegralTv = null;
    private TextView limitOneTv = null;
    private TextView limitTwoTv = null;
    private TextView limitThreeTv = null;
    private TextView packageRemindTv = null;
    private EditText nameInput = null;
    private EditText accountInput = null;
    private LinearLayout cashRemindLayout = null;
    private TextView cashRemindTv = null;
    private Button confirmButton = null;

    private LoadingDialog loadingDialog = null;
    private SerialThreadPool requestTask = null;
    private WithdrawTask withdrawTask = null;

    /**
     * Set by loadPoints to total_point minus used_point after a successful user-info load; when
     * that load fails it keeps its previous value, which is 0 before the first success.
     */
    private long availablePoints = 0;
    /**
     * Cash amount of the one-times package: withdrawLimit divided by 100 and floored, so a
     * withdrawLimit of 1050 gives 10.
     */
    private long cashUnit = 0;
    /**
     * Points that the one-times package costs: cashUnit times fiat2pointWithdrawal, so 10 times
     * 1000 gives 10000; the two- and three-times packages multiply this by 2 and 3.
     */
    private long pointsNeeded = 0;
    private UserAccount user = null;

    private String payeeName = null;
    private String payeeAccount = null;
    /**
     * Multiplier sent with a withdrawal (cashUnit * selectedPackage); it stays 0 until a package
     * passes its points check, and a selection that fails the check leaves the earlier value in
     * place.
     */
    private int selectedPackage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Reports the page-open event with the application context before any layout is set.
        ZhugeEventReporter.reportOpenWithdraw(MyApplication.getContext());
        setSwipeEnabled(true);
        setContentView(R.layout.activity_withdraw_layout);
        // All view binding and loading happen in onPermissionsGranted, not here, so every view
        // field stays null until that callback runs.
        checkPermissions();
    }

    @Override
    protected void onPermissionsGranted() {
        // 初始化组件
        initViews();
        setListeners();

        initState();
        user = ApiClient.getCurrentUser();
        // A missing user or token only shows a toast here; the load below still runs, and
        // loadPoints repeats the check and disables the confirm button.
        if(null == user || TextUtils.isEmpty(user.getToken())){
            ToastUtil.showToast(this, "请登录", Toast.LENGTH_LONG);
        }

        // One thread means the initial load and any later submit run one after another, never at
        // the same time.
        requestTask = new SerialThreadPool(1);
        withdrawTask = new WithdrawTask(this);
        // With the flag false, the task only runs loadPoints.
        requestTask.execute(withdrawTask.setWithdraw(false));
    }

    @Override
    protected void onDestroy(){
        dismissLoading();
        super.onDestroy();
    }

    /**
     * Must run before setListeners, which attaches click listeners to these fields.
     */
    private void initViews(){
        toolbarLeftLayout = (LinearLayout)findViewById(R.id.toolbar_left_iv_layout);

        leftIntegralTv = (TextView)findViewById(R.id.left_integral_value_tv);
        limitOneTv = (TextView)findViewById(R.id.withdraw_cash_limit_1_times_tv);
        limitTwoTv = (TextView)findViewById(R.id.withdraw_cash_limit_2_times_tv);
        limitThreeTv = (TextView)findViewById(R.id.withdraw_cash_limit_3_times_tv);
        packageRemindTv = (TextView)findViewById(R.id.withdraw_package_remind_tv);
        nameInput = (EditText)findViewById(R.id.name_input_edit);
        accountInput = (EditText)findViewById(R.id.account_input_edit);
        cashRemindLayout = (LinearLayout)findViewById(R.id.withdraw_cash_remind_layout);
        cashRemindTv = (TextView)findViewById(R.id.withdraw_cash_remind_tv);
        confirmButton = (Button)findViewById(R.id.confirm_withdraw_btn);
    }

    private void setListeners(){
        toolbarLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 给“1倍提现”按钮设置点击事件
        limitOneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPackageOne();
            }
        });

        // 给“2倍提现”按钮设置点击事件
        limitTwoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPackageTwo();
            }
        });

        // 给“3倍提现”按钮设置点击事件
        limitThreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPackageThree();
            }
        });

        // 给“确认提现”按钮设置点击事件
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked again at click time because user is read only once, in
                // onPermissionsGranted.
                if(null == user || TextUtils.isEmpty(user.getToken())){
                    ToastUtil.showToast(WithdrawActivity.this, "请登录", Toast.LENGTH_LONG);
                    return;
                }

                // 检查是否填写了姓名
                payeeName = null;
                // The name is kept only when the field holds text; otherwise payeeName stays null
                // and the check below stops with a toast.
                if((null != nameInput.getText()) && !TextUtils.isEmpty(nameInput.getText().toString())){
                    payeeName = nameInput.getText().toString();
                }
                if(TextUtils.isEmpty(payeeName)){
                    ToastUtil.showToast(WithdrawActivity.this, "姓名不能为空", Toast.LENGTH_LONG);
                    return;
                }

                // 检查是否填写了账号
                payeeAccount = "";
                // payeeAccount starts as an empty string rather than null; isEmpty treats both
                // alike, so an empty field stops with a toast.
                if((null != accountInput.getText()) && !TextUtils.isEmpty(accountInput.getText().toString())){
                    payeeAccount = accountInput.getText().toString();
                }
                if(TextUtils.isEmpty(payeeAccount)){
                    ToastUtil.showToast(WithdrawActivity.this, "账号不能为空", Toast.LENGTH_LONG);
                    return;
                }

                // Reuses the same task with the flag set to true, so submitWithdraw runs and then
                // loadPoints refreshes the points. The flag is read when the task runs, not when
                // it is queued, and it stays true afterwards.
                requestTask.execute(withdrawTask.setWithdraw(true));
            }
        });
    }

    /**
     * Maps the server code to a toast on the UI thread: 0 is success and 10081 to 10083 give
     * specific failures. 10080, -1 (set by submitWithdraw when no code could be read) and any
     * other value all give the generic failure text.
     */
    private void showWithdrawResult(final int code){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (code){
                    case 0:
                        ToastUtil.showToast(WithdrawActivity.this, "提现请求成功，请耐心等待现金到账", Toast.LENGTH_LONG);
                        break;
                    case 10080:
                        ToastUtil.showToast(WithdrawActivity.this, "提现失败", Toast.LENGTH_LONG);
                        break;
                    case 10081:
                        ToastUtil.showToast(WithdrawActivity.this, "提现失败，积分不足", Toast.LENGTH_LONG);
                        break;
                    case 10082:
                        ToastUtil.showToast(WithdrawActivity.this, "提现失败，提现用户不存在", Toast.LENGTH_LONG);
                        break;
                    case 10083:
                        ToastUtil.showToast(WithdrawActivity.this, "提现失败，提现金额不合法", Toast.LENGTH_LONG);
                        break;
                    case -1:
                    default:
                        ToastUtil.showToast(WithdrawActivity.this, "提现失败", Toast.LENGTH_LONG);
                        break;
                }
            }
        });
    }

    /**
     * Takes the values as final parameters, so the UI-thread runnable uses the snapshot passed by
     * loadPoints.
     */
    private void showPointsInfo(final long points, final boolean success, final long cashUnit, final long pointsNeeded, final boolean existRate){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(success){
                    // Estimate is cashUnit * points / pointsNeeded in double; for example, points
                    // 25000 with pointsNeeded 10000 and cashUnit 10 gives 25.0 yuan before
                    // formatCountDouble formats it.
                    if(existRate && (cashUnit > 0) && (pointsNeeded > 0)){
                        leftIntegralTv.setText(FileSizeFormatter.formatCount(points) + " (≈" +
                                FileSizeFormatter.formatCountDouble(cashUnit * ((double)points / (double)pointsNeeded)) + "元)");
                    }else {
                        leftIntegralTv.setText(FileSizeFormatter.formatCount(points) + "获取积分提现汇率失败");
                    }
                }else {
                    // A failed points load also hides the remind layout and disables the confirm
                    // button.
                    leftIntegralTv.setText("获取剩余积分失败");
                    packageRemindTv.setText(Html.fromHtml(""));
                    cashRemindLayout.setVisibility(View.GONE);
                    confirmButton.setEnabled(false);
                    confirmButton.setBackgroundResource(R.drawable.background_custom_disable_button);
                }

                // The package labels depend only on the rate result, not on whether the points
                // load succeeded.
                if(existRate && (cashUnit > 0) && (pointsNeeded > 0)){
                    limitOneTv.setText(cashUnit + "元");
                    limitTwoTv.setText(cashUnit * 2 + "元");
                    limitThreeTv.setText(cashUnit * 3 + "元");

                    // Shows the remind layout only when the one-times package is affordable;
                    // selectPackageOne below decides its final state.
                    if(points >= pointsNeeded && points > 0){
                        cashRemindLayout.setVisibility(View.VISIBLE);
                    }
                    // Triggers the one-times listener, so every load, including the reload after a
                    // submit, resets the selection to package one and recomputes the button state.
                    limitOneTv.performClick();
                }else {
                    // Without a usable rate, no amount can be shown, so the labels become "?" and
                    // the confirm button is disabled.
                    limitOneTv.setText("?");
                    limitTwoTv.setText("?");
                    limitThreeTv.setText("?");

                    packageRemindTv.setText(Html.fromHtml(""));
                    cashRemindLayout.setVisibility(View.GONE);
                    confirmButton.setEnabled(false);
                    confirmButton.setBackgroundResource(R.drawable.background_custom_disable_button);
                }
            }
        });
    }

    /**
     * Highlights the first label and normalises the other two, then enables the confirm button
     * only if the points cover one cashUnit.
     */
    private void selectPackageOne(){
        limitOneTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        limitOneTv.setBackgroundResource(R.drawable.background_withdraw_package_selected);
        limitTwoTv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        limitTwoTv.setBackgroundResource(R.drawable.background_withdraw_package_unselected);
        limitThreeTv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        limitThreeTv.setBackgroundResource(R.drawable.background_withdraw_package_unselected);

        // For example, availablePoints 8000 with pointsNeeded 10000 shows the red minimum message
        // naming cashUnit; with availablePoints 0 the message is cleared instead.
        if(pointsNeeded > availablePoints || availablePoints <= 0){ //积分不足以提现1倍金额
            if(availablePoints > 0){
                packageRemindTv.setText(Html.fromHtml("<font color='#FF0000'>未达到提现要求(满" + cashUnit + "元方可提现)</font>"));
            }else {
                packageRemindTv.setText(Html.fromHtml(""));
            }
            cashRemindLayout.setVisibility(View.GONE);
            confirmButton.setEnabled(false);
            confirmButton.setBackgroundResource(R.drawable.background_custom_disable_button);
            return;
        }
        // The fee and arrival wording is fixed text; only the amount and the point cost are
        // computed.
        packageRemindTv.setText(Html.fromHtml("可提现金额<font color='#2567FF'>" + cashUnit + "</font>元，" +
                " 手续费5%，" + " 将在3-5个工作日内到账"));
        cashRemindTv.setText(Html.fromHtml("将提现" + cashUnit + "元，" + " 消耗积分" + FileSizeFormatter.formatCount(pointsNeeded)));

        cashRemindLayout.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(true);
        confirmButton.setBackgroundResource(R.drawable.background_custom_button);
        // Set only on this success path, after the button is enabled.
        selectedPackage = 1;
    }

    /**
     * Same flow as selectPackageOne with amount and cost doubled.
     */
    private void selectPackageTwo(){
        limitOneTv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        limitOneTv.setBackgroundResource(R.drawable.background_withdraw_package_unselected);
        limitTwoTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        limitTwoTv.setBackgroundResource(R.drawable.background_withdraw_package_selected);
        limitThreeTv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        limitThreeTv.setBackgroundResource(R.drawable.background_withdraw_package_unselected);

        if((pointsNeeded * 2) > availablePoints || availablePoints <= 0){  //积分不足以提现2倍金额
            if(availablePoints > 0){
                // Separates two failures. Below the one-times cost, the red minimum message
                // appears. Otherwise the message says the points fall short of twice the amount;
                // for example, 15000 points with pointsNeeded 10000 fail 20000 but pass 10000.
                if(pointsNeeded > availablePoints){
                    packageRemindTv.setText(Html.fromHtml("<font color='#FF0000'>未达到提现要求(满" + cashUnit + "元方可提现)</font>"));
                }else {
                    packageRemindTv.setText(Html.fromHtml("<font color='#FF0000'>您的积分不足以提现" + (cashUnit * 2) + "元</font>"));
                }
            }else {
                packageRemindTv.setText(Html.fromHtml(""));
            }
            cashRemindLayout.setVisibility(View.GONE);
            confirmButton.setEnabled(false);
            confirmButton.setBackgroundResource(R.drawable.background_custom_disable_button);
            return;
        }
        // Amount and cost are both doubled, for example 20 yuan for 20000 points when cashUnit is
        // 10 and pointsNeeded is 10000.
        packageRemindTv.setText(Html.fromHtml("可提现金额<font color='#2567FF'>" + (cashUnit * 2) + "</font>元，" +
                " 手续费5%，" + " 将在3-5个工作日内到账"));
        cashRemindTv.setText(Html.fromHtml("将提现" + (cashUnit * 2) + "元，" + " 消耗积分" + FileSizeFormatter.formatCount(pointsNeeded * 2)));

        cashRemindLayout.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(true);
        confirmButton.setBackgroundResource(R.drawable.background_custom_button);
        selectedPackage = 2;
    }

    /**
     * Same flow as selectPackageOne with amount and cost tripled.
     */
    private void selectPackageThree(){
        limitOneTv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        limitOneTv.setBackgroundResource(R.drawable.background_withdraw_package_unselected);
        limitTwoTv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        limitTwoTv.setBackgroundResource(R.drawable.background_withdraw_package_unselected);
        limitThreeTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        limitThreeTv.setBackgroundResource(R.drawable.background_withdraw_package_selected);

        // For example, 25000 points with pointsNeeded 10000 fail here because 30000 is needed, and
        // the message names three times cashUnit.
        if((pointsNeeded * 3) > availablePoints || availablePoints <= 0){  //积分不足以提现3倍金额
            if(availablePoints > 0){
                if(pointsNeeded > availablePoints){
                    packageRemindTv.setText(Html.fromHtml("<font color='#FF0000'>未达到提现要求(满" + cashUnit + "元方可提现)</font>"));
                }else {
                    packageRemindTv.setText(Html.fromHtml("<font color='#FF0000'>您的积分不足以提现" + (cashUnit * 3) + "元</font>"));
                }
            }else {
                packageRemindTv.setText(Html.fromHtml(""));
            }
            cashRemindLayout.setVisibility(View.GONE);
            confirmButton.setEnabled(false);
            confirmButton.setBackgroundResource(R.drawable.background_custom_disable_button);
            return;
        }
        packageRemindTv.setText(Html.fromHtml("可提现金额<font color='#2567FF'>" + (cashUnit * 3) + "</font>元，" +
                " 手续费5%，" + " 将在3-5个工作日内到账"));
        cashRemindTv.setText(Html.fromHtml("将提现" + (cashUnit * 3) + "元，" + " 消耗积分" + FileSizeFormatter.formatCount(pointsNeeded * 3)));

        cashRemindLayout.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(true);
        confirmButton.setBackgroundResource(R.drawable.background_custom_button);
        // Set only when the tripled cost is covered.
        selectedPackage = 3;
    }

    /**
     * Runs on the request thread: it posts the loading dialog, makes the blocking withdraw
     * request, then posts the dismiss and the result toast in that order.
     */
    private void submitWithdraw(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading("正在提现");
            }
        });

        // The dialog posted above is dismissed in the same posted runnable as the login toast.
        if(null == user || TextUtils.isEmpty(user.getToken())){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    ToastUtil.showToast(WithdrawActivity.this, "请登录", Toast.LENGTH_LONG);
                }
            });
            return;
        }

        // The amount sent is cashUnit times the chosen multiplier, for example 10 * 2 = 20.
        Response response = ApiClient.withdraw(user.getToken(), user.getEmail(), user.getUserId(), payeeAccount, payeeName, (cashUnit * selectedPackage));
        // Stays -1 when the response is null or unsuccessful, or when the body cannot be parsed or
        // lacks "code".
        int code = -1;
        if(null != response){
            if(response.isSuccessful()){
                try{
                    String responseStr = response.body().string();
                    JSONObject resultObject = new JSONObject(responseStr);
                    // Reads "code" from the top-level JSON object of the response body.
                    code = resultObject.getInt("code");
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            ToastUtil.showToast(WithdrawActivity.this, "提现失败！", Toast.LENGTH_LONG);
                        }
                    });
                }
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        });
        // Called after the dismiss is posted, so the result toast follows the dialog's removal on
        // the UI thread.
        showWithdrawResult(code);
    }

    /**
     * Runs on the request thread and makes two blocking requests in sequence, rate first and then
     * user info, before posting the dismiss and the points display.
     */
    private void loadPoints(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading("正在刷新积分");
            }
        });

        // Without a user or token, no request is made and the confirm button is disabled.
        if(null == user || TextUtils.isEmpty(user.getToken())){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    ToastUtil.showToast(WithdrawActivity.this, "请登录", Toast.LENGTH_LONG);
                    packageRemindTv.setText(Html.fromHtml(""));
                    cashRemindLayout.setVisibility(View.GONE);
                    confirmButton.setEnabled(false);
                    confirmButton.setBackgroundResource(R.drawable.background_custom_disable_button);
                }
            });
            return;
        }

        // Becomes true only when both rate fields parse; on failure, cashUnit and pointsNeeded
        // keep their previous values, but the false flag makes showPointsInfo ignore them.
        boolean rate = false;
        Response rateResponse = ApiClient.getRate(user.getToken());
        if(null != rateResponse){
            if(rateResponse.isSuccessful()){
                try{
                    String responseStr = rateResponse.body().string();
                    JSONObject rateObject = new JSONObject(responseStr);
                    int withdrawalRate = rateObject.getInt("fiat2pointWithdrawal");
                    int cash = rateObject.getInt("withdrawLimit");
                    // For example, withdrawLimit 1050 gives 10.5, floored to cashUnit 10, and with
                    // fiat2pointWithdrawal 1000, pointsNeeded becomes 10000 (multiplied as long).
                    double unit = (double)cash / (double)100;
                    cashUnit = (long) Math.floor(unit);
                    pointsNeeded = (cashUnit * withdrawalRate);
                    rate = true;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        boolean success = false;
        Response response = ApiClient.getUserInfo(user.getToken());
        if(null != response){
            if(response.isSuccessful()){
                try{
                    String responseStr = response.body().string();
                    JSONObject userInfo = new JSONObject(responseStr);
                    int code = userInfo.getInt("code");
                    // "data" holds a nested JSON text, parsed again below only when code is 0.
                    String data = userInfo.getString("data");
                    if(code == 0 && !TextUtils.isEmpty(data)) {
                        userInfo = new JSONObject(data);
                        long total = userInfo.getLong("total_point");
                        long used = userInfo.getLong("used_point");
                        // The value is discarded, but getLong throws when seed_point is missing,
                        // which leaves success false.
                        userInfo.getLong("seed_point");
                        // For example, total_point 30000 and used_point 5000 give 25000 available
                        // points.
                        availablePoints = total - used;

                        success = true;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        });
        // Passes the current field values; showPointsInfo copies them into its runnable.
        showPointsInfo(availablePoints, success, cashUnit, pointsNeeded, rate);
    }

    /**
     * Returns without showing anything once the activity is finishing. An open dialog is closed
     * first so only one exists, and the new one cannot be cancelled, so the user waits for the
     * request.
     */
    private void showLoading(String tips){
        if(this.isFinishing()) {
            return;
        }
        dismissLoading();
        try {
            loadingDialog = new LoadingDialog(this, tips);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it closes a showing dialog and clears
     * the reference, so a later showLoading starts fresh.
     */
    private void dismissLoading(){
        if(this.isFinishing()) {
            return;
        }
        try {
            if (null != loadingDialog && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog = null;
    }

    private void initState(){

    }

    /**
     * Holds the activity through a WeakReference, so a queued task does not keep it alive. One
     * instance is reused for every run, and the withdraw flag chooses whether to submit before
     * reloading.
     */
    private static class WithdrawTask implements Runnable{
        private WeakReference<WithdrawActivity> activityRef = null;
        private boolean withdraw = false;

        public WithdrawTask(WithdrawActivity activity){
            activityRef = new WeakReference<WithdrawActivity>(activity);
        }

        @Override
        public void run() {
            if(null != activityRef.get()){
                if(withdraw){
                    activityRef.get().submitWithdraw();
                }
                // Runs on every pass, after the submit when the flag is set, so the displayed
                // points are refreshed.
                activityRef.get().loadPoints();
            }
        }

        /**
         * Returns this, so the call can be passed straight to execute.
         */
        public WithdrawTask setWithdraw(boolean value){
            withdraw = value;
            return this;
        }
    }
}
