/*
 * Pairs an Aria DownloadEntity, fixed at construction, with a selected flag that starts false and
 * can be changed.
 */
package com.pellavo.mobile.download;

import com.arialyy.aria.core.download.DownloadEntity;

public class DownloadEntityWrapper {
    private DownloadEntity entity = null;
    private boolean selected = false;

    public DownloadEntityWrapper(DownloadEntity e) {
        entity = e;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public DownloadEntity getEntity() {
        return entity;
    }

    public boolean isSelected() {
        return  selected;
    }
}
