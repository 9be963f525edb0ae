/*
 * Requests a captcha, mails a registration code, or registers an email and password.
 */
package com.pellavo.mobile.presenter;

public interface RegisterPresenter {

    void refreshCaptcha();

    void sendEmailCode(String email,String captcha);

    void register(String email,String password,String code);
}
