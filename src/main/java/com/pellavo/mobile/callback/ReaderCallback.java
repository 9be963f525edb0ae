/*
 * Two-way contract for registration: the screen calls refreshCaptcha, sendEmailCode and register,
 * and the presenter answers through the show and on methods with captchas, results or errors.
 */
package com.pellavo.mobile.callback;

import com.caverock.androidsvg.SVG;

public interface ReaderCallback {

    void refreshCaptcha();

    void onEmailCodeSent();

    void onRegisterSuccess();

    void showLoading();

    void showCaptcha(SVG svg);

    void showCaptchaError(String message);

    void register(String email, String password, String code);

    void sendEmailCode(String email, String captcha);

    void showEmailCodeError(String message);

    void showRegisterError(String message);

}
