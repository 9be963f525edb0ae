/*
 * Holds three point counts that the constructor sets once. Total and used can be read back;
 * seedPoint is stored without a getter.
 */
package com.pellavo.mobile.account;

public class PointInfo {
    private long totalPoint;
    private long usedPoint;
    private long seedPoint;

    public PointInfo(long totalPoint, long usedPoint, long seedPoint) {
        this.totalPoint = totalPoint;
        this.usedPoint = usedPoint;
        this.seedPoint = seedPoint;
    }

    public long getTotalPoint() {
        return totalPoint;
    }

    public long getUsedPoint() {
        return usedPoint;
    }
}
