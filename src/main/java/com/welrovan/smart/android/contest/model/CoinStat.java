/*
 * Data holder for one coin record: a String key, the coins of that record, a running totalCoin and
 * a time, all three numbers as long, each with a getter and a setter.
 */
package com.welrovan.smart.android.contest.model;

public class CoinStat {

    private String key;
    private long coin;
    private long totalCoin;
    private long time;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getCoin() {
        return coin;
    }

    public void setCoin(long coin) {
        this.coin = coin;
    }

    public long getTotalCoin() {
        return totalCoin;
    }

    public void setTotalCoin(long totalCoin) {
        this.totalCoin = totalCoin;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
