/*
 * Data holder for one time bonus: coin, time and expireTime, all long, set through the
 * three-argument constructor or the setters.
 */
package com.welrovan.smart.android.contest.model;

public class TimeBonus {

    private long coin;
    private long time;
    private long expireTime;

    /**
     * Leaves coin, time and expireTime at 0 until the setters fill them.
     */
    public TimeBonus() {
    }

    public TimeBonus(long coin, long time, long expireTime) {
        this.coin = coin;
        this.time = time;
        this.expireTime = expireTime;
    }

    public long getCoin() {
        return coin;
    }

    public void setCoin(long coin) {
        this.coin = coin;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
