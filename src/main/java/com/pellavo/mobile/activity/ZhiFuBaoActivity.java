/*
 * Builds a signed order string and starts a payment through the Alipay SDK from a click handler,
 * then reports the outcome in a dialog. payV2 assembles the order parameters and signature with
 * AlipayOrderBuilder, runs the blocking PayTask.payV2 on a new thread and sends the result map to
 * payHandler as message 1. payHandler is created with the activity on the main thread, so its
 * dialogs are shown there. It turns a what-1 map into a PayResult, and a what-2 map into an
 * AuthResult.
 */
package com.pellavo.mobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.pellavo.mobile.R;
import com.pellavo.mobile.util.alipay.AlipayOrderBuilder;
import com.pellavo.mobile.util.alipay.AuthResult;
import com.pellavo.mobile.util.alipay.PayResult;

import java.util.Map;

public class ZhiFuBaoActivity extends BasePermissionActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhifubao_layout);
    }

    @Override
    protected void onPermissionsGranted() {}

    /**
     * 支付宝支付业务
     */
    public void payV2(View v) {
        if (TextUtils.isEmpty("你的APPID") ||
                (TextUtils.isEmpty("你的商户私钥") && TextUtils.isEmpty(""))) {   //APPID 和 RSA_PRIVATE为空
            showAlert(this, "错误: 需要配置 PayDemoActivity 中的 APPID 和 RSA_PRIVATE");
            return;
        }
        // rsa2 decides both the flag passed to the builder calls and whether the key string or an
        // empty string is given to getSign.
        boolean rsa2 = "你的商户私钥".length() > 0;
        Map mapData = AlipayOrderBuilder.buildOrderParamMap("你的APPID", rsa2);

        //获取要下单的orderInfo
        String orderInfo = AlipayOrderBuilder.buildOrderParam(mapData);
        // payInfo is the order string, then "&", then the signature built from the same parameter
        // map.
        final String payInfo = orderInfo + "&" + AlipayOrderBuilder.getSign(mapData, rsa2 ? "你的商户私钥" : "", rsa2);

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // PayTask.payV2 blocks until the payment finishes, which is why this runs on a
                // separate thread rather than on the click thread.
                PayTask alipay = new PayTask(ZhiFuBaoActivity.this);
                Map<String, String> result = alipay.payV2(payInfo, true);
                Log.i("msp", result.toString());
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                // Hands the result map to the handler, because dialogs must be shown from the main
                // thread.
                payHandler.sendMessage(msg);
            }
        };

        // 在子线程中调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:  //支付结果
                    PayResult payResult = new PayResult((Map<String, String>)msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Only a result status equal to "9000" counts as success; any other value,
                    // including null, shows the failure dialog.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        showAlert(ZhiFuBaoActivity.this, "支付成功:" + payResult);
                    } else {
                        showAlert(ZhiFuBaoActivity.this, "支付失败:" + payResult);
                    }
                    break;
                case 2:   //授权结果
                    AuthResult authResult = new AuthResult((Map<String, String>)msg.obj, true);
                    String authStatus = authResult.getResultStatus();
                    String authCode = authResult.getResultCode();
                    // Success needs both the status "9000" and the result code "200"; either one
                    // alone shows the failure dialog.
                    if (TextUtils.equals(authStatus, "9000") && TextUtils.equals(authCode, "200")) {
                        showAlert(ZhiFuBaoActivity.this, "授权成功" + authResult);
                    } else {
                        showAlert(ZhiFuBaoActivity.this, "授权失败" + authResult);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //===============================以下#方法#为辅助方法===============================//
    /**
     * @param context 上下文
     * @param info    消息内容
     * @description 显示带确定按钮弹框
     */
    private static void showAlert(Context context, String info) {
        showDialog(context, info, null);
    }

    /**
     * @description 显示带确定按钮弹框
     */
    private static void showDialog(Context context, String info, DialogInterface.OnDismissListener listener) {
        // The listener may be null, as showAlert passes, in which case dismissing the dialog
        // triggers nothing further.
        new AlertDialog.Builder(context).setMessage(info).setPositiveButton("确定", null).setOnDismissListener(listener).show();
    }
}
