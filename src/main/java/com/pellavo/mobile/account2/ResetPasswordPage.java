/*
 * Builds the password-reset screen. It inflates its layout, binds clicks and creates a
 * ViewCallbackImpl given this page, while the host attaches getView() and gets navigation through
 * a ResetPasswordPageListener. A reset takes two taps. The email-code button checks email and
 * picture code and asks the presenter for a reset code. The reset button then checks email,
 * password and that code and submits them. The overridden PageView methods toast results and
 * manage one loading dialog. Success closes the page through onFinish, while the login link calls
 * onLogin.
 */
package com.pellavo.mobile.account2;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.pellavo.mobile.R;
import com.pellavo.mobile.callback.ViewCallback;
import com.pellavo.mobile.callback.impl.ViewCallbackImpl;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.view.PageView;
import com.pellavo.mobile.widget.dialog.LoadingDialog;

public class ResetPasswordPage implements PageView {
    private static final String TAG = "ResetPasswordPage";

    private Activity activity = null;

    private View view = null;

    private LinearLayout exitLayout = null;

    private EditText emailEdit = null;
    private EditText emailCodeEdit = null;
    private Button emailCodeButton = null;
    private EditText graphicCodeEdit = null;
    private SVGImageView graphicCodeView = null;
    private EditText passwordEdit = null;

    private Button resetButton = null;

    private LinearLayout loginLayout = null;

    private LoadingDialog loadingDialog = null;

    /**
     * Assigned in setup. sendEmailCode, attemptReset and refreshCaptcha skip their call while it
     * is null.
     */
    private ViewCallback presenter = null;

    /**
     * onFinish is used both by the exit area and after a successful reset.
     */
    public interface ResetPasswordPageListener{
        void onLogin();
        void onFinish();
    }
    private ResetPasswordPageListener listener = null;

    public ResetPasswordPage(Activity activity) {
        this.activity = activity;
        // Inflated with a null root and attachToRoot false, so the host must attach view itself
        // before it is shown.
        view = LayoutInflater.from(activity).inflate(R.layout.activity_resetpassword_layout, null, false);
        setup();
    }

    @Override
    public void showCaptcha(final SVG svg) {
        // Runs on the UI thread because SVGImageView may only be changed there.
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
            }
        });
    }

    @Override
    public void onEmailCodeSent() {
        // Toast only. No loading dialog is opened or closed for the email-code request.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(activity, "验证码已经发送至的你的邮箱", Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Shows only a toast and leaves any loading dialog up. showResetError also dismisses it.
     */
    @Override
    public void showEmailCodeError(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(activity, message, Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    public void showLoading() {
        // Calls showLoadingDialog on the caller's own thread with no runOnUiThread step, so the
        // caller must already be on the UI thread.
        showLoadingDialog("正在重置密码...");
    }

    @Override
    public void onResetSuccess() {
        // Drops the dialog, toasts, then calls onFinish. Registration success moves to login
        // instead.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                ToastUtil.showToast(activity, "重置密码成功！", Toast.LENGTH_LONG);
                if(null != listener){
                    listener.onFinish();
                }
            }
        });
    }

    @Override
    public void showResetError(final String message) {
        // Failure path for the reset. It drops the dialog before the toast and keeps the typed
        // fields for a retry.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                ToastUtil.showToast(activity, message, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * bindViews must run before bindListeners, which dereferences each bound view. The presenter
     * is created only once both are done.
     */
    private void setup() {
        bindViews();
        bindListeners();

        presenter = new ViewCallbackImpl(this);
    }

    private void bindViews() {

        exitLayout = view.findViewById(R.id.exit_layout);

        emailEdit = view.findViewById(R.id.email_edit);
        emailCodeEdit = view.findViewById(R.id.email_code_edit);
        emailCodeButton = view.findViewById(R.id.email_code_btn);
        graphicCodeEdit = view.findViewById(R.id.graphic_code_edit);
        graphicCodeView = view.findViewById(R.id.graphic_code_iv);
        passwordEdit = view.findViewById(R.id.password_edit);

        resetButton = view.findViewById(R.id.reset_password_btn);

        loginLayout = view.findViewById(R.id.login_layout);

    }

    private void bindListeners() {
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

        // The email-code button and the reset button share the email and picture-code fields, so
        // both steps read the same email.
        emailCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmailCode();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptReset();
            }
        });

        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != listener){
                    listener.onLogin();
                }
            }
        });
    }

    public void refreshCaptcha() {
        if (presenter != null) {
            presenter.refreshCaptcha();
        }
    }

    /**
     * Checks email, then picture code, and stops at the first empty one with a short toast.
     * Otherwise it asks for a reset code through sendResetEmailCode rather than the sign-up
     * request.
     */
    private void sendEmailCode() {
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
            presenter.sendResetEmailCode(email, graphicCode);
        }
    }

    /**
     * Checks email, then password, then the mailed code, stopping at the first empty field. The
     * picture code is not read here. Example: email and password filled but the code blank gives
     * the email-code toast and no resetPassword call.
     */
    private void attemptReset() {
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

        String emailCode = "";
        try {
            emailCode = emailCodeEdit.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(emailCode)) {
            Toast.makeText(activity, "邮箱验证码不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }

        if (presenter != null) {
            presenter.resetPassword(email, password, emailCode);
        }
    }

    public View getView() {
        return view;
    }

    /**
     * Returns early while the activity is finishing. It dismisses any earlier dialog first, so at
     * most one is ever tracked in loadingDialog.
     */
    public void showLoadingDialog(String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismissLoadingDialog();
        try {
            loadingDialog = new LoadingDialog(activity, message);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves loadingDialog untouched while the activity is finishing. Otherwise it dismisses only
     * a showing dialog and then always clears the reference.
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

    /**
     * Passing null turns the exit, login and success navigation off.
     */
    public void setListener(ResetPasswordPageListener listener) {
        this.listener = listener;
    }
}
