/*
 * Shows a fixed-size card with a traffic amount, the time left until an expiry moment, and a
 * button that closes it. Both values are formatted once in initView, so the remaining time is
 * frozen at construction and does not count down while the card is shown.
 */
package com.pellavo.mobile.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pellavo.mobile.R;
import com.pellavo.mobile.util.DensityUtil;
import com.pellavo.mobile.util.FileSizeFormatter;

/**
 * 专属福利Dialog
 */

public class WelfareDialog extends Dialog {

    private Context context = null;

    // 专属福利流量
    private TextView trafficView = null;
    // 福利截止日期
    private TextView expireView = null;
    // 我知道了TextView
    private TextView knownView = null;

    // 专属福利流量数据
    private long traffic = 0;
    // 专属福利截止时间
    private long expireTime = 0;

    /**
     * 构造方法
     *
     * @param context     上下文
     * @param traffic     专属福利流量数据
     * @param expiredTime 专属福利截止时间
     */
    public WelfareDialog(Context context, long traffic, long expiredTime) {
        super(context, R.style.CustomDialog);
        // 初始化数据
        this.context = context;
        this.traffic = traffic;
        // expiredTime is compared against System.currentTimeMillis(), so it is an absolute epoch
        // time in milliseconds.
        this.expireTime = expiredTime;
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        setContentView(R.layout.dialog_welfare_layout);
        // 获取布局控件
        this.trafficView = (TextView) findViewById(R.id.traffic_tv);
        this.expireView = (TextView) findViewById(R.id.expire_tv);
        this.knownView = (TextView) findViewById(R.id.known_tv);

        // 设置相应文字
        this.trafficView.setText(FileSizeFormatter.formatBytesBinary(this.traffic));
        // 设置有效期限
        long duration = this.expireTime - System.currentTimeMillis();
        this.expireView.setText("有效期" + FileSizeFormatter.formatDuration(duration));
        // 点击事件
        this.knownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 设置Dialog大小
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            // 这里明确设置了宽高，也可调用setLayout(width, height)
            params.width = DensityUtil.dpToPx(this.context, 300);
            params.height = DensityUtil.dpToPx(this.context, 315);
            window.setAttributes(params);
        }
    }

}
