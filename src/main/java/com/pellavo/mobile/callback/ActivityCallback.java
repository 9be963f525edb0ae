/*
 * Contract linking a login screen to its presenter: start and release lifecycle, plus login
 * result, message and loading signals.
 */
package com.pellavo.mobile.callback;

import com.pellavo.mobile.account.SessionInfo;

public interface ActivityCallback {

    void start();

    void release();

    void onLoginSuccess(SessionInfo session);

    void onLoginFailed(String message);

    void showMessage(String message);

    void showLoading();

}
