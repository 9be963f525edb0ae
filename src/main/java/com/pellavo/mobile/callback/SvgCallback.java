/*
 * Two-way contract for captcha login: the screen calls refreshCaptcha and login, while the
 * presenter reports back through the captcha, loading, success and error methods.
 */
package com.pellavo.mobile.callback;

import com.caverock.androidsvg.SVG;

public interface SvgCallback {

    void refreshCaptcha();

    void onCaptchaRequested();

    void showCaptcha(SVG svg);

    void showCaptchaError(String message);

    void login(String email, String password, String captcha);

    void showLoading();

    void onLoginSuccess();

    void showError(String message);

    void showEmailError(String message);

}
