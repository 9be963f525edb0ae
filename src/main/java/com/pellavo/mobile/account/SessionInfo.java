/*
 * Holds either a failure message or a token with its traffic quota. The one-argument constructor
 * sets only the message, and the two-argument one only the token and traffic, leaving the other
 * fields null.
 */
package com.pellavo.mobile.account;

public class SessionInfo {
    private String token = null;
    private TrafficQuota traffic = null;
    private String message = null;

    public SessionInfo(String msg) {
        message = msg;
    }

    public SessionInfo(String token, TrafficQuota traffic) {
        this.token = token;
        this.traffic = traffic;
    }

    public String getToken() {
        return token;
    }

    public TrafficQuota getTraffic() {
        return traffic;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Immutable pair of a traffic quantity and an expiry time, both stored exactly as given.
     */
    public static class TrafficQuota {
        private long quantity;
        private long expireTime;

        public TrafficQuota(long quantity, long expireTime) {
            this.quantity = quantity;
            this.expireTime = expireTime;
        }

        public long getQuantity() {
            return quantity;
        }

        public long getExpireTime() {
            return expireTime;
        }
    }
}
