/*
 * Holds a package's fields, fixed at construction, with name also serving as its id. Price,
 * display quantity and duration can be read back; the rest are only stored.
 */
package com.pellavo.mobile.model;

/**
 * A traffic package that can be bought: price in cents, traffic in bytes and how it is shown.
 */
public class RechargePackage {
    private String name;
    private long price;
    private long quantity;
    private String displayQuantity;
    private double discount;
    private String description;
    private String duration;

    public RechargePackage(String name, long price, long quantity, String displayQuantity, double discount,
                           String description, String duration) {
        this.name = name;
        this.price = price;
        this.quantity = quantity;
        this.displayQuantity = displayQuantity;
        this.discount = discount;
        this.description = description;
        this.duration = duration;
    }

    /** The package is known to the server by its name. */
    public String getId() {
        return name;
    }

    /**
     * The price is a long in cents, so 1990 stands for 19.90 in the main unit.
     */
    public long getPrice() {
        return price;
    }

    public String getDisplayQuantity() {
        return displayQuantity;
    }

    public String getDuration() {
        return duration;
    }
}
