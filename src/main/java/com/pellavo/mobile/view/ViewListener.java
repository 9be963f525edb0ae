package com.pellavo.mobile.view;

import com.caverock.androidsvg.h;

public interface ViewListener {
    void onStop();

    void showCaptcha(h svg);

    void showCaptchaError(String message);

    void onPause();

    void showError(String message);

    void onResume();
}
