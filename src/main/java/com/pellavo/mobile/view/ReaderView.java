package com.pellavo.mobile.view;

import com.caverock.androidsvg.SVG;

public interface ReaderView {
    void onStop();

    void showCaptcha(SVG svg);

    void showCaptchaError(String message);

    void onPause();

    void showEmailCodeError(String message);

    void onResume();

    void showRegisterError(String message);
}
