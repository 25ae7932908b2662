/*
 * Data holder for spin allowance: int total and played counts, and long startTime and expireTime.
 * It declares no constructor, so all four fields start at 0 until the setters fill them.
 */
package com.welrovan.smart.android.contest.model;

public class Spin {

    private int total;
    private int played;
    private long startTime;
    private long expireTime;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPlayed() {
        return played;
    }

    public void setPlayed(int played) {
        this.played = played;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
