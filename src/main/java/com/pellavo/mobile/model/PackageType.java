/*
 * Holds four strings describing a package type, all fixed at construction. Only displayType has a
 * getter; type, displayDuration and duration are stored but not read back here.
 */
package com.pellavo.mobile.model;

/**
 * A tab of recharge packages: its type, the label shown for it, and how long its packages last.
 */
public class PackageType {
    private String type;
    private String displayType;
    private String displayDuration;
    private String duration;

    public PackageType(String type, String displayType, String displayDuration, String duration) {
        this.type = type;
        this.displayType = displayType;
        this.displayDuration = displayDuration;
        this.duration = duration;
    }

    public String getDisplayType() {
        return displayType;
    }
}
