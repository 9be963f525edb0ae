/*
 * Requests a new captcha image, or logs in with email, password and captcha.
 */
package com.pellavo.mobile.presenter;

public interface LoginPresenter {

    void refreshCaptcha();
    
    void login(String email,String password,String captcha);
}
