/*
 * Bridges a registration screen and a RegisterPresenterImpl built in the constructor with this
 * object as its callback. Requests for a captcha, an email code or registration go to the
 * presenter. The presenter's results and errors come back here and are passed unchanged to the
 * ReaderView. No method ever clears the fields, so the null checks only matter when the
 * constructor was given a null view.
 */
package com.pellavo.mobile.callback.impl;

import com.caverock.androidsvg.SVG;
import com.pellavo.mobile.callback.ReaderCallback;
import com.pellavo.mobile.login.temp.RegisterPresenterImpl;
import com.pellavo.mobile.presenter.RegisterPresenter;
import com.pellavo.mobile.view.ReaderView;

public class ReaderCallbackImpl implements ReaderCallback {

    private ReaderView view = null;
    private RegisterPresenter presenter = null;

    public ReaderCallbackImpl(ReaderView view) {
        this.view = view;
        // The presenter keeps this object, not the view, so every reply passes through the
        // forwarding methods below.
        presenter = new RegisterPresenterImpl(this);
    }

    @Override
    public void refreshCaptcha() {
        if (presenter != null) {
            presenter.refreshCaptcha();
        }
    }

    @Override
    public void onEmailCodeSent() {
        if (view != null) {
            view.onEmailCodeSent();
        }
    }

    @Override
    public void onRegisterSuccess() {
        if (view != null) {
            view.onRegisterSuccess();
        }
    }

    @Override
    public void showLoading() {
        if (view != null) {
            view.showLoading();
        }
    }

    @Override
    public void showCaptcha(SVG svg) {
        if (view != null) {
            view.showCaptcha(svg);
        }
    }

    @Override
    public void showCaptchaError(String message) {
        if (view != null) {
            view.showCaptchaError(message);
        }
    }

    @Override
    public void register(String email, String password, String code) {
        // Arguments go to the presenter as given; any checking of the email, password or code is
        // left to it.
        if (presenter != null) {
            presenter.register(email, password, code);
        }
    }

    @Override
    public void sendEmailCode(String email, String captcha) {
        if (presenter != null) {
            presenter.sendEmailCode(email, captcha);
        }
    }

    @Override
    public void showEmailCodeError(String message) {
        if (view != null) {
            view.showEmailCodeError(message);
        }
    }

    @Override
    public void showRegisterError(String message) {
        if (view != null) {
            view.showRegisterError(message);
        }
    }

}
