/*
 * Builds the account panel from its layout and forwards taps on the login area, charge button,
 * exchange button and settings area to one OnUserActionListener. A long press on the ID row copies
 * the signed-in user's ID to the clipboard. The owner fills the panel by calling updateUserInfo
 * with account figures, showLoggedOut for signed-out placeholders, or updateTraffic to refresh the
 * traffic figure alone. Views are bound once in the constructor, and each update method skips any
 * view that findViewById did not find, so a layout missing one of them still renders the rest.
 */
package com.pellavo.mobile.account2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellavo.mobile.R;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.util.FileSizeFormatter;
import com.pellavo.mobile.util.ToastUtil;

public class UserInfoView {

    private static final String TAG = "UserInfoView";

    private Activity activity = null;
    private View rootView = null;

    private RelativeLayout loginLayout = null;
    private ImageView avatarView = null;
    private LinearLayout idLayout = null;
    private TextView idText = null;
    private TextView loginRemindText = null;

    private TextView trafficValueText = null;
    private Button chargeButton = null;

    private TextView integralValueText = null;
    private TextView exchangeIntegralText = null;
    private Button exchangeButton = null;

    private RelativeLayout settingsLayout = null;

    /**
     * Null until setListener is called; each click handler checks it, so taps before then do
     * nothing.
     */
    private OnUserActionListener listener = null;

    /**
     * These hold the last values passed to updateUserInfo and keep these defaults before the first
     * call; neither showLoggedOut nor updateTraffic changes them.
     */
    private boolean temporary = true;
    private String accountName = null;
    private long traffic = 0;
    private long integral = 0;
    private long exchangeRate = 0;

    public UserInfoView(Activity activity) {
        this.activity = activity;
        rootView = LayoutInflater.from(this.activity).inflate(R.layout.fragment_userinfo_layout, null, false);

        initViews();
    }

    private void initViews() {
        // bindViews must run first, because setListeners calls methods on the layouts and buttons
        // it found without a null check.
        bindViews();
        setListeners();
        setupExtras();
    }

    private void bindViews() {
        loginLayout = (RelativeLayout) rootView.findViewById(R.id.login_layout);
        avatarView = (ImageView) rootView.findViewById(R.id.account_iv);
        idLayout = (LinearLayout) rootView.findViewById(R.id.id_layout);
        idText = (TextView) rootView.findViewById(R.id.id_tv);
        loginRemindText = (TextView) rootView.findViewById(R.id.login_remind_tv);
        trafficValueText = (TextView) rootView.findViewById(R.id.left_traffic_value_tv);
        chargeButton = (Button) rootView.findViewById(R.id.charge_btn);
        integralValueText = (TextView) rootView.findViewById(R.id.left_integral_value_tv);
        exchangeIntegralText = (TextView) rootView.findViewById(R.id.integral_exchange_integral_tv);
        exchangeButton = (Button) rootView.findViewById(R.id.exchange_btn);
        settingsLayout = (RelativeLayout) rootView.findViewById(R.id.settings_layout);
    }

    private void setListeners() {
        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAccountClick();
                }
            }
        });

        // 长按复制用户ID
        idLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The ID is read from ApiClient at press time, not taken from the accountName
                // shown in the panel; with no current user or an empty ID, the press does nothing
                // and shows no toast.
                UserAccount account = ApiClient.getCurrentUser();
                if (account != null && ! TextUtils.isEmpty(account.getUserId())) {
                    if (copyToClipboard(account.getUserId())) {
                        // The toast says the user ID was copied to the clipboard, and the else
                        // branch says copying failed.
                        ToastUtil.showToast(activity, "用户ID已经复制到粘贴板", Toast.LENGTH_LONG);
                    } else {
                        ToastUtil.showToast(activity, "用户ID复制失败", Toast.LENGTH_LONG);
                    }
                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        chargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChargeClick();
                }
            }
        });

        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onExchangeClick();
                }
            }
        });

        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSettingsClick();
                }
            }
        });
    }

    private void setupExtras() {

    }

    /**
     * Stores the figures, then refreshes each found view directly from the arguments.
     */
    public void updateUserInfo(boolean temporary, String accountName, final long traffic, final long integral, final long exchangeRate) {
        this.temporary = temporary;
        this.accountName = accountName;
        this.traffic = traffic;
        this.integral = integral;
        this.exchangeRate = exchangeRate;

        if (avatarView != null) {
            avatarView.setBackgroundResource(temporary ? R.mipmap.icon_temp_account : R.mipmap.icon_account);
        }
        if (idText != null) {
            String accountDesc = temporary ? "临时账号" : "正式账号";
            // The prefix reads temporary account or regular account, followed by the name; for
            // example, temporary with "abc" gives "临时账号: abc", and a null accountName is appended
            // as the text null.
            accountDesc += ": " + accountName;
            idText.setText(accountDesc);
        }
        if (loginRemindText != null) {
            // The login reminder is shown only for temporary accounts; GONE removes it from layout
            // so it takes no space otherwise.
            loginRemindText.setVisibility(temporary ? View.VISIBLE : View.GONE);
        }

        if (trafficValueText != null) {
            // Traffic uses the binary byte formatter, while the exchange line below uses the
            // decimal one.
            trafficValueText.setText(FileSizeFormatter.formatBytesBinary(traffic));
        }
        if (integralValueText != null) {
            integralValueText.setText(FileSizeFormatter.formatCountInt(integral));
        }
        if (exchangeIntegralText != null) {
            String desc = "可兑换";
            // The exchangeable amount is integral times exchangeRate; for example, 20 points at
            // rate 500 passes 10000 to formatBytesDecimal. The line reads as can exchange that
            // amount of high-speed download traffic.
            desc += FileSizeFormatter.formatBytesDecimal(integral * exchangeRate);
            desc += "高速下载流量";
            exchangeIntegralText.setText(desc);
        }
    }

    /**
     * Shows the signed-out placeholders: the temporary-account icon, the text not logged in, the
     * login reminder, dashes for both figures and an empty exchange line.
     */
    public void showLoggedOut() {
        if (avatarView != null) {
            avatarView.setBackgroundResource(R.mipmap.icon_temp_account);
        }
        if (idText != null) {
            idText.setText("未登录");
        }
        if (loginRemindText != null) {
            loginRemindText.setVisibility(View.VISIBLE);
        }
        if (trafficValueText != null) {
            trafficValueText.setText("--");
        }
        if (integralValueText != null) {
            integralValueText.setText("--");
        }
        if (exchangeIntegralText != null) {
            exchangeIntegralText.setText("");
        }
    }

    /**
     * Rewrites only the traffic text; the cached traffic field keeps the value from the last
     * updateUserInfo call.
     */
    public void updateTraffic(final long traffic) {
        if (trafficValueText != null) {
            trafficValueText.setText(FileSizeFormatter.formatBytesBinary(traffic));
        }
    }

    /**
     * Any exception, including a null clipboard service, yields false instead of propagating; the
     * clip label is fixed.
     */
    private boolean copyToClipboard(String data) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("Label", data);
            clipboardManager.setPrimaryClip(clipData);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public View getRootView() {
        return rootView;
    }

    public void setListener(OnUserActionListener listener) {
        this.listener = listener;
    }

    /**
     * Each method maps to one clickable area: the login layout, charge button, exchange button and
     * settings layout.
     */
    public interface OnUserActionListener {
        void onAccountClick();
        void onChargeClick();
        void onExchangeClick();
        void onSettingsClick();
    }
}
