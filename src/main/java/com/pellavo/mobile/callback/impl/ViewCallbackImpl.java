/*
 * Mediates password reset between a PageView and a ResetPasswordPresenterImpl made in the
 * constructor with this object as its callback. The screen asks for a new captcha, a reset email
 * code and the reset itself through this class. The presenter answers through the show and on
 * methods, which are passed straight to the view. Since nothing clears the fields, the null checks
 * only skip calls when a null view was supplied.
 */
package com.pellavo.mobile.callback.impl;

import com.caverock.androidsvg.SVG;
import com.pellavo.mobile.callback.ViewCallback;
import com.pellavo.mobile.login.temp.ResetPasswordPresenterImpl;
import com.pellavo.mobile.presenter.ResetPasswordPresenter;
import com.pellavo.mobile.view.PageView;

public class ViewCallbackImpl implements ViewCallback {

    private static final String TAG = "ViewCallbackImpl";

    private PageView view = null;
    private ResetPasswordPresenter presenter = null;

    public ViewCallbackImpl(PageView view) {
        this.view = view;
        presenter = new ResetPasswordPresenterImpl(this);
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
    public void onResetSuccess() {
        if (view != null) {
            view.onResetSuccess();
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
    public void resetPassword(String email, String password, String code) {
        // This method returns nothing, so any outcome reaches the screen only through the
        // presenter calling back into this object.
        if (presenter != null) {
            presenter.resetPassword(email, password, code);
        }
    }

    @Override
    public void sendResetEmailCode(String email, String captcha) {
        // This method only forwards; whether the captcha is checked before the code is sent is
        // decided by the presenter.
        if (presenter != null) {
            presenter.sendResetEmailCode(email, captcha);
        }
    }

    @Override
    public void showEmailCodeError(String message) {
        if (view != null) {
            view.showEmailCodeError(message);
        }
    }

    @Override
    public void showResetError(String message) {
        if (view != null) {
            view.showResetError(message);
        }
    }

}
