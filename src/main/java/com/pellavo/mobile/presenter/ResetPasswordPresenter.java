/*
 * Requests a captcha, mails a reset code, or sets a new password with that code.
 */
package com.pellavo.mobile.presenter;

public interface ResetPasswordPresenter {

    void refreshCaptcha();

    void sendResetEmailCode(String email, String captcha);

    void resetPassword(String email, String password, String code);
}
