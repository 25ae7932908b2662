/*
 * Per-user settings contract covering the user id, flags for earning tasks, coin balance, ad-free
 * redemption data and snake game score and rank.
 */
package com.welrovan.smart.android.contest.utils;

public interface UserPref {
    String getUserId();
    void setUserId(String userId);

    boolean canEarnFromSetLocker();
    void setCanEarnFromSetLocker(boolean value);

    boolean canEarnFromSetTheme();
    void setCanEarnFromSetTheme(boolean value);

    boolean canEarnFromSearch();
    void setCanEarnFromSearch(boolean value);

    boolean canEarnBoostPhone();
    void setCanEarnBoostPhone(boolean value);

    boolean canEarnBySetDefault();
    void setCanEarnBySetDefault(boolean value);

    boolean showGameRule();
    void setShowGameRule(boolean value);

    /**
     * Paired getter and setter for a single long value.
     */
    long getDateKey();
    void setDateKey(long value);

    long getUserCoin();
    void setUserCoin(long value);

    /**
     * Has no setter; its implementation derives it from the latest redeem expire time.
     */
    boolean canShowAd();
    long getLatestRedeemExpireTime();
    void setLatestRedeemExpireTime(long value);

    boolean canShowDialogOutofFreeSpin();
    void setCanShowDialogOutofFreeSpin(boolean value);

    int getLatestRedeemAdFreeDays();
    void setLatestRedeemAdFreeDays(int value);

    long getSnakeHighScore();
    void setSnakeHighScore(long value);

    int getGameUserRank();
    void setGameUserRank(int value);
}
