/*
 * Groups the stored download tasks that share one share URL and code, so DownloadUrlRefresher can
 * refresh them in one request and match the answers to tasks by their order in the list.
 */
package com.pellavo.mobile.download;

import com.pellavo.mobile.greendao.DownloadingTask;

import java.util.ArrayList;

public class ShareGroup {
    private String shareUrl = null;
    private String shareCode = null;
    private ArrayList<DownloadingTask> tasks = null;

    public ShareGroup(String url, String code) {
        shareUrl = url;
        shareCode = code;
        tasks = new ArrayList<DownloadingTask>();
    }

    public ShareGroup addTask(DownloadingTask task) {
        tasks.add(task);
        return this;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getShareCode() {
        return shareCode;
    }

    public ArrayList<DownloadingTask> getTasks() {
        return tasks;
    }
}
