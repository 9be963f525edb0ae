/*
 * Screen-side receiver for registration: captcha images and errors, email code status, loading
 * state and registration results.
 */
package com.pellavo.mobile.view;

import com.caverock.androidsvg.SVG;

public interface ReaderView {
    void onEmailCodeSent();

    void showCaptcha(SVG svg);

    void showCaptchaError(String message);

    void showLoading();

    void showEmailCodeError(String message);

    void onRegisterSuccess();

    void showRegisterError(String message);
}
