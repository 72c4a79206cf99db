package com.valleto.common.util;

/**
 * One logged-in session: who, from where, and when it was last used.
 */
public class SessionInfo {

    private String user;
    private String ip;
    private long lastActive;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getLastActive() {
        return lastActive;
    }

    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }
}
