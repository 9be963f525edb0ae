/*
 * Holds the result of DownloadingTaskStore.loadCachedUrlInfo: the task found by file name, its
 * header map and its expiry in milliseconds; headers stay null and expiredTime stays 0 when
 * nothing usable was found.
 */
package com.pellavo.mobile.download;

import com.pellavo.mobile.greendao.DownloadingTask;

import java.util.HashMap;

public class CachedUrlInfo {
    private HashMap<String, String> headers = null;
    private DownloadingTask task = null;
    private long expiredTime = 0;

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public void setTask(DownloadingTask task) {
        this.task = task;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public DownloadingTask getTask() {
        return task;
    }

    public long getExpiredTime() {
        return expiredTime;
    }
}
