/*
 * Opens the greenDAO session for downloading_task.db on the first getSession call and returns that
 * same session afterwards. synchronized keeps two threads from each opening a session. The first
 * call needs MyApplication.onCreate to have run, since it passes getInstance() as the context.
 */
package com.pellavo.mobile.greendao;

import com.pellavo.mobile.MyApplication;

/**
 * The one greenDAO session of the app, opened on first use.
 */
public class DaoManager {
    private static final String DB_NAME = "downloading_task.db";
    private static DaoSession session;

    public static synchronized DaoSession getSession() {
        if (session == null) {
            session = DaoMaster.newDevSession(MyApplication.getInstance(), DB_NAME);
        }
        return session;
    }
}
