/*
 * Shows a small menu pinned to the top-right corner of the screen with three batch actions: start
 * all, stop all and retry all. The constructor inflates the layout and wires the clicks at once,
 * so the listener can be set later with setListener, any time before the user taps. Each tap
 * reports to the listener, if one is set, and then dismisses the dialog.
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
import android.widget.LinearLayout;

import com.pellavo.mobile.R;

/**
 * 批量操作Dialog
 */

public class BatchOperateDialog extends Dialog {

    private Context context = null;

    // 全部开始布局
    private LinearLayout startLayout = null;
    // 全部暂停布局
    private LinearLayout stopLayout = null;
    // 全部重试布局
    private LinearLayout retryLayout = null;

    // 监听器
    private BatchOperateListener listener = null;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public BatchOperateDialog(Context context) {
        super(context, R.style.CustomNoShadowDialog);
        this.context = context;
        // initViews reads the context field, so it must be assigned before the call.
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setContentView(R.layout.dialog_batch_operate_layout);
        // 获取布局控件
        this.startLayout = (LinearLayout) findViewById(R.id.all_start_layout);
        this.stopLayout = (LinearLayout) findViewById(R.id.all_stop_layout);
        this.retryLayout = (LinearLayout) findViewById(R.id.all_retry_layout);

        // 点击事件
        this.startLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set the tap still closes the dialog, so the action is dropped.
                if (listener != null) {
                    listener.onStart();
                }
                dismiss();
            }
        });
        this.stopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStop();
                }
                dismiss();
            }
        });
        this.retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRetry();
                }
                dismiss();
            }
        });

        // 设置Dialog大小（屏幕右上角）
        Window window = getWindow();
        if (window != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // RIGHT|TOP anchors the window to the top-right corner, and WRAP_CONTENT on both sides
            // lets the three rows decide its size.
            window.setGravity(Gravity.RIGHT | Gravity.TOP);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    /**
     * 设置监听器
     *
     * @param listener 监听器
     */
    public void setListener(BatchOperateListener listener) {
        // The click handlers read this field when they run, so a replaced listener takes effect on
        // the next tap.
        this.listener = listener;
    }

    /**
     * Dialog中各种批量操作事件监听
     */
    public interface BatchOperateListener {
        /**
         * Each callback runs on the tap, before the dialog dismisses itself.
         */
        void onStart();

        void onStop();

        void onRetry();
    }

}
