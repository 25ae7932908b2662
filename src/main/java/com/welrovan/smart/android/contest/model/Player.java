/*
 * Data holder for one player: id, name, photo and email as Strings, plus a long snakeHighScore,
 * each with its own getter and setter. It has no constructor with arguments, so every value
 * arrives through a setter.
 */
package com.welrovan.smart.android.contest.model;

public class Player {

    private String userId;
    private String userName;
    private String userPhoto;
    private String userEmail;
    /**
     * Kept as a long, like the coin, score and time values in the other model classes.
     */
    private long snakeHighScore;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public long getSnakeHighScore() {
        return snakeHighScore;
    }

    public void setSnakeHighScore(long snakeHighScore) {
        this.snakeHighScore = snakeHighScore;
    }
}
