/*
 * Data holder for a signed-in user: id, name, photo and email as Strings, plus a long coin balance
 * and a long last check-in value. Every field has a plain getter and setter, and the only
 * constructor is the implicit no-argument one.
 */
package com.welrovan.smart.android.contest.model;

public class User {

    private String userId;
    private String userName;
    private String userPhoto;
    private String userEmail;
    /**
     * Kept as a long, matching the coin amounts in CoinStat and Redeem.
     */
    private long userCoin;
    private long userLastCheckIn;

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

    public long getUserCoin() {
        return userCoin;
    }

    public void setUserCoin(long userCoin) {
        this.userCoin = userCoin;
    }

    public long getUserLastCheckIn() {
        return userLastCheckIn;
    }

    public void setUserLastCheckIn(long userLastCheckIn) {
        this.userLastCheckIn = userLastCheckIn;
    }
}
