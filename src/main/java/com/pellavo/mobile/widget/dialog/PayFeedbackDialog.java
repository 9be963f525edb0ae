/*
 * Asks the user for feedback after a payment, with three choices: already paid, has a problem, or
 * close. The views and clicks are wired in the constructor, and the listener is set later through
 * setListener. Has problem and close report to the listener and dismiss the dialog, while already
 * paid only reports, leaving the dialog open.
 */
package com.pellavo.mobile.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavo.mobile.R;
import com.pellavo.mobile.util.DensityUtil;

/**
 * 支付反馈Dialog
 */

public class PayFeedbackDialog extends Dialog {

    private Context context = null;

    // 已支付
    private TextView hasPaidView = null;
    // 有疑问
    private TextView hasProblemView = null;
    // 关闭
    private ImageView closeView = null;

    // 支付反馈监听器
    private PayFeedbackListener listener = null;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public PayFeedbackDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.context = context;
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setContentView(R.layout.dialog_pay_feedback_layout);
        // 获取布局控件
        this.hasPaidView = (TextView) findViewById(R.id.has_pay_tv);
        this.hasProblemView = (TextView) findViewById(R.id.has_problem_tv);
        this.closeView = (ImageView) findViewById(R.id.close_iv);

        // 点击事件
        this.hasPaidView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two handlers, this one does not call dismiss(), so the dialog
                // stays visible after the callback.
                if (listener != null) {
                    listener.onHasPaid();
                }
            }
        });
        this.hasProblemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHasProblem();
                }
                dismiss();
            }
        });
        this.closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
                dismiss();
            }
        });

        // 设置Dialog大小
        Window window = getWindow();
        if (window != null) {
            DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            // 这里明确设置了宽高，也可调用setLayout(width, height)
            params.width = dm.widthPixels - DensityUtil.dpToPx(this.context, 24) * 2;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    /**
     * 设置支付反馈监听器
     *
     * @param listener 支付反馈监听器
     */
    public void setListener(PayFeedbackListener listener) {
        // A tap before a listener is set is not reported; problem and close still dismiss the
        // dialog.
        this.listener = listener;
    }

    /**
     * 支付反馈监听器接口
     */
    public interface PayFeedbackListener {
        /**
         * Called without dismissing the dialog.
         */
        void onHasPaid();

        void onHasProblem();

        /**
         * Called for the close icon, before the dialog dismisses itself.
         */
        void onClose();
    }

}
