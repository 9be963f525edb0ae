/*
 * Screen-side receiver for captcha login, covering captcha requests and images, loading, errors
 * and success.
 */
package com.pellavo.mobile.view;

import com.caverock.androidsvg.SVG;

public interface ViewListener {
    void onCaptchaRequested();

    void showCaptcha(SVG svg);

    void showCaptchaError(String message);

    void showLoading();

    void showError(String message);

    void onLoginSuccess();
}
