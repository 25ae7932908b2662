/*
 * Holds the state of an ad-based spin: an expiry time, how many have been played, and a total ad
 * count. Each has a plain getter and setter.
 */
package com.welrovan.smart.android.contest.model;

public class WatchAdSpin {

    private long expireTime;
    /**
     * A new instance starts at 0 played out of 50.
     */
    private int played = 0, totalAdCount = 50;

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public int getPlayed() {
        return played;
    }

    public void setPlayed(int played) {
        this.played = played;
    }

    public int getTotalAdCount() {
        return totalAdCount;
    }

    public void setTotalAdCount(int totalAdCount) {
        this.totalAdCount = totalAdCount;
    }
}
