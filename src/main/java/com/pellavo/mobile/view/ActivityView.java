/*
 * Screen-side receiver for login results, error messages and the loading indicator.
 */
package com.pellavo.mobile.view;

import com.pellavo.mobile.account.SessionInfo;

public interface ActivityView {

    void onLoginSuccess(SessionInfo sessionInfo);

    void onLoginFailed(String message);

    void onError(String message);

    void showLoading();

}
