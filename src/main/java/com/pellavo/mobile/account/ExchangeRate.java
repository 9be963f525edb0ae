/*
 * Holds a list of pay types and five long values exactly as the constructor receives them, with no
 * setters. Only pointToTraffic can be read back.
 */
package com.pellavo.mobile.account;

import java.util.ArrayList;

public class ExchangeRate {
    private ArrayList<String> payTypes;
    private long fiat2pointPay;
    private long fiat2pointWithdrawal;
    private long fiat2pointSeed;
    private long pointToTraffic;
    private long withdrawLimit;

    public ExchangeRate(ArrayList<String> payTypes, long fiat2pointPay, long fiat2pointWithdrawal,
                        long fiat2pointSeed, long pointToTraffic, long withdrawLimit) {
        // The caller's list is stored itself, not copied, so later changes the caller makes to it
        // show here too.
        this.payTypes = payTypes;
        this.fiat2pointPay = fiat2pointPay;
        this.fiat2pointWithdrawal = fiat2pointWithdrawal;
        this.fiat2pointSeed = fiat2pointSeed;
        this.pointToTraffic = pointToTraffic;
        this.withdrawLimit = withdrawLimit;
    }

    public long getPointToTraffic() {
        return pointToTraffic;
    }
}
