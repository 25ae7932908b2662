/*
 * Data holder for one snake game bonus: the coin paid, its time and the score that earned it, all
 * long. The constructor takes them in field order: coin, time, score.
 */
package com.welrovan.smart.android.contest.model;

public class SnakeGameBonus {

    private long coin;
    private long time;
    private long score;

    /**
     * Leaves all three fields at 0 until the setters run.
     */
    public SnakeGameBonus() {
    }

    public SnakeGameBonus(long coin, long time, long score) {
        this.coin = coin;
        this.time = time;
        this.score = score;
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

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }
}
