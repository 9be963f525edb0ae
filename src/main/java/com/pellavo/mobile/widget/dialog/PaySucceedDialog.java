/*
 * Shows a centered payment-success notice whose text is given at construction, with a close icon
 * that only dismisses it. It reports nothing back to the caller, so it has no listener, and the
 * content is copied into its view once, in initViews.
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
 * 支付结果（成功）Dialog
 */

public class PaySucceedDialog extends Dialog {

    private Context context = null;

    // 提示内容
    private TextView contentView = null;
    // 关闭
    private ImageView closeView = null;

    // 提示内容信息，由调用者设置
    private String content = null;

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param content 提示内容信息
     */
    public PaySucceedDialog(Context context, String content) {
        super(context, R.style.CustomDialog);
        // 初始化
        this.context = context;
        this.content = content;
        // initViews reads content and context, so both must be assigned first.
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setContentView(R.layout.dialog_pay_succeed);
        // 获取布局控件
        this.contentView = (TextView) findViewById(R.id.content_tv);
        this.closeView = (ImageView) findViewById(R.id.close_iv);
        // 显示文字内容
        this.contentView.setText(this.content);

        // 点击事件
        this.closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

}
