package com.pellavo.mobile.view;

import com.caverock.androidsvg.SVG;

public interface ViewListener {
    void onStop();

    void showCaptcha(SVG svg);

    void showCaptchaError(String message);

    void onPause();

    void showError(String message);

    void onResume();
}
