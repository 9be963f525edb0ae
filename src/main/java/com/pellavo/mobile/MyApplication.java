/*
 * Keeps a static reference to the running Application so that code without a Context can reach it.
 * The three getters are interchangeable, and all of them return null until onCreate has run.
 */
package com.pellavo.mobile;

import android.app.Application;

/**
 * The one application instance; getInstance(), getContext() and getAppContext() all return it.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static MyApplication getContext() {
        return instance;
    }

    public static MyApplication getAppContext() {
        return instance;
    }
}
