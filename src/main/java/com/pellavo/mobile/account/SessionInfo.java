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

    public static class TrafficQuota {
        private long used;
        private long total;

        public TrafficQuota(long used, long total) {
            this.used = used;
            this.total = total;
        }

        public long getUsed() {
            return used;
        }

        public long getTotal() {
            return total;
        }
    }
}
