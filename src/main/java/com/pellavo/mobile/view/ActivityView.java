package com.pellavo.mobile.view;

import com.pellavo.mobile.account.SessionInfo;

public interface ActivityView {

    void showResult(SessionInfo sessionInfo);

    void showError(String message);

    void showTip(String message);

    void hideProgress();

}
