/*
 * Shows a centered, content-sized box with a waiting message given at construction. No view in it
 * has a click handler and nothing in this class dismisses it, so closing it when the work ends is
 * up to the code that showed it.
 */
package com.pellavo.mobile.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pellavo.mobile.R;

/**
 * 文件加载Dialog
 */

public class LoadingDialog extends Dialog {

    private Context context = null;
    private String message = null;

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param message 待显示的等待消息
     */
    public LoadingDialog(Context context, String message) {
        super(context, R.style.CustomNoShadowDialog);
        this.context = context;
        // message is stored before initView, which copies it into the TextView once; changing the
        // field later does not update the text.
        this.message = message;
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        setContentView(R.layout.dialog_progress_layout);
        // 设置文字
        TextView msgView = (TextView) findViewById(R.id.loading_tv);
        msgView.setText(this.message);

        // 设置Dialog大小
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            // 这里明确设置了宽高，也可调用setLayout(width, height)
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

}
