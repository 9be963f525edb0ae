/*
 * Holds four values that the constructor sets once, with no setters. Theme, name and price can be
 * read back; traffic is stored but has no getter.
 */
package com.pellavo.mobile.account;

/**
 * The package chosen on the recharge page, as the analytics events report it.
 */
public class BuyPackage {
    private String theme;
    private String name;
    private double price;
    private String traffic;

    public BuyPackage(String theme, String name, double price, String traffic) {
        this.theme = theme;
        this.name = name;
        this.price = price;
        this.traffic = traffic;
    }

    public String getTheme() {
        return theme;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }
}
