package com.pellavo.mobile.callback;

import com.pellavo.mobile.account.SessionInfo;

public interface ActivityCallback {

    void onStart();

    void onDestroy();

    void showResult(SessionInfo session);

    void showError(String message);

    void showTip(String message);

    void hideProgress();

}
