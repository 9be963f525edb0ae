/*
 * Runs a temporary login once permissions are granted and reports the outcome to the calling
 * activity. An ActivityCallbackImpl built with this activity does the work and answers through the
 * ActivityView methods, each of which posts its UI work with runOnUiThread. Success closes with
 * result code 3, adding the quota's quantity and expiry as extras when a traffic quota is present.
 * Login failure shows the message and closes; onError only shows it and stays open.
 */
package com.pellavo.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pellavo.mobile.R;
import com.pellavo.mobile.account.SessionInfo;
import com.pellavo.mobile.callback.ActivityCallback;
import com.pellavo.mobile.callback.impl.ActivityCallbackImpl;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.view.ActivityView;
import com.pellavo.mobile.widget.dialog.LoadingDialog;

public class TempLogInActivity extends BasePermissionActivity implements ActivityView {

    private static final String TAG = TempLogInActivity.class.getSimpleName();
    private LoadingDialog loadingDialog = null;
    private ActivityCallback activityCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeEnabled(true);
        setContentView(R.layout.activity_temp_login_layout);
        checkPermissions();
    }

    @Override
    protected void onPermissionsGranted() {
        initViews();
        // Must exist before start, which only calls it when non-null.
        activityCallback = new ActivityCallbackImpl(this, this);
        start();
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();

        // Released after the dialog is dismissed and then nulled, so start has nothing left to
        // reach.
        if (activityCallback != null) {
            activityCallback.release();
            activityCallback = null;
        }
        super.onDestroy();
    }


    private void initViews() {

    }

    @Override
    protected void onSwipeBack() {
        finish();
        overridePendingTransition(R.anim.anim_activity_stay, R.anim.anim_activity_disappear);
    }

    @Override
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog("登录中");
            }
        });
    }

    @Override
    public void onLoginSuccess(SessionInfo sessionInfo) {
        final SessionInfo.TrafficQuota trafficQuota = sessionInfo.getTraffic();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TempLogInActivity.this.dismissLoadingDialog();
                if (trafficQuota != null) {
                    Intent intent = new Intent();
                    intent.putExtra("first_temp_login", true);
                    intent.putExtra("first_temp_login_quantity", trafficQuota.getQuantity());
                    intent.putExtra("first_temp_login_expire", trafficQuota.getExpireTime());
                    // Code 3 is set with or without extras. The extras mark this as the first
                    // temporary login and carry the quota values.
                    TempLogInActivity.this.setResult(3, intent);
                }
                else {
                    TempLogInActivity.this.setResult(3);
                }
                // Finishes with the stay/disappear exit animation used for swipe-back.
                TempLogInActivity.this.onSwipeBack();
            }
        });
    }

    @Override
    public void onLoginFailed(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TempLogInActivity.this.dismissLoadingDialog();
                ToastUtil.showToast(TempLogInActivity.this, message, Toast.LENGTH_LONG);
                TempLogInActivity.this.onSwipeBack();
            }
        });
    }

    @Override
    public void onError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TempLogInActivity.this.dismissLoadingDialog();
                ToastUtil.showToast(TempLogInActivity.this, message, Toast.LENGTH_LONG);
            }
        });
    }

    private void showLoadingDialog(String tipText) {
        // Skipped while finishing. Any dialog already shown is dismissed first, so at most one
        // exists.
        if (isFinishing()) {
            return;
        }
        dismissLoadingDialog();
        try {
            this.loadingDialog = new LoadingDialog(this, tipText);
            this.loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLoadingDialog() {
        // While finishing, nothing is dismissed and the field keeps its dialog, because the early
        // return also skips the null assignment.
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

    private void start() {
        if (activityCallback != null) {
            activityCallback.start();
        }
    }
}
