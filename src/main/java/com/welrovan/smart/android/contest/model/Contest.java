/*
 * Data holder with an int coin, a boolean eared and a long time, each with a getter and a setter;
 * the boolean getter takes the is-prefix bean form isEared.
 */
package com.welrovan.smart.android.contest.model;

public class Contest {

    private int coin;
    private boolean eared;
    private long time;

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public boolean isEared() {
        return eared;
    }

    public void setEared(boolean eared) {
        this.eared = eared;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
