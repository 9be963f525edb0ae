/*
 * Drives the email registration screen with three independent requests: fetch a captcha image, ask
 * the server to mail a code, and register. Each public method passes ApiClient a new callback that
 * holds the presenter weakly, parses the reply and calls back through private helpers that skip a
 * null ReaderCallback view. Replies carry an integer code: zero means success, listed non-zero
 * codes map to fixed error texts, and any other value gets a generic text with the code appended.
 * Only register shows a loading state first, and only a successful register is reported as an
 * event.
 */
package com.pellavo.mobile.login.temp;

import com.caverock.androidsvg.SVG;
import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.app.ZhugeEventReporter;
import com.pellavo.mobile.callback.ReaderCallback;
import com.pellavo.mobile.presenter.RegisterPresenter;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class RegisterPresenterImpl implements RegisterPresenter {

    private static final String TAG = "RegisterPresenterImpl";
    /**
     * May be null; each helper checks it, so requests still run but their results are not shown.
     */
    private ReaderCallback view = null;


    public RegisterPresenterImpl(ReaderCallback view) {
        this.view = view;
    }

    @Override
    public void refreshCaptcha() {
        // No view call happens before this request; the view hears only showCaptcha or
        // showCaptchaError.
        ApiClient.requestCaptcha(new RegisterCaptchaCallback(this));
    }

    @Override
    public void sendEmailCode(String email, String captcha) {
        // The captcha text goes with the email to the code request; the result reaches the view
        // through onEmailCodeSent or showEmailCodeError.
        ApiClient.requestEmailCode(email, captcha, new RegisterEmailCodeCallback(this));
    }

    @Override
    public void register(String email, String password, String captcha) {
        // Loading is shown before the request. Every callback path with a live presenter then ends
        // in onRegisterSuccess or showRegisterError.
        showLoading();
        ApiClient.register(email, password, captcha, new RegisterResponseCallback(this));
    }


    private void showCaptcha(SVG svg) {
        if (view != null) {
            view.showCaptcha(svg);
        }
    }

    private void showCaptchaError(String e) {
        if (view != null) {
            view.showCaptchaError(e);
        }
    }

    private void onEmailCodeSent() {
        if (view != null) {
            view.onEmailCodeSent();
        }
    }

    private void showEmailCodeError(String e) {
        if (view != null) {
            view.showEmailCodeError(e);
        }
    }

    private void showLoading() {
        if (view != null) {
            view.showLoading();
        }
    }

    private void onRegisterSuccess() {
        if (view != null) {
            view.onRegisterSuccess();
        }
    }

    private void showRegisterError(String e) {
        if (view != null) {
            view.showRegisterError(e);
        }
    }

    /**
     * Maps the registration reply code to onRegisterSuccess or showRegisterError; a transport
     * failure shows the exception message.
     */
    private class RegisterResponseCallback implements ApiClient.ResponseCallback {

        private WeakReference<RegisterPresenterImpl> presenter = null;

        public RegisterResponseCallback(RegisterPresenterImpl registerPresenter) {
            this.presenter = new WeakReference<>(registerPresenter);
        }


        @Override
        public void onFailure(Call call, IOException e) {
            if (presenter.get() != null) {
                presenter.get().showRegisterError(e.getMessage());
            }
        }

        @Override
        public void onResponse(Call call, Response response) {

            if (presenter.get() != null) {

                boolean success = false;
                String print = "注册失败";

                // A null response skips parsing and shows the default failure text.
                if (response != null) {
                    try {
                        // The body is read once as a string; a missing body, or a reply without an
                        // integer code, throws into the catch.
                        String data = response.body().string();
                        JSONObject jsonObject = new JSONObject(data);
                        final int code = jsonObject.getInt("code");

                        // Only a zero code is reported as a registration event, and this happens
                        // before the switch decides what the view sees.
                        if (code == 0) {
                            ZhugeEventReporter.reportRegister(MyApplication.getContext());
                        }

                        // 10005 and 10099 share one text; an unlisted code such as 10020 gives the
                        // default text followed by that number.
                        switch (code) {
                            case 0:
                                success = true;
                                break;
                            case 10001:
                                print = "邮件发送错误";
                                break;
                            case 10002:
                                print = "邮件验证码错误";
                                break;
                            case 10005:
                                print = "邮箱格式错误";
                                break;
                            case 10012:
                                print = "注册错误";
                                break;
                            case 10016:
                                print = "用户已经存在";
                                break;
                            case 10025:
                                print = "修改密码失败";
                                break;
                            case 10099:
                                print = "邮箱格式错误";
                                break;
                            case 100103:
                                print = "参数不合法";
                                break;
                            default:
                                print = "注册失败，错误码：" + code;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure replaces the default text with one that carries the
                        // exception message.
                        print = "注册失败， error = " + e.getMessage();
                    }
                }

                if (success) {
                    presenter.get().onRegisterSuccess();
                } else {
                    presenter.get().showRegisterError(print);
                }
            }

        }
    }

    /**
     * Maps the email-code reply code to onEmailCodeSent or showEmailCodeError.
     */
    private class RegisterEmailCodeCallback implements ApiClient.ResponseCallback {

        private WeakReference<RegisterPresenterImpl> presenter = null;

        public RegisterEmailCodeCallback(RegisterPresenterImpl registerPresenter) {
            this.presenter = new WeakReference<>(registerPresenter);
        }


        @Override
        public void onFailure(Call call, IOException e) {
            if (presenter.get() != null) {
                // A network failure while requesting the email code is shown as the email code error.
                presenter.get().showEmailCodeError(e.getMessage());
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (presenter.get() != null) {

                String print = "发送邮件验证码失败";
                boolean success = false;
                try {
                    // There is no null-response check here, so a null response throws into the
                    // catch like any other parse failure.
                    JSONObject ret = new JSONObject(response.body().string());
                    int code = ret.getInt("code");
                    switch (code) {
                        case 0:
                            success = true;
                            break;
                        case 10004:
                            print = "获取验证码时，邮箱为空";
                            break;
                        case 10001:
                            print = "邮件发送错误";
                            break;
                        case 10005:
                            print = "邮箱格式错误";
                            break;
                        case 10009:
                            print = "图片验证码错误或者没有";
                            break;
                        case 10012:
                            print = "注册错误";
                            break;
                        case 10016:
                            print = "用户已经存在";
                            break;
                        default:
                            print = "发送邮件验证码失败，错误码：" + code;
                            break;
                    }

                } catch (Exception e) {
                    // print keeps its default text here, so the view gets the generic message
                    // without the exception detail.
                    e.printStackTrace();
                }

                if (success) {
                    presenter.get().onEmailCodeSent();
                } else {
                    presenter.get().showEmailCodeError(print);
                }

            }
        }
    }

    /**
     * Parses the reply text as SVG; any exception or a null result ends in a fixed captcha error.
     */
    private class RegisterCaptchaCallback implements ApiClient.ResponseCallback {

        private WeakReference<RegisterPresenterImpl> presenter = null;

        public RegisterCaptchaCallback(RegisterPresenterImpl registerPresenter) {
            this.presenter = new WeakReference<>(registerPresenter);
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (presenter.get() != null) {
                presenter.get().showCaptchaError(e.getMessage());
            }
        }

        @Override
        public void onResponse(Call call, Response response) {

            if (presenter.get() != null) {
                SVG svg = null;
                try {
                    // Reads the whole body as a string before parsing, where the login captcha
                    // callback parses the byte stream instead.
                    svg = SVG.getFromString(response.body().string());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (svg != null) {
                    presenter.get().showCaptcha(svg);
                } else {
                    presenter.get().showCaptchaError("获取图片验证码失败");
                }
            }

        }
    }

}
