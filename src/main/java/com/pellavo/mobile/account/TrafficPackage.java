/*
 * Holds three fixed longs set once by the constructor: the package's quantity, how much of it is
 * used, and its expiry time, each with a getter.
 */
package com.pellavo.mobile.account;

public class TrafficPackage {
    private long quantity;
    private long usedQuantity;
    private long expireTime;

    public TrafficPackage(long quantity, long usedQuantity, long expireTime) {
        this.quantity = quantity;
        this.usedQuantity = usedQuantity;
        this.expireTime = expireTime;
    }

    public long getQuantity() {
        return quantity;
    }

    public long getUsedQuantity() {
        return usedQuantity;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
