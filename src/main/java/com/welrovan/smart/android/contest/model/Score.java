/*
 * Data holder for one score with its time, both long, filled by the two-argument constructor or by
 * the setters.
 */
package com.welrovan.smart.android.contest.model;

public class Score {

    private long score;
    private long time;

    /**
     * Leaves score and time at 0 until they are set.
     */
    public Score() {
    }

    public Score(long score, long time) {
        this.score = score;
        this.time = time;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
