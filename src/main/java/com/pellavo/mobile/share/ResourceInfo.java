/*
 * Holds the details of one shareable resource: identity, size, title and URL, optional name/value
 * items and download URLs, a link expiry time, and enabled and selected flags. Instances are
 * filled through a constructor plus setters and read through getters. The nested Item class is a
 * name/value pair that cannot change after it is created.
 */
package com.pellavo.mobile.share;

import java.util.ArrayList;

public class ResourceInfo {

    private long resourceId = 0;
    private long size = 0;
    private String title = null;
    private String url = null;
    private long progress = 0;
    private long speed = 0;
    private long rating = 0;
    private long price = 0;
    /**
     * When the download links expire, set only through setExpiredTime. It is 0 until then.
     */
    private long expiredTime;
    private String note = null;
    private ArrayList<Item> items = null;
    private ArrayList<String> downloadUrls = null;
    private boolean enabled = false;
    private boolean selected = false;

    /**
     * Leaves every field at its default: numbers 0, strings and lists null, flags false.
     */
    public ResourceInfo() {
    }

    /**
     * All other fields stay at their defaults. items and downloadUrls remain null until set, so callers
     * must check them.
     */
    public ResourceInfo(long id, long size, String title, String url) {
        this.resourceId = id;
        this.size = size;
        this.title = title;
        this.url = url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show through getItems;
     * setDownloadUrls works the same way.
     */
    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    public void setDownloadUrls(ArrayList<String> downloadUrls) {
        this.downloadUrls = downloadUrls;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public ArrayList<String> getDownloadUrls() {
        return downloadUrls;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Its fields are set only by the constructor and have no setters, so an Item does not change
     * after creation.
     */
    public static class Item {
        private String name = null;
        private String value = null;

        public Item(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
