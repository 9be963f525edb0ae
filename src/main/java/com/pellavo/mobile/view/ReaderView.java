package com.pellavo.mobile.view;

import com.caverock.androidsvg.h;

public interface ReaderView {
    void onStop();

    void showCaptcha(h svg);

    void showCaptchaError(String message);

    void onPause();

    void showEmailCodeError(String message);

    void onResume();

    void showRegisterError(String message);
}
