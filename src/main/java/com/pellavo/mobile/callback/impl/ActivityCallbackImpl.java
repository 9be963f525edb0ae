package com.pellavo.mobile.callback.impl;

import android.content.Context;

import com.pellavo.mobile.account.SessionInfo;
import com.pellavo.mobile.callback.ActivityCallback;
import com.pellavo.mobile.mvp.presenter.SessionPresenter;
import com.pellavo.mobile.login.temp.TempLoginPresenter;
import com.pellavo.mobile.view.ActivityView;

public class ActivityCallbackImpl implements ActivityCallback {

    private static final String TAG = "d";

    private Context context = null;
    private ActivityView view = null;
    private SessionPresenter presenter = null;

    public ActivityCallbackImpl(Context context, ActivityView view) {
        this.context = context;
        this.view = view;
        presenter = new TempLoginPresenter(this.context, this);
    }

    @Override
    public void onStart() {
        if (presenter != null) {
            presenter.start();
        }
    }

    @Override
    public void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    @Override
    public void showResult(SessionInfo sessionInfo) {
        if (view != null) {
            view.showResult(sessionInfo);
        }
    }

    @Override
    public void showError(String message) {
        if (view != null) {
            view.showError(message);
        }
    }

    @Override
    public void showTip(String message) {
        if (view != null) {
            view.showTip(message);
        }
    }

    @Override
    public void onDestroy() {
        context = null;
        view = null;
        if (presenter != null) {
            presenter.stop();
            presenter = null;
        }
    }

}
