/*
 * Builds the sign-in screen as a plain object. It inflates its own layout, wires the click
 * handlers and creates an SvgCallbackImpl that is given this page. The host adds getView() to its
 * screen and hears about navigation through a LoginPageListener set with setListener. A login tap
 * reads email, password and picture code, stops with a toast at the first empty one, and otherwise
 * hands all three to that presenter. The overridden ViewListener methods post their work to the UI
 * thread, where they swap the captcha image, show or drop the one tracked loading dialog, and
 * toast messages.
 */
package com.pellavo.mobile.account2;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.pellavo.mobile.R;
import com.pellavo.mobile.callback.SvgCallback;
import com.pellavo.mobile.callback.impl.SvgCallbackImpl;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.view.ViewListener;
import com.pellavo.mobile.widget.dialog.LoadingDialog;

public class LoginPage implements ViewListener {
    private static final String TAG = "LoginPage";

    private Activity activity = null;

    /**
     * Root of the inflated layout, readable both directly and through getView.
     */
    public View view = null;

    private LinearLayout exitLayout = null;

    private EditText emailEdit = null;
    private EditText passwordEdit = null;
    private EditText graphicCodeEdit = null;
    private SVGImageView graphicCodeView = null;

    private LinearLayout resetPasswordLayout = null;
    private TextView resetPasswordText = null;

    private Button loginButton = null;
    private LinearLayout registerLayout = null;

    private LoadingDialog loadingDialog = null;

    /**
     * Assigned last in setup, after every view and click handler exists. refreshCaptcha and
     * attemptLogin skip their call while it is null.
     */
    private SvgCallback presenter = null;

    /**
     * Navigation hooks the host supplies. Every call site checks for null, so events fired before
     * setListener are silently dropped.
     */
    public interface LoginPageListener {
        void onRegister();
        void onForgotPassword();
        void onFinish();
    }

    private LoginPageListener listener = null;

    public LoginPage(Activity activity) {
        this.activity = activity;
        // Inflated with a null root and attachToRoot false, so the host must add view to a
        // container itself. setup has to follow this line because it looks up children inside
        // view.
        view = LayoutInflater.from(activity).inflate(R.layout.activity_login_layout, null, false);
        setup();
    }

    @Override
    public void onCaptchaRequested() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void showCaptcha(final SVG svg) {
        // Posted to the UI thread because Android views may only be changed there. svg is final so
        // the Runnable can capture it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                graphicCodeView.setSVG(svg);
            }
        });
    }

    @Override
    public void showCaptchaError(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(activity, message, Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    public void showLoading() {
        // The dialog is built inside runOnUiThread, so this callback may be invoked from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog("登录中");
            }
        });
    }

    @Override
    public void onLoginSuccess() {
        // The dialog is dismissed before the toast and before onFinish, so it is gone by the time
        // the host reacts. Without a listener the page simply stays on screen.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                ToastUtil.showToast(activity, "登录正式账号成功", Toast.LENGTH_LONG);
                if (null != listener) {
                    listener.onFinish();
                }
            }
        });
    }

    @Override
    public void showError(final String message) {
        // Failure counterpart of onLoginSuccess. The form keeps what was typed, so the user can
        // correct it and tap login again.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                ToastUtil.showToast(activity, message, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * bindViews must run before bindListeners, which dereferences every bound view. Swapping them
     * throws a NullPointerException at the first setOnClickListener.
     */
    private void setup() {
        bindViews();
        bindListeners();
        onInit();

        presenter = new SvgCallbackImpl(this);
    }

    private void bindViews() {

        exitLayout = view.findViewById(R.id.exit_layout);

        emailEdit = view.findViewById(R.id.email_edit);
        passwordEdit = view.findViewById(R.id.password_edit);
        graphicCodeEdit = view.findViewById(R.id.graphic_code_edit);
        graphicCodeView = view.findViewById(R.id.graphic_code_iv);

        resetPasswordLayout = view.findViewById(R.id.reset_password_layout);
        resetPasswordText = view.findViewById(R.id.reset_password_tv);

        loginButton = view.findViewById(R.id.login_btn);
        registerLayout = view.findViewById(R.id.register_layout);
    }

    private void bindListeners() {
        // The exit area and a successful login both end in onFinish, so the host cannot tell them
        // apart from this callback alone.
        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onFinish();
                }
            }
        });

        graphicCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshCaptcha();
            }
        });

        resetPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onForgotPassword();
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        registerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onRegister();
                }
            }
        });
    }

    private void onInit() {

    }

    public View getView() {
        return view;
    }

    /**
     * Returns early once the activity is finishing, since showing a dialog on a closing window can
     * fail. Any earlier dialog is dismissed first, so at most one is tracked. If the constructor
     * throws, loadingDialog stays null. If show throws, it holds the new dialog.
     */
    public void showLoadingDialog(String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismissLoadingDialog();
        try {
            loadingDialog = new LoadingDialog(activity, message);
            // The back key and outside touches cannot close it. Only onLoginSuccess or
            // showError do.
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While the activity is finishing, this returns without clearing loadingDialog. Otherwise it
     * dismisses only a dialog that is showing and always drops the reference, so a second call
     * does nothing.
     */
    public void dismissLoadingDialog() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog = null;
    }

    //refresh captcha
    public void refreshCaptcha() {
        if (presenter != null) {
            presenter.refreshCaptcha();
        }
    }

    /**
     * Checks email, then password, then picture code, and stops at the first empty one, so each
     * tap gives at most one toast. If reading a field throws, its value stays the empty string and
     * is reported as empty. Example: email filled and password blank gives the password toast and
     * no presenter call. Text is passed untrimmed, so a lone space passes TextUtils.isEmpty.
     */
    private void attemptLogin() {
        String email = "";
        try {
            email = emailEdit.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(activity, "邮箱不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }

        String password = "";
        try {
            password = passwordEdit.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(activity, "密码不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }

        String graphicCode = "";
        try {
            graphicCode = graphicCodeEdit.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(graphicCode)) {
            Toast.makeText(activity, "图片验证码不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }

        if (presenter != null) {
            presenter.login(email, password, graphicCode);
        }
    }

    /**
     * Can be called at any time. Passing null turns navigation events off again.
     */
    public void setListener(LoginPageListener listener) {
        this.listener = listener;
    }
}
