/*
 * A centered confirmation dialog whose views are all set up in its constructor. It shows a message
 * and an optional custom confirm label. Cancel only dismisses, while confirm dismisses and then
 * calls the listener. The window is made screen-wide minus a margin on each side, with its height
 * fitted to the content.
 */
package com.pellavo.mobile.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pellavo.mobile.R;
import com.pellavo.mobile.util.DensityUtil;

/**
 * 确认Dialog
 */

public class ConfirmDialog extends Dialog {

    // 上下文
    private Context context = null;

    // 提示内容
    private String message = null;
    // 确认按钮文字，为空时显示"确定"
    private String confirmText = null;

    // 点击确认的监听器
    private ConfirmDialogListener listener = null;

    /**
     * 确认接口，由调用者实现
     */
    public interface ConfirmDialogListener {
        void onConfirm();
    }

    /**
     * 构造方法
     *
     * @param context     上下文
     * @param message     提示内容
     * @param confirmText 确认按钮文字
     * @param listener    点击确认的监听
     */
    public ConfirmDialog(Context context, String message, String confirmText, ConfirmDialogListener listener) {
        // R.style.CustomDialog is passed to Dialog as the dialog theme.
        super(context, R.style.CustomDialog);
        this.context = context;
        this.message = message;
        this.confirmText = confirmText;
        this.listener = listener;
        // initViews reads the fields, so they must be assigned before it runs. Calling it here
        // means the views are ready before show.
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setContentView(R.layout.dialog_confirm_layout);
        TextView messageView = (TextView) findViewById(R.id.confirm_message_tv);
        TextView cancelView = (TextView) findViewById(R.id.confirm_cancel_tv);
        TextView okView = (TextView) findViewById(R.id.confirm_ok_tv);
        messageView.setText(this.message);
        // A null or empty confirmText leaves the layout's own button text in place.
        if (!TextUtils.isEmpty(this.confirmText)) {
            okView.setText(this.confirmText);
        }

        // 点击事件
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener acts with the
                // dialog already closed. With no listener, confirm behaves like cancel.
                dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        // 设置Dialog大小
        Window window = getWindow();
        // getWindow can return null, in which case the default size is kept.
        if (window != null) {
            DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            // Twice DensityUtil.dpToPx(context, 24) is taken from the screen width. For example,
            // if it returns 72 on a 1080 px wide screen, the dialog becomes 936 px wide.
            params.width = dm.widthPixels - DensityUtil.dpToPx(this.context, 24) * 2;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

}
