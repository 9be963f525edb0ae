/*
 * Drives the email login screen. refreshCaptcha and login send requests through ApiClient, and
 * each request gets a callback object that turns the server reply into calls on the SvgCallback
 * view. Both callbacks reach the presenter through a weak reference, and they call back through
 * private helpers that do nothing when the view is null. login keeps the email in a field so the
 * login callback can store it with the uid and token from the reply. When a login succeeds while
 * the current account is temporary, the callback first merges that account into the new one, then
 * stores and saves the new account.
 */
package com.pellavo.mobile.login.temp;

import com.caverock.androidsvg.SVG;
import com.pellavo.mobile.MyApplication;
import com.pellavo.mobile.account.ApiClient;
import com.pellavo.mobile.account.UserAccount;
import com.pellavo.mobile.app.ZhugeEventReporter;
import com.pellavo.mobile.callback.SvgCallback;
import com.pellavo.mobile.presenter.LoginPresenter;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginPresenterImpl implements LoginPresenter {

    private static final String TAG = "LoginPresenterImpl";
    /**
     * May be null; every helper below checks it, so requests still run but their results are
     * dropped.
     */
    private SvgCallback view = null;
    /**
     * Null until the first login call, and each later login overwrites it; getEmail reads it when
     * the reply arrives.
     */
    private String email = null;

    public LoginPresenterImpl(SvgCallback view) {
        this.view = view;
    }

    @Override
    public void refreshCaptcha() {
        if (view != null) {
            // Called before the request is sent, so the view hears of the refresh even if no reply
            // ever arrives.
            view.onCaptchaRequested();
        }
        ApiClient.requestCaptcha(new CaptchaCallback(this));
    }

    @Override
    public void login(String email, String password, String captcha) {
        if (view != null) {
            view.showLoading();
        }
        // Stored before the request goes out, because the parsed reply yields only token and uid,
        // and the account stored on success takes its email from here.
        this.email = email;
        ApiClient.login(email, password, captcha, new LoginResponseCallback(this));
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

    private void onLoginSuccess() {
        if (view != null) {
            view.onLoginSuccess();
        }
    }

    private void showError(String e) {
        if (view != null) {
            view.showError(e);
        }
    }

    private void showEmailError(String e) {
        if (view != null) {
            view.showEmailError(e);
        }
    }


    /**
     * Parses the reply body as an SVG image. A network failure passes the exception message to the
     * view, while a parse exception or a null result shows a fixed error text.
     */
    private class CaptchaCallback implements ApiClient.ResponseCallback {

        private WeakReference<LoginPresenterImpl> presenter = null;

        public CaptchaCallback(LoginPresenterImpl presenter) {
            this.presenter = new WeakReference<>(presenter);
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
                    // Reads the body as a byte stream; any exception here, including a missing
                    // body, leaves svg null and falls to the error branch.
                    svg = SVG.getFromInputStream(response.body().byteStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (svg != null) {
                    presenter.get().showCaptcha(svg);
                } else {
                    presenter.get().showCaptchaError("获取图片验证码失败！");
                }

            }
        }
    }

    /**
     * Turns the login reply into onLoginSuccess or showError on the presenter; the
     * temporary-account merge inside can also report through showEmailError.
     */
    private class LoginResponseCallback implements ApiClient.ResponseCallback {

        private WeakReference<LoginPresenterImpl> presenter = null;

        public LoginResponseCallback(LoginPresenterImpl presenter) {
            this.presenter = new WeakReference<>(presenter);
        }

        @Override
        public void onFailure(Call call, IOException e) {
            e.printStackTrace();
            if (presenter.get() != null) {
                presenter.get().showError(e.getMessage());
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            // held for the whole call, which blocks on the merge: the view it reports to stays
            final LoginPresenterImpl owner = presenter.get();
            if (owner != null) {
                String print = "登录失败";
                // success becomes true only after the account is stored, so an exception anywhere
                // before that ends in showError with the exception message.
                boolean success = false;
                try {
                    // The body string can be read only once; a missing or non-integer code makes
                    // getInt throw into the catch below.
                    String data = response.body().string();
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {//成功
                        // The data field is read as a string and parsed again; a missing token or
                        // uid throws, and the login is reported as failed.
                        JSONObject object = new JSONObject(jsonObject.getString("data"));
                        String token = object.getString("token");
                        String uid = object.getString("uid");

                        // This is the account that was current before this login; only a temporary
                        // one leads to the merge.
                        UserAccount account = ApiClient.getCurrentUser();
                        if (account != null && account.isTemporary()) {//临时用户登陆
                            // Sends the new token together with the temporary account's token, and
                            // the Response comes back from the call itself; a null result skips
                            // all merge reporting.
                            Response response1 = ApiClient.mergeTempUser(token, account.getToken());
                            if (response1 != null) {
                                if (response1.isSuccessful()) {
                                    try {
                                        String data1 = response1.body().string();
                                        JSONObject jsonObject1 = new JSONObject(data1);

                                        int code1 = jsonObject1.getInt("code");
                                        // A non-zero merge code is reported as a merge-failure
                                        // event and mapped to an email error text; any code that
                                        // is not listed gets the generic merge text.
                                        if (code1 != 0) {//合并失败
                                            ZhugeEventReporter.reportMergeFailed(MyApplication.getContext(), "error coe = " + code1);
                                            if (presenter.get() != null) {
                                                switch (code1) {
                                                    case 10099://用户不存在或失效
                                                        presenter.get().showEmailError("用户不存在或失效");
                                                        break;
                                                    case 10115:
                                                        presenter.get().showEmailError("邮箱账户和临时用户不存在");
                                                        break;
                                                    case 10116:
                                                        presenter.get().showEmailError("合并临时用户信息发生未知错误");
                                                        break;
                                                    case 10117:
                                                        presenter.get().showEmailError("临时用户不存在或过期");
                                                        break;
                                                    case 10113:
                                                        presenter.get().showEmailError("临时用户注册流量已达上限");
                                                        break;
                                                    default:
                                                        presenter.get().showEmailError("合并临时账号信息失败");
                                                }
                                            }
                                        } else {
                                            ZhugeEventReporter.reportMergeSuccess(MyApplication.getContext());
                                        }
                                    } catch (Exception e) {
                                        // A parse error in the merge reply is only printed; no
                                        // merge event is reported and the login goes on.
                                        e.printStackTrace();
                                    }
                                } else {
                                    // An unsuccessful HTTP status on the merge shows the generic
                                    // merge text without reporting an event.
                                    if (presenter.get() != null) {
                                        presenter.get().showEmailError("合并临时账号信息失败");
                                    }
                                }
                            }
                        }

                        // Whatever the merge outcome, the new account replaces the current one as
                        // non-temporary, with the email saved by login. It is both set in memory
                        // and saved.
                        UserAccount current = new UserAccount(uid, token, owner.getEmail(), false);
                        ApiClient.setCurrentUser(current);
                        ApiClient.saveUser(MyApplication.getContext(), uid, token, owner.getEmail());
                        success = true;

                        ZhugeEventReporter.reportLogin(MyApplication.getContext());
                        ZhugeEventReporter.setUserType(MyApplication.getContext(), "ENFI");


                    } else {
                        // Every non-zero login code is reported as a failure event before the
                        // message is chosen. 10008 and 10010 share one text, and an unlisted code
                        // such as 10020 gets the default text with 10020 appended.
                        ZhugeEventReporter.reportLoginFailed(MyApplication.getContext(), "error coe = " + code);
                        switch (code) {
                            case 10005:
                                print = "邮箱格式错误";
                                break;
                            case 10008:
                                print = "邮箱或者密码错误";
                                break;
                            case 10009:
                                print = "图片验证码错误或者没有";
                                break;
                            case 10010:
                                print = "邮箱或者密码错误";
                                break;
                            default:
                                print = "登录失败，错误码" + code;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions from reading, parsing or storing arrive here, and the exception
                    // message is appended to the default failure text.
                    print = "登录失败" + e.getMessage();
                }

                if (success) {
                    owner.onLoginSuccess();
                } else {
                    owner.showError(print);
                }
            }
        }
    }

    /**
     * Returns whatever the latest login call stored, which may be null if login was never called.
     */
    private String getEmail() {
        return email;
    }

}
