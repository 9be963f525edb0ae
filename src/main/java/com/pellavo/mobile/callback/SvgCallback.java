package com.pellavo.mobile.callback;

import com.caverock.androidsvg.SVG;

public interface SvgCallback {

    void onStart();

    void onStop();

    void showCaptcha(SVG svg);

    void showCaptchaError(String message);

    void login(String email, String password, String captcha);

    void onPause();

    void onResume();

    void showError(String message);

    void showEmailError(String message);

}
