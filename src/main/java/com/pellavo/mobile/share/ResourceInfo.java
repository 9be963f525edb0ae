package com.pellavo.mobile.share;

import java.util.ArrayList;

/**
 * Plain data holder. List setters and getters pass the same list objects, so changes made by the
 * caller are visible here.
 */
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
     * Separate from size and set only through setTotalBytes. It is 0 until then.
     */
    private long totalBytes;
    private String note = null;
    private ArrayList<Item> items = null;
    private ArrayList<String> tags = null;
    private boolean enabled = false;
    private boolean vip = false;

    public ResourceInfo() {
    }

    /**
     * All other fields stay at their defaults. items and tags remain null until set, so callers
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

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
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

    public ArrayList<String> getTags() {
        return tags;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public boolean isVip() {
        return vip;
    }

    /**
     * A name and value pair that cannot change after construction.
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
