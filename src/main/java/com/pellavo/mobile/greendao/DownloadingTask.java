package com.pellavo.mobile.greendao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Generated;

/**
 * A download that was started: where it comes from and where it goes, kept across restarts.
 */
@Entity
public class DownloadingTask {
    @Id(autoincrement = true)
    private Long id;
    private String url;
    private long startTime;
    private String fileName;
    private String filePath;
    private long fileSize;
    private double progress;
    private int state;
    private String headers;
    private String shareUrl;
    private String shareCode;

    @Generated(hash = 1613180385)
    public DownloadingTask(Long id, String url, long startTime, String fileName, String filePath,
            long fileSize, double progress, int state, String headers, String shareUrl, String shareCode) {
        this.id = id;
        this.url = url;
        this.startTime = startTime;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.progress = progress;
        this.state = state;
        this.headers = headers;
        this.shareUrl = shareUrl;
        this.shareCode = shareCode;
    }

    @Generated(hash = 1069405434)
    public DownloadingTask() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public double getProgress() {
        return this.progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getHeaders() {
        return this.headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getShareUrl() {
        return this.shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getShareCode() {
        return this.shareCode;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }
}
