/*
 * Sits between a login screen and a TempLoginPresenter. The constructor builds the presenter with
 * this object as its callback, so screen actions go down to the presenter and its results come
 * back here to be passed to the ActivityView. After release drops the view and stops the
 * presenter, every forwarding method does nothing because of its null check.
 */
package com.pellavo.mobile.callback.impl;

import android.content.Context;

import com.pellavo.mobile.account.SessionInfo;
import com.pellavo.mobile.callback.ActivityCallback;
import com.pellavo.mobile.presenter.PresenterLifecycle;
import com.pellavo.mobile.login.temp.TempLoginPresenter;
import com.pellavo.mobile.view.ActivityView;

public class ActivityCallbackImpl implements ActivityCallback {

    private static final String TAG = "ActivityCallbackImpl";

    private Context context = null;
    private ActivityView view = null;
    private PresenterLifecycle presenter = null;

    public ActivityCallbackImpl(Context context, ActivityView view) {
        this.context = context;
        this.view = view;
        presenter = new TempLoginPresenter(this.context, this);
    }

    @Override
    public void start() {
        if (presenter != null) {
            presenter.start();
        }
    }

    @Override
    public void showLoading() {
        if (view != null) {
            view.showLoading();
        }
    }

    @Override
    public void onLoginSuccess(SessionInfo sessionInfo) {
        if (view != null) {
            view.onLoginSuccess(sessionInfo);
        }
    }

    @Override
    public void onLoginFailed(String message) {
        if (view != null) {
            view.onLoginFailed(message);
        }
    }

    /**
     * Messages reach the screen through the view's onError method.
     */
    @Override
    public void showMessage(String message) {
        if (view != null) {
            view.onError(message);
        }
    }

    /**
     * The view and context are cleared before the presenter is stopped, so anything the presenter
     * reports while stopping reaches a null view and is dropped.
     */
    @Override
    public void release() {
        context = null;
        view = null;
        if (presenter != null) {
            presenter.stop();
            presenter = null;
        }
    }

}
