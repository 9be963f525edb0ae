/*
 * Two-way contract for password reset: the screen asks for a captcha, a reset email code and the
 * reset itself, and the presenter reports captchas, progress, success and errors back.
 */
package com.pellavo.mobile.callback;

import com.caverock.androidsvg.SVG;

public interface ViewCallback {

    void refreshCaptcha();

    void onEmailCodeSent();

    void onResetSuccess();

    void showLoading();

    void showCaptcha(SVG svg);

    void showCaptchaError(String message);

    void resetPassword(String email, String password, String code);

    void sendResetEmailCode(String email, String captcha);

    void showEmailCodeError(String message);

    void showResetError(String message);

}
