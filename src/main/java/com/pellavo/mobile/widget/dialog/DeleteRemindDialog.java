/*
 * Asks the user to confirm deleting one download, identified by a key fixed at construction. The
 * title, key and listener all come through the constructor, and initViews wires the views at once,
 * so nothing needs setting after creation. Cancel only closes the dialog; OK passes the stored key
 * to the listener and then closes it.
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
import android.widget.TextView;

import com.pellavo.mobile.R;
import com.pellavo.mobile.util.DensityUtil;

/**
 * 删除提醒Dialog
 */

public class DeleteRemindDialog extends Dialog {

    // 上下文
    private Context context = null;

    // Title
    private String title = null;
    // 提示标题
    private TextView titleView = null;
    // 取消
    private TextView cancelView = null;
    // 是
    private TextView okView = null;

    // 待删除的下载标识
    private String pendingKey = null;

    // 点击删除的监听器
    private OnDeleteConfirmListener listener = null;

    /**
     * 删除确认接口，由调用者实现
     */
    public interface OnDeleteConfirmListener {
        void onConfirm(String key);
    }

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param title  Dialog标题
     * @param key    待删除的下载标识
     * @param listener 点击删除的监听
     */
    public DeleteRemindDialog(Context context, String title, String key, OnDeleteConfirmListener listener) {
        super(context, R.style.CustomDialog);
        // 初始化数据
        this.context = context;
        this.title = title;
        this.pendingKey = key;
        this.listener = listener;
        // initViews reads title, context and listener, so these fields are set before it runs.
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setContentView(R.layout.dialog_delete_remind_layout);
        // 获取布局控件
        this.titleView = (TextView) findViewById(R.id.delete_title_tv);
        this.cancelView = (TextView) findViewById(R.id.delete_cancel_tv);
        this.okView = (TextView) findViewById(R.id.delete_ok_tv);
        // 设置标题
        this.titleView.setText(this.title);

        // 点击事件
        this.cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        this.okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The key handed back is the one given to the constructor, not one read from
                    // any view.
                    listener.onConfirm(pendingKey);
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
            // Width is the screen width minus a 24 dp margin on each side; e.g. on a 1080 px wide
            // screen where dpToPx(24) returns 72, the dialog is 1080 - 144 = 936 px wide.
            params.width = dm.widthPixels - DensityUtil.dpToPx(this.context, 24) * 2;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

}
