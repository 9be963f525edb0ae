/*
 * Tracks a recharge order's first and latest failure reasons. setReason starts both at the same
 * text, and each later updateReason moves only the latest, so setReason("a") then
 * updateReason("b") leaves first a and last b.
 */
package com.pellavo.mobile.account;

/**
 * A recharge order that did not end paid: the first and the latest reason its status check gave.
 */
public class PayOrder {
    private String orderId;
    private String firstState;
    private String lastState;

    public PayOrder(String orderId) {
        this.orderId = orderId;
    }

    public void setReason(String reason) {
        firstState = reason;
        lastState = reason;
    }

    public void updateReason(String reason) {
        lastState = reason;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getFirstState() {
        return firstState;
    }

    public String getLastState() {
        return lastState;
    }
}
