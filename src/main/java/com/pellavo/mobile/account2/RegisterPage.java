/*
 * Builds the sign-up screen in the same shape as the sign-in page. It inflates its layout, binds
 * views and clicks, and creates a ReaderCallbackImpl given this page, while the host attaches
 * getView() and gets navigation through a RegisterPageListener. Sign-up takes two taps. The
 * email-code button checks email and picture code and asks the presenter to mail a code. The
 * register button then checks email, password and that mailed code and submits them. The agreement
 * box switches the register button between enabled and disabled, and the overridden ReaderView
 * methods toast results and manage one loading dialog on the UI thread.
 */
package com.pellavo.mobile.account2;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.pellavo.mobile.R;
import com.pellavo.mobile.callback.ReaderCallback;
import com.pellavo.mobile.callback.impl.ReaderCallbackImpl;
import com.pellavo.mobile.util.ToastUtil;
import com.pellavo.mobile.view.ReaderView;
import com.pellavo.mobile.widget.dialog.LoadingDialog;

public class RegisterPage implements ReaderView {
    private static final String TAG = "RegisterPage";

    private Activity activity = null;

    private View view = null;

    private LinearLayout exitLayout = null;

    private EditText emailEdit = null;
    private EditText emailCodeEdit = null;
    private Button emailCodeButton = null;
    private EditText graphicCodeEdit = null;
    private SVGImageView graphicCodeView = null;
    private EditText passwordEdit = null;

    private LinearLayout agreeLayout = null;
    private CheckBox agreeCheckBox = null;
    private LinearLayout userAgreementLayout = null;

    private Button registerButton = null;

    private LinearLayout loginLayout = null;

    private LoadingDialog loadingDialog = null;

    /**
     * Assigned in setup. sendEmailCode, attemptRegister and refreshCaptcha skip their call while
     * it is null.
     */
    private ReaderCallback presenter = null;

    /**
     * onLogin serves both the login link and a finished registration. Every call site checks for a
     * null listener first.
     */
    public interface RegisterPageListener{
        void onLogin();
        void onUserAgreement();
        void onFinish();
    }
    private RegisterPageListener listener = null;

    public RegisterPage(Activity activity) {
        this.activity = activity;
        // Inflated with a null root and attachToRoot false, so the host must attach view itself.
        // setup must follow because it looks up children in view.
        view = LayoutInflater.from(activity).inflate(R.layout.activity_register_layout, null, false);
        setup();
    }

    @Override
    public void showCaptcha(final SVG svg) {
        // Posted to the UI thread because SVGImageView, like any view, may only be changed there.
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
    public void onEmailCodeSent() {
        // Toasts on the UI thread so the presenter can report from any thread. No loading dialog
        // is touched here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(activity, "验证码已经发送至的你的邮箱", Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Shows only a toast and leaves any loading dialog up. showRegisterError is the path that
     * also dismisses it.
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
        // Builds the dialog on the UI thread, whichever thread calls this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog("正在注册...");
            }
        });
    }

    @Override
    public void onRegisterSuccess() {
        // The dialog goes first, then the toast, then onLogin so the host can switch to sign-in.
        // The typed fields are not cleared here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                ToastUtil.showToast(activity, "注册成功！", Toast.LENGTH_LONG);
                if(null != listener){
                    listener.onLogin();
                }
            }
        });
    }

    @Override
    public void showRegisterError(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                ToastUtil.showToast(activity, message, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * bindViews fills the fields that bindListeners dereferences, so the order cannot be swapped.
     * The box is reset after its change listener is attached. setChecked notifies that listener
     * only when the state actually changes, so if the layout already starts unchecked, the button
     * keeps the enabled state the layout gives it.
     */
    private void setup() {
        bindViews();
        bindListeners();

        presenter = new ReaderCallbackImpl(this);
        agreeCheckBox.setChecked(false);
    }

    private void bindViews() {

        exitLayout = view.findViewById(R.id.exit_layout);

        emailEdit = view.findViewById(R.id.email_edit);
        emailCodeEdit = view.findViewById(R.id.email_code_edit);
        emailCodeButton = view.findViewById(R.id.email_code_btn);
        graphicCodeEdit = view.findViewById(R.id.graphic_code_edit);
        graphicCodeView = view.findViewById(R.id.graphic_code_iv);
        passwordEdit = view.findViewById(R.id.password_edit);

        agreeLayout = view.findViewById(R.id.agree_layout);
        agreeCheckBox = view.findViewById(R.id.agree_cbx);
        userAgreementLayout = view.findViewById(R.id.enter_user_agreement_layout);

        registerButton = view.findViewById(R.id.register_btn);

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

        emailCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmailCode();
            }
        });

        // A tap anywhere on the agreement row flips the box, which then runs the change listener
        // below just like a direct tap.
        agreeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                agreeCheckBox.setChecked(!agreeCheckBox.isChecked());
            }
        });

        // Keeps the register button in step with the box. When checked, it is enabled with the
        // normal login drawable. When unchecked, it is disabled with the disabled drawable. A
        // disabled button gets no clicks, so attemptRegister cannot run while the box is clear.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    registerButton.setEnabled(true);
                    registerButton.setBackgroundResource(R.drawable.background_custom_login_btn);
                } else {
                    registerButton.setEnabled(false);
                    registerButton.setBackgroundResource(R.drawable.background_custom_login_disable_btn);
                }
            }
        });

        userAgreementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onUserAgreement();
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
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
     * First sign-up step. It checks email, then picture code, toasts the first empty one and
     * returns. The picture code is read only here, and attemptRegister never looks at it.
     */
    private void sendEmailCode() {
        String email = "";
        try {
            email = emailEdit.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(email)) {
            ToastUtil.showToast(activity, "邮箱不能为空！", Toast.LENGTH_SHORT);
            return;
        }

        String graphicCode = "";
        try {
            graphicCode = graphicCodeEdit.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(graphicCode)) {
            ToastUtil.showToast(activity, "图片验证码不能为空！", Toast.LENGTH_SHORT);
            return;
        }

        if (presenter != null) {
            presenter.sendEmailCode(email, graphicCode);
        }
    }

    /**
     * Second sign-up step. It checks email, then password, then the mailed code, stopping at the
     * first empty field. If a read throws, the value stays the empty string and is reported as
     * empty. Example: all filled but the code box blank gives the email-code toast and no
     * presenter call.
     */
    private void attemptRegister() {
        String email = "";
        try {
            email = emailEdit.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(email)) {
            ToastUtil.showToast(activity, "邮箱不能为空！", Toast.LENGTH_SHORT);
            return;
        }

        String password = "";
        try {
            password = passwordEdit.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(activity, "密码不能为空！", Toast.LENGTH_SHORT);
            return;
        }

        String emailCode = "";
        try {
            emailCode = emailCodeEdit.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(emailCode)) {
            ToastUtil.showToast(activity, "邮箱验证码不能为空！", Toast.LENGTH_SHORT);
            return;
        }

        if (presenter != null) {
            presenter.register(email, password, emailCode);
        }

    }

    public View getView() {
        return view;
    }

    /**
     * Returns early while the activity is finishing, and dismisses any earlier dialog so only one
     * is tracked. This page does not call setCancelable, so the dialog keeps LoadingDialog's own
     * setting.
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
     * While the activity is finishing, this returns without clearing loadingDialog. Otherwise it
     * dismisses only a showing dialog and always drops the reference, so repeated calls do
     * nothing.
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
     * Can be called at any time. Passing null stops all navigation callbacks.
     */
    public void setListener(RegisterPageListener listener){
        this.listener = listener;
    }
}
