/*
 * Data holder for one redeem: the coins redeemed, a time and an expireTime, all long, set either
 * through the three-argument constructor or through the setters.
 */
package com.welrovan.smart.android.contest.model;

public class Redeem {

    private long coins;
    private long time;
    private long expireTime;

    /**
     * Leaves all three fields at 0; their values then come from the setters.
     */
    public Redeem() {
    }

    public Redeem(long coins, long time, long expireTime) {
        this.coins = coins;
        this.time = time;
        this.expireTime = expireTime;
    }

    public long getCoins() {
        return coins;
    }

    public void setCoins(long coins) {
        this.coins = coins;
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
