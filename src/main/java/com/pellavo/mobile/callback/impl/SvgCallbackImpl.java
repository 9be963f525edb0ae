/*
 * Connects a captcha login screen with a LoginPresenterImpl created in the constructor, which
 * reports back to this object. Captcha refresh and login requests go down to the presenter, and
 * captcha images, loading state, success and errors go up to the ViewListener. Neither field is
 * reset after construction, so a null check only skips work when a null view was passed in.
 */
package com.pellavo.mobile.callback.impl;

import com.caverock.androidsvg.SVG;
import com.pellavo.mobile.callback.SvgCallback;
import com.pellavo.mobile.login.temp.LoginPresenterImpl;
import com.pellavo.mobile.presenter.LoginPresenter;
import com.pellavo.mobile.view.ViewListener;

public class SvgCallbackImpl implements SvgCallback {

    private static final String TAG = "SvgCallbackImpl";

    private ViewListener view = null;
    private LoginPresenter presenter = null;

    public SvgCallbackImpl(ViewListener view) {
        this.view = view;
        presenter = new LoginPresenterImpl(this);
    }

    @Override
    public void refreshCaptcha() {
        if (presenter != null) {
            presenter.refreshCaptcha();
        }
    }

    @Override
    public void onCaptchaRequested() {
        if (view != null) {
            view.onCaptchaRequested();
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
    public void login(String email, String password, String captcha) {
        if (presenter != null) {
            presenter.login(email, password, captcha);
        }
    }

    @Override
    public void showLoading() {
        if (view != null) {
            view.showLoading();
        }
    }

    @Override
    public void onLoginSuccess() {
        if (view != null) {
            view.onLoginSuccess();
        }
    }

    @Override
    public void showError(String message) {
        if (view != null) {
            view.showError(message);
        }
    }

    @Override
    public void showEmailError(String message) {
        // ViewListener has no separate email error method, so email errors reach the view through
        // the same showError call as all other errors.
        if (view != null) {
            view.showError(message);
        }
    }
}
