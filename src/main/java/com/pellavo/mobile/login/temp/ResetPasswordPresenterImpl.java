/*
 * Drives the password reset screen: fetch a captcha image, request a reset code by email, then
 * submit the email, the new password and that code. Each public method gives ApiClient a new
 * callback that holds the presenter weakly and, while it is still reachable, turns the reply into
 * one call on the ViewCallback view through private helpers that skip a null view. Replies are
 * JSON with an integer code; zero is success, and other codes map to fixed texts or to a generic
 * text with the code appended. The three requests share no state, so the screen decides their
 * order.
 */
package com.pellavo.mobile.login.temp;

import com.caverock.androidsvg.SVG;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.callback.ViewCallback;
import com.pellavo.mobile.presenter.ResetPasswordPresenter;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ResetPasswordPresenterImpl implements ResetPasswordPresenter {

    private static final String TAG = "ResetPasswordPresenterImpl";
    /**
     * May be null; every helper checks it before calling the view.
     */
    private ViewCallback view = null;

    public ResetPasswordPresenterImpl(ViewCallback view) {
        this.view = view;
    }

    @Override
    public void refreshCaptcha() {
        // No loading state is shown for this request; the view gets only showCaptcha or
        // showCaptchaError.
        ApiClient.requestCaptcha(new ResetCaptchaCallback(this));
    }

    @Override
    public void sendResetEmailCode(String email, String captcha) {
        // The code request carries the captcha; its result goes to onEmailCodeSent or
        // showEmailCodeError.
        ApiClient.requestResetPasswordCode(email, captcha, new ResetEmailCodeCallback(this));
    }

    @Override
    public void resetPassword(String email, String password, String code) {
        // Loading is shown first. Every callback path with a live presenter then ends in
        // onResetSuccess or showResetError.
        showLoading();
        ApiClient.resetPassword(email, password, code, new ResetResponseCallback(this));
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

    private void onResetSuccess() {
        if (view != null) {
            view.onResetSuccess();
        }
    }

    private void showResetError(String e) {
        if (view != null) {
            view.showResetError(e);
        }
    }

    /**
     * Maps the reset reply code to onResetSuccess or showResetError; a transport failure shows the
     * exception message.
     */
    private class ResetResponseCallback implements ApiClient.ResponseCallback {

        private WeakReference<ResetPasswordPresenterImpl> presenter = null;

        public ResetResponseCallback(ResetPasswordPresenterImpl resetPasswordPresenter) {
            this.presenter = new WeakReference<>(resetPasswordPresenter);
        }


        @Override
        public void onFailure(Call call, IOException e) {
            if (presenter.get() != null) {
                presenter.get().showResetError(e.getMessage());
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (presenter.get() != null) {

                String print = "重置密码失败";
                boolean success = false;
                // A null response skips parsing and shows the default reset failure text.
                if (response != null) {
                    try {
                        // The body string is read once; a missing body or a non-integer code
                        // throws into the catch.
                        JSONObject ret = new JSONObject(response.body().string());
                        final int code = ret.getInt("code");
                        // 10005 and 10099 give the same text; an unlisted code such as 10016 gives
                        // the default text followed by the code.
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
                                print = "重置密码失败，错误码：" + code;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // The exception message replaces the default text, so parse failures can
                        // be told apart from server codes.
                        print = "重置密码失败，error = " + e.getMessage();
                    }
                }

                if (success) {
                    presenter.get().onResetSuccess();
                } else {
                    presenter.get().showResetError(print);
                }
            }
        }
    }

    /**
     * Maps the reset-code reply to onEmailCodeSent or showEmailCodeError.
     */
    private class ResetEmailCodeCallback implements ApiClient.ResponseCallback {

        private WeakReference<ResetPasswordPresenterImpl> presenter = null;

        public ResetEmailCodeCallback(ResetPasswordPresenterImpl resetPasswordPresenter) {
            this.presenter = new WeakReference<>(resetPasswordPresenter);
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (presenter.get() != null) {
                presenter.get().showEmailCodeError(e.getMessage());
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (presenter.get() != null) {
                String print = "发送邮箱验证码失败";
                boolean success = false;
                try {
                    // There is no null-response check, so a null response throws here and the
                    // catch shows its message.
                    JSONObject s = new JSONObject(response.body().string());
                    final int code = s.getInt("code");
                    // 10005, 10009 and 10099 all give one text; unlisted codes get the generic
                    // text with the code appended.
                    switch (code) {
                        case 0:
                            success = true;
                            break;
                        case 10001:
                            print = "邮件发送错误";
                            break;
                        case 10004:
                            print = "获取验证码时，邮箱为空";
                            break;
                        case 10005:
                            print = "邮箱格式错误";
                            break;
                        case 10009:
                            print = "邮箱格式错误";
                            break;
                        case 10099:
                            print = "邮箱格式错误";
                            break;
                        case 100103:
                            print = "参数不合法";
                            break;

                        default:
                            print = "发送邮件验证码失败，错误码：" + code;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    print = "发送邮件验证码失败，error = " + e.getMessage();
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
     * Parses the captcha reply as SVG for the reset screen.
     */
    private class ResetCaptchaCallback implements ApiClient.ResponseCallback {

        private WeakReference<ResetPasswordPresenterImpl> presenter = null;

        public ResetCaptchaCallback(ResetPasswordPresenterImpl resetPasswordPresenter) {
            this.presenter = new WeakReference<>(resetPasswordPresenter);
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
                    // The body is read whole as a string; a null result or any exception shows the
                    // fixed captcha error.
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
